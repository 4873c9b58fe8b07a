/*
 * Builds the current-trips page from the JSON reply cached in preferences, adding one inflated row
 * per trip when the activity is created. The reason lists parsed from the same reply are kept in
 * fields, and the row click listeners read them later to fill the dialog spinners. Each button
 * hands its data to a BaseActivity helper (showAlertDialog, showDateTimePicker, loadActivityData)
 * as view tags, a request name and the 1-based row id, so the shared handlers can find the booking
 * and the row. A local broadcast reloads the page after a booking edit succeeds, and it is heard
 * only between onResume and onPause.
 */
package in.ralrerix.saravanacalltaxi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Current trips page. It renders the running trips cached under "currentTripsTemp", each with the
 * actions BaseActivity handles for a current trip: cancel, new pickup time, follow-up, panic alert
 * and tracking.
 */
public class TripqueueActivity extends BaseActivity {

    /**
     * Pickup times are shown as a month abbreviation, a two-digit day and a 12-hour time with an
     * AM/PM marker, in the default locale.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, hh:mm a");
    /**
     * Each options string holds the localised prompt followed by reasons separated by "|". They
     * are set while rendering and read only when a dialog opens, so they stay empty if the cache
     * fails to parse before they are set.
     */
    String cancelReasonOptions = "";
    /**
     * The English cancel reasons, kept as cached; the cancel handler gets them through a spinner
     * tag.
     */
    String cancelReasonsEng = "";
    String followupReasonOptions = "";
    String followupReasonsEng = "";
    /**
     * The cached "followup_reasons_ta_prop" value, passed on through a spinner tag next to the
     * English list.
     */
    String followupReasonsTaProp = "";

    /**
     * A changed pickup time is reported by this broadcast; the page is reloaded to show it.
     */
    private BroadcastReceiver tripQueueReceiver = new BroadcastReceiver() {
        // A broadcast carrying any other "bCRequest" value is ignored.
        public void onReceive(Context context, Intent intent) {
            if ("editedBookingDataSucc".equals(intent.getStringExtra("bCRequest"))) {
                loadActivityData("reload", R.id.current_trip, null, TripqueueActivity.this, null);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tripqueue);
        // The rows are built only once here; after that the page changes only through the reload
        // that the receiver starts.
        renderTripsFromCache();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause, so there is one registration for each
        // period the page is in the foreground.
        LocalBroadcastManager.getInstance(this).registerReceiver(tripQueueReceiver, new IntentFilter("broadCastToTripQueuePg"));
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(tripQueueReceiver);
        super.onPause();
    }

    /**
     * One row per trip of the cached "trips" array. An empty or malformed cache leaves the list
     * empty, and the empty-state text is shown.
     */
    private void renderTripsFromCache() {
        final PreferenceStore preferenceStore = new PreferenceStore(this);
        LinearLayout tripsParent = findViewById(R.id.current_trips_parent);
        int tripsCount = 0;
        try {
            // A missing key returns the empty default, and JSONObject rejects empty text with a
            // JSONException. Nothing is rendered then, and the empty-state text shows.
            JSONObject activityJsonResp = new JSONObject(preferenceStore.getPreferences(this).getString("currentTripsTemp", ""));
            // getString also returns the text of a nested array, and that text is parsed again
            // here.
            JSONArray tripsJsonArr = new JSONArray(activityJsonResp.getString("trips"));
            // The spinner options are the prompt followed by the reasons separated by "|". The
            // English lists go on the spinners, where the handlers look up a Tamil choice.
            cancelReasonOptions = getString(R.string.select_areason_sb) + "|" + (languageCode.equals("ta")
                    ? activityJsonResp.getString("cancel_reasons_ta") : activityJsonResp.getString("cancel_reasons").replaceAll(",", "|"));
            cancelReasonsEng = activityJsonResp.getString("cancel_reasons");
            // As with the cancel reasons, the Tamil list is used unchanged, while commas in the
            // English list become "|". For example, "Late,Rude" gives "prompt|Late|Rude".
            followupReasonOptions = getString(R.string.select_areason_sb) + "|" + (languageCode.equals("ta")
                    ? activityJsonResp.getString("followup_reasons_ta") : activityJsonResp.getString("followup_reasons").replaceAll(",", "|"));
            followupReasonsEng = activityJsonResp.getString("followup_reasons");
            followupReasonsTaProp = activityJsonResp.getString("followup_reasons_ta_prop");
            // A JSONException on any trip ends the loop. Rows already added stay on screen and
            // tripsCount counts them, so the empty text shows only when no row was built.
            for (int i = 0; i < tripsJsonArr.length(); i++) {
                JSONObject tempJsonOb = tripsJsonArr.getJSONObject(i);
                // Inflated without a parent; the row gets its layout parameters from tripsParent
                // when it is added at the end of the loop.
                final View rowView = getLayoutInflater().inflate(R.layout.rcv_current_trip, null);
                // Row ids are 1-based (i + 1); the follow-up handler finds the row by this id.
                final int rowId = i + 1;
                rowView.setId(rowId);
                final String bookingId = tempJsonOb.getString("id");
                final String tripStatus = tempJsonOb.getString("trip_status");
                final String pickupTime = tempJsonOb.getString("requested_pickup_time");
                final String vehicleId = tempJsonOb.getString("vehicles_id");
                final String uid = tempJsonOb.getString("uid");
                final String vehicleNumber = tempJsonOb.getString("vehicle_number");
                final String driverMobile = tempJsonOb.getString("driver_mobile");
                // The tariff type picks the preference that holds the earliest minutes allowed for
                // a new pickup time: "local" uses the local key and every other value uses the
                // outer key.
                final String laterFromKey = tempJsonOb.getString("tariff_type").equals("local") ? "laterBookingCanBeDoneFrom_local" : "laterBookingCanBeDoneFrom_outer";
                // editBookingDataIfOpen takes the booking id from the row's tag.
                rowView.setTag(R.id.booking_id, bookingId);
                ((TextView) rowView.findViewById(R.id.tripPnr)).setText(uid);
                ((TextView) rowView.findViewById(R.id.tripStatus)).setText(TaxiApplication.toTitleCase(tripStatus));
                final TextView reqtmText = rowView.findViewById(R.id.reqtmText);
                // Only the formatted text is shown; the raw pickupTime string is what later goes
                // to the picker.
                reqtmText.setText(sdf.format(new Date(pickupTime)));
                ((TextView) rowView.findViewById(R.id.fromPlaceText)).setText(tempJsonOb.getString("from_place"));
                ((TextView) rowView.findViewById(R.id.toPlaceText)).setText(tempJsonOb.getString("to_place"));
                String prefModelVal = tempJsonOb.getString("pref_veh_model");
                // An empty model, or the literal text "null", falls back to the vehicle category.
                if (prefModelVal.equals("") || prefModelVal.equals("null"))
                    prefModelVal = tempJsonOb.getString("pref_veh_category");
                ((TextView) rowView.findViewById(R.id.preffModelText)).setText(prefModelVal);
                // An open trip has no vehicle yet, so a placeholder layout replaces the vehicle
                // details. Every other status shows the number, the driver name and the mobile.
                if (tripStatus.equals("open")) {
                    rowView.findViewById(R.id.emptyvehicle_data_layout).setVisibility(View.VISIBLE);
                    rowView.findViewById(R.id.vehicle_data_layout).setVisibility(View.GONE);
                } else {
                    ((TextView) rowView.findViewById(R.id.vehicleNameText)).setText(vehicleNumber + " (" + tempJsonOb.getString("driver_name") + ", " + driverMobile + ")");
                }
                // A follow-up already registered for the trip shows the done icon.
                if (tempJsonOb.has("followup")) {
                    ((ImageView) rowView.findViewById(R.id.addViewFollowupIcon)).setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_followup_done));
                }

                // Only an open booking takes a new pickup time, a trip can be cancelled until it
                // runs, the vehicle can be tracked once assigned, and the panic alert is for a
                // running trip.
                View editPickupTime = rowView.findViewById(R.id.editPickupTime);
                View cancelTripBtn = rowView.findViewById(R.id.cancelTripBtn);
                View trackVehicleBtn = rowView.findViewById(R.id.trackVehicleBtn);
                View panicButton = rowView.findViewById(R.id.pannic_button);
                editPickupTime.setVisibility(tripStatus.equals("open") ? View.VISIBLE : View.GONE);
                // matches() needs the whole status to equal one of the alternatives. For
                // "accepted", cancel and track show while edit and panic are hidden.
                cancelTripBtn.setVisibility(tripStatus.matches("open|accepted") ? View.VISIBLE : View.GONE);
                trackVehicleBtn.setVisibility(tripStatus.matches("accepted|running") ? View.VISIBLE : View.GONE);
                panicButton.setVisibility(tripStatus.equals("running") ? View.VISIBLE : View.GONE);

                editPickupTime.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The window is that of a later booking: from laterBookingCanBeDoneFrom_*
                        // minutes to laterBookingCanBeDoneTill days ahead. The picker starts at
                        // the booked time.
                        Calendar calendarNew = Calendar.getInstance();
                        // A stored value of 30 makes the earliest allowed time 30 minutes from
                        // now. parseInt throws if the stored value is not an integer.
                        calendarNew.add(Calendar.MINUTE, Integer.parseInt(preferenceStore.getValue(laterFromKey)));
                        Calendar calendarOld = Calendar.getInstance();
                        // With laterBookingCanBeDoneTill set to 7, the latest allowed time is
                        // seven days from now at the current clock time.
                        calendarOld.add(Calendar.DATE, Integer.parseInt(preferenceStore.getValue("laterBookingCanBeDoneTill")));
                        // This view is never added to a layout; it only carries the raw booked
                        // time to showDateTimePicker.
                        TextView pickupTimeHdn = new TextView(TripqueueActivity.this);
                        pickupTimeHdn.setText(pickupTime);
                        HashMap<String, String> btnText = new HashMap<String, String>();
                        btnText.put("positive_label", getString(R.string.save));
                        // The minimum and maximum go in as epoch milliseconds, together with this
                        // row's time text and the row view itself.
                        showDateTimePicker("selectPickupTime_editRPT", TripqueueActivity.this, reqtmText, pickupTimeHdn, calendarNew.getTime().getTime(), calendarOld.getTime().getTime(), "a", btnText, rowView);
                    }
                });

                cancelTripBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A new dialog view is inflated on every click, so an earlier selection is
                        // not kept.
                        View cancelView = LayoutInflater.from(TripqueueActivity.this).inflate(R.layout.single_spinner, null);
                        Spinner single_spinner = cancelView.findViewById(R.id.single_spinnerforpop);
                        setReasonOptions(single_spinner, cancelReasonOptions);
                        // The "cancelTrip" handler reads the booking id and the English reasons
                        // from these spinner tags, and rowId tells it which row is meant.
                        single_spinner.setTag(R.id.bookingIdForCancel, bookingId);
                        single_spinner.setTag(R.id.tripCancelResonEngTxt, cancelReasonsEng);
                        Map<String, String> cancelTripBtnLabels = new HashMap<>();
                        cancelTripBtnLabels.put("negative", getString(R.string.close));
                        cancelTripBtnLabels.put("positive", getString(R.string.cancel_trip));
                        showAlertDialog("cancelTrip", TripqueueActivity.this, getString(R.string.cancel_trip), cancelView, cancelTripBtnLabels, null, null, rowId);
                    }
                });

                rowView.findViewById(R.id.addViewFollowupLnk).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        View followupView = LayoutInflater.from(TripqueueActivity.this).inflate(R.layout.single_spinner, null);
                        Spinner single_spinner = followupView.findViewById(R.id.single_spinnerforpop);
                        LinearLayout followupLayout = followupView.findViewById(R.id.text_rown_cust);
                        // The description box is built in code with a fixed id so the handler can
                        // find it inside the dialog view. Input stops at 200 characters.
                        EditText custFollowupDescript = new EditText(TripqueueActivity.this);
                        custFollowupDescript.setHint(getString(R.string.type_issueindetail));
                        custFollowupDescript.setId(R.id.custFollowupDescript);
                        custFollowupDescript.setFilters(new InputFilter[]{new InputFilter.LengthFilter(200)});
                        // The "addCustomerFollowup" handler reads the booking and vehicle ids here.
                        custFollowupDescript.setTag(R.id.booking_id, bookingId);
                        custFollowupDescript.setTag(R.id.vehicle_id, vehicleId);
                        followupLayout.addView(custFollowupDescript);
                        setReasonOptions(single_spinner, followupReasonOptions);
                        single_spinner.setTag(R.id.customerFollowupEngTxt, followupReasonsEng);
                        single_spinner.setTag(R.id.customerFollowupTmlPropTxt, followupReasonsTaProp);
                        Map<String, String> followupBtnLabels = new HashMap<>();
                        followupBtnLabels.put("negative", getString(R.string.cancel));
                        followupBtnLabels.put("positive", getString(R.string.save));
                        showAlertDialog("addCustomerFollowup", TripqueueActivity.this, getString(R.string.followup), followupView, followupBtnLabels, null, null, rowId);
                    }
                });

                panicButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        View panicView = LayoutInflater.from(TripqueueActivity.this).inflate(R.layout.pop_empty, null);
                        LinearLayout container_id = panicView.findViewById(R.id.container_id);
                        // The "clickedPanicButton" handler reads the trip from these tags.
                        TextView bookingIdForPanic = new TextView(TripqueueActivity.this);
                        bookingIdForPanic.setId(R.id.bookingIdForPanic);
                        // The same view shows the confirmation text and carries the trip tags.
                        bookingIdForPanic.setText(getString(R.string.panic_confirm));
                        bookingIdForPanic.setPadding(10, 10, 10, 15);
                        bookingIdForPanic.setTag(R.id.bookingIdForPanic, bookingId);
                        bookingIdForPanic.setTag(R.id.UIdForPanic, uid);
                        bookingIdForPanic.setTag(R.id.vehNumberForPanic, vehicleNumber);
                        bookingIdForPanic.setTag(R.id.vehMobileForPanic, driverMobile);
                        container_id.addView(bookingIdForPanic);
                        Map<String, String> panicBtnLabels = new HashMap<>();
                        panicBtnLabels.put("negative", getString(R.string.cancel));
                        panicBtnLabels.put("positive", getString(R.string.confirm));
                        showAlertDialog("clickedPanicButton", TripqueueActivity.this, getString(R.string.panic), panicView, panicBtnLabels, null, null, rowId);
                    }
                });

                trackVehicleBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Map<String, String> trackExtras = new HashMap<>();
                        trackExtras.put("booking_id", bookingId);
                        // The tracking page is opened through loadActivityData, with the booking
                        // id passed as an extra.
                        loadActivityData("reload", R.id.trackvehicle, null, TripqueueActivity.this, trackExtras);
                    }
                });

                tripsParent.addView(rowView);
                // Counted only after the row is added, so a trip that throws partway through is
                // not counted.
                tripsCount++;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Runs after the catch, so the empty-state text is set on every path.
        findViewById(R.id.current_trips_isempty).setVisibility(tripsCount == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Fills a reason spinner from "|"-separated options, in the Tamil font when Tamil is shown.
     */
    private void setReasonOptions(Spinner spinner, String options) {
        // The pipe is escaped because a bare "|" is regex alternation. For example, "prompt|A|B"
        // gives three items, with the prompt at position 0.
        List<String> optionsList = new ArrayList<>(Arrays.asList(options.split("\\|")));
        // Both the closed spinner view and each drop-down row get the Baamini typeface when the
        // language is Tamil; other languages keep the default typeface.
        spinner.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, optionsList) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                if (languageCode.equals("ta"))
                    ((TextView) view).setTypeface(TaxiApplication.loadBaaminiFont(getApplicationContext()));
                return view;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                if (languageCode.equals("ta"))
                    ((TextView) view).setTypeface(TaxiApplication.loadBaaminiFont(getApplicationContext()));
                return view;
            }
        });
    }
}
