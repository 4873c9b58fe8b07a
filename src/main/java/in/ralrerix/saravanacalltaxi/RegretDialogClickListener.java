/*
 * Its button opens a second, apologetic dialog built from the regret title and message strings.
 * That dialog's close button shows progress and reloads the booking view through
 * ReloadBookingClickListener.
 */
package in.ralrerix.saravanacalltaxi;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

class RegretDialogClickListener implements DialogInterface.OnClickListener{
    final VehicleAvailabilityListener owner;

    RegretDialogClickListener(VehicleAvailabilityListener owner){
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int id){
        AlertDialog.Builder builder = new AlertDialog.Builder(owner.context);
        builder.setTitle(owner.context.getString(R.string.regret_for_inconvns));
        builder.setMessage(owner.context.getString(R.string.regret_for_notabletoserve));
        builder.setNegativeButton(owner.context.getString(R.string.drawer_close), new ReloadBookingClickListener(this));
        // This dialog stays cancelable, so dismissing it without pressing the button skips the
        // reload.
        builder.show();
    }
}
