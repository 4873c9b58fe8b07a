/*
 * Button handler for ProcessResponseListener's non-success dialog; it reloads the activity's
 * current-trip view with the owner's context, like the other two handlers.
 */
package in.ralrerix.saravanacalltaxi;

import android.content.DialogInterface;

class ReloadRetryClickListener implements DialogInterface.OnClickListener{
    final ProcessResponseListener owner;

    ReloadRetryClickListener(ProcessResponseListener owner){
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int id){
        owner.activity.loadActivityData("reload", R.id.current_trip, null, owner.context, null);
    }
}
