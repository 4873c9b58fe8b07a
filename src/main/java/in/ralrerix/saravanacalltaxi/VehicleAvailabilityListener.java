/*
 * Takes the server's availability reply and either moves on to the trip preview or asks the user
 * how to continue. The constructor captures the activity, the application, the context and the
 * booking choices, and onResponse uses them only after the reply arrives. The busy popup's
 * continue and cancel buttons use ContinueBookingClickListener and RegretDialogClickListener, and
 * each is given this listener instance.
 */
package in.ralrerix.saravanacalltaxi;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the vehicle availability reply for a local booking starting now. A "success" status
 * opens the trip preview with the trip data captured at construction. Any other status shows a
 * popup built from the message.
 */
class VehicleAvailabilityListener implements Response.Listener<String> {
    /**
     * Set once in the constructor and passed unchanged to openTripPreview on success.
     */
    final BaseActivity baseActivity;
    final TaxiApplication taxiApplication;
    final Context context;
    final String schedule;
    final String modelName;
    final String bookingType;
    final JSONObject fareSlab;
    VehicleAvailabilityListener(BaseActivity baseActivity, TaxiApplication taxiApplication, Context context, String schedule, String modelName, String bookingType, JSONObject fareSlab) {
        this.baseActivity = baseActivity;
        this.taxiApplication = taxiApplication;
        this.context = context;
        this.schedule = schedule;
        this.modelName = modelName;
        this.bookingType = bookingType;
        this.fareSlab = fareSlab;
    }

    @Override
    public void onResponse(String response) {
        // Runs before parsing, so the progress indicator is hidden on every path, including the
        // malformed-reply toast.
        taxiApplication.hideProgress(context);
        try {
            PreferenceStore ps = new PreferenceStore(context);
            JSONObject jsonObject = new JSONObject(response);
            // Both "status" and "message" are required. If either is missing, a JSONException goes
            // to the toast, even for a successful booking.
            String result = jsonObject.getString("status");
            String msg = jsonObject.getString("message");

            if(result.equals("success")) {
                baseActivity.openTripPreview(context, schedule, modelName, bookingType, fareSlab);
            }
            else {
                boolean shouldHideFeature = false;
                String infoText = "";
                // The text after the first "!##!" decides the popup. "-1" gives the not-available
                // text with no continue option. Any other value, e.g. "x!##!5", is formatted into
                // the busy text as "5". With no separator, the whole message is localised instead.
                String[] allres = msg.split("!##!");

                if (allres.length > 1) {
                    if (allres[1].equals("-1")) {
                        infoText = context.getString(R.string.vehicles_not_available);
                        shouldHideFeature = true; // no vehicle at all, so continuing the booking is not offered
                    } else {
                        infoText = context.getString(R.string.vehicles_busy_maytake_time, allres[1]);
                    }
                } else {
                    infoText = taxiApplication.getLocalizedString(context, msg);
                }

                // The title is always the busy title, including the case where no vehicle is
                // available.
                AlertDialog.Builder infoPopupBuilder = new AlertDialog.Builder(context);
                infoPopupBuilder.setTitle(context.getString(R.string.vehicles_arebusy));
                infoPopupBuilder.setMessage(infoText);
                // Continue is offered for the busy text and for plain messages, but not for "-1".
                if (!shouldHideFeature) {
                    infoPopupBuilder.setPositiveButton(context.getString(R.string.continue_booking), new ContinueBookingClickListener(this));
                }
                // The handler is empty. An AlertDialog closes itself when any button is pressed,
                // so this button only dismisses the popup.
                infoPopupBuilder.setNegativeButton(context.getString(R.string.change_model), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                infoPopupBuilder.setNeutralButton(context.getString(R.string.cancel), new RegretDialogClickListener(this));
                // Shown on the given context, which must be able to host a dialog.
                infoPopupBuilder.show();
            }

        } catch (JSONException e) {
            // Shown for unparsable replies; the popup is not built then.
            Toast.makeText(context, context.getString(R.string.unabletoprocess_retry), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }
}
