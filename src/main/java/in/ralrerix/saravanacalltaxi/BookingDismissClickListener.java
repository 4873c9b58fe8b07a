/*
 * Handles the Done button of the booking-success dialog by asking the owning listener's activity
 * to reload its data for the current-trip view.
 */
package in.ralrerix.saravanacalltaxi;

import android.content.DialogInterface;

class BookingDismissClickListener implements DialogInterface.OnClickListener{
    final BookingResponseListener owner;

    BookingDismissClickListener(BookingResponseListener owner){
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int id){
        owner.activity.loadActivityData("reload", R.id.current_trip, null, owner.context, null);
    }
}
