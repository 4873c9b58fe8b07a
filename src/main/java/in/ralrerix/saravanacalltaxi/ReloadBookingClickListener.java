/*
 * Shows a progress indicator, then reloads the booking view. It reaches the context, application
 * and activity two owner levels up, through RegretDialogClickListener's
 * VehicleAvailabilityListener.
 */
package in.ralrerix.saravanacalltaxi;

import android.content.DialogInterface;

class ReloadBookingClickListener implements DialogInterface.OnClickListener{
    final RegretDialogClickListener owner;

    ReloadBookingClickListener(RegretDialogClickListener owner){
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int id){
        owner.owner.taxiApplication.showProgress(owner.owner.context, false);
        owner.owner.baseActivity.loadActivityData("reload", R.id.booking, null, owner.owner.context, null);
    }
}
