/*
 * Opens a yes/cancel confirmation dialog when a contact row's delete icon is tapped. The contact
 * key is read from that icon's tag at click time and handed, with the snackbar anchor layout, to a
 * ConfirmDeleteListener that does the removal.
 */
package in.ralrerix.saravanacalltaxi;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

class DeleteContactClickListener implements View.OnClickListener {
    ProfileActivity profile;
    ImageView subMenuView;
    BaseActivity baseActivity;
    DeleteContactClickListener(ProfileActivity profileAct,ImageView subMenuImage,BaseActivity baseActObj)
    {
        this.profile=profileAct;
        this.subMenuView=subMenuImage;
        this.baseActivity=baseActObj;
    }
    @Override
    public void onClick(View v) {
        // refreshEmergencyContacts sets the tag under emrgContactRowId on each row to that
        // contact's stored key, the phone number.
        String eachid=subMenuView.getTag(R.id.emrgContactRowId).toString();
        LinearLayout viewLayout=(LinearLayout) profile.findViewById(R.id.emergencyMainLayout1);
        androidx.appcompat.app.AlertDialog.Builder alertDialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(profile);
        alertDialogBuilder.setTitle(profile.getString(R.string.delete_confirmation));
        alertDialogBuilder.setMessage(profile.getString(R.string.confirm_delete_emergency_contact));
        alertDialogBuilder.setPositiveButton(profile.getString(R.string.YES), new ConfirmDeleteListener(DeleteContactClickListener.this,eachid,viewLayout));
        // Cancel has an empty handler, so it only closes the dialog and nothing is removed.
        alertDialogBuilder.setNegativeButton(profile.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) { }
        });
        alertDialogBuilder.show();
    }
}
