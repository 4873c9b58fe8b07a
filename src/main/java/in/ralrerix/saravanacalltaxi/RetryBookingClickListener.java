package in.ralrerix.saravanacalltaxi;

import android.content.DialogInterface;

/**
 * Reopens the trip preview with the tripId, pickup, drop and booking held by
 * BookingResponseListener2, so the user can try again.
 */
class RetryBookingClickListener implements DialogInterface.OnClickListener{
    final BookingResponseListener2 owner;

    RetryBookingClickListener(BookingResponseListener2 owner){
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int id){
        owner.baseActivity.openTripPreview(owner.context, owner.tripType, owner.pickupType, owner.serviceType, owner.bookingData);
    }
}
