/*
 * Turns a tap on the popup's continue button into opening the trip preview.
 */
package in.ralrerix.saravanacalltaxi;

import android.content.DialogInterface;

/**
 * Continue button of the busy-vehicles popup. It opens the trip preview with the schedule, model
 * name, booking type and fare slab held by VehicleAvailabilityListener.
 */
class ContinueBookingClickListener implements DialogInterface.OnClickListener{
    final VehicleAvailabilityListener owner;

    ContinueBookingClickListener(VehicleAvailabilityListener owner){
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int id){
        // The owner's fields are read at tap time, so any change made after the popup opened is
        // what gets used; dialog and id are ignored.
        owner.baseActivity.openTripPreview(owner.context, owner.schedule, owner.modelName, owner.bookingType, owner.fareSlab);
    }
}
