package in.ralrerix.saravanacalltaxi;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.navigation.NavigationView;
import com.razorpay.PaymentResultListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseActivity extends BookingActivity2 implements NavigationView.OnNavigationItemSelectedListener, PaymentResultListener {

    TextView notificationBadge, titleView;
    public CustomerDatabaseHelper dataStore;
    /**
     * The two arrays are parallel: the label at each index names the status filter at the same
     * index.
     */
    String[] bookingStatusFilters = {"all", "closed","cancelled"}, filterLabels = {"All", "Completed","Cancelled"};
    private String currentTag;
    /**
     * These fields are static, so every screen built on this class reads and writes the same
     * booking values.
     */
    static java.util.HashMap<String, String> bookingParams = new java.util.HashMap<String, String>();
    static String lastBookingMessage="";
    static String distanceInfo[];
    static String[] cachedValues = new String[2], destinationDistance = new String[2];
    static Map<Integer, String> idToLabel = new HashMap<Integer, String>();
    static AlertDialog alertDialog;
    int estimatedDistance;
    public int defaultBranchId = 0;

    private BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The extra must be present, because switching on a null string throws
            // NullPointerException. Other request values are ignored.
            String requestedAction = intent.getStringExtra("bCRequest");
            switch (requestedAction) {
                case "newNotificationReceived":
                    updateNotificationBadge();
                    break;
            }
        }
    };

    /**
     * "local_callcenter" is a key replaced by the booking customer-care number. Any other value is
     * dialed as given.
     */
    public void dialNumber(String numberType, Context context) {
        String numberFinal;
        if (numberType.equals("local_callcenter")) {
            numberFinal = getCustomerCareNumber(context, "booking");
        } else {
            numberFinal = numberType;
        }
        // ACTION_DIAL only fills in the dialer, so the user still places the call.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", numberFinal, null));
        startActivity(intent);
    }

    /**
     * The picker is told it was opened from the favourite-location screen, and this screen closes.
     */
    public void openLocationPicker(String purpose, Context context, View view, String locName) {
        Intent intent2 = new Intent(context, LocationPickerActivity.class);
        Bundle b2 = new Bundle();
        b2.putInt("fromActivity", R.id.fav_location);
        b2.putString("requestFor", purpose);
        b2.putString("postData", "");
        b2.putString("locName", locName);
        intent2.putExtras(b2);
        startActivity(intent2);
        finish();
    }

    public void updateNotificationBadge() {
        // Unread counts of both notification tables, one row each
        String sql = "SELECT COUNT(id) FROM notification_trans WHERE readmsg = 0 OR readmsg IS NULL UNION ALL SELECT COUNT(id) FROM notification_info WHERE readmsg = 0 OR readmsg IS NULL";
        Cursor bCursor = dataStore.query(sql);
        // UNION ALL keeps both rows even when the two counts are equal, where UNION would merge
        // them into one, so the cursor always holds exactly two rows: the notification_trans
        // count, then the notification_info count.
        bCursor.moveToFirst();
        int notificationCount1 = bCursor.getInt(0);
        bCursor.moveToNext();
        int notificationCount = notificationCount1 + bCursor.getInt(0);
        if(notificationCount > 0) {
            // The badge shows at most two digits. For example, 37 + 70 unread shows "99+".
            String viewNotificationCount = notificationCount > 99 ? "99+" : "" + notificationCount;
            notificationBadge.setText(viewNotificationCount);
            notificationBadge.setVisibility(View.VISIBLE);
        } else {
            // Zero hides the badge but still resets its text.
            notificationBadge.setText(String.valueOf(0));
            notificationBadge.setVisibility(View.GONE);
        }
    }

    public void openTripPreview(Context context, String scheduleDatetime, String schedulePrifModel, String bookingType, JSONObject selJfs) {
        final java.util.HashMap<String, String> newBookingParams = new java.util.HashMap<String, String>();
        newBookingParams.put("schadule", scheduleDatetime);
        newBookingParams.put("prifModel", schedulePrifModel);
        // A package trip or a trip with no drop point gets its fare shown directly. Otherwise the
        // distance is fetched first. bk_to_latlng must already be in bookingParams.
        if(bookingParams.get("bk_to_latlng").equals("") || bookingType.equals("local_package")) {
            showFareEstimate(null, null, null, "trip_preview", context, newBookingParams, selJfs);
        } else {
            fetchDistanceAndFare("trip_preview", context, newBookingParams);
        }
    }

    /**
     * The checks run in a fixed order and the first failure wins: pickup, drop,
     * lastBookingMessage, pickup time, then model name. A missing drop place is not shown as an
     * error. It triggers the clearTo control and returns.
     */
    public void submitBooking(String bookingType, String scheduleDatetime, String cancel, Context context, final String schedulePrifModel) {
        final TaxiApplication tApp = new TaxiApplication();
        final BaseActivity b1 = new BaseActivity();
        final PreferenceStore prefS = new PreferenceStore(context);
        // Any result other than 1 rejects the pickup time with reqst_pickup_timeis_less.
        int thisIsAScheduledBooking = scheduleDatetime != "now" ? tApp.compareTime(schedulePrifModel, "db", 24, "") : 1;
        String showMsg = "";
        boolean isValid=true;
        String tempCategorySel = bookingParams.get("tempCategorySel");
        String selPrifRfId = bookingParams.get("selPrifRfId");
        String indicatedPrifModelName = "";
        JSONObject fareSlab = null;
        if (!bookingType.equals("local_package")) {
            if(bookingType.equals("outer_booking")){
                JSONObject tempCatData, tempSelectedDataRef;
                try {
                    String availableModels = prefS.getSettings(context).getString("all_vehicle_models", "");
                    tempCatData = new JSONObject(availableModels);
                    tempSelectedDataRef = new JSONObject(tempCatData.getString(tempCategorySel));
                    tempSelectedDataRef = new JSONObject(tempSelectedDataRef.getString(selPrifRfId));
                    indicatedPrifModelName = tempSelectedDataRef.getString("name");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }else {
                // Only ids 0, 1, 2 and 4 map to a name. Any other id leaves it empty and fails the
                // model check.
                switch (selPrifRfId) {
                    case "0":
                        indicatedPrifModelName = context.getString(R.string.any);
                        break;
                    case "1":
                        indicatedPrifModelName = context.getString(R.string.sedan);
                        break;
                    case "2":
                        indicatedPrifModelName = context.getString(R.string.hatchback);
                        break;
                    case "4":
                        indicatedPrifModelName = context.getString(R.string.omni);
                        break;
                }
            }
        }else{
            String tempSelTrpTypePos=bookingParams.get("tempTrftypeSel"), selPrifRfid=bookingParams.get("selPrifRfId");
            String[] latlngData = bookingParams.get("bk_from_latlng").split(",");
            String branchId =  b1.findBranchForLocation(context, new LatLng(Double.parseDouble(latlngData[0]), Double.parseDouble(latlngData[1])));
            // A branch of "0" means the pickup is outside every branch. The stored message then
            // blocks submission at the lastBookingMessage check.
            if(branchId.equals("0")){
                lastBookingMessage = context.getString(R.string.pickup_locis_outofservice);
            }else{
                bookingParams.put("trip_branch", branchId);
                lastBookingMessage = "";
            }
            ArrayList<Integer> mapKeys = new ArrayList<Integer>(idToLabel.keySet());
            String allModelsData = idToLabel.get(Integer.parseInt(tempSelTrpTypePos));
            try {
                JSONObject tempCatData = new JSONObject(allModelsData);
                JSONObject tempSelectedDataRef = new JSONObject(tempCatData.getString(selPrifRfid));
                fareSlab = tempSelectedDataRef;
                indicatedPrifModelName = tempSelectedDataRef.getString("cat_name_"+categoryNameSuffix);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // For outer bookings this message does not block the booking, so it is cleared before
        // validation.
        if(bookingType.equals("outer_booking")==true && lastBookingMessage.equals(context.getString(R.string.outer_selected_canbokas_outer))){
            lastBookingMessage = "";
        }
        long currentThreshold = Calendar.getInstance().getTimeInMillis();
        if (bookingType.equals("local_package")) {
            // A package booking has no drop place, so the pickup is reused as the drop
            bookingParams.put("bk_to_latlng", bookingParams.get("bk_from_latlng"));
            bookingParams.put("bk_to_place", bookingParams.get("bk_from_place"));
        }
        if (bookingParams.get("bk_from_latlng").equals("")) {
            showMsg = context.getString(R.string.select_pickup_place);
            isValid = false;
        } else if (bookingParams.get("bk_to_latlng").equals("")) {
            // This flag marks that the drop-place flow was started by a booking submit rather than
            // by the user.
            bookingParams.put("triggeredOnBkingSubmit", "1");
            ImageView to = ((Activity)context).getWindow().getDecorView().findViewById(R.id.clearTo);
            to.performClick();
            return;
        } else if(lastBookingMessage.equals("")==false) {
            showMsg =  lastBookingMessage;
            isValid = false;
        } else if (thisIsAScheduledBooking != 1) {
            showMsg = context.getString(R.string.reqst_pickup_timeis_less);
            isValid = false;
        } else if (indicatedPrifModelName.equals("")) {
            showMsg = context.getString(R.string.select_preff_model);
            isValid = false;
            if(bookingType.equals("outer_booking")){
                // For outer bookings the model picker is also opened, so the user can pick right
                // away.
                ImageView selPrefModelEditText = (ImageView) ((Activity) context).getWindow().getDecorView().findViewById(R.id.selPrefModelOtrEdt);
                selPrefModelEditText.performClick();
            }
        }
        if(isValid==false){
            b1.showSnackbar((DrawerLayout) ((Activity) context).getWindow().getDecorView().findViewById(android.R.id.content).findViewById(R.id.activity_container), "common_error", context, showMsg, null);
        }else if(bookingParams.get("bk_from_place").equals("Map pointed location")){
            fetchFormattedAddress("onOnBkngValidPre", bookingType, context, scheduleDatetime, indicatedPrifModelName);
        }else{
            proceedWithBooking(bookingType, context, scheduleDatetime, indicatedPrifModelName, fareSlab);
        }
    }

    public void clearMobileUid(Context context){
        PreferenceStore prefS = new PreferenceStore(context);
        prefS.saveValue("mobile_uid","X");
    }


    /**
     * Fetches a screen's data from the server, caches it, then opens the screen for
     * currentActivityId. An id of 0 reloads the current screen instead.
     */
    void loadActivityData(String process, final int currentActivityId, Map customerData, final Context context, final Map extraInfo3) {
        // A null context falls back to this activity for dialogs, toasts and preferences.
        final Context errorContextHolder = context != null ? context : this;
        final TaxiApplication tApp = new TaxiApplication();
        tApp.initialize();

        Response.Listener<String> listener;
        listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                tApp.hideProgress(errorContextHolder);
                PreferenceStore prefS = new PreferenceStore(errorContextHolder);
                try {
                    JSONObject mainJObj = new JSONObject(response);
                    String status = mainJObj.getString("status");
                    String message = mainJObj.getString("message"), errorCode = mainJObj.getString("error_code");
                    if(mainJObj.has("general_settings")==true){
                        prefS.saveValue("general_settings", mainJObj.getString("general_settings"));
                    }
                    // A no_access error logs out, but the response is still processed below.
                    if(errorCode.equals("no_access")){
                        new TaxiApplication().logout(errorContextHolder);
                    }
                    if (status.trim().equals("success")) {
                        String generalSettings = mainJObj.getString("general_settings");
                        int customerId = Integer.parseInt(mainJObj.getString("yen_main"));
                        String customerData = mainJObj.getString("customer_data");
                        JSONObject generalSettingsRef = new JSONObject(generalSettings);
                        JSONObject customerDataRef = new JSONObject(customerData);
                        String appCurrentVersion = prefS.getValue("app_current_version"), forceUpdateStatus = prefS.getValue("force_update");
                        int versionResponse = checkAppVersion(appCurrentVersion, forceUpdateStatus, errorContextHolder);
                        // 1 asks for an optional update with a toast. 2 forces an update and
                        // returns before settings are saved or any screen opens.
                        if (versionResponse == 1) {
                            Toast.makeText(BaseActivity.this, "A new version found on the playstore. Keep your app updated!", Toast.LENGTH_LONG).show();
                        } else if (versionResponse == 2) {
                            // A forced update blocks the app until it is updated
                            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(errorContextHolder);
                            dialogBuilder.m("New Version.");
                            dialogBuilder.g("Kindly update your app from place store. Before use.");
                            dialogBuilder.k("Visit PlayStore", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    final String appPackageName = errorContextHolder.getPackageName();
                                    try {
                                        errorContextHolder.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                    } catch (ActivityNotFoundException anfe) {
                                        errorContextHolder.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                    }
                                }
                            });
                            dialogBuilder.o();
                            return;
                        }
                        // Settings are saved before navigation, so the next screen reads the fresh
                        // customer data.
                        prefS.saveCustomerSettings(new CustomerSettings(customerId, customerDataRef, generalSettingsRef));
                        Activity activity = (Activity) errorContextHolder;
                        // An id of 0 reloads the current activity
                        if (currentActivityId == 0) {
                            // Finishing first and then starting the same intent replaces this
                            // screen with a fresh copy.
                            BaseActivity.this.finish();
                            BaseActivity.this.startActivity(getIntent());
                        } else {
                            Class className = null;
                            switch (currentActivityId) {
                                // Each screen gets its activity_data cached under its own key
                                // before it is started.
                                case R.id.profile:
                                    prefS.saveValue("profileTemp", mainJObj.getString("activity_data"));
                                    className = ProfileActivity.class;
                                    break;
                                case R.id.trackvehicle:
                                    className = TrackVehicleActivity.class;
                                    break;
                                case R.id.booking_history:
                                    prefS.saveValue("historyTripsTemp", mainJObj.getString("activity_data"));
                                    className = TriphistoryActivity.class;
                                    break;
                                case R.id.fav_location:
                                    className = FavlocationActivity.class;
                                    break;
                                case R.id.about_us:
                                    prefS.saveValue("aboutUsTemp", mainJObj.getString("activity_data"));
                                    className = AboutusActivity.class;
                                    break;
                                case R.id.customer_reward:
                                    prefS.saveValue("rewardTemp", mainJObj.getString("activity_data"));
                                    className = RewardActivity.class;
                                    break;
                                case R.id.customer_wallet:
                                    prefS.saveValue("walletTemp", mainJObj.getString("activity_data"));
                                    className = WalletActivity.class;
                                    break;
                                case R.id.current_trip:
                                    prefS.saveValue("currentTripsTemp", mainJObj.getString("activity_data"));
                                    className = TripqueueActivity.class;
                                    break;
                                case R.id.notifications:
                                    className = NotificationActivity.class;
                                    break;
                                case R.id.booking:
                                    String activityData = mainJObj.getString("activity_data"), currentTripsCount = mainJObj.getString("current_trips_cnt");
                                    prefS.saveValue("lasttrip_cancldtime_by_capp", mainJObj.getString("lasttrip_cancldtime_by_capp"));
                                    // Coming from the main screen with running trips opens the trip queue instead
                                    if (Integer.parseInt(currentTripsCount) > 0 && extraInfo3 != null && extraInfo3.get("fromMainActvty") != null && extraInfo3.get("fromMainActvty").equals("yes")) {
                                        // The redirect passes no extra data, so it cannot redirect
                                        // again.
                                        loadActivityData("reload", R.id.current_trip, null, errorContextHolder, null);
                                        return;
                                    }
                                    // An empty activity_data leaves the stored boundaries and
                                    // terms as they are.
                                    if (activityData.equals("") == false) {
                                        JSONObject activityData2 = new JSONObject(activityData);
                                        JSONObject tempBoundaries = new JSONObject(activityData2.getString("boundary"));
                                        String boundaryA = tempBoundaries.getString("boundary_a"), boundaryB = tempBoundaries.getString("boundary_b"), boundaryC = tempBoundaries.getString("boundary_c"), boundaryHills = tempBoundaries.getString("boundary_hils");
                                        prefS.saveValue("boundary_a", boundaryA);
                                        prefS.saveValue("boundary_b", boundaryB);
                                        prefS.saveValue("boundary_c", boundaryC);
                                        prefS.saveValue("boundary_hills", boundaryHills);
                                        prefS.saveValue("terms_local", activityData2.getString("terms_local"));
                                        prefS.saveValue("terms_outer", activityData2.getString("terms_outer"));
                                        // This uses the same format as the "2000/01/01 00:00"
                                        // default sent when nothing has been fetched yet.
                                        prefS.saveValue("boundary_terms_prefetchedtime", new SimpleDateFormat("yyyy/MM/dd HH:mm").format(new Date()));
                                    }
                                    className = BookingActivity.class;
                                    break;
                                case R.id.booking_outer:
                                    prefS.saveValue("lasttrip_cancldtime_by_capp", mainJObj.getString("lasttrip_cancldtime_by_capp"));
                                    className = BookingouterActivity.class;
                                    break;
                            }
                            // Ids without a case leave className null, and nothing is opened.
                            if (className != null) {
                                startActivityWithExtras(activity, className, extraInfo3);
                            }
                        }
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(errorContextHolder);
                        builder.g(message);
                        // The retry button has no listener, so it only closes the dialog.
                        builder.h(errorContextHolder.getString(R.string.retry), null);
                        builder.a().show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                tApp.hideProgress(errorContextHolder);
                Toast.makeText(errorContextHolder, errorContextHolder.getString(R.string.unabletoprocess_retry), Toast.LENGTH_LONG).show();
            }
        };
        Map params = new HashMap<String, String>();
        PreferenceStore prefS = new PreferenceStore(errorContextHolder);
        SharedPreferences sp_settingsData = prefS.getSettings(this);
        // When no customer id is stored, "0" is sent.
        params.put("customer_id", "" + sp_settingsData.getInt("yen_main", 0));
        //Additional values in the customerData object
        if (customerData != null) {
            // Each entry is copied as a string and then removed, so the caller's map is empty
            // after this call.
            Iterator it = customerData.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pairs = (Map.Entry) it.next();
                params.put("" + pairs.getKey(), "" + pairs.getValue());
                it.remove();
            }
        }
        String activityName = "";
        boolean filterRequiredPage = false;
        // Ids without a case send an empty activity_name.
        switch (currentActivityId) {
            case R.id.profile:
                activityName = "profile";
                break;
            case R.id.booking_history:
                activityName = "booking_history";
                filterRequiredPage = true; //Which page requires filters
                break;
            case R.id.current_trip:
                activityName = "current_trip";
                break;
            case R.id.customer_reward:
                activityName = "customer_reward";
                break;
            case R.id.about_us:
                activityName = "about_us";
                break;
            case R.id.booking:
                activityName = "booking";
                params.put("boundary_nd_terms_prefethedtime", sp_settingsData.getString("boundary_terms_prefetchedtime", "2000/01/01 00:00"));
                break;
            case R.id.customer_wallet:
                activityName = "customer_wallet";
                break;
        }
        params.put("activity_name", activityName);
        params.put("process", process);
        if (filterRequiredPage == true) {
            String selPeriodMonthPos = sp_settingsData.getString("sel_period_month_pos", ""), selPeriodYear = sp_settingsData.getString("sel_period_year", ""), selStatusPos = sp_settingsData.getString("sel_filter_status_hispg", "0");
            // The stored month is a 0-based position and is sent 1-based. For example, position 0
            // is sent as "1" and position 11 as "12". An empty value is sent empty.
            params.put("filter_month", selPeriodMonthPos.equals("") == false ? String.valueOf(Integer.parseInt(selPeriodMonthPos) + 1) : selPeriodMonthPos);
            params.put("filter_year", selPeriodYear);
            // The stored position indexes bookingStatusFilters: 0 sends "all", 1 sends "closed"
            // and 2 sends "cancelled". When nothing is stored, "0" selects "all".
            params.put("filter_status", ("" + bookingStatusFilters[Integer.parseInt(selStatusPos)]));
        }
        tApp.showProgress(errorContextHolder, false);
        ApiClient.sendRequest(null, errorContextHolder, "doCAReloadActions", params, listener, errorListener);
    }

    /**
     * Renames one favourite location, saves all favourites and reopens the favourites screen with
     * a success message.
     */
    public void saveFavLocation(View view, Context context) {
        PreferenceStore prefS = new PreferenceStore(context);
        EditText favLocNameView = (EditText) view.findViewById(R.id.fav_location_nameId);
        String fullAddressId = favLocNameView.getTag(R.id.fav_location_eachid).toString();
        // The tag holds two parts joined by "!&!&!". It must contain the separator, or reading
        // origNames[1] throws ArrayIndexOutOfBoundsException.
        String origNames[] = favLocNameView.getTag(R.id.fav_location_fullname).toString().split("!&!&!");
        // Only the first part is replaced by the typed text. For example, "Home!&!&!Gate 2" with
        // "Office" typed becomes "Office!&!&!Gate 2".
        String newName = favLocNameView.getText() + "!&!&!" + origNames[1];
        try {
            FavlocationActivity.favLocations.put(fullAddressId, newName);
            // The whole favourites map is written back as one JSON string under my_fav_locations.
            prefS.saveUserData("my_fav_locations", FavlocationActivity.favLocations.toString());
            Intent intent = new Intent(context, FavlocationActivity.class);
            Bundle b2 = new Bundle();
            b2.putInt("fromActivity", 0);
            b2.putString("snackbarType", "common_success");
            b2.putString("snackbarMessage", getString(R.string.fav_location_modifiedsucces));
            intent.putExtras(b2);
            startActivity(intent);
            finish();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
