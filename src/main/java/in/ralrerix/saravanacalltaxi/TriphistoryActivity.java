/*
 * Shows the user's trip history as a list of expandable rows built from a JSON string cached in
 * shared preferences under historyTripsTemp. onCreate sets up the status, year and month filters
 * and draws the cached list at once. While the screen is resumed, a Handler loop calls
 * fetchTripsList every refreshIntervalMs; it requests getTripsList with the saved filters,
 * overwrites the cache on success and redraws through renderTripsFromCache. Each row stores tags
 * that its click handlers read later: the complaint and rating links open dialogs through
 * showAlertDialog, and the row menu in showRowMenu rebooks the same or reversed route in
 * BookingActivity.
 */
package in.ralrerix.saravanacalltaxi;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mehdi.sakout.fancybuttons.FancyButton;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TriphistoryActivity extends BaseActivity {

    /**
     * Filter spinners. The status spinner's position is saved under sel_filter_status_hispg, and
     * fetchTripsList uses it as the index into bookingStatusFilters.
     */
    private Spinner yearSpinner;
    private Spinner monthSpinner;
    private Spinner statusSpinner;

    private TextView totalTripsText;
    private TextView collectionAmountText;
    /**
     * Placeholder for an empty list. renderTripsFromCache hides it once at least one trip row has
     * been built.
     */
    RelativeLayout removeOnEmptyLayout;
    /**
     * Created in showRowMenu when a rebooking starts and dismissed in onStop.
     */
    ProgressDialog progressDialog;
    /**
     * Runs the auto-refresh loop. refreshRunnable is replaced on each onResume and removed in
     * onPause.
     */
    Handler refreshHandler = new Handler();
    Runnable refreshRunnable;
    /**
     * Milliseconds between refreshes, from the stored seconds times 1000; for example "30" gives
     * 30000.
     */
    int refreshIntervalMs;
    /**
     * Pipe-separated choices for the complaint spinner, with a localized prompt as the first
     * entry. It stays empty until a cached response contains complaint_reasons.
     */
    String complaintReasonOptions = "";
    /**
     * Raw reason lists from the response, attached to the complaint spinner as tags when the
     * add-complaint dialog is built.
     */
    String complaintReasonsEng = "";
    String complaintReasonsTaProp = "";
    /**
     * Shared format for every time shown in a row, for example "Mar 05, 02:30 PM"; hh is the
     * 12-hour clock with an AM/PM marker.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, hh:mm a");
    /**
     * Booking ids whose detail sections are open. It is a field, so it survives each redraw. Only
     * the presence of a key matters; the Boolean value is never read.
     */
    HashMap<Long, Boolean> expandedTripIds = new HashMap<Long, Boolean>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_triphistory);
        removeOnEmptyLayout = (RelativeLayout) findViewById(R.id.remove_on_onempty);
        totalTripsText = (TextView) findViewById(R.id.total_trips);
        collectionAmountText = (TextView) findViewById(R.id.collection_amount);
        final PreferenceStore preferenceStore = new PreferenceStore(this);
        String refreshHistoryTripPageDur = preferenceStore.getValue("refreshHistoryTripPageDur");
        // The stored refresh duration must be a whole number of seconds; Integer.parseInt throws
        // on anything else.
        int refreshIntervalSecs = Integer.parseInt(refreshHistoryTripPageDur);
        final SharedPreferences pref = preferenceStore.getPreferences(this);
        refreshIntervalMs = refreshIntervalSecs * 1000;
        yearSpinner = (Spinner) findViewById(R.id.yearlist);
        monthSpinner = (Spinner) findViewById(R.id.monthlist);
        statusSpinner = (Spinner) findViewById(R.id.statuslist);

        // Maps a language code to its status filter labels; the adapter shows the set that matches
        // languageCode.
        Map<String, String[]> hashMap = new HashMap<String,String[]>();
        hashMap.put("en", filterLabels);
        hashMap.put("ta", filterLabelsTamil);

        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>( this, android.R.layout.simple_spinner_item, hashMap.get(languageCode));
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        statusSpinner.setAdapter(spinnerArrayAdapter);

        // Restores the last chosen status, defaulting to "0" (the first entry). This happens
        // before the listener is attached.
        String selFilterStatus = pref.getString("sel_filter_status_hispg", "0");
        int selected = Integer.parseInt(selFilterStatus);
        statusSpinner.setSelection(selected, true);
        statusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The old value is read before the new position is saved, so a reload happens only
                // when the position actually changes. Selecting the current status again does
                // nothing.
                String prevSelFilterStatus = pref.getString("sel_filter_status_hispg", "0");
                prefs.saveValue("sel_filter_status_hispg", position + "");
                if (!prevSelFilterStatus.equals(String.valueOf(position)))
                    loadActivityData("reload", R.id.booking_history, null, null, null);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // The year and month spinners are set up by the shared helper with this screen's id;
        // fetchTripsList later reads their saved values.
        setupPeriodSpinners(yearSpinner, monthSpinner, this, R.id.booking_history);

        // Draws whatever is cached right away, because the first refresh only fires one full
        // interval after onResume.
        renderTripsFromCache();
    }

    /**
     * Rebuilds every trip row from the cached JSON, which holds a trips array and optional
     * complaint reason lists. It fills the total-trips and collection totals and attaches the tags
     * and listeners that the dialogs and row menu depend on. A missing required key in any trip
     * throws JSONException, which ends the whole redraw at the catch below.
     */
    private void renderTripsFromCache() {
        final PreferenceStore preferenceStore = new PreferenceStore(this);
        TaxiApplication ob = new TaxiApplication();
        boolean tempvisbl = false;
        SharedPreferences pref = preferenceStore.getPreferences(this);
        // The empty default makes the JSONObject constructor throw JSONException, which is caught
        // at the end. In that case no rows are drawn and the totals and placeholder keep their
        // current state.
        String tripsJsonStr = pref.getString("historyTripsTemp", "");
        try {
            JSONObject activityJsonResp = new JSONObject(tripsJsonStr);
            JSONArray tripsJsonArr = new JSONArray(activityJsonResp.getString("trips"));
            // Builds the spinner choices as the prompt plus the reasons. The English list is
            // comma-separated, so its commas become pipes: "Late,Rude" becomes
            // "<prompt>|Late|Rude". The Tamil list is appended as received.
            if(activityJsonResp.has("complaint_reasons")){
                complaintReasonOptions = getString(R.string.select_areason_sb);
                if(languageCode.equals("ta")){
                    complaintReasonOptions += "|" + activityJsonResp.getString("complaint_reasons_ta");
                } else{
                    complaintReasonOptions += "|" + activityJsonResp.getString("complaint_reasons").replaceAll(",", "|");
                }
                complaintReasonsEng = activityJsonResp.getString( "complaint_reasons");
                complaintReasonsTaProp = activityJsonResp.getString( "complaint_reasons_ta_prop");
            }
            LinearLayout trips_parent = (LinearLayout) findViewById(R.id.history_trips_parent);

            // Old rows are removed first, so each refresh replaces the list instead of appending
            // to it.
            if (trips_parent.getChildCount() > 0)
                trips_parent.removeAllViews();

            int tripsCount = 0;
            float totalCollectionAmount=0;
            for (int i = 0; i < tripsJsonArr.length(); i++) {
                tempvisbl = true;
                tripsCount = tripsCount +1;
                JSONObject tempJsonOb = tripsJsonArr.getJSONObject(i);

                // A paid_amount that is not a number adds nothing. For example "150.5", "abc" and
                // "200" add up to 350.5.
                try {
                    totalCollectionAmount=totalCollectionAmount+Float.parseFloat(tempJsonOb.getString("paid_amount"));
                } catch(NumberFormatException nfe) {
                }
                View rowView = getLayoutInflater().inflate(R.layout.rcv_trips_list, null);
                // Row ids are 1-based, and the same i+1 is stored as row_unique_id for the
                // dialogs.
                rowView.setId(i + 1);
                final FancyButton toggleButton= (FancyButton) rowView.findViewById(R.id.toggle_moreless);
                final LinearLayout fullData = (LinearLayout) rowView.findViewById(R.id.fullData);
                LinearLayout emptyVehicleDataLayout= (LinearLayout) rowView.findViewById(R.id.emptyvehicle_data_layout);
                LinearLayout vehicleDataLayout = (LinearLayout) rowView.findViewById(R.id.vehicle_data_layout);
                LinearLayout showOnlyForClosed_0 = (LinearLayout)rowView.findViewById(R.id.showOnlyForClosed_0);
                LinearLayout showOnlyForClosed_1 = (LinearLayout)rowView.findViewById(R.id.showOnlyForClosed_1);
                LinearLayout showOnlyForCanceled_1 = (LinearLayout)rowView.findViewById(R.id.showOnlyForCanceled_1);
                LinearLayout showOnlyForCanceled_2 = (LinearLayout)rowView.findViewById(R.id.showOnlyForCanceled_2);
                LinearLayout ratingNdCompliant = (LinearLayout)rowView.findViewById(R.id.ratingNdCompliant);
                LinearLayout rowCntnumLayout = (LinearLayout)rowView.findViewById(R.id.text_rown_cntdrvprs);
                LinearLayout rowVehregnoLayout = (LinearLayout)rowView.findViewById(R.id.text_rown_vehregno);
                TextView TripPnr = (TextView) rowView.findViewById(R.id.tripPnr);
                TextView TripStatus = (TextView) rowView.findViewById(R.id.tripStatus);
                TextView fromPlaceText = (TextView) rowView.findViewById(R.id.fromPlaceText);
                TextView toPlaceText = (TextView) rowView.findViewById(R.id.toPlaceText);
                TextView reqtmTimeText = (TextView) rowView.findViewById(R.id.reqtmText);
                TextView vehicleNameText = (TextView) rowView.findViewById(R.id.vehicleNameText);
                TextView totaldistance_val =(TextView)rowView.findViewById(R.id.totalDistance_val);
                TextView tripTotalAmount_val =(TextView)rowView.findViewById(R.id.tripTotalAmount_val);
                TextView TripStartTime = (TextView)rowView.findViewById(R.id.tripStartTimeText);
                TextView TripEndTime = (TextView)rowView.findViewById(R.id.tripEndTimeText);
                TextView TripCanceledTime = (TextView)rowView.findViewById(R.id.tripCanceledText);
                TextView TripCanceledReason = (TextView)rowView.findViewById(R.id.tripCanceledReason);
                TextView preffModelText = (TextView)rowView.findViewById(R.id.preffModelText);
                TripPnr.setText(tempJsonOb.getString("uid"));
                toggleButton.setTag(R.id.bookingIdForMoreTgl, tempJsonOb.getString("id"));
                TripStatus.setText(TaxiApplication.toTitleCase(tempJsonOb.getString("trip_status")));
                // org.json returns the text "null" for a JSON null, so both an empty value and
                // "null" fall back to the vehicle category.
                String prefModelVal = tempJsonOb.getString("pref_veh_model");
                if(prefModelVal.equals("") || prefModelVal.equals("null"))
                    prefModelVal= tempJsonOb.getString("pref_veh_category");
                preffModelText.setText(prefModelVal);
                fromPlaceText.setText(tempJsonOb.getString("from_place"));
                toPlaceText.setText(tempJsonOb.getString("to_place"));
                // The pickup time string goes through the Date(String) parser and is then shown
                // with sdf.
                String localtime = tempJsonOb.getString("requested_pickup_time");
                Date formatedtime = new Date(localtime);
                reqtmTimeText.setText(sdf.format(formatedtime));

                ImageView rowSubMenu = rowView.findViewById(R.id.rowSubMenu);
                // History rows hide the count and registration lines and always show the overflow
                // menu icon.
                rowCntnumLayout.setVisibility(View.GONE);
                rowVehregnoLayout.setVisibility(View.GONE);
                rowSubMenu.setVisibility(View.VISIBLE);
                rowSubMenu.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showRowMenu(v, TriphistoryActivity.this);
                    }
                });

                // Only the in-memory JSON object is changed; the cached string keeps the stored
                // order. For example, "78.1,10.5" becomes "10.5,78.1". A leading minus sign or an
                // empty value throws inside this block, and the catch then also skips the
                // to_latlong check.
                try{
                    // latlng: swap the pair when it starts with a digit above 4 (stored as lng,lat)
                    int firstChar = Integer.parseInt(String.valueOf(tempJsonOb.getString("from_latlong").charAt(0)));
                    if (firstChar > 4) {
                        String[] latlng = tempJsonOb.getString("from_latlong").split(",");
                        if(latlng.length == 2) {
                            tempJsonOb.put("from_latlong", latlng[1] +"," + latlng[0]);
                        }
                    }
                    int firstChar1 = Integer.parseInt(String.valueOf(tempJsonOb.getString("to_latlong").charAt(0)));
                    if (firstChar1 > 4) {
                        String[] latlng = tempJsonOb.getString("to_latlong").split(",");
                        if(latlng.length == 2) {
                            tempJsonOb.put("to_latlong", latlng[1] +"," + latlng[0]);
                        }
                    }
                } catch (final NumberFormatException | StringIndexOutOfBoundsException e) {}

                // A second ordering, used only for the menu tags, puts the smaller number first.
                // "45.0,12.0" starts with 4 so it is not swapped above, but here it becomes
                // "12.0,45.0".
                String fromplaceLatLng = tempJsonOb.getString("from_latlong");
                String[] fromLatLngParts = tempJsonOb.getString("from_latlong").split(",");
                if(fromLatLngParts.length == 2) {
                    if(Double.parseDouble(fromLatLngParts[0]) > Double.parseDouble(fromLatLngParts[1])){
                        fromplaceLatLng = (fromLatLngParts[1] +"," + fromLatLngParts[0]);
                    }
                }
                String toplaceLatLng = tempJsonOb.getString("to_latlong");
                String[] toLatLngParts = tempJsonOb.getString("to_latlong").split(",");
                if(toLatLngParts.length == 2) {
                    if(Double.parseDouble(toLatLngParts[0]) > Double.parseDouble(toLatLngParts[1])){
                        toplaceLatLng = (toLatLngParts[1] +"," + toLatLngParts[0]);
                    }
                }
                // showRowMenu reads these tags from the clicked icon to prefill a new booking.
                rowSubMenu.setTag(R.id.hist_fromplace_latlng, fromplaceLatLng);
                rowSubMenu.setTag(R.id.hist_fromplace_place, tempJsonOb.getString("from_place"));
                rowSubMenu.setTag(R.id.hist_toplace_latlng, toplaceLatLng);
                rowSubMenu.setTag(R.id.hist_toplace_place, tempJsonOb.getString("to_place"));
                rowSubMenu.setTag(R.id.hist_tariff_type, tempJsonOb.getString("tariff_type"));
                // The category sent for rebooking is "0" when the preferred model id is "37";
                // otherwise it is the trip's preferred category id.
                String prfVehCatId = "0";
                if(!tempJsonOb.getString("vehiclemodel_id_preffered").equals("37"))
                    prfVehCatId = tempJsonOb.getString("pref_veh_categoryid");
                rowSubMenu.setTag(R.id.hist_preff_catogary, prfVehCatId);

                // Open trips show emptyVehicleDataLayout; every other status shows the vehicle
                // number.
                if (tempJsonOb.getString("trip_status").equals("open")) {
                    emptyVehicleDataLayout.setVisibility(View.VISIBLE);
                    vehicleDataLayout.setVisibility(View.GONE);
                } else {
                    vehicleNameText.setText(tempJsonOb.getString("vehicle_number"));
                    emptyVehicleDataLayout.setVisibility(View.GONE);
                    vehicleDataLayout.setVisibility(View.VISIBLE);
                }
                // Only closed and cancelled trips get the rating bar and the complaint link.
                if (tempJsonOb.getString("trip_status").equals("closed") || tempJsonOb.getString("trip_status").equals("cancelled")) {
                    // A positive compliant_id means a complaint is already filed. The icon
                    // switches to the edit image, and the complaint details are stored as a JSON
                    // string on addCompliantlnkTxt, which the click handler checks to choose view
                    // or add. A non-numeric id makes parseInt throw.
                    if (Integer.parseInt(tempJsonOb.getString("compliant_id")) > 0) {// complaint id
                        ImageView addViewComplntIcon = rowView.findViewById(R.id.addViewComplntIcon);
                        // From Lollipop on, the themed getDrawable overload is used; older
                        // versions use the single-argument form.
                        Drawable compImage = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                                ? getResources().getDrawable(R.drawable.ic_edit, getApplicationContext().getTheme())
                                : getResources().getDrawable(R.drawable.ic_edit);
                        addViewComplntIcon.setImageDrawable(compImage);
                        JSONObject jObjectadddetails = new JSONObject();
                        jObjectadddetails.put("uid", tempJsonOb.getString("compliant_uid"));
                        jObjectadddetails.put("followup_status", tempJsonOb.getString("compliant_followup_status"));
                        jObjectadddetails.put("followup_desc", tempJsonOb.getString("compliant_followup_desc"));
                        jObjectadddetails.put("description", tempJsonOb.getString("compliant_description"));
                        jObjectadddetails.put("reason", tempJsonOb.getString("compliant_reason"));
                        jObjectadddetails.put("reason_ta", tempJsonOb.getString("compliant_reason_ta"));
                        jObjectadddetails.put("comp_id", tempJsonOb.getString("compliant_id"));
                        TextView addCompliantlnkTxt = rowView.findViewById(R.id.addCompliantlnkTxt);
                        addCompliantlnkTxt.setTag(R.id.addCompliantDetails, jObjectadddetails.toString());
                    }
                    RatingBar ratingBarCt = (RatingBar) rowView.findViewById(R.id.ratingBarVu);
                    // A missing or non-numeric customer_rating shows as 0 stars.
                    float customerRating = (float) tempJsonOb.optDouble("customer_rating", 0);
                    ratingBarCt.setRating(customerRating);
                    ratingNdCompliant.setVisibility(View.VISIBLE);

                    LinearLayout addViewCompliantLink = rowView.findViewById(R.id.addViewComplaintLnk);
                    LinearLayout ratingBarLink = rowView.findViewById(R.id.ratingBarLink);
                    addViewCompliantLink.setTag(R.id.booking_id, tempJsonOb.getString("id"));
                    addViewCompliantLink.setTag(R.id.vehicle_id, tempJsonOb.getString("vehicles_id"));
                    // The 1-based row number is passed to showAlertDialog so the dialog result can
                    // be tied to this row.
                    addViewCompliantLink.setTag(R.id.row_unique_id, (i+1));

                    ratingBarLink.setTag(R.id.booking_id, tempJsonOb.getString("id"));
                    // A local copy of the complaint options at render time, captured by the click
                    // listener below.
                    String finalCompliantOptions = complaintReasonOptions;
                    addViewCompliantLink.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The text view is found through the link's grandparent, so the row
                            // layout must keep addCompliantlnkTxt inside that ancestor.
                            TextView addCompliantlnkTxt = (TextView) ((LinearLayout) view.getParent().getParent()).findViewById(R.id.addCompliantlnkTxt);
                            Object addCompliantDetails = addCompliantlnkTxt.getTag(R.id.addCompliantDetails);
                            String tagValue = addCompliantDetails != null ? addCompliantDetails.toString() : "";
                            // No stored complaint details means no complaint yet, so the add form
                            // opens; otherwise the read-only view opens.
                            if (tagValue.equals("")) {
                                View addCompliantInflatedView = LayoutInflater.from(TriphistoryActivity.this).inflate(R.layout.single_spinner, null);
                                Spinner single_spinner = (Spinner) addCompliantInflatedView.findViewById(R.id.single_spinnerforpop);
                                LinearLayout ratingBarLayout = (LinearLayout) addCompliantInflatedView.findViewById(R.id.text_rown_cust);
                                EditText custComplaintDescript =new EditText(TriphistoryActivity.this);
                                // The description box is full width and 300 pixels tall, and its
                                // length filter caps input at 200 characters.
                                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 300);
                                InputFilter[] FilterArray = new InputFilter[1];
                                FilterArray[0] = new InputFilter.LengthFilter(200);
                                custComplaintDescript.setHint(getString(R.string.type_issueindetail));
                                custComplaintDescript.setHintTextColor(ContextCompat.getColor(TriphistoryActivity.this, R.color.textLgray));
                                custComplaintDescript.setId(R.id.custComplaintDescript);
                                custComplaintDescript.setFilters(FilterArray);
                                // The booking and vehicle ids are copied from the link's tags onto
                                // the EditText so they travel with the dialog view.
                                custComplaintDescript.setTag(R.id.booking_id, addViewCompliantLink.getTag(R.id.booking_id).toString());
                                custComplaintDescript.setTag(R.id.vehicle_id, addViewCompliantLink.getTag(R.id.vehicle_id).toString());
                                custComplaintDescript.setLayoutParams(params);
                                ratingBarLayout.addView(custComplaintDescript);
                                // The pipe is escaped because split takes a regular expression;
                                // the prompt stays as the first spinner item.
                                List<String> optionsList = new ArrayList<>(Arrays.asList(finalCompliantOptions.split("\\|")));
                                single_spinner.setAdapter(new ArrayAdapter<String>(TriphistoryActivity.this, android.R.layout.simple_spinner_dropdown_item, optionsList) {
                                    @Override
                                    public View getDropDownView(int position, View convertView,
                                                                ViewGroup parent) {
                                        View view = super.getDropDownView(position, convertView, parent);
                                        // When languageCode is "ta", both the closed spinner view
                                        // and its dropdown items use the font from
                                        // loadBaaminiFont.
                                        if(languageCode.equals("ta"))
                                            ((TextView) view).setTypeface(TaxiApplication.loadBaaminiFont(getApplicationContext()));
                                        return view;
                                    }
                                    @Override
                                    public View getView(int position, View convertView, ViewGroup parent) {
                                        View view = super.getView(position, convertView, parent);
                                        if(languageCode.equals("ta"))
                                            ((TextView) view).setTypeface(TaxiApplication.loadBaaminiFont(getApplicationContext()));
                                        return view;
                                    }
                                });
                                single_spinner.setTag(R.id.customerComplientEngTxt, complaintReasonsEng);
                                single_spinner.setTag(R.id.customerComplientTmlPropTxt, complaintReasonsTaProp);
                                Map<String, String> customerComplientBtnLabels = new HashMap<>();
                                customerComplientBtnLabels.put("negative", getString(R.string.cancel));
                                customerComplientBtnLabels.put("positive", getString(R.string.save));
                                // Opens the add-complaint dialog with Cancel and Save buttons,
                                // keyed as addCustomerComplient.
                                showAlertDialog("addCustomerComplient", TriphistoryActivity.this,
                                        getString(R.string.compliant), addCompliantInflatedView, customerComplientBtnLabels, null, null,
                                        (Integer) addViewCompliantLink.getTag(R.id.row_unique_id));
                            } else {
                                View pCCView = LayoutInflater.from(TriphistoryActivity.this).inflate(R.layout.pop_customer_complaint, null);
                                TextView uidVal = pCCView.findViewById(R.id.uid_val);
                                TextView statusVal = pCCView.findViewById(R.id.status_val);
                                TextView reasonVal = pCCView.findViewById(R.id.reason_val);
                                TextView descriptonVal = pCCView.findViewById(R.id.descripton_val);
                                TextView followupDescriptonVal = pCCView.findViewById(R.id.followupDescripton_val);
                                TextView cusComplientNote = pCCView.findViewById(R.id.cusComplientNote);
                                try {
                                    JSONObject jObject = new JSONObject(tagValue);
                                    // The office number loses a leading "0" and gets the "+91 "
                                    // prefix; "0123" becomes "+91 123". charAt(0) requires a
                                    // non-empty stored number.
                                    String officeContactNumber = preferenceStore.getValue("officeContactNumber");
                                    String firstChar = ""+officeContactNumber.charAt(0);
                                    String phnoStr = "+91 "+(firstChar.equals("0") ? officeContactNumber.substring(1) : officeContactNumber);
                                    cusComplientNote.setText(getString(R.string.stillveissuecontactcc,phnoStr));
                                    // Each field is filled only when its value is non-empty;
                                    // otherwise the layout's default text stays.
                                    if(!jObject.getString("uid").toString().equals(""))
                                        uidVal.setText(jObject.getString("uid").toString());
                                    if(!jObject.getString("followup_status").toString().equals(""))
                                        statusVal.setText(jObject.getString("followup_status").toString());
                                    if(!jObject.getString("reason").toString().equals("")) {
                                        // A non-blank Tamil reason is shown in place of the
                                        // English one, using the shared typeface.
                                        if (!jObject.getString("reason_ta").toString().trim().equals("")) {
                                            reasonVal.setText(jObject.getString("reason_ta").toString());
                                            reasonVal.setTypeface(typeface);
                                        } else {
                                            reasonVal.setText(jObject.getString("reason").toString());
                                        }
                                    }
                                    if(!jObject.getString("description").toString().equals(""))
                                        descriptonVal.setText(jObject.getString("description").toString());
                                    if(!jObject.getString("followup_desc").toString().equals(""))
                                        followupDescriptonVal.setText(jObject.getString("followup_desc").toString());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // The view-only dialog has just one close button.
                                Map<String, String> customerComplientBtnLabels = new HashMap<>();
                                customerComplientBtnLabels.put("negative", getString(R.string.drawer_close));
                                showAlertDialog("viewCustomerComplient", TriphistoryActivity.this,
                                        getString(R.string.compliant_view), pCCView, customerComplientBtnLabels, null, null,
                                        (Integer) addViewCompliantLink.getTag(R.id.row_unique_id));
                            }
                        }
                    });

                    ratingBarLink.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Builds the rating popup. The current stars are read from the row's
                            // ratingBarVu through the link's grandparent and copied into an
                            // editable bar. pre_value keeps the starting rating, and the booking
                            // id comes from the complaint link's tag.
                            View addViewRatingInflatedView = LayoutInflater.from(TriphistoryActivity.this).inflate(R.layout.pop_empty, null);
                            LinearLayout container_id = (LinearLayout) addViewRatingInflatedView.findViewById(R.id.container_id);
                            View ratingBarView = LayoutInflater.from(TriphistoryActivity.this).inflate(R.layout.rating_bar, null);
                            RatingBar rateBar = (RatingBar) ((LinearLayout) view.getParent().getParent()).findViewById(R.id.ratingBarVu);
                            float sttars = rateBar.getRating();
                            RatingBar ratingBar = (RatingBar) ratingBarView.findViewById(R.id.ratingBar);
                            ratingBar.setRating(sttars);
                            ratingBar.setTag(R.id.pre_value, sttars);
                            ratingBar.setTag(R.id.booking_id, addViewCompliantLink.getTag(R.id.booking_id).toString());

                            container_id.addView(ratingBarView);
                            Map<String, String> modifyStareRatingBtnLabels = new HashMap<>();
                            modifyStareRatingBtnLabels.put("negative", getString(R.string.drawer_close));
                            modifyStareRatingBtnLabels.put("positive", getString(R.string.save));
                            showAlertDialog("modifyStareRating", TriphistoryActivity.this,
                                    getString(R.string.rate_the_trip), addViewRatingInflatedView, modifyStareRatingBtnLabels, null, null,
                                    (Integer) addViewCompliantLink.getTag(R.id.row_unique_id));
                        }
                    });


                }
                // Closed trips show distance, amount and start and end times, all parsed with
                // Date(String) and formatted by sdf.
                if (tempJsonOb.getString("trip_status").equals("closed")) {
                    showOnlyForClosed_0.setVisibility(View.VISIBLE);
                    showOnlyForClosed_1.setVisibility(View.VISIBLE);
                    String trip_km = tempJsonOb.getString("trip_km");
                    // Both values go through formatCurrency with "in" and 2 decimals; the boolean
                    // is false for the distance and true for amounts.
                    totaldistance_val.setText(ob.formatCurrency(trip_km, "in", false, 2)+" Km");
                    String paid_amount = tempJsonOb.getString("paid_amount");
                    tripTotalAmount_val.setText(ob.formatCurrency(paid_amount, "in",true, 2));
                    Date startTime = new Date(tempJsonOb.getString("start_time"));
                    Date endTime = new Date(tempJsonOb.getString("end_time"));
                    TripStartTime.setText(sdf.format(startTime));
                    TripEndTime.setText(sdf.format(endTime));
                }
                if (tempJsonOb.getString("trip_status").equals("cancelled")) {
                    showOnlyForCanceled_1.setVisibility(View.VISIBLE);
                    String tripCanceledText = " -- ";

                    // A cancelled_at of the text "null" leaves the " -- " placeholder.
                    if (!tempJsonOb.getString("cancelled_at").equals("null")) {
                        Date canceledTime = new Date(tempJsonOb.getString("cancelled_at"));
                        tripCanceledText = sdf.format(canceledTime);
                    }

                    TripCanceledTime.setText(tripCanceledText);

                    // A non-blank Tamil cancel reason takes precedence and is shown in the shared
                    // typeface.
                    if (!tempJsonOb.getString("cancel_reason_ta").trim().equals("")) {
                        TripCanceledReason.setText(tempJsonOb.getString("cancel_reason_ta"));
                        TripCanceledReason.setTypeface(typeface);
                    } else {
                        TripCanceledReason.setText(tempJsonOb.getString("cancel_reason").replaceAll("^", " "));
                    }

                }

                // The booking id must parse as a long; it is the key in expandedTripIds.
                Long bookingId = Long.parseLong(tempJsonOb.getString("id"));

                // Rows that were expanded before the redraw keep their detail section visible with
                // the "less" label and icon; all other rows start collapsed.
                if(expandedTripIds.get(bookingId) != null){
                    toggleButton.setText(getString(R.string.less));
                    String toggleIcon = String.valueOf(Html.fromHtml("&#xf0d8;"));
                    toggleButton.setIconResource(toggleIcon);
                } else{
                    fullData.setVisibility(View.GONE);
                }

                // Toggles on the current visibility of the detail section. The booking id is read
                // back from the button's tag to record or clear the expanded state.
                toggleButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Long bkIdForMore = Long.parseLong(String.valueOf(toggleButton.getTag(R.id.bookingIdForMoreTgl)));
                        if(fullData.getVisibility() == View.GONE) {
                            fullData.setVisibility(View.VISIBLE);
                            toggleButton.setText(getString(R.string.less));
                            String toggleIcon = String.valueOf(Html.fromHtml("&#xf0d8;"));
                            toggleButton.setIconResource(toggleIcon);
                            expandedTripIds.put(bkIdForMore, true);
                        } else {
                            fullData.setVisibility(View.GONE);
                            toggleButton.setText(getString(R.string.more));
                            String toggleIcon = String.valueOf(Html.fromHtml("&#xf0d7;"));
                            toggleButton.setIconResource(toggleIcon);
                            // The key is removed only when it is present, so collapsing a row that
                            // was never recorded changes nothing.
                            if(expandedTripIds.get(bkIdForMore) != null)
                                expandedTripIds.remove(bkIdForMore);
                        }
                    }
                });

                trips_parent.addView(rowView);
            }
            // The trip count equals the number of array entries; the collection total is formatted
            // the same way as the per-trip amounts.
            totalTripsText.setText(String.valueOf(tripsCount));
            collectionAmountText.setText(ob.formatCurrency(String.valueOf(totalCollectionAmount), "in",true, 2));

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The placeholder is hidden only when at least one trip was rendered.
        if (tempvisbl == true)
            removeOnEmptyLayout.setVisibility(View.GONE);
    }

    @Override
    protected void onPause() {
        // Stops the refresh loop so no fetch runs while the screen is not in the foreground.
        refreshHandler.removeCallbacks(refreshRunnable);
        super.onPause();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first fetch runs one interval after resuming. Each run then reposts itself, so
        // fetches repeat every refreshIntervalMs until onPause removes the callback. An interval
        // of zero reposts with no delay.
        refreshHandler.postDelayed(refreshRunnable = new Runnable() {
            @Override
            public void run() {
                fetchTripsList();
                refreshHandler.postDelayed(refreshRunnable, refreshIntervalMs);
            }
        }, refreshIntervalMs);
    }

    @Override
    protected void onStop() {
        // Dismisses the loading dialog from showRowMenu if it is still showing when the screen
        // stops.
        if(progressDialog != null)
            progressDialog.dismiss();
        super.onStop();
    }

    /**
     * Requests the trip list with the saved filters; on success it replaces the cache and redraws
     * the rows.
     */
    public void fetchTripsList() {
        final PreferenceStore preferenceStore = new PreferenceStore(this);
        Response.Listener<String> Success = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonData = new JSONObject(response);
                    // Only a trimmed status of "success" stores activity_data and redraws. Other
                    // statuses, malformed JSON and network errors are ignored, leaving the cache
                    // and screen as they were.
                    if (jsonData.getString("status").trim().equals("success")) {
                        String tripsData = jsonData.getString("activity_data");
                        preferenceStore.saveValue("historyTripsTemp", tripsData);

                        renderTripsFromCache();
                    }
                } catch (JSONException e) {
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        };
        Map<String, String> params = new HashMap<String, String>();
        params.put("for_page", "booking_history");
        SharedPreferences pref = preferenceStore.getPreferences(this);
        String selPeriodMonth = pref.getString("sel_period_month_pos", "");
        String selPeriodYear = pref.getString("sel_period_year", "");

        // The saved month is a zero-based spinner position, so 1 is added: "0" is sent as "1". An
        // empty value is sent as empty, and the year is sent as stored.
        String reqMonth = selPeriodMonth.equals("") ? selPeriodMonth : String.valueOf(Integer.parseInt(selPeriodMonth) + 1);
        params.put("filter_month", reqMonth);
        params.put("filter_year", selPeriodYear);
        // The saved status position is the index into bookingStatusFilters, defaulting to the
        // first entry.
        params.put("filter_status", bookingStatusFilters[Integer.parseInt(pref.getString("sel_filter_status_hispg", "0"))]);

        ApiClient.sendRequest(null,this, "getTripsList", params, Success, errorListener);
    }

    /**
     * Shows the row's popup menu. Choosing an item prefills a new booking from the tags on v and
     * switches to BookingActivity. v must be the row's menu icon, because only that view carries
     * the hist_* tags.
     */
    public void showRowMenu(View v, Context context) {
        PopupMenu popupMenu = new PopupMenu(context, v);
        popupMenu.inflate(R.menu.history_pg_row_menu);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                String fromLatLng = v.getTag(R.id.hist_fromplace_latlng).toString();
                String fromPlace = v.getTag(R.id.hist_fromplace_place).toString();
                String toLatLng = v.getTag(R.id.hist_toplace_latlng).toString();
                String toPlace = v.getTag(R.id.hist_toplace_place).toString();
                String tariffType = v.getTag(R.id.hist_tariff_type).toString();
                String selectedPrefModel = v.getTag(R.id.hist_preff_catogary).toString();
                // The loading dialog stays up while BookingActivity starts; onStop dismisses it.
                progressDialog = new ProgressDialog(TriphistoryActivity.this);
                progressDialog.setMessage("Loading plz wait....");
                progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                progressDialog.setCancelable(false);
                progressDialog.show();

                JSONObject jsonObValue = new JSONObject();
                // BookingActivity receives this screen's id as fromActivity, the request type, and
                // the route as a JSON string under postData.
                Intent bookingActIntent = new Intent(context, BookingActivity.class);
                Bundle bookingActPostData = new Bundle();
                bookingActPostData.putInt("fromActivity", R.id.booking_history);
                bookingActPostData.putString("requestFor", "booking_with_fromandto");

                try {
                    jsonObValue.put("selPrifRfId", selectedPrefModel);
                    jsonObValue.put("tariffType", tariffType);
                    // "Book as same" keeps the original direction and "book inverse" swaps the
                    // from and to places. Any other item sends only the category and tariff type.
                    switch (item.getItemId()) {
                        case R.id.bkhist_bookassame:
                            jsonObValue.put("bk_from_latlng", fromLatLng);
                            jsonObValue.put("bk_from_place", fromPlace);
                            jsonObValue.put("bk_to_latlng", toLatLng);
                            jsonObValue.put("bk_to_place", toPlace);

                            break;
                        case R.id.bkhist_bookinverse:
                            jsonObValue.put("bk_from_latlng", toLatLng);
                            jsonObValue.put("bk_from_place", toPlace);
                            jsonObValue.put("bk_to_latlng", fromLatLng);
                            jsonObValue.put("bk_to_place", fromPlace);
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                bookingActPostData.putString("postData", jsonObValue.toString());
                bookingActIntent.putExtras(bookingActPostData);

                // This activity is finished after the new one starts, so going back does not
                // return to the history list.
                startActivity(bookingActIntent);
                finish();

                return true;
            }
        });

        popupMenu.show();
    }
}
