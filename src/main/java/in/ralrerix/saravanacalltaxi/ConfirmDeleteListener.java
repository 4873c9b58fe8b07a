/*
 * Handles the confirm button of the delete-contact dialog. It removes the tapped contact's key
 * from the stored emergency contacts through the profile screen, then either shows a success
 * snackbar and rebuilds the list, or shows an error snackbar when the key was not found.
 */
package in.ralrerix.saravanacalltaxi;

import android.content.DialogInterface;
import android.widget.LinearLayout;

class ConfirmDeleteListener implements DialogInterface.OnClickListener {
    DeleteContactClickListener listener;
    String contactKey;
    LinearLayout layout;
    ConfirmDeleteListener(DeleteContactClickListener listener,String eachid, LinearLayout viewLayout)
    {
            this.listener=listener;
            this.contactKey=eachid;
            this.layout=viewLayout;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The list is refreshed only after a real removal, and each snackbar is anchored on the
        // layout passed in.
        if(listener.profile.removeEmergencyContact(contactKey))
        { listener.baseActivity.showSnackbar(layout,"common_success",listener.profile,listener.profile.getString(R.string.emergency_contact_deletedsucces),null); listener.profile.refreshEmergencyContacts(); }
        else {
            listener.baseActivity.showSnackbar(layout,"common_error",listener.profile,listener.profile.getString(R.string.unabletoprocess_retry),null);
        }
    }
}
