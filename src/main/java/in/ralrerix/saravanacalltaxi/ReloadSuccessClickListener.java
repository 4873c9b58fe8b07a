/*
 * Button handler for ProcessResponseListener's success dialog; it reloads the activity's
 * current-trip view with the owner's context.
 */
package in.ralrerix.saravanacalltaxi;

import android.content.DialogInterface;

class ReloadSuccessClickListener implements DialogInterface.OnClickListener{
    final ProcessResponseListener owner;

    ReloadSuccessClickListener(ProcessResponseListener owner){
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int id){
        owner.activity.loadActivityData("reload", R.id.current_trip, null, owner.context, null);
    }
}
