/*
 * Runs the screen for booking an outstation trip, keeping its choices in the shared
 * BaseActivity.bookingParams map. onCreate merges the JSON "postData" extra into that map and
 * fills the fields through restoreBookingState. It then either loads vehicle data and opens the
 * vehicle picker, or asks the base class for distance and fare. The vehicle picker reads category
 * and model JSON cached in preferences by ensureVehicleData, filters it by the trip branch and
 * writes the chosen model back into the map. Each time field has a hidden raw date string beside
 * its label, and openLocationPicker serializes the map again before handing control to
 * LocationPickerActivity and finishing.
 */
package in.ralrerix.saravanacalltaxi;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookingouterActivity extends BaseActivity {

    /**
     * Shown only for round trips; toggleRoundOnes and restoreBookingState switch its visibility.
     */
    LinearLayout returnTimeLayout;
    AutoCompleteTextView fromPlaceInput;
    AutoCompleteTextView toPlaceInput;
    RadioButton roundTripButton;
    TextView preferredModelView;
    /**
     * Hidden raw pickup time that Date(String) parses later. Empty means an immediate ride, and
     * onSaveClicked then submits "now".
     */
    TextView pickupTimeValue;
    TextView pickupTimeView;
    /**
     * Hidden raw return time, written as "yyyy/MM/dd HH:mm" by toggleRoundOnes and copied into
     * bookingParams by openLocationPicker.
     */
    TextView returnTimeValue;
    TextView returnTimeView;
    /**
     * Label format for both times: short month name, day, 12-hour time and AM/PM marker.
     */
    SimpleDateFormat dateFormat;

    public BookingouterActivity() {
        this.dateFormat = new SimpleDateFormat("MMM dd, hh:mm a");
    }

    /**
     * Builds a popup listing each vehicle category offered on the current trip branch, with that
     * category's models nested below it, and shows it through showAlertDialog. Both lists come
     * from preferences as JSON text keyed by category id, and a model is found as
     * models[categoryId][modelId]. If either stored string fails to parse, the method returns and
     * no popup is shown.
     */
    private void showVehiclePicker(Context context) {
        PreferenceStore ps = new PreferenceStore(context);
        BaseActivity baseActivity = new BaseActivity();
        SharedPreferences prefs = ps.getPreferences(context);
        String cateListStr = prefs.getString("all_vehicle_category", "");
        String modelListStr = prefs.getString("all_vehicle_models", "");
        JSONObject categoryDetails;
        JSONObject modelDetails;
        JSONObject node;

        LayoutInflater inflater = LayoutInflater.from(context);
        final View popup = inflater.inflate(R.layout.pop_empty, null);
        final LinearLayout resultLay = (LinearLayout) popup.findViewById(R.id.container_id);
        int dotIconId;

        // Counted for every key, skipped ones included, so the dot colour alternates by key
        // position rather than by visible row.
        int nodeCnt = 0; // also alternates the category icons
        try {
            categoryDetails = new JSONObject(cateListStr);
            modelDetails = new JSONObject(modelListStr);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        Iterator<String> keys = categoryDetails.keys();
        String categoryId;
        while (keys.hasNext()) {
            categoryId = keys.next();
            nodeCnt++;
            try {
                if(categoryId.trim().equals("id"))   continue;
                String cdName = categoryDetails.getString(categoryId);
                node = new JSONObject(cdName);
                String modName = node.getString("name");
                JSONArray brans = new JSONArray(node.getString("branches"));
                String branchesOnModel = brans.toString();
                // The branch test is a text search on the serialized array. With trip_branch "5",
                // ["5","7"] matches because it contains "\"5\"", but a numeric 5 in the array
                // serializes without quotes and does not match.
                if (!branchesOnModel.contains("\"" + BaseActivity.bookingParams.get("trip_branch") + "\"")) {
                    continue;
                }

                LayoutInflater li = this.getLayoutInflater();
                TextView textView;
                final View compView;
                ImageView preImgView;
                ImageView preImgViewPost;
                LinearLayout subLayout;
                //For each category
                compView = li.inflate(R.layout.element_single_row, null);

                textView = (TextView) compView.findViewById(R.id.elementDispTxt);
                preImgView = (ImageView) compView.findViewById(R.id.rowIconPre);
                preImgViewPost = (ImageView) compView.findViewById(R.id.rowIconPost);
                subLayout = (LinearLayout) compView.findViewById(R.id.rowSubLayout);
                int drawableId = R.drawable.right;

                // The category chosen last opens expanded with a down arrow, and the others start
                // collapsed with a right arrow. "tempCategorySel" must be present in
                // bookingParams, because .equals is called on its value.
                if (BaseActivity.bookingParams.get("tempCategorySel").equals(categoryId)) {
                    drawableId = R.drawable.down;
                    subLayout.setVisibility(View.VISIBLE);
                }

                // Models pass the same branch test, so a category that is shown can still end up
                // with an empty model list.
                JSONObject submodeNode = new JSONObject(modelDetails.getString(categoryId));
                Iterator<String> submodeKey = submodeNode.keys();
                String submodeId;
                while (submodeKey.hasNext()) {
                    submodeId = submodeKey.next();
                    TextView subText = new TextView(context);
                    JSONObject subNode = new JSONObject(submodeNode.getString(submodeId));

                    JSONArray brans1 = new JSONArray(subNode.getString("branches"));
                    String branchesOnModel1 = brans1.toString();
                    if (!branchesOnModel1.contains("\"" + BaseActivity.bookingParams.get("trip_branch") + "\"")) {
                        continue;
                    }

                    subText.setText(subNode.getString("name"));
                    subText.setPadding(80, 20, 5, 20);
                    // The ids ride on view tags so that the click listener can tell which model
                    // was tapped.
                    subText.setTag(R.id.tisCatId, categoryId);
                    subText.setTag(R.id.tisModelId, submodeId);
                    subText.setOnClickListener(new View.OnClickListener() {
                                                   @Override
                                                   public void onClick(View v) {
                                                       // On a tap the popup closes and the label shows the
                                                       // model name. Both the selection keys and the temp
                                                       // keys are set, so restoreBookingState and onCreate
                                                       // see the same choice.
                                                       alertDialog.dismiss();
                                                       String catId = String.valueOf(v.getTag(R.id.tisCatId));
                                                       String modId = String.valueOf(v.getTag(R.id.tisModelId));
                                                       try {
                                                           JSONObject modJson = new JSONObject(modelDetails.getString(catId));
                                                           JSONObject modNode = new JSONObject(modJson.getString(modId));
                                                           preferredModelView.setText(modNode.getString("name"));
                                                       } catch (JSONException e) {
                                                           e.printStackTrace();
                                                       }

                                                       BaseActivity.bookingParams.put("selPrifRfId", modId);
                                                       BaseActivity.bookingParams.put("outerTempModel", modId);
                                                       BaseActivity.bookingParams.put("tempCategorySel", catId);
                                                       BaseActivity.bookingParams.put("outerTempCatg", catId);
                                                       // With no distance fetched yet, the base class
                                                       // fetches it. Otherwise the fares are rebuilt from
                                                       // the cached distance values without a new request.
                                                       if (distanceInfo == null)
                                                           baseActivity.fetchDistanceAndFare("outer_get_distdur", BookingouterActivity.this, null);
                                                       else
                                                           baseActivity.populateOuterFareDetails(distanceInfo, cachedValues, destinationDistance, "outer_get_distdur", context, null);
                                                   }
                                               }
                    );
                    subLayout.addView(subText);
                }


                // Even counts get one dot icon and odd counts the other.
                if (nodeCnt % 2 == 0) {
                    dotIconId = R.drawable.v_dot;
                } else {
                    dotIconId = R.drawable.m_dot;
                }

                preImgView.setMaxHeight(10);
                preImgView.setMaxWidth(10);

                int SDK_INT = Build.VERSION.SDK_INT;
                Drawable originalDrawable;
                // The themed getDrawable overload exists from Lollipop on; older versions use the
                // call without a theme.
                if (SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    preImgView.setImageDrawable(getResources().getDrawable(dotIconId, getApplicationContext().getTheme()));
                    originalDrawable = getResources().getDrawable(drawableId, getApplicationContext().getTheme());
                } else {
                    preImgView.setImageDrawable(getResources().getDrawable(dotIconId));
                    originalDrawable = getResources().getDrawable(drawableId);
                }

                preImgViewPost.setImageDrawable(originalDrawable);
                textView.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
                textView.setTag(R.id.vehiclesCatId, categoryId);
                // Tapping the category name toggles its model list and swaps the arrow between
                // right (collapsed) and down (expanded).
                textView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        int arrowPic, visible;
                        if (subLayout.getVisibility() == View.VISIBLE) {
                            arrowPic = R.drawable.right;
                            visible = View.GONE;
                        } else {
                            arrowPic = R.drawable.down;
                            visible = View.VISIBLE;
                        }
                        int SDK_INT = Build.VERSION.SDK_INT;
                        Drawable target;
                        if (SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            target = getResources().getDrawable(arrowPic, getApplicationContext().getTheme());
                        } else {
                            target = getResources().getDrawable(arrowPic);
                        }
                        // Now lets set the changes
                        preImgViewPost.setImageDrawable(target);
                        subLayout.setVisibility(visible);
                    }
                });

                textView.setText(modName);
                textView.setTextColor(context.getResources().getColor(R.color.saravanaBlue));
                resultLay.setBackgroundColor(Color.TRANSPARENT);
                resultLay.addView(compView);
            } catch (JSONException e) {
                // a category with malformed data is skipped
            }
        }

        String title = getString(R.string.pick_vehicle_type);
        final HashMap<String, String> paramMap = new HashMap<>();
        // The popup is shown even when no category passed the branch filter, in which case it is
        // empty.
        showAlertDialog("showModelForOuter", context, title, popup, paramMap, null, null, null);
    }

    /**
     * Copies bookingParams back into the screen fields. Every key read here must be present in the
     * map, since .equals is called directly on each value.
     */
    private void restoreBookingState() {
        PreferenceStore ps = new PreferenceStore(this);

        SharedPreferences prefs = ps.getPreferences(this);

        // A model picked in the popup ("outerTempModel" other than "0") takes precedence over the
        // saved preference.
        if (!BaseActivity.bookingParams.get("outerTempModel").equals("0")) {//sets by submodel selection
            BaseActivity.bookingParams.put("selPrifRfId", BaseActivity.bookingParams.get("outerTempModel"));
        }
        String categoryId = BaseActivity.bookingParams.get("tempCategorySel");

        String prefModId = BaseActivity.bookingParams.get("selPrifRfId");
        // "0" marks no chosen model. Otherwise the name is looked up under the chosen category in
        // the cached models JSON, and a failed lookup leaves the label unchanged.
        if (!BaseActivity.bookingParams.get("selPrifRfId").equals("0")) {
            String cateListStr = prefs.getString("all_vehicle_models", "");
            JSONObject catJson = null;
            JSONObject modJson;
            try {
                catJson = new JSONObject(cateListStr);
                modJson = new JSONObject(catJson.getString(categoryId));
                JSONObject modNode = new JSONObject(modJson.getString(prefModId));
                preferredModelView.setText(modNode.getString("name"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (BaseActivity.bookingParams.get("round_trip").equals("yes")) {
            roundTripButton.setChecked(true);
            returnTimeLayout.setVisibility(View.VISIBLE);
            if (!BaseActivity.bookingParams.get("entered_return_time").equals("")) {
                // The stored value is parsed with Date(String), so it must be in a form that
                // constructor accepts, such as the "yyyy/MM/dd HH:mm" text that toggleRoundOnes
                // writes.
                returnTimeView.setText(dateFormat.format(new Date(BaseActivity.bookingParams.get("entered_return_time"))));
                returnTimeValue.setText(BaseActivity.bookingParams.get("entered_return_time"));
            }
        }

        if (!BaseActivity.bookingParams.get("booking_followupnumber").equals("")) {
            followupNumberView.setText(BaseActivity.bookingParams.get("booking_followupnumber"));
            followupNumberLayout.setVisibility(View.VISIBLE);
        }

        // An empty pickup time means an immediate ride: the label shows the "now" string and the
        // hidden value is cleared.
        if (BaseActivity.bookingParams.get("request_pickup_time").equals("")) {
            pickupTimeView.setText(getString(R.string.now));
            pickupTimeValue.setText("");
        } else {
            Date pickUp = new Date(BaseActivity.bookingParams.get("request_pickup_time"));
            pickupTimeView.setText(dateFormat.format(pickUp));
            pickupTimeValue.setText(BaseActivity.bookingParams.get("request_pickup_time"));
        }

        if (!BaseActivity.bookingParams.get("bk_from_latlng").equals("")) {
            TaxiApplication taxiApplication = new TaxiApplication();
            BaseActivity ba = new BaseActivity();
            String[] pos = BaseActivity.bookingParams.get("bk_from_latlng").split(",");
        }

        // Only the text before the first "!&!&!" is shown, so "Airport!&!&!x" shows "Airport". A
        // value without the separator is shown whole.
        String[] fPlcName = BaseActivity.bookingParams.get("bk_from_place").split("!&!&!");
        String[] tPlcName = BaseActivity.bookingParams.get("bk_to_place").split("!&!&!");


        fromPlaceInput.setText(fPlcName[0]);
        toPlaceInput.setText(tPlcName[0]);
    }

    /**
     * Opens the vehicle picker, first downloading category and model data when none is cached. The
     * cache test checks only the category string, so a cached category list with missing models
     * still skips the download.
     */
    private void ensureVehicleData(final Context context) {
        PreferenceStore ps = new PreferenceStore(context);
        SharedPreferences prefs = ps.getPreferences(context);
        String cateListStr = prefs.getString("all_vehicle_category", "");

        if (cateListStr.equals("")) {


            final Response.Listener baseListener;

            Response.ErrorListener errorListener;

            final TaxiApplication taxiApplication = new TaxiApplication();
            baseListener = new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {

                    // The progress indicator is hidden on success and on error alike, matching the
                    // showProgress call made before the request.
                    taxiApplication.hideProgress(context);
                    PreferenceStore ps = new PreferenceStore(context);
                    try {

                        JSONObject jsonObject = new JSONObject(response);

                        // The response's "data" field is itself JSON text holding "category" and
                        // "models" strings, which are stored unchanged for showVehiclePicker to
                        // parse.
                        JSONObject result = new JSONObject(jsonObject.getString("data"));
                        String cate = result.getString("category");
                        String modLis = result.getString("models");
                        ps.saveValue("all_vehicle_category", cate);
                        ps.saveValue("all_vehicle_models", modLis);

                        // The picker opens only after both values are saved, because it reads them
                        // back from preferences.
                        showVehiclePicker(context);


                    } catch (JSONException e) {
                        Toast.makeText(context, context.getString(R.string.unabletoprocess_retry), Toast.LENGTH_LONG).show();
                        e.printStackTrace();

                    }
                }
            };

            errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    taxiApplication.hideProgress(context);
                    Toast.makeText(context, context.getString(R.string.unabletoprocess_retry), Toast.LENGTH_LONG).show();
                }
            };

            Map<String, String> params = new HashMap<>();
            // The current language code is the only parameter sent.
            params.put("app_lng", languageCode);
            taxiApplication.showProgress(context, false);


            ApiClient.sendRequest(null, context, "getAllVehCategorys", params, baseListener, errorListener);
        } else {
            showVehiclePicker(context);
        }
    }

    public void deleteFollowupNo(View view) {
        showRemoveFollowupDialog(view, BookingouterActivity.this);
    }

    /**
     * The editTo view asks for the destination; any other view that calls this asks for the pickup
     * place.
     */
    public void editSelPlace(View view) {
        String reqFor = "fromPlace";
        if (view.getId() == R.id.editTo) {
            reqFor = "toPlace";
        }
        openLocationPicker(reqFor);
    }

    /**
     * Back shows a yes/no confirmation instead of closing. What each answer does is left to
     * showAlertDialog under the "goBackToBookingPage" tag.
     */
    @Override
    public void onBackPressed() {
        Context context = this;
        LayoutInflater inflater = LayoutInflater.from(context);
        final View popup = inflater.inflate(R.layout.pop_empty, null);

        LinearLayout resultLay = (LinearLayout) popup.findViewById(R.id.container_id);
        TextView text = new TextView(context);
        String ms = getString(R.string.wanna_quit_fromcurrentpage);
        text.setText(ms);
        resultLay.addView(text);
        Map<String, String> btn = new HashMap<>();
        btn.put("positive", getString(R.string.yes));
        btn.put("negative", getString(R.string.no));
        showAlertDialog("goBackToBookingPage", context, getString(R.string.backtohome), popup, btn, null, null, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bookingouter);
        returnTimeLayout = (LinearLayout) findViewById(R.id.dropTime_prnt);
        followupNumberLayout = (LinearLayout) findViewById(R.id.followupLayout);
        fromPlaceInput = (AutoCompleteTextView) findViewById(R.id.fromplace_name);
        toPlaceInput = (AutoCompleteTextView) findViewById(R.id.toplace_name);
        roundTripButton = (RadioButton) findViewById(R.id.trip_upanddown);
        RadioButton onewayTripButton = (RadioButton) findViewById(R.id.trip_droponly);
        preferredModelView = (TextView) findViewById(R.id.preffModel_val);
        followupNumberView = (TextView) findViewById(R.id.bookingFollowup);
        pickupTimeValue = (TextView) findViewById(R.id.bookingRequestedDateTimeHdn);
        pickupTimeView = (TextView) findViewById(R.id.bookingRequestedDateTime);
        returnTimeView = (TextView) findViewById(R.id.bookingReturnDateTime);
        returnTimeValue = (TextView) findViewById(R.id.bookingReturnDateTimeHdn);

        Context context = this;
        PreferenceStore ps = new PreferenceStore(context);
        BaseActivity ba = new BaseActivity();
        TaxiApplication taxiApplication = new TaxiApplication();
        Bundle extras = getIntent().getExtras();


        // Without extras nothing is restored and no vehicle or fare data is loaded.
        if (extras != null) {

            try {
                JSONObject postData = new JSONObject(extras.getString("postData"));
                String key, val;
                Iterator<String> keys = postData.keys();
                while (keys.hasNext()) {
                    key = keys.next();
                    try {
                        // Every key except "id" is copied as a string and overwrites any existing
                        // entry. A value that fails to read is skipped without stopping the merge.
                        if (key.trim().equals("id")) {
                            continue;
                        }
                        val = postData.getString(key);
                        BaseActivity.bookingParams.put(key, val);
                    } catch (JSONException e) {
                    }
                }

                // The temp model replaces the selection when one was picked, or when nothing is
                // selected yet. For example, temp "12" with selection "3" makes the selection "12"
                // and sets the category from outerTempCatg.
                if (!BaseActivity.bookingParams.get("outerTempModel").equals("0") || BaseActivity.bookingParams.get("selPrifRfId").equals("0")) {
                    BaseActivity.bookingParams.put("selPrifRfId", BaseActivity.bookingParams.get("outerTempModel"));
                    BaseActivity.bookingParams.put("tempCategorySel", BaseActivity.bookingParams.get("outerTempCatg"));
                }


            } catch (JSONException e) {
                e.printStackTrace();
            }

            restoreBookingState();

            // Clearing the cached distance makes the next model tap in the picker fetch distance
            // again instead of reusing old values.
            distanceInfo = null;

            // With no model chosen yet, the cached tariffs are blanked and the vehicle picker
            // opens, downloading data if needed. Otherwise distance and fare are fetched for the
            // chosen model.
            if (BaseActivity.bookingParams.get("outerTempModel").equals("0")) {
                ps.saveValue("all_tariff_data", "");
                ps.saveValue("all_tariff_settings", ""); // clear cached tariffs
                ensureVehicleData(this);
            } else {
                ba.fetchDistanceAndFare("outer_get_distdur", BookingouterActivity.this, null);
            }

        }//extras!=null

        lastBookingMessage = "";
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    /**
     * Blocks a new booking until a configured number of minutes has passed since the last
     * cancellation time stored in preferences.
     */
    public void onSaveClicked(View view) {
        PreferenceStore ps = new PreferenceStore(this);
        Date nw = new Date();
        String lastCancelTime;
        SharedPreferences prefs = ps.getPreferences(BookingouterActivity.this);
        lastCancelTime = prefs.getString("lasttrip_cancldtime_by_capp", "2020-01-01 00:00:00");
        Calendar lastCancelledCalendar = Calendar.getInstance();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        float mint = 0;
        try {
            Date lstcncl;
            lastCancelledCalendar.setTime(simpleDateFormat.parse(lastCancelTime));
            lstcncl = lastCancelledCalendar.getTime();
            // The millisecond difference is divided as long integers, so minutes are truncated:
            // 150 seconds gives 2. If the stored time fails to parse, mint stays 0.
            mint = (nw.getTime() - lstcncl.getTime()) / (60 * 1000);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // The stored limit must be an integer string, or parseInt throws.
        int n_canBook_inMins = Integer.parseInt(ps.getValue("min_mint_to_booknew_aftercancel"));
        BaseActivity baseActivity = new BaseActivity();
        if (mint >= n_canBook_inMins) {
            // An empty hidden pickup time is submitted as "now"; any other value is submitted as
            // "later" together with that raw time.
            baseActivity.submitBooking("outer_booking", pickupTimeValue.getText().toString().equals("") ? "now" : "later", "local", BookingouterActivity.this, pickupTimeValue.getText().toString());
        } else {
            showCancelWindowDialog(n_canBook_inMins, BookingouterActivity.this);
        }
    }

    /**
     * Limits the pickup picker to a window from now plus the configured minutes to now plus the
     * configured days. For example, 30 and 7 allow times from 30 minutes to 7 days ahead.
     */
    public void pickPickupTime(View view) {
        PreferenceStore ps = new PreferenceStore(BookingouterActivity.this);
        int n_canAdv_inMins = Integer.parseInt(ps.getValue("laterBookingCanBeDoneFrom_outer"));
        int n_canAdv_inDays = Integer.parseInt(ps.getValue("laterBookingCanBeDoneTill"));
        final Calendar toTime = Calendar.getInstance();
        toTime.add(Calendar.DATE, n_canAdv_inDays);
        final Calendar fromTime = Calendar.getInstance();
        fromTime.add(Calendar.MINUTE, n_canAdv_inMins);

        HashMap<String, String> param = new HashMap<>();
        param.put("positive_label", "Pick");
        showDateTimePicker("selectPickupTime_outer", BookingouterActivity.this, pickupTimeView, pickupTimeValue, fromTime.getTime().getTime(), toTime.getTime().getTime(), "a", param, null);
    }


    /**
     * The earliest return is the pickup time, or now plus the advance minutes when the pickup is
     * immediate, plus twice the trip minutes. The latest return is that earliest time plus the
     * configured days. Example: an immediate pickup, 42.3 trip minutes and 60 advance minutes give
     * now plus 145 minutes.
     */
    public void pickReturnTime(View view) {
        PreferenceStore ps = new PreferenceStore(BookingouterActivity.this);
        int n_canAdv_inMins = Integer.parseInt(ps.getValue("laterBookingCanBeDoneFrom_outer"));
        int n_canAdv_inDays = Integer.parseInt(ps.getValue("laterBookingCanBeDoneTill"));
        Calendar todayTime = Calendar.getInstance();
        Calendar toTime = Calendar.getInstance();
        int travel_time;
        if (pickupTimeValue.getText().equals("")) {
            // The return offset is distanceInfo[1] doubled and rounded, taken as minutes, e.g.
            // "42.3" gives 85. Before a distance is fetched it is 0.
            travel_time = Integer.parseInt(String.valueOf(Math.round(tripMinutes() * 2)));
            travel_time += n_canAdv_inMins;
        } else {
            // The hidden pickup value must be text that Date(String) can parse.
            todayTime.setTime(new Date(String.valueOf(pickupTimeValue.getText())));
            travel_time = Integer.parseInt(String.valueOf(Math.round(tripMinutes() * 2)));
        }
        todayTime.add(Calendar.MINUTE, travel_time);
        // The upper bound starts as a copy of the earliest time, so the day offset counts from
        // that time and not from now.
        toTime.setTime(new Date(todayTime.getTime().getTime()));
        toTime.add(Calendar.DATE, n_canAdv_inDays);

        HashMap<String, String> param = new HashMap<>();
        param.put("positive_label", getString(R.string.pick));
        showDateTimePicker("selectReturnTime_outer", BookingouterActivity.this, returnTimeView, returnTimeValue, todayTime.getTime().getTime(), toTime.getTime().getTime(), "a", param, null);
    }


    public void showAdditionalDataPop(View view) {
        showBookingAddsMenu(view, this, "booking_outer");
    }

    public void showBookForOthersPop(View view) {
        showBookForOthersPopup(view, this);
    }

    public void showPreffModelsPop(View view) {
        ensureVehicleData(BookingouterActivity.this);
    }

    /**
     * Choosing round trip prefills the return time as the pickup time plus twice distanceInfo[1]
     * minutes (0 before a distance is fetched). The hidden value uses "yyyy/MM/dd HH:mm" and the
     * label uses the display form.
     */
    public void toggleRoundOnes(View view) {
        // "round_trip" must already be present in bookingParams, since oldVal is compared with
        // .equals below.
        String oldVal = BaseActivity.bookingParams.get("round_trip");
        // Only the trip_droponly view selects one way; any other calling view selects a round
        // trip.
        if (view.getId() == R.id.trip_droponly) {
            returnTimeLayout.setVisibility(View.GONE);
            BaseActivity.bookingParams.put("round_trip", "no");
        } else {
            returnTimeLayout.setVisibility(View.VISIBLE);
            BaseActivity.bookingParams.put("round_trip", "yes");

            Calendar calendar = Calendar.getInstance();
            int travel_time;
            // Uses the same start rule as pickReturnTime: an immediate pickup adds the advance
            // minutes, and a set pickup time is used as the base.
            if (pickupTimeValue.getText().equals("")) {
                PreferenceStore ps = new PreferenceStore(BookingouterActivity.this);
                int n_canAdv_inMins = Integer.parseInt(ps.getValue("laterBookingCanBeDoneFrom_outer"));
                travel_time = Integer.parseInt(String.valueOf(Math.round(tripMinutes() * 2)));
                travel_time += n_canAdv_inMins;
            } else {
                calendar.setTime(new Date(String.valueOf(pickupTimeValue.getText())));
                travel_time = Integer.parseInt(String.valueOf(Math.round(tripMinutes() * 2)));
            }
            calendar.add(Calendar.MINUTE, travel_time);

            SimpleDateFormat userSet, displaySet;
            userSet = new SimpleDateFormat("yyyy/MM/dd HH:mm");
            displaySet = new SimpleDateFormat("MMM dd, hh:mm a");
            // The hidden value uses a format that Date(String) accepts, which restoreBookingState
            // and pickReturnTime rely on when they parse it back.
            returnTimeValue.setText(userSet.format(calendar.getTime().getTime()));
            returnTimeView.setText(displaySet.format(calendar.getTime().getTime()));

        }
        // Fares are fetched again only when the trip type actually changed, so tapping the button
        // that is already selected sends no request.
        if (!oldVal.equals(BaseActivity.bookingParams.get("round_trip"))) {
            BaseActivity base = new BaseActivity();
            base.fetchDistanceAndFare("outer_get_distdur", this, null);
        }

    }

    /**
     * Passes the whole bookingParams map as JSON under "postData", the same extra that onCreate
     * merges back, then finishes this screen.
     */
    public void openLocationPicker(String reqFor) {
        Intent locPickIntent = new Intent(this, LocationPickerActivity.class);
        Bundle extras = new Bundle();
        extras.putInt("fromActivity", R.id.booking_outer);
        extras.putString("requestFor", reqFor);
        TextView bkDateOuter = (TextView) findViewById(R.id.bookingRequestedDateTimeHdn);
        TextView returnDateOuter = (TextView) findViewById(R.id.bookingReturnDateTimeHdn);
        // The hidden times are copied into the map first, so they are kept after this screen
        // finishes.
        BaseActivity.bookingParams.put("request_pickup_time", bkDateOuter.getText().toString());
        BaseActivity.bookingParams.put("entered_return_time", returnDateOuter.getText().toString());
        // The map is serialized at this point, so only values set before this line are sent.
        JSONObject postData = new JSONObject(BaseActivity.bookingParams);
        extras.putString("postData", postData.toString());
        locPickIntent.putExtras(extras);
        startActivity(locPickIntent);
        finish();
    }
}
