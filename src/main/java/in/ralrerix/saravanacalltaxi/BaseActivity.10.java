package in.ralrerix.saravanacalltaxi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.material.navigation.NavigationView;
import com.razorpay.PaymentResultListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import mehdi.sakout.fancybuttons.FancyButton;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseActivity extends BookingActivity2 implements NavigationView.OnNavigationItemSelectedListener, PaymentResultListener {
    static String[] distanceInfo;
    /**
     * These statics are shared by every instance of the activity.
     */
    static HashMap<String, String> followupCache = new HashMap<>();
    static String[] cachedValues = new String[2];
    static String[] destinationDistance = new String[2];
    public static int currentMenuId = 0;
    Menu optionsMenu;
    PreferenceStore prefs;
    Typeface typeface;
    TextView notificationBadge;
    TextView titleView;
    LinearLayout emptyStateLayout;

    private BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String bcRequest = intent.getStringExtra("bCRequest");
            // Only "newNotificationReceived" is acted on. Other values are ignored.
            switch (bcRequest) {
                case "newNotificationReceived":
                    updateNotificationBadge();
                    break;
            }
        }
    };


    @Override
    public void setContentView(int layoutResID) {
        // The child layout goes into the drawer's content frame before super.setContentView. Only
        // after that can the toolbar and navigation view be found.
        DrawerLayout baseView = (DrawerLayout) getLayoutInflater().inflate(R.layout.activity_base, null);
        FrameLayout contentFrame = (FrameLayout) baseView.findViewById(R.id.activity_content);
        getLayoutInflater().inflate(layoutResID, contentFrame, true);
        super.setContentView(baseView);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        final NavigationView navigationView = (NavigationView) findViewById(R.id.navigationView);
        navigationView.setNavigationItemSelectedListener(this);
        Menu menu = navigationView.getMenu();
        MenuItem menuItem = menu.getItem(0);
        menuItem.setChecked(true);

        notificationBadge = (TextView) menu.findItem(R.id.notifications).getActionView();
        notificationBadge.setGravity(Gravity.CENTER_VERTICAL);
        notificationBadge.setTypeface(null, Typeface.BOLD);
        notificationBadge.setTextColor(getResources().getColor(R.color.err_dark));
        notificationBadge.setCompoundDrawablesWithIntrinsicBounds(R.drawable.unread_msg_lbmin, 0, 0, 0);
        notificationBadge.setCompoundDrawablePadding(15);
        updateNotificationBadge();

        toolbar.inflateMenu(R.menu.toolbar_menu);
        setSupportActionBar(toolbar);
        String _actClassNm = this.getClass().getSimpleName();
        String titleTxt = "";
        // The title is chosen by the runtime class name, so renaming a subclass silently drops its
        // title. An unlisted class shows the logo instead.
        switch (_actClassNm) {
            case "BookingActivity":
                titleTxt = getString(R.string.bookacab);
                break;
            case "BookingpackageActivity":
                titleTxt = getString(R.string.bookacab_pkg);
                break;
            case "TripqueueActivity":
                titleTxt = getString(R.string.current_trips);
                break;
            case "BookingouterActivity":
                titleTxt = getString(R.string.bookacab_otr);
                break;
            case "TriphistoryActivity":
                titleTxt = getString(R.string.trip_history);
                break;
            case "RewardActivity":
                titleTxt = getString(R.string.reward);
                break;
            case "NotificationActivity":
                titleTxt = getString(R.string.notifications);
                break;
            case "WalletActivity":
                titleTxt = getString(R.string.wallet);
                break;
            case "ProfileActivity":
                titleTxt = getString(R.string.profile);
                break;
            case "FavlocationActivity":
                titleTxt = getString(R.string.fav_location);
                break;
            case "AboutusActivity":
                titleTxt = getString(R.string.about_us);
                break;
        }
        if (!titleTxt.equals("")) {
            setTitle(Html.fromHtml(titleTxt));
        } else {
            toolbar.setLogo(R.drawable.site_logo);
        }

        // prefs must be assigned before this method runs.
        String loginName = prefs.getValue("name");
        View headerView = navigationView.getHeaderView(0);
        TextView crUserNameTV = (TextView) headerView.findViewById(R.id.mainMenuLine1);
        crUserNameTV.setText(loginName);

        FancyButton crLanguagePickerView = (FancyButton) headerView.findViewById(R.id.languagePickeronHdr);
        String selected_app_language = prefs.getPreferences(this).getString("selected_app_language", "");
        // The button shows and tags the other language, so a click switches to that language.
        if (selected_app_language.equals("ta")) {
            crLanguagePickerView.setText("English");
            crLanguagePickerView.setTag("en");
        } else {
            crLanguagePickerView.setText("தமிழ்");
            crLanguagePickerView.setTag("ta");
        }
        crLanguagePickerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                prefs.put("selected_app_language", v.getTag().toString());
                // The prefetch time is reset to a fixed early value, and the cached vehicle
                // categories are cleared before the reload in the new language.
                prefs.put("boundary_terms_prefetchedtime", "2000/01/01 00:00");
                prefs.put("all_vehicle_category", "");
                int _centralbtn = currentMenuId;
                // The outer booking screen reloads as the main booking screen.
                if(currentMenuId == R.id.booking_outer)
                    _centralbtn = R.id.booking;
                loadActivityData("reload", _centralbtn, null, BaseActivity.this, null);
            }
        });


        final DrawerLayout drawerLayout = baseView;
        ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
        drawerLayout.addDrawerListener(actionBarDrawerToggle);
        actionBarDrawerToggle.syncState();
    }

    public void fetchTariffs(final Context context, final String action, final HashMap<String, String> extras) {
        final TaxiApplication app = new TaxiApplication();
        // distanceInfo is captured now, so the response callback uses the value from the time of
        // the call even if the static is replaced meanwhile.
        final String[] finalDistanceSet = distanceInfo;
        final PreferenceStore prefs = new PreferenceStore(context);
        SharedPreferences profilePreferences = prefs.getPreferences(context);
        String tarif_settings = profilePreferences.getString("all_tariff_settings", "");
        String tariff_data = profilePreferences.getString("all_tariff_data", "");


        // The server is called only when either cached string is empty. Both paths then dispatch
        // to the same method for the same action.
        if (tarif_settings.equals("") || tariff_data.equals("")) {
            Response.Listener<String> onSuccess = new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    app.hideProgress(context);
                    try {
                        PreferenceStore preferenceStore = new PreferenceStore(context);
                        JSONObject jsonObject = new JSONObject(response);
                        JSONObject tariffData = new JSONObject(jsonObject.getString("data"));
                        preferenceStore.put("all_tariff_settings", tariffData.getString("tariff_settings"));
                        Log.d("IPIOPI", tariffData.getString("tarif_data") + "_");
                        // The response field is spelled "tarif_data" but is stored under
                        // "all_tariff_data". Settings are saved first. If this field is missing,
                        // only the settings are kept, and the empty data makes the next call fetch
                        // again.
                        preferenceStore.put("all_tariff_data", tariffData.getString("tarif_data"));

                        if (action.equals("outer_get_distdur")) {
                            populateOuterFareDetails(finalDistanceSet, cachedValues, destinationDistance, action, context, extras);
                        } else {
                            showFareEstimate(finalDistanceSet, cachedValues, destinationDistance, action, context, extras, null);
                        }

                    } catch (JSONException e) {
                        Toast.makeText(context, context.getString(R.string.unabletoprocess_retry), Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                    }
                }
            };
            Response.ErrorListener onError = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    app.hideProgress(context);
                    Toast.makeText(context, context.getString(R.string.unabletoprocess_retry), Toast.LENGTH_LONG).show();
                }
            };

            Map<String, String> postData = new HashMap<>();
            postData.put("requestFor", "");

            // The progress shown here is hidden in both the success and the error callback.
            app.showProgress(context, false);
            ApiClient.postRequest(null, context, "getTariffCalcPreData", postData, onSuccess, onError);
        } else {
            if (action.equals("outer_get_distdur")) {
                populateOuterFareDetails(finalDistanceSet, cachedValues, destinationDistance, action, context, extras);
            } else {
                showFareEstimate(finalDistanceSet, cachedValues, destinationDistance, action, context, extras, null);
            }
        }
    }

    public void setupPeriodSpinners(Spinner _year, Spinner _month, Context _context, int _activityId) {
        final Context context = _context;
        final int activityId = _activityId;
        SharedPreferences sharedPreferences = new PreferenceStore(context).getPreferences(_context);
        String previousYear = "0";
        ArrayList<String> yearRange = new ArrayList<String>();
        Calendar calendar = Calendar.getInstance();
        int mYear = calendar.get(Calendar.YEAR);
        // Years run from 2018 through the current year. previousYear therefore ends as the current
        // year, which is the default selection.
        for (int i = 2018; i <= mYear; i++) {
            yearRange.add(i + "");
            previousYear = i + "";
        }

        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, yearRange);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        _year.setAdapter(arrayAdapter);
        String selPeriodYearPos = sharedPreferences.getString("sel_period_year_pos", "");
        if (!selPeriodYearPos.equals("")) {
            // The stored value is a list position, not a year. Because the list only grows at its
            // end, a saved position keeps pointing to the same year.
            _year.setSelection(Integer.parseInt(selPeriodYearPos), true);
        } else {
            int spinnerPosition = arrayAdapter.getPosition(previousYear);
            _year.setSelection(spinnerPosition, true);
            PreferenceStore prefs = new PreferenceStore(context);
            prefs.put("sel_period_year", previousYear);
            prefs.put("sel_period_year_pos", spinnerPosition + "");
        }

        Map<String, String[]> monthsData = new HashMap<>();
        String[] monthVal_En = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jly", "Aug", "Sep", "Oct", "Nov", "Dec"};
        String[] monthVal_Ta = {"ஜன", "பிப்", "மார்", "ஏப்", "மே", "ஜூன்", "ஜூலை", "ஆக", "செப்", "அக்", "நவ", "டிச"};
        monthsData.put("en", monthVal_En);
        monthsData.put("ta", monthVal_Ta);

        // languageCode must be "en" or "ta". Any other value gives a null month array.
        String[] monthNames = monthsData.get(languageCode);

        ArrayAdapter<String> monthArrayAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, monthNames);
        monthArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        _month.setAdapter(monthArrayAdapter);
        String selPeriodMonthPos = sharedPreferences.getString("sel_period_month_pos", "");
        if (!selPeriodMonthPos.equals("")) {
            _month.setSelection(Integer.parseInt(selPeriodMonthPos), true);
        } else {
            PreferenceStore prefs = new PreferenceStore(context);
            calendar = Calendar.getInstance();
            int mMonth = calendar.get(Calendar.MONTH);
            // Calendar.MONTH is zero-based, so it maps straight to a position in the 12-entry
            // month list.
            int spinnerPosition = mMonth;
            _month.setSelection(spinnerPosition, true);
            prefs.put("sel_period_month_pos", spinnerPosition + "");
        }

        _year.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                saveFilterTimestamp();
                String prevYrSelected = new  PreferenceStore(context).getPreferences(context).getString("sel_period_year", "");
                String item = parent.getItemAtPosition(position).toString();
                // This is the activity's prefs field. The locals declared in the else branches are
                // not in scope here.
                prefs.put("sel_period_year", item);
                prefs.put("sel_period_year_pos", position + "");
                // A reload happens only when the year differs from the stored one, so reselecting
                // the same year does nothing.
                if (!prevYrSelected.equals(item) && !item.equals("")) {
                    loadActivityData("reload", activityId, null, null, null);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        _month.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                saveFilterTimestamp();
                String prevMtSelected = new  PreferenceStore(context).getPreferences(context).getString("sel_period_month_pos", "");
                String item = parent.getItemAtPosition(position).toString();
                prefs.put("sel_period_month_pos", position + "");
                // The month is compared by stored position, not by label, so switching language
                // does not count as a change.
                if (!prevMtSelected.equals(position + "") && !item.equals("")) {
                    loadActivityData("reload", activityId, null, null, null);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    public void showFollowupNumber(String followupNumber) {
        followupCache.put("booking_followupnumber", followupNumber);
        // A space goes after every five characters, for example "1234567890" becomes "12345 67890
        // ".
        this.titleView.setText(followupNumber.replaceAll(".....", "$0 "));
        // An empty number hides the layout.
        this.emptyStateLayout.setVisibility((followupNumber.equals("") ? View.GONE : View.VISIBLE));
    }

    public void updateTripFare(final Context context, final View view, final HashMap<Integer, String> categoryIds) {
        Spinner vehicleCategories = (Spinner) view.findViewById(R.id.vehmodels_spinner);
        Spinner travelDistance = (Spinner) view.findViewById(R.id.distance_spinner);
        TextView freeHoursVal = (TextView) view.findViewById(R.id.freeHoursVal);
        TextView tripAmtVal = (TextView) view.findViewById(R.id.tripAmtVal);
        TextView splDiscountNote = (TextView) view.findViewById(R.id.splDiscountNote);

        int cycategoryIdPos = vehicleCategories.getSelectedItemPosition();
        int cydistancePos = travelDistance.getSelectedItemPosition();
        splDiscountNote.setVisibility(View.GONE);
        // Position 0 in either spinner counts as no selection and shows "--". The tariff terms are
        // refreshed in both cases.
        if (cycategoryIdPos != 0 && cydistancePos != 0) {
            SharedPreferences sharedPreferences = new PreferenceStore(context).getPreferences(context);
            computeFare(context, view, categoryIds, sharedPreferences.getString("all_tariff_data", ""));
        } else {
            freeHoursVal.setText("--");
            tripAmtVal.setText("--");
        }
        updateTariffTerms(context, view, categoryIds);
    }

    public void computeFare(final Context context, final View parentView, final HashMap<Integer, String> categoryIds, String tariff_data) {
        final TaxiApplication app = new TaxiApplication();
        // An empty argument falls back to the stored tariff data.
        if (tariff_data.equals("")) {
            SharedPreferences sharedPreferences = new PreferenceStore(context).getPreferences(context);
            tariff_data = sharedPreferences.getString("all_tariff_data", "");
        }

        boolean isTariffLocal = true;
        String tariffStruct = "local";
        isTariffLocal = ((RadioButton) parentView.findViewById(R.id.tariffStruct_local)).isChecked();
        tariffStruct = (isTariffLocal ? "local" : "outer_package");


        Spinner vehicleCategories = (Spinner) parentView.findViewById(R.id.vehmodels_spinner);
        Spinner boundaries = (Spinner) parentView.findViewById(R.id.branchesSpiner);
        Spinner travelDistance = (Spinner) parentView.findViewById(R.id.distance_spinner);
        TextView crFreeHoursVal = (TextView) parentView.findViewById(R.id.freeHoursVal);
        TextView crTripAmountVal = (TextView) parentView.findViewById(R.id.tripAmtVal);
        TextView splDiscountNote = (TextView) parentView.findViewById(R.id.splDiscountNote);

        int cyVechileCatPos = vehicleCategories.getSelectedItemPosition();
        int cyDistancePos = travelDistance.getSelectedItemPosition();
        int cyBoundaryPos = boundaries.getSelectedItemPosition();
        // categoryIds is keyed by spinner position, not by category id.
        String cyCategoryId = categoryIds.get(cyVechileCatPos);
        // The distance is the first space-separated token of the selected label, so "25 KM" reads
        // as 25.
        float cyDistanceVal = Float.parseFloat(travelDistance.getSelectedItem().toString().split(" ")[0]);
        // The spinner's tag holds a comma-separated list of boundary ids. It must line up
        // one-to-one with the spinner's entries, because the selected position indexes into it.
        String cyboundIdCode = boundaries.getTag(R.id.spinnerValueBasedIds).toString().split(",")[cyBoundaryPos];

        try {
            JSONObject allTariffData = new JSONObject(tariff_data);
            // The tariff JSON is nested as boundary id, then category id, then "local" or
            // "outer_package", then the fare fields.
            JSONObject tripTypes = new JSONObject(allTariffData.getString(cyboundIdCode));
            JSONObject tripSubTypes = new JSONObject(tripTypes.getString(cyCategoryId));
            JSONObject tariffDetails = new JSONObject(tripSubTypes.getString(tariffStruct));

            String acSign = "ac";
            String det_nit = "day";
            if (isTariffLocal) {
                SwitchCompat isAC = (SwitchCompat) parentView.findViewById(R.id.radio_ac);
                RadioButton isNightHours = (RadioButton) parentView.findViewById(R.id.radio_nit);
                acSign = (isAC.isChecked() ? "ac" : "");
                det_nit = (isNightHours.isChecked() ? "nit" : "day");
            }
            // The key prefix is "dayac", "day", "nitac" or "nit". The outer package always reads
            // the "dayac" fields, because the AC and night toggles are only consulted for local.
            float min_km = Float.parseFloat(tariffDetails.getString((det_nit + acSign) + "_min_km"));
            float min_amt = Float.parseFloat(tariffDetails.getString((det_nit + acSign) + "_min_amt"));
            float chargePerKm = Float.parseFloat(tariffDetails.getString((det_nit + acSign) + "_additional_per_km"));

            // getString returns the text "null" for a JSON null, so both that and an empty string
            // mean there is no per-distance rate override.
            if (!tariffDetails.getString("kmbskmamt_struct").equals("null") && !tariffDetails.getString("kmbskmamt_struct").equals("")) {
                // The struct can arrive as an escaped JSON string. Backslashes and any leading or
                // trailing quotes are removed so it parses as an object.
                String _kmbskmamt_struct = tariffDetails.getString("kmbskmamt_struct").replaceAll("\\\\", "").replaceAll("^\"+|\"+$", "");
                JSONObject kmbs_per_km = new JSONObject(_kmbskmamt_struct);
                if (kmbs_per_km.has("all")) {
                    JSONObject rangeVal = new JSONObject(kmbs_per_km.getString("all"));
                    for (int i = 0; i < rangeVal.names().length(); i++) {
                        try {
                            String name = rangeVal.names().getString(i);
                            String value = rangeVal.get(rangeVal.names().getString(i)).toString();
                            String[] numbers = name.split("_");
                            // Range keys are "lo_hi" with both ends inclusive. The first key that
                            // matches replaces the per-km rate and ends the loop.
                            if (cyDistanceVal >= Float.parseFloat(numbers[0]) && cyDistanceVal <= Float.parseFloat(numbers[1])) {
                                chargePerKm = Float.parseFloat(value);
                                break;
                            }
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }

            if (!tariffDetails.getString("kmbsminamtbkup_struct").equals("null") && !tariffDetails.getString("kmbsminamtbkup_struct").equals("")) {
                String _kmbsmnamt_struct = tariffDetails.getString("kmbsminamtbkup_struct").replaceAll("\\\\", "").replaceAll("^\"+|\"+$", "");

                JSONObject kmbs_min_amt = new JSONObject(_kmbsmnamt_struct);
                if (kmbs_min_amt.has("up_and_down")) {
                    JSONObject rangeVal = new JSONObject(kmbs_min_amt.getString("up_and_down"));
                    for (int i = 0; i < rangeVal.names().length(); i++) {
                        try {
                            String name = rangeVal.names().getString(i);
                            String value = rangeVal.get(rangeVal.names().getString(i)).toString();
                            String[] numbers = name.split("_");
                            // Same "lo_hi" inclusive rule as the per-km ranges above, but a match
                            // replaces the minimum amount.
                            if (cyDistanceVal >= Float.parseFloat(numbers[0]) && cyDistanceVal <= Float.parseFloat(numbers[1])) {
                                min_amt = Float.parseFloat(value);
                                break;
                            }
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }

            // Example: min_km 10, min_amt 200, 15 per km and 25 km give 200 + (25 - 10) * 15 =
            // 425. At or below min_km the fare is min_amt alone.
            float tripAmountVal = min_amt;
            if (cyDistanceVal > min_km) {
                tripAmountVal = min_amt + ((cyDistanceVal - min_km) * chargePerKm);
            }
            int flat_discount = Integer.parseInt(tariffDetails.getString("flat_discount"));
            // The discount is taken off after the distance fare is worked out. A value of 25 turns
            // 425 into 400.
            tripAmountVal = tripAmountVal - flat_discount;

            JSONObject tariffSettings = app.getTariffSettings(context);

            //Calculating Trip Duration
            String freeHoursValTxt = "-- Hrs";

            // The "** " prefix on the amount points to the discount note. It is dropped when there
            // is no discount.
            String double_asterisk = "** ";
            if (flat_discount > 0) {
                splDiscountNote.setVisibility(View.VISIBLE);
                splDiscountNote.setText(double_asterisk + context.getString(R.string.spl_discount_amount_note, app.formatCurrency(String.valueOf(flat_discount), "in", true, 2)));
            } else {
                splDiscountNote.setVisibility(View.GONE);
                double_asterisk = "";
            }
            if (isTariffLocal) {
                freeHoursValTxt = tariffSettings.getString("freeWaitingTimeForLocal") + " Min";
            } else {
                String tariffHrlyExtraFare_Tx = tariffSettings.getString("tariff_hrly_extra_fare");
                JSONObject crTariffHrlyExtraFare = new JSONObject(tariffHrlyExtraFare_Tx);
                float tariffHrlyExtraFare = 0;
                // Keys are "min-max" km ranges; open-ended ranges add extra time beyond min + 5 km
                Iterator<String> keyList = crTariffHrlyExtraFare.keys();
                while (keyList.hasNext()) {
                    String currentKey = keyList.next();
                    try {
                        String[] tulpRange = currentKey.split("-");
                        // A key with no "-" or with an upper bound of 500 or more is rewritten as
                        // "min-9999999"; the checks below treat any upper bound over 999999 as
                        // open-ended, so such a range matches every distance above its minimum.
                        if ((tulpRange.length == 1) || Float.parseFloat(tulpRange[1]) >= 500) {
                            tulpRange = (tulpRange[0] + "-9999999").split("-");
                        }
                        String _crKMInMins = crTariffHrlyExtraFare.getString(currentKey);
                        if ((Float.parseFloat(String.valueOf(cyDistanceVal)) >= Float.parseFloat(tulpRange[0]) && Float.parseFloat(String.valueOf(cyDistanceVal)) <= Float.parseFloat(tulpRange[1]))
                                || (Float.parseFloat(String.valueOf(tulpRange[1])) > 999999 && Float.parseFloat(String.valueOf(cyDistanceVal)) > Float.parseFloat(tulpRange[0]))) {
                            // Range values are hours. They are turned into minutes here and back
                            // into hours below, so the label shows a raw float such as "9.5 Hrs".
                            // With no matching key it shows "0.0 Hrs".
                            tariffHrlyExtraFare = Float.parseFloat(_crKMInMins) * 60F;
                            if (Float.parseFloat(String.valueOf(tulpRange[1])) > 999999) {
                                if ((Float.parseFloat(String.valueOf(cyDistanceVal)) > Float.parseFloat(tulpRange[0]))) {
                                    // Example: key "300" with value 8 and a 320 km trip gives 8 *
                                    // 60 = 480 min, plus (320 - 305) * 0.1 * 60 = 90 min, for 570
                                    // min in total.
                                    tariffHrlyExtraFare += (Float.parseFloat(String.valueOf(cyDistanceVal)) - (Float.parseFloat(tulpRange[0]) + 5)) > 0 ? (Float.parseFloat("0.1") * (Float.parseFloat(String.valueOf(cyDistanceVal)) - (Float.parseFloat(tulpRange[0]) + 5))) * 60F : 0;
                                }
                            }
                            break;
                        }
                    } catch (JSONException ex) {
                        // A range whose value cannot be read is skipped, and the next key is
                        // tried.
                        continue;
                    }
                }
                float freeHours = tariffHrlyExtraFare;
                freeHours = (freeHours / 60);
                freeHoursValTxt = (freeHours) + " Hrs";
            }
            String trp_amt = String.valueOf(tripAmountVal);
            crTripAmountVal.setText(double_asterisk + app.formatCurrency(trp_amt, "in", true, 2));
            crFreeHoursVal.setText(freeHoursValTxt);

        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }
}
