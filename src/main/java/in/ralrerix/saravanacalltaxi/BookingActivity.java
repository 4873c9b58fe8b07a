/*
 * Runs the local taxi booking screen: a map whose resting center becomes the pickup, a Places
 * search box and a favourites list for pickup and drop, vehicle category tiles, and Book now and
 * Book later buttons. Nearly all booking state sits in the string map bookingParams.
 * initBookingView fills it from a postData JSON extra, and openLocationPicker writes it back into
 * that extra before finishing the activity. onCreate builds the views, onResume starts a timer
 * that polls getFreeVehiclesForMap and redraws car markers, and onMapReady installs camera
 * listeners that reverse-geocode the center into the pickup. Every camera move made in code must
 * set suppressCameraIdle first, or the next idle callback replaces the chosen pickup with the map
 * center.
 */
package in.ralrerix.saravanacalltaxi;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.widget.AutocompleteSupportFragment;
import com.google.android.libraries.places.widget.listener.PlaceSelectionListener;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the map-ready callback and as the click listener shared by the time label and the two
 * booking buttons.
 */
public class BookingActivity extends BaseActivity implements com.google.android.gms.maps.OnMapReadyCallback, View.OnClickListener, com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener {

    /**
     * Root drawer layout, used as the anchor view for the snackbars shown by validateBookingPlaces
     * and showTripEstimatePre.
     */
    DrawerLayout drawerLayout;
    ProgressBar mapProgressBar;
    /**
     * Static, so its contents outlive this activity instance. Keys are favourite display names
     * with spaces turned into underscores, each mapped to "1". Only the size of the map is read,
     * to enforce the favourites limit in chosefromFavLoc.
     */
    static HashMap<String, String> favLocationIds = new HashMap<String, String>();
    /**
     * Static zoom level that starts at 15 and is overwritten from the mapDefaultZoomSize
     * preference in initBookingView, so every instance shares the last value read.
     */
    private static int defaultMapZoom = 15;

    /**
     * The drop marker placed last by placeDropMarker, kept so the next call can remove it before
     * it adds a new one.
     */
    private com.google.android.gms.maps.model.Marker lastDropMarker;
    private TextView requestedTimeView, requestedDateTimeView, requestedDateTimeHiddenView;
    private RelativeLayout bottomLayout, toPlaceLayout;
    /**
     * Month and day of the default requested time, each zero-padded to two digits in
     * initBookingView.
     */
    private String requestedMonth, requestedDay;


    private Button saveNowButton, saveLaterButton;
    /**
     * Delay in milliseconds between vehicle refreshes, derived in initBookingView from a
     * preference given in seconds.
     */
    int refreshIntervalMs;

    private LayoutInflater layoutInflater;
    private AutoCompleteTextView toPlaceSearch;
    /**
     * centerPointMarker is the pin image over the map center; it becomes visible once a pickup is
     * set and is hidden again when the pickup is cleared.
     */
    ImageView centerPointMarker, additionalOptionsIcon, tripEstimateIcon;
    /**
     * Mirrors the ac entry of bookingParams, which it writes as "yes" or "no" on each click.
     */
    SwitchCompat acSwitch;
    public Location currentLocation;

    /**
     * Holds whichever marker was added most recently, either the drop marker or the last car drawn
     * by loadFreeVehicles; recenterCurrentPlace removes whatever it points at.
     */
    private com.google.android.gms.maps.model.Marker dropPlaceMarker;
    com.google.android.gms.maps.model.Polyline routePolyline;
    /**
     * Static marker for the device position, removed and added again on every successful vehicle
     * refresh.
     */
    public static com.google.android.gms.maps.model.Marker currentLocationMarker;
    /**
     * centerMapLayout and packageLayout are hidden while the camera moves; on idle only
     * centerMapLayout comes back through showBookingPanel.
     */
    LinearLayout centerMapLayout, packageLayout, miniOptionLayout, localPackageLayout;


    /**
     * Handler bound to the looper of the thread that constructs the activity; it drives the
     * periodic vehicle refresh posted in onResume.
     */
    Handler refreshHandler = new Handler();
    Runnable refreshRunnable;
    /**
     * Every marker added for cars and for the drop place; refreshCurrentLocationMarker removes
     * them all before each redraw.
     */
    List<com.google.android.gms.maps.model.Marker> vehicleMarkers = new ArrayList<>();
    /**
     * Set to true right before a camera move made in code. The next onCameraMoveStarted then keeps
     * the panel and route shown, and the next onCameraIdle only clears the flag instead of
     * resetting the pickup.
     */
    boolean suppressCameraIdle = false;
    /**
     * Counts successful vehicle responses up to 4 and then stays there, so the value 2 marks the
     * second response exactly once.
     */
    int vehicleRefreshCount = 0;
    /**
     * Last reported position of each car, keyed by the numeric vehicles_id, used to compute its
     * heading on the next refresh.
     */
    Map<Integer, Location> lastVehicleLocations = new HashMap<>();
    /**
     * Last heading used for each car, reused when the car has not moved and bearingTo therefore
     * gives 0.
     */
    Map<Integer, Float> lastVehicleBearings = new HashMap<>();


    /**
     * Switches the highlighted category tile. The tile of the current selPrifRfId gets a normal
     * title and its ic_car_ol_ image, the new id is stored, and the new tile gets a bold title and
     * its ic_car_olhlt_ image; resource names are built from the id, e.g. 2 gives priffModTitle_2
     * and ic_car_olhlt_2. Cars for the new category then load with a progress dialog. source is
     * stored as tempCategorySel before anything else happens.
     */
    private void selectVehicleCategory(int preferenceId, Context context, boolean resetFirstEntry, final String source) {

        bookingParams.put("tempCategorySel", source);
        // Category 3 never becomes the selection here: it only runs validateBookingPlaces and
        // returns, leaving selPrifRfId and the tile styles as they were.
        if (preferenceId == 3) {
            this.validateBookingPlaces(context);
            return;
        }
        // Used by onResume to put tile 1 back to its plain image before the restyling below.
        if (resetFirstEntry) {
            ImageView preImgView = (ImageView) findViewById(R.id.priffModImg_1);
            // getDrawable with a theme argument needs API 21; older versions use the
            // single-argument form. The same split repeats for every image set in this file.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                preImgView.setImageDrawable(getResources().getDrawable(R.drawable.ic_car_ol_1, getApplicationContext().getTheme()));
            } else {
                preImgView.setImageDrawable(getResources().getDrawable(R.drawable.ic_car_ol_1));
            }
        }

        // The ids are looked up by name, so the layout must hold priffModTitle_N and priffModImg_N
        // and the drawables must include ic_car_ol_N and ic_car_olhlt_N for every id that reaches
        // this point, including 0, which onResume stores before calling.
        TextView preTextView = (TextView) findViewById(getResources().getIdentifier("priffModTitle_" + bookingParams.get("selPrifRfId"), "id", getPackageName()));
        preTextView.setTypeface(null, Typeface.NORMAL);

        ImageView preImgView = (ImageView) findViewById(getResources().getIdentifier("priffModImg_" + bookingParams.get("selPrifRfId"), "id", getPackageName()));
        int preImgId = context.getResources().getIdentifier("ic_car_ol_" + bookingParams.get("selPrifRfId"), "drawable", context.getPackageName());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            preImgView.setImageDrawable(getResources().getDrawable(preImgId, getApplicationContext().getTheme()));
        } else {
            preImgView.setImageDrawable(getResources().getDrawable(preImgId));
        }

        // From here on the new id is current, so the same name lookups now address the newly
        // selected tile.
        bookingParams.put("selPrifRfId", preferenceId + "");
        int imgId = getResources().getIdentifier("priffModImg_" + bookingParams.get("selPrifRfId"), "id", getPackageName());
        preTextView = (TextView) findViewById(getResources().getIdentifier("priffModTitle_" + bookingParams.get("selPrifRfId"), "id", getPackageName()));
        preTextView.setTypeface(null, Typeface.BOLD);
        ImageView imgView = (ImageView) findViewById(imgId);
        int newImgId = context.getResources().getIdentifier("ic_car_olhlt_" + bookingParams.get("selPrifRfId"), "drawable", context.getPackageName());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            imgView.setImageDrawable(getResources().getDrawable(newImgId, getApplicationContext().getTheme()));
        } else {
            imgView.setImageDrawable(getResources().getDrawable(newImgId));
        }
        // The request uses the int passed in rather than the stored string, and always shows a
        // progress dialog.
        loadFreeVehicles(context, preferenceId, true);
    }


    /**
     * Restores bookingParams from the launching intent, resets estimates and tariff caches, finds
     * the views, sets the default requested time five minutes ahead, and may replay a pending Book
     * now or Book later tap. It runs from onCreate, before the Places fragment is configured and
     * before onResume calls initMap, so anything it triggers runs before the map callbacks exist.
     */
    private void initBookingView() {

        PreferenceStore prefStr = new PreferenceStore(this);
        SharedPreferences preferences = prefStr.getPreferences(this);
        // The preference must hold an integer string; parseInt throws on anything else, which
        // would stop onCreate.
        defaultMapZoom = Integer.parseInt(prefStr.getValue("mapDefaultZoomSize"));


        // Separate helper instances are created here; hbkngAct is used below to call
        // processBookingLocation with this activity passed in.
        TaxiApplication hobj = new TaxiApplication();
        BaseActivity hbkngAct = new BaseActivity();

        Intent givenInent = getIntent();
        Bundle bundle = givenInent.getExtras();
        LocationHelper locHelper = new LocationHelper(this);
        // Last known device location, which may be null; recenterCurrentPlace tests for that
        // before using it.
        currentLocation = locHelper.getLastLocation();

        drawerLayout = (DrawerLayout) findViewById(R.id.activity_container);

        // postData carries bookingParams as a JSON object, the same form openLocationPicker writes
        // under this key.
        if (bundle != null && bundle.getString("postData") != null) {
            String postData = bundle.getString("postData");
            try {
                JSONObject eachValues = new JSONObject(postData);
                Iterator<String> iteratorObj = eachValues.keys();
                while (iteratorObj.hasNext()) {
                    String key = iteratorObj.next();
                    try {

                        // The incoming "id" key is never copied into bookingParams. A value that
                        // cannot be read as a string is skipped without notice.
                        if (!key.trim().equals("id")) {
                            String value = eachValues.getString(key);
                            bookingParams.put(key, value);
                        }
                    } catch (JSONException e) {
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }


            // bk_from_latlng is a "lat,lng" string. Only a value that splits into exactly two
            // parts is passed on, e.g. "11.0,77.0" becomes LatLng(11.0, 77.0); any other value is
            // skipped here.
            if (bookingParams.get("bk_from_latlng") != null && !bookingParams.get("bk_from_latlng").equals("")) {
                String[] fromLatLngArray = bookingParams.get("bk_from_latlng").split(",");
                if (fromLatLngArray.length == 2) {
                    LatLng fromPlace = new LatLng(Double.parseDouble(fromLatLngArray[0]), Double.parseDouble(fromLatLngArray[1]));
                    hbkngAct.processBookingLocation(this, fromPlace, "from");
                }
            }
            // requestFor is read without a null test, so a caller passing postData must also pass
            // requestFor.
            if (bundle.getString("requestFor").equals("booking_with_fromandto")) {

                // For a non-local tariff the chosen category is parked in tempCategorySel, the
                // selection drops to "0" and the places are validated. tariffType must be present,
                // since equals is called on it directly.
                if (!bookingParams.get("tariffType").equals("local")) {
                    bookingParams.put("tempCategorySel", bookingParams.get("selPrifRfId"));
                    bookingParams.put("selPrifRfId", "0");
                    this.validateBookingPlaces(this);
                }
                // A selection outside 0 to 3 also runs the place validation.
                if (!bookingParams.get("selPrifRfId").equals("0") && !bookingParams.get("selPrifRfId").equals("3") && !bookingParams.get("selPrifRfId").equals("2") && !bookingParams.get("selPrifRfId").equals("1")) {
                    this.validateBookingPlaces(this);
                }
                // Remaps the category: 3 becomes 1 and 1 becomes 4, while 0 and 2 stay. A local
                // tariff arriving with "3" therefore opens on 1, and onResume keeps 1 because it
                // resets only values above 2 other than 4.
                if (bookingParams.get("selPrifRfId").equals("3")) {
                    bookingParams.put("selPrifRfId", "1");
                } else if (bookingParams.get("selPrifRfId").equals("1")) {
                    bookingParams.put("selPrifRfId", "4");
                }
            }
        }
        estimatedDistance = 0;
        estimatedDuration = 0;
        prefStr.saveValue("all_tariff_data", "");
        prefStr.saveValue("all_tariff_settings", "");
        distanceInfo = null;
        // The preference is in seconds and is multiplied into milliseconds, e.g. 10 gives a
        // refresh every 10000 ms.
        refreshIntervalMs = 1000 * Integer.parseInt(prefStr.getValue("refreshBookingPgMapDur"));


        layoutInflater = LayoutInflater.from(this);
        followupNumberLayout = (LinearLayout) findViewById(R.id.followupLayout);
        LinearLayout acLayout = (LinearLayout) findViewById(R.id.acLayout);
        centerMapLayout = (LinearLayout) findViewById(R.id.centerMapLayout);
        packageLayout = (LinearLayout) findViewById(R.id.packageLoutSecndry);
        LinearLayout dropOrUpLayout = (LinearLayout) findViewById(R.id.dropOrUpnddownFrLocal);
        miniOptionLayout = (LinearLayout) findViewById(R.id.prifMod_4);

        followupNumberView = (TextView) findViewById(R.id.bookingFollowup);
        bottomLayout = (RelativeLayout) findViewById(R.id.bookingBottomLayout);
        toPlaceLayout = (RelativeLayout) findViewById(R.id.relLayoutToPlace);
        ImageView myLocationMarker = (ImageView) findViewById(R.id.myLocationmarker);

        additionalOptionsIcon = (ImageView) findViewById(R.id.showAdditionalOptions);
        tripEstimateIcon = (ImageView) findViewById(R.id.showCurrentTripEstimate);

        toPlaceSearch = (AutoCompleteTextView) findViewById(R.id.toplace_searchACMapPkd);
        centerPointMarker = (ImageView) findViewById(R.id.centerPointMarkerForFPlace);
        acSwitch = (SwitchCompat) findViewById(R.id.acSelectSwitch);

        // The AC choice is written to bookingParams on every click, so it travels with postData to
        // the location picker and back.
        acSwitch.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SwitchCompat acSwitch = (SwitchCompat) v;
                if (acSwitch.isChecked()) {
                    bookingParams.put("ac", "yes");
                } else {
                    bookingParams.put("ac", "no");
                }
            }
        });


        // ac must already be set in bookingParams; "yes" turns the switch on, and any other value
        // leaves the switch as the layout defines it.
        if (bookingParams.get("ac").equals("yes")) {
            acSwitch.setChecked(true);
        }

        // A show_ominiforlocal value of 0 hides the prifMod_4 tile; any other integer leaves it
        // visible, and a non-integer makes parseInt throw.
        if (Integer.parseInt(prefStr.getValue("show_ominiforlocal")) == 0) {
            miniOptionLayout.setVisibility(View.GONE);
        }

        // The drop field never takes typing here: on finger up it calls openLocationPicker, which
        // finishes this activity, and returning true consumes the event.
        toPlaceSearch.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (MotionEvent.ACTION_UP == event.getAction()) {
                    openLocationPicker("toPlace");
                    return true;
                }
                return false;
            }
        });
        // Check google play services for version
        if (!checkGooglePlayServices()) {
            // Have error and so failed to create map
            // Construct an alert dialog
            androidx.appcompat.app.AlertDialog.Builder alertDialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(BookingActivity.this);
            //show the alert message
            alertDialogBuilder.setMessage(getString(R.string.unabletoloadmap));
            // Retry has a null listener, so pressing it only dismisses the dialog.
            alertDialogBuilder.setNegativeButton(getString(R.string.retry), null);
            alertDialogBuilder.create().show();
        }

        // Initialize requested date and time views
        requestedTimeView = (TextView) findViewById(R.id.bookingRequestedTime);
        requestedDateTimeView = (TextView) findViewById(R.id.bookingRequestedDateTime);
        requestedDateTimeHiddenView = (TextView) findViewById(R.id.bookingRequestedDateTimeHdn);

        // The default requested time is now plus five minutes, shown on a 12-hour clock.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MINUTE, 5);
        String requestedYear = String.valueOf(calendar.get(Calendar.YEAR));
        // Calendar months start at 0, hence the added 1 before padding, e.g. March gives 2 + 1 =
        // "03".
        requestedMonth = String.valueOf(calendar.get(Calendar.MONTH) + 1);
        requestedDay = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
        if (String.valueOf(requestedMonth).length() == 1) {
            requestedMonth = "0" + requestedMonth;
        }
        if (String.valueOf(requestedDay).length() == 1) {
            requestedDay = "0" + requestedDay;
        }
        String requestedHour = String.valueOf(calendar.get(Calendar.HOUR_OF_DAY));
        String requestedMinute = String.valueOf(calendar.get(Calendar.MINUTE));
        String amPM;
        // AM_PM is 0 for the morning half. In the afternoon 12 is subtracted from HOUR_OF_DAY,
        // e.g. 17 becomes 5 and is shown as "05:MM PM".
        if (calendar.get(Calendar.AM_PM) == 0) {
            amPM = "AM";
        } else {
            amPM = "PM";
            requestedHour = String.valueOf(Integer.parseInt(requestedHour) - 12);
        }
        // The hour 0 of either half shows as 12, e.g. 12:05 as "12:05 PM".
        if (requestedHour.equals("0")) {
            requestedHour = "12";
        }

        requestedTimeView = (TextView) findViewById(R.id.bookingRequestedTime);

        // Hour and minute are both padded to two digits, so 9:05 in the morning shows as "09:05
        // AM".
        if (String.valueOf(requestedHour).length() == 1) {
            requestedHour = "0" + requestedHour;
        }
        if (String.valueOf(requestedMinute).length() == 1) {
            requestedMinute = "0" + requestedMinute;
        }
        requestedTimeView.setText(requestedHour + ":" + requestedMinute + " " + amPM);
        requestedTimeView.setOnClickListener(this);
        requestedDateTimeView.setOnClickListener(this);
        // Time of the last cancelled trip in the yyyy-MM-dd HH:mm:ss form that every cooldown
        // check parses; a fixed default string is used when nothing is stored.
        String lasttrip_cancldtime_by_capp = preferences.getString("lasttrip_cancldtime_by_capp", "2020-01-01 00:00:00");
        localPackageLayout = (LinearLayout) findViewById(R.id.localPackage);
        saveNowButton = (Button) findViewById(R.id.saveBooking);
        saveLaterButton = (Button) findViewById(R.id.saveBookingLater);

        saveNowButton.setOnClickListener(this);
        saveLaterButton.setOnClickListener(this);



        // The cancel time rides as a tag on each booking entry, so onClick and onclickRental read
        // it from the clicked view. It is the value read while this screen was built, not read
        // again at click time.
        saveNowButton.setTag(R.id.timeoflstcncl, lasttrip_cancldtime_by_capp);
        saveLaterButton.setTag(R.id.timeoflstcncl, lasttrip_cancldtime_by_capp);
        localPackageLayout.setTag(R.id.timeoflstcncl, lasttrip_cancldtime_by_capp);

        // Replays a booking tap requested before leaving for the location picker. performClick
        // runs onClick at once, and the flag is cleared only after it returns, so a "2" written
        // during that click is overwritten here. triggeredOnBkingSubmit must be present in
        // bookingParams.
        if (bookingParams.get("triggeredOnBkingSubmit").equals("1")) {
            saveNowButton.performClick();
            bookingParams.put("triggeredOnBkingSubmit", "");
        } else if (bookingParams.get("triggeredOnBkingSubmit").equals("2")) {
            saveLaterButton.performClick();
            bookingParams.put("triggeredOnBkingSubmit", "");
        }

    }


    /**
     * Asks Play services whether the device settings meet a high-accuracy location request with a
     * 10-second interval and a 1-second fastest interval. When the check fails with a resolvable
     * status, the system settings dialog is started on this activity with request code 1, whose
     * outcome arrives as an activity result.
     */
    private void requestLocationSettings(Context context) {

        LocationRequest req = LocationRequest.create();
        req.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        req.setInterval(10000L);
        req.setFastestInterval(1000L);


        com.google.android.gms.location.LocationSettingsRequest.Builder builder = new com.google.android.gms.location.LocationSettingsRequest.Builder();
        builder.addLocationRequest(req);
        builder.setAlwaysShow(true);

        com.google.android.gms.tasks.Task<com.google.android.gms.location.LocationSettingsResponse> result =
                com.google.android.gms.location.LocationServices.getSettingsClient(this).checkLocationSettings(builder.build());

        result.addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<com.google.android.gms.location.LocationSettingsResponse>() {
            @Override
            public void onComplete(com.google.android.gms.tasks.Task<com.google.android.gms.location.LocationSettingsResponse> task) {
                try {
                    // getResult with ApiException throws when the settings are not met; a normal
                    // return needs no action.
                    com.google.android.gms.location.LocationSettingsResponse response = task.getResult(com.google.android.gms.common.api.ApiException.class);

                    // All location settings are satisfied.

                } catch (com.google.android.gms.common.api.ApiException exception) {
                    // Any status other than RESOLUTION_REQUIRED falls through without a prompt.
                    switch (exception.getStatusCode()) {
                        case com.google.android.gms.common.api.CommonStatusCodes.RESOLUTION_REQUIRED:
                            // Location settings are not satisfied. But could be fixed by showing the
                            // user a dialog.
                            try {
                                com.google.android.gms.common.api.ResolvableApiException resolvable = (com.google.android.gms.common.api.ResolvableApiException) exception;
                                resolvable.startResolutionForResult(BookingActivity.this, 1);
                            } catch (IntentSender.SendIntentException e) {
                                // Ignore the error.
                            }
                            break;
                    }
                }
            }
        });
    }

    @Override
    public void onConnectionFailed(com.google.android.gms.common.ConnectionResult connectionResult) {

    }

    /**
     * Fetches the free cars of a category near the pickup from getFreeVehiclesForMap and redraws
     * the map: all old markers go, the device and drop markers come back, and each car gets a
     * marker turned toward its direction of travel. The request carries preff_model and
     * from_latlng. It runs on category changes, camera idle, recentering and every refresh tick.
     */
    private void loadFreeVehicles(final Context appactivity, final int selectedPrefId, final boolean showProgressDialog) {

        final TaxiApplication hobj = new TaxiApplication();
        Response.Listener successListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Hides the progress dialog only when this call opened one, so silent timer and
                // camera-idle refreshes never touch a dialog opened elsewhere.
                if (showProgressDialog) {
                    hobj.hideProgress(appactivity);
                }
                // The counter stops at 4, so the random heading for a still car below can happen
                // only on the second response.
                if (vehicleRefreshCount < 4) {
                    vehicleRefreshCount = vehicleRefreshCount + 1;
                }
                try {

                    JSONObject jsonObject = new JSONObject(response);
                    // The body must be a JSON object whose data value parses as a JSON array of
                    // cars; anything else ends in the toast below.
                    JSONArray jsonArray = new JSONArray(jsonObject.getString("data"));
                    // Markers are cleared only after the body has parsed, so a refresh that fails
                    // parsing leaves the old cars on the map.
                    refreshCurrentLocationMarker();
                    // The drop marker was removed together with the cars just above, so it is
                    // placed again from bk_to_latlng, which also redraws the route.
                    if (!bookingParams.get("bk_to_latlng").equals("")) {
                        String to_latlng = bookingParams.get("bk_to_latlng");
                        String[] toLatLngArr = to_latlng.split(",");
                        LatLng toLatlng = new LatLng(Double.valueOf(toLatLngArr[0]), Double.valueOf(toLatLngArr[1]));
                        placeDropMarker(toLatlng);
                    }

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject eachJSONObj = new JSONObject(jsonArray.getJSONObject(i).toString());
                        // Only cars with a positive latitude and a positive longitude are drawn; a
                        // car reported at 0 or a negative coordinate is skipped.
                        if (Double.parseDouble(eachJSONObj.getString("current_lat")) > 0 && Double.parseDouble(eachJSONObj.getString("current_lng")) > 0) {
                            Double vehicleCurrentLati = Double.parseDouble(eachJSONObj.getString("current_lat"));
                            Double vehicleCurrentLongi = Double.parseDouble(eachJSONObj.getString("current_lng"));
                            LatLng vehPlaceLatLng = new LatLng(vehicleCurrentLati, vehicleCurrentLongi);
                            String vehicleNumber = eachJSONObj.getString("vehicle_number");
                            String[] vhNumArr = vehicleNumber.split(" ");
                            if (map != null) {
                                Location newLocation = new Location("");
                                newLocation.setLatitude(vehicleCurrentLati);
                                newLocation.setLongitude(vehicleCurrentLongi);
                                com.google.android.gms.maps.model.MarkerOptions markerOptions = new com.google.android.gms.maps.model.MarkerOptions();
                                markerOptions.position(vehPlaceLatLng);
                                // A car seen before gets the bearing from its last point to its
                                // new one. A still car gives 0, and then its last stored heading
                                // is reused, except on the second response, when a random angle is
                                // chosen: nextInt(301) gives 0 to 300, so the result runs from
                                // -150 to 150 degrees. A car seen for the first time also gets a
                                // random heading, which is not stored.
                                if (lastVehicleLocations.get(Integer.parseInt(eachJSONObj.getString("vehicles_id"))) != null) {
                                    Location priveousLocation = lastVehicleLocations.get(Integer.parseInt(eachJSONObj.getString("vehicles_id")));
                                    float bearing = priveousLocation.bearingTo(newLocation);
                                    if (vehicleRefreshCount == 2 && bearing == 0) {
                                        Random r = new Random();
                                        int newBearingRandom = r.nextInt(301) - 150;
                                        bearing = newBearingRandom;
                                    } else if (bearing == 0) {
                                        if (lastVehicleBearings.get(Integer.parseInt(eachJSONObj.getString("vehicles_id"))) != null) {
                                            bearing = lastVehicleBearings.get(Integer.parseInt(eachJSONObj.getString("vehicles_id")));
                                        }
                                    }
                                    markerOptions.rotation(bearing);
                                    lastVehicleBearings.put(Integer.parseInt(eachJSONObj.getString("vehicles_id")), bearing);
                                } else {
                                    Random r = new Random();
                                    int newBearingRandom = r.nextInt(301) - 150;
                                    markerOptions.rotation(newBearingRandom);
                                }
                                // The new point is stored for every drawn car, so the next refresh
                                // measures movement from here.
                                lastVehicleLocations.put(Integer.parseInt(eachJSONObj.getString("vehicles_id")), newLocation);

                                // Each car marker is also kept in dropPlaceMarker, so after a
                                // refresh that field points at the last car drawn.
                                dropPlaceMarker = map.addMarker(markerOptions);
                                vehicleMarkers.add(dropPlaceMarker);
                                dropPlaceMarker.setIcon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(R.drawable.blue_car_top));
                            }
                        }
                    }


                } catch (JSONException e) {
                    // A JSON problem in any car entry ends the loop there, so cars after a bad
                    // entry are not drawn on this refresh.
                    Toast.makeText(appactivity, appactivity.getString(R.string.unabletoprocess_retry), Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }

            }
        };
        Response.ErrorListener errorLis = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (showProgressDialog) {
                    hobj.hideProgress(appactivity);
                }
                // A network or server error leaves the previous markers in place and only shows
                // the retry toast.
                Toast.makeText(appactivity, appactivity.getString(R.string.unabletoprocess_retry), Toast.LENGTH_LONG).show();
            }
        };

        Map<String, String> dataToSend = new HashMap<String, String>();
        dataToSend.put("preff_model", String.valueOf(selectedPrefId));
        dataToSend.put("from_latlng", bookingParams.get("bk_from_latlng"));
        // The progress dialog opens only for callers that asked for it; the timer and camera-idle
        // calls pass false.
        if (showProgressDialog) {
            hobj.showProgress(this, false);
        }
        ApiClient.sendRequest(null, this, "getFreeVehiclesForMap", dataToSend, successListener, errorLis);
    }

    /**
     * Hides the soft keyboard of the window that owns the token; every caller in this file passes
     * the drop field's token.
     */
    private void hideKeyboard(IBinder token) {
        InputMethodManager inputMethodManager =
                (InputMethodManager)
                        getSystemService(Activity.INPUT_METHOD_SERVICE);

        inputMethodManager.hideSoftInputFromWindow(token, 0);

    }

    /**
     * Despite its name, this first removes every car and drop marker held in vehicleMarkers, then
     * swaps the device marker for a green icon scaled to 100 by 100 pixels at currentLocation.
     * With no location or no map, the old device marker is removed and not added again.
     */
    private void refreshCurrentLocationMarker() {
        if (vehicleMarkers != null) {
            for (com.google.android.gms.maps.model.Marker vehMarker : vehicleMarkers) {
                vehMarker.remove();
            }
            vehicleMarkers.clear();
        }
        if (currentLocationMarker != null) {
            currentLocationMarker.remove();
        }
        if (currentLocation != null && map != null) {
            LatLng yourPlaceLatLng = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
            com.google.android.gms.maps.model.MarkerOptions markerOptions = new com.google.android.gms.maps.model.MarkerOptions();
            markerOptions.position(yourPlaceLatLng);
            currentLocationMarker = map.addMarker(markerOptions);

            Bitmap currentLoactionIconImg = BitmapFactory.decodeResource(getResources(), R.drawable.ic_mylocation_grn);
            com.google.android.gms.maps.model.BitmapDescriptor currentLoactionIcon = com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(currentLoactionIconImg, 100, 100, false));
            currentLocationMarker.setIcon(currentLoactionIcon);
        }
    }

    /**
     * Draws the route as a dashed straight line between two points, not along roads. Any earlier
     * line is removed first, so with either place empty the call only clears it. Both values must
     * be "lat,lng" strings. The line starts at the drop point and ends near the pickup, which is
     * shifted by 0.0007 in latitude and 0.0001 in longitude.
     */
    private void drawRoutePolyline() {
        if (routePolyline != null) {
            routePolyline.remove();
        }
        String fromLatLng = bookingParams.get("bk_from_latlng");
        String toLatLng = bookingParams.get("bk_to_latlng");

        if (!fromLatLng.equals("") && !toLatLng.equals("") && map != null) {
            String[] fromLatLngArr = fromLatLng.split(",");

            String[] toLatLngArr = toLatLng.split(",");

            List<LatLng> polyLineMarkers = new ArrayList<>();
            polyLineMarkers.add(new LatLng(Double.valueOf(toLatLngArr[0]), Double.valueOf(toLatLngArr[1])));
            polyLineMarkers.add(new LatLng(Double.valueOf(fromLatLngArr[0]) + 0.0007, Double.valueOf(fromLatLngArr[1]) + 0.0001));

            com.google.android.gms.maps.model.Dot dot = new com.google.android.gms.maps.model.Dot();
            com.google.android.gms.maps.model.Dash dash = new com.google.android.gms.maps.model.Dash(40);
            com.google.android.gms.maps.model.Gap gap = new com.google.android.gms.maps.model.Gap(16);

            // The pattern repeats a dot, a 16-pixel gap, a 40-pixel dash and another 16-pixel gap
            // along the line.
            List<com.google.android.gms.maps.model.PatternItem> patterns = Arrays.asList(new com.google.android.gms.maps.model.PatternItem[]{dot, gap, dash, gap});
            PolylineOptions polylineOptions = new PolylineOptions();
            int color = ContextCompat.getColor(this, R.color.red_dark);
            polylineOptions.color(color);
            polylineOptions.addAll(polyLineMarkers);
            polylineOptions.pattern(patterns);

            routePolyline = map.addPolyline(polylineOptions);

        }
    }

    /**
     * Replaces the drop marker with a green icon scaled to 120 by 120 pixels at toLatlng. The
     * marker also joins vehicleMarkers, so the next vehicle refresh removes it and
     * loadFreeVehicles places it again from bk_to_latlng.
     */
    private void placeDropMarker(LatLng toLatlng) {
        if (lastDropMarker != null) {
            lastDropMarker.remove();
        }
        if (toLatlng != null && map != null) {
            Bitmap dropMarker = BitmapFactory.decodeResource(getResources(), R.drawable.marker_green);
            com.google.android.gms.maps.model.BitmapDescriptor dropIcon = com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(dropMarker, 120, 120, false));


            com.google.android.gms.maps.model.MarkerOptions markerOptions = new com.google.android.gms.maps.model.MarkerOptions();
            markerOptions.position(toLatlng);
            markerOptions.title("Drop Place");
            dropPlaceMarker = map.addMarker(markerOptions);
            dropPlaceMarker.setIcon(dropIcon);
            vehicleMarkers.add(dropPlaceMarker);
            lastDropMarker = dropPlaceMarker;
        }
        // The route is redrawn from bookingParams rather than from toLatlng, so it always follows
        // the stored places, even when no marker was added.
        drawRoutePolyline();
    }

    /**
     * Empties the pickup: hides the center pin, blanks bk_from_latlng and bk_from_place, drops
     * distanceInfo and clears the route. With otherSource false nothing happens.
     */
    private void clearFromPlace(boolean otherSource, String locationType) {
        if (otherSource) {
            centerPointMarker.setVisibility(View.GONE);
            bookingParams.put("bk_from_latlng", "");
            bookingParams.put("bk_from_place", "");
            distanceInfo = null;
            drawRoutePolyline();
        }
    }

    /**
     * True shows the to-place row, the options icon and the center layout. False
     * hides those plus the bottom, estimate and package layouts, and closes any bottom error. True
     * does not show those last three again.
     */
    private void showBookingPanel(boolean show) {
        if (show) {
            toPlaceLayout.setVisibility(View.VISIBLE);
            additionalOptionsIcon.setVisibility(View.VISIBLE);
            centerMapLayout.setVisibility(View.VISIBLE);
        } else {
            View closeImg = findViewById(R.id.CustErBoxClsicn);
            closeBottomError(closeImg);
            bottomLayout.setVisibility(View.GONE);
            toPlaceLayout.setVisibility(View.GONE);
            additionalOptionsIcon.setVisibility(View.GONE);
            tripEstimateIcon.setVisibility(View.GONE);
            centerMapLayout.setVisibility(View.GONE);
            packageLayout.setVisibility(View.GONE);
        }

    }

    /**
     * Decides whether a booking may go on, and returns true only when the message equals the
     * outer-area string, after handing over to routeToBooking. Without a pickup the message asks
     * for one. With a pickup but no drop, the drop field is blanked, clearTo is clicked and false
     * is returned with no message. With both set, lastBookingMessage becomes the message. The
     * no-service message opens a bottom error with a call button; any other message goes to a
     * snackbar.
     */
    public boolean validateBookingPlaces(Context context) {
        BaseActivity hobj = new BaseActivity();
        String message = "";

        if (bookingParams.get("bk_from_latlng").equals("")) {
            message = context.getString(R.string.select_pickup_place);
        }

        if (!bookingParams.get("bk_from_latlng").equals("")) {
            if (bookingParams.get("bk_to_latlng").equals("")) {
                toPlaceSearch.setText("");
                ImageView clearImg = (ImageView) findViewById(R.id.clearTo);
                clearImg.performClick();
                return false;
            } else if (!lastBookingMessage.equals("")) {
                message = lastBookingMessage;
            }
        }

        if (message.equals(getString(R.string.outer_selected_canbokas_outer))) {
            hobj.routeToBooking(context);
            return true;
        } else if (message.equals(getString(R.string.noservie_area_canbookbycall))) {
            showBottomError(this, message, getString(R.string.make_call_to_cc), "call_customercare", R.drawable.ic_ph24_min, 0, false);
        } else {
            hobj.showSnackbar(drawerLayout, "common_error", this, message, null);
        }
        return false;
    }

    /**
     * Asks the bookings_map fragment for its map; onMapReady runs once it is ready. onResume calls
     * this on each resume while location is permitted.
     */
    public void initMap() {
        Log.d("BookingActivity", "Initializing map");
        SupportMapFragment fragment = (SupportMapFragment)
                getSupportFragmentManager().findFragmentById(R.id.bookings_map);
        fragment.getMapAsync(this);
    }

    /**
     * Returns true only when Play services report SUCCESS. A problem the user can fix opens the
     * Play services error dialog with request code 9001; any other problem shows a short toast.
     */
    public boolean checkGooglePlayServices() {
        Log.d("BookingActivity", "Checking google service version");
        int checkGooglePlayServices = com.google.android.gms.common.GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        if (checkGooglePlayServices == com.google.android.gms.common.ConnectionResult.SUCCESS) {
            Log.d("BookingActivity", "Google play service is fine to work");
            return true;
        }
        if (com.google.android.gms.common.GoogleApiAvailability.getInstance().isUserResolvableError(checkGooglePlayServices)) {
            Log.d("BookingActivity", "Have error in google play service but can be fixed");
            com.google.android.gms.common.GoogleApiAvailability.getInstance().getErrorDialog(this, checkGooglePlayServices,
                    9001).show();
        } else {
            Log.d("BookingActivity", "Have error which cant be fixed and could not make map");
            Toast.makeText(this, "Unable to create map.!", Toast.LENGTH_SHORT).show();
        }
        return false;
    }

    /**
     * Hands over to LocationPickerActivity for the named field. The hidden requested date-time is
     * copied into request_pickup_time first, then all of bookingParams goes as one JSON string
     * under postData together with requestFor and fromActivity, and this activity finishes, so
     * nothing after this call should expect the screen to stay.
     */
    public void openLocationPicker(String locationType) {
        Intent locationPickerIntent = new Intent(this, LocationPickerActivity.class);
        Bundle b = new Bundle();
        b.putInt("fromActivity", R.id.booking);
        b.putString("requestFor", locationType);
        TextView rqstedDateAndTime = (TextView) findViewById(R.id.bookingRequestedDateTimeHdn);
        bookingParams.put("request_pickup_time", rqstedDateAndTime.getText().toString());
        //Add a key-value pair json data with key as postData and pass this
        JSONObject bookingValues = new JSONObject(bookingParams);
        Log.d("send_data_from_bookings", bookingValues + "__");
        b.putString("postData", bookingValues.toString());
        locationPickerIntent.putExtras(b);
        startActivity(locationPickerIntent);
        finish();
    }

    @Override
    public void onMapReady(com.google.android.gms.maps.GoogleMap googleMap) {
        Log.d("BookingActivity", "Map is ready");
        // The map is stored before anything else here, since recenterCurrentPlace and
        // loadFreeVehicles reach it only through map.
        map = googleMap;

        // A null view selects the startup path of recenterCurrentPlace, which restores the saved
        // place names and may jump the camera directly.
        this.recenterCurrentPlace(null);
        map.setOnMapClickListener(new com.google.android.gms.maps.GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                hideKeyboard(toPlaceSearch.getWindowToken());
            }
        });
        // Any camera motion shows the progress bar. A motion not flagged by suppressCameraIdle
        // also hides the keyboard, the route and the booking panel until onCameraIdle shows part
        // of the panel again.
        map.setOnCameraMoveStartedListener(new com.google.android.gms.maps.GoogleMap.OnCameraMoveStartedListener() {
            public void onCameraMoveStarted(int status) {
                mapProgressBar.setVisibility(View.VISIBLE);
                if (!suppressCameraIdle) {
                    hideKeyboard(toPlaceSearch.getWindowToken());
                    if (routePolyline != null) {
                        routePolyline.remove();
                    }
                    showBookingPanel(false);
                }

            }
        });
        map.setOnCameraIdleListener(new com.google.android.gms.maps.GoogleMap.OnCameraIdleListener() {
            public void onCameraIdle() {
                mapProgressBar.setVisibility(View.GONE);
                TaxiApplication hobj = new TaxiApplication();
                // suppressCameraIdle is set just before map calls made in code elsewhere. Here it
                // is cleared and the pickup reset is skipped exactly once. This keeps a place
                // chosen from search, favourites or bookingParams from being overwritten by the
                // reverse-geocoded map center.
                if (suppressCameraIdle) {
                    suppressCameraIdle = false;
                    return;
                }
                LocationHelper hobj2 = new LocationHelper(BookingActivity.this);
                BaseActivity hbkingAct = new BaseActivity();
                // The new pickup is the map center: it is reverse-geocoded, the first returned
                // entry is trimmed for the search box, and bk_from_latlng is saved as "lat,lng",
                // e.g. "11.01,76.95".
                LatLng newLatLng = map.getCameraPosition().target;
                String[] locationInfo = hobj2.reverseGeocode(newLatLng.latitude, newLatLng.longitude, BookingActivity.this);
                String fromPlace = hobj.trimAddress(locationInfo[0]);
                ((AutocompleteSupportFragment) getSupportFragmentManager().findFragmentById(R.id.fromplace_searchACTypdFRgmnt)).setText(fromPlace);
                centerPointMarker.setVisibility(View.VISIBLE);
                showBookingPanel(true);
                hbkingAct.processBookingLocation(BookingActivity.this, newLatLng, "from");
                bookingParams.put("bk_from_latlng", newLatLng.latitude + "," + newLatLng.longitude);
                bookingParams.put("bk_from_place", fromPlace);
                // distanceInfo is dropped because it was derived for the old pickup; cars then
                // reload silently for the current category.
                distanceInfo = null;
                drawRoutePolyline();
                loadFreeVehicles(BookingActivity.this, Integer.parseInt(bookingParams.get("selPrifRfId")), false);
            }
        });
    }

    /**
     * Handles the button in the bottom error box, chosen by the do_action tag of the pressed view.
     * call_customercare dials the local call center; move_to_outerbking runs the cancel cooldown
     * and then validateBookingPlaces. Any other tag does nothing.
     */
    public void bookingErrBtnFunction(View errBtonView) {
        String btnAction = errBtonView.getTag(R.id.do_action).toString();
        switch (btnAction) {
            case "call_customercare":
                dialNumber("local_callcenter", this);
                break;
            case "move_to_outerbking":
                PreferenceStore prefStore = new PreferenceStore(this);
                SharedPreferences preferences = prefStore.getPreferences(this);
                String lasttrip_cancldtime_by_capp = preferences.getString("lasttrip_cancldtime_by_capp", "2020-01-01 00:00:00");
                float minutesDiff = 0;
                Calendar calendar = Calendar.getInstance();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                try {
                    calendar.setTime(sdf.parse(lasttrip_cancldtime_by_capp));
                    Date lastCancelledDate = calendar.getTime();
                    Date currDate = new Date();
                    // Milliseconds since the cancel become whole minutes by long division before
                    // the float store, e.g. 150000 ms gives 2. If parsing fails, minutesDiff stays
                    // 0, so the check passes only when the minimum wait is 0 or less.
                    long diff = currDate.getTime() - lastCancelledDate.getTime();
                    minutesDiff = diff / (60 * 1000);

                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // The preference must hold an integer; e.g. with 15 and a cancel 10 minutes ago,
                // the wait dialog appears instead of the validation.
                int minWaitMinutes = Integer.parseInt(prefStore.getValue("min_mint_to_booknew_aftercancel"));
                if (minutesDiff >= minWaitMinutes) {
                    validateBookingPlaces(this);
                } else {
                    showCancelWindowDialog(minWaitMinutes, this);
                }
                break;
        }

    }


    /**
     * Builds and shows the favourites dialog for the pickup or drop field, chosen by the id of the
     * pressed view. Each stored favourite becomes a row that sets that field when tapped, and an
     * add button checks the current place and reveals a hidden name field and the Save button. The
     * place offered for adding is captured from bookingParams when the dialog opens.
     */
    public void chosefromFavLoc(View choose) {
        BaseActivity hobj = new BaseActivity();
        TaxiApplication hobj2 = new TaxiApplication();
        PreferenceStore prefStore = new PreferenceStore(this);

        String locationType, selTitle, eachLocationId, fullLocationName;
        switch (choose.getId()) {
            case R.id.from_chose_fromfav:
                selTitle = getString(R.string.select_pickup_place);
                eachLocationId = bookingParams.get("bk_from_latlng");
                fullLocationName = bookingParams.get("bk_from_place");
                locationType = "from";
                break;
            case R.id.to_chose_fromfav:
                selTitle = getString(R.string.select_drop_place);
                eachLocationId = bookingParams.get("bk_to_latlng");
                fullLocationName = bookingParams.get("bk_to_place");
                locationType = "to";
                break;
            default:
                selTitle = "";
                eachLocationId = "";
                fullLocationName = "";
                locationType = "";
                break;
        }
        PreferenceStore favStore = new PreferenceStore(this);
        final View favLocations = this.layoutInflater.inflate(R.layout.pop_empty, null);
        final LinearLayout layoutListHolder = (LinearLayout) favLocations.findViewById(R.id.container_id);
        // The title and name field start hidden; the name field carries the current place and its
        // "lat,lng" value as tags.
        View inflatedElementView = layoutInflater.inflate(R.layout.element_edittext_name, null);
        TextView addYourFav = new TextView(this);
        addYourFav.setId(R.id.favSelTitle);
        addYourFav.setText(getString(R.string.addanew_favlocation));
        addYourFav.setTextColor(getResources().getColor(R.color.colorButtonNormal));
        addYourFav.setGravity(4);
        addYourFav.setVisibility(View.GONE);
        addYourFav.setPadding(100, 10, 10, 15);
        EditText eachElementPopVal = (EditText) inflatedElementView.findViewById(R.id.singleEditElement);
        eachElementPopVal.setHint(getString(R.string.nameof_locaion));
        eachElementPopVal.setId(R.id.favSelName);
        eachElementPopVal.setTag(R.id.fav_location_fullname, fullLocationName);
        eachElementPopVal.setTag(R.id.fav_location_eachid, eachLocationId);
        eachElementPopVal.setVisibility(View.GONE);
        eachElementPopVal.setPadding(25, 10, 10, 15);
        hobj2.setMargins(eachElementPopVal, 10, 10, 10, 25);
        layoutListHolder.addView(addYourFav);
        layoutListHolder.addView(inflatedElementView);

        final LinearLayout itemGroup = new LinearLayout(this);
        itemGroup.setId(R.id.favSelitemGroup);
        itemGroup.setOrientation(LinearLayout.VERTICAL);
        TextView appendFavLocBtn = new TextView(this);
        appendFavLocBtn.setText(getString(R.string.add_selected_location_tofav));
        appendFavLocBtn.setTextColor(getResources().getColor(R.color.colorButtonNormal));
        appendFavLocBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_adds, 0, 0, 0);
        appendFavLocBtn.setCompoundDrawablePadding(10);
        appendFavLocBtn.setPadding(35, 40, 10, 50);
        itemGroup.addView(appendFavLocBtn);
        layoutListHolder.addView(itemGroup);

        final String fullLocation = fullLocationName;
        final String locationId = eachLocationId;
        appendFavLocBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks in order: the favourites limit, an empty current place, then a place name
                // containing the !&!&! separator. Stored favourites hold that separator in their
                // value, and a tapped row copies the value into the place key, so this catches a
                // place already chosen from favourites.
                int maxFavLocationsCouldBeAdded = Integer.parseInt(prefStore.getValue("maxFavLocationsCouldBeAdded"));

                String errorMsg = "";
                // favLocationIds holds the names gathered when a list was last built, so the limit
                // counts those distinct names.
                if (favLocationIds.size() >= maxFavLocationsCouldBeAdded) {
                    errorMsg = getString(R.string.already_added_max_favplz);
                } else if (locationId.equals("") || fullLocation.equals("")) {
                    errorMsg = getString(R.string.nolocation_selected);
                } else if (fullLocation.contains("!&!&!")) {
                    errorMsg = getString(R.string.selected_loc_alreadyinfavlist);
                }

                if (!errorMsg.equals("")) {
                    hobj.showSnackbar(favLocations, "common_error", BookingActivity.this, errorMsg, null);
                } else {
                    LinearLayout itemGroup = (LinearLayout) favLocations.findViewById(R.id.favSelitemGroup);
                    EditText favSelName = (EditText) favLocations.findViewById(R.id.favSelName);
                    TextView favSelTitle = (TextView) favLocations.findViewById(R.id.favSelTitle);
                    itemGroup.setVisibility(View.GONE);
                    favSelName.setVisibility(View.VISIBLE);
                    favSelTitle.setVisibility(View.VISIBLE);
                    TextView labelBelow = (TextView) favLocations.findViewById(R.id.labelBelow);
                    labelBelow.setVisibility(View.VISIBLE);
                    alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
                }
            }
        });

        // Favourites form a JSON object whose keys are "lat,lng" strings and whose values hold the
        // display name before the first !&!&! separator. A tapped row copies the key to
        // bk_<type>_latlng and the whole value to bk_<type>_place.
        JSONObject favObj = favStore.getFavoriteLocations();

        // Counts every stored key, including "id"
        int i = 0;
        if (favObj != null && favObj.length() > 0) {
            Iterator<String> iteratorObj = favObj.keys();
            // The static set is rebuilt only when favourites exist; with none stored it keeps the
            // names from an earlier build.
            favLocationIds = new HashMap<String, String>();
            while (iteratorObj.hasNext()) {
                String key = iteratorObj.next();
                i++;
                try {
                    if (key.trim().equals("id")) {
                        continue;
                    }
                    String value = favObj.getString(key);
                    View fav_locations = getLayoutInflater().inflate(R.layout.rcv_fav_locations, null);
                    LinearLayout addedItems = (LinearLayout) favLocations.findViewById(R.id.favSelitemGroup);
                    TextView dispLocText = (TextView) fav_locations.findViewById(R.id.dispLocText);
                    ImageView dispLocIcon = (ImageView) fav_locations.findViewById(R.id.locIcon);
                    ImageView rowSubMenu = (ImageView) fav_locations.findViewById(R.id.rowSubMenu);
                    LinearLayout fav_rowMain = (LinearLayout) fav_locations.findViewById(R.id.fav_row);
                    // A row click writes the chosen favourite into the field's lat,lng and place
                    // keys and clears distanceInfo. For the pickup, suppressCameraIdle is set
                    // before moveCamera so the idle callback keeps this choice; for the drop,
                    // placeDropMarker draws the marker and the route.
                    fav_rowMain.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ImageView rowSubMenu = (ImageView) v.findViewById(R.id.rowSubMenu);
                            TextView dispLocText = (TextView) v.findViewById(R.id.dispLocText);
                            String triggerId = String.valueOf(rowSubMenu.getTag(R.id.fav_location_eachid));
                            String dispLocationFullName = String.valueOf(rowSubMenu.getTag(R.id.fav_location_fullname));
                            String selLocationNearByText = dispLocText.getText().toString();
                            bookingParams.put("bk_" + locationType + "_latlng", triggerId);
                            bookingParams.put("bk_" + locationType + "_place", dispLocationFullName);
                            distanceInfo = null;
                            String[] commaSeperatedItem = triggerId.split(",");
                            // The key must split at the comma into two numbers, or parsing throws
                            // inside the click.
                            LatLng newLatLng = new LatLng(Double.valueOf(commaSeperatedItem[0]), Double.valueOf(commaSeperatedItem[1]));
                            if (locationType.equals("from")) {
                                ((AutocompleteSupportFragment) getSupportFragmentManager().findFragmentById(R.id.fromplace_searchACTypdFRgmnt)).setText(selLocationNearByText);
                                com.google.android.gms.maps.CameraUpdate locationTo = com.google.android.gms.maps.CameraUpdateFactory.newLatLng(newLatLng);
                                centerPointMarker.setVisibility(View.VISIBLE);
                                suppressCameraIdle = true;
                                map.moveCamera(locationTo);
                                drawRoutePolyline();
                            } else {
                                placeDropMarker(newLatLng);
                                toPlaceSearch.setText(selLocationNearByText);
                            }
                            hobj.processBookingLocation(BookingActivity.this, newLatLng, locationType);
                            alertDialog.dismiss();
                        }
                    });

                    // Icons alternate by the running count, which includes the id key: odd counts
                    // get m_dot, even counts get v_dot.
                    int circleIconId = R.drawable.m_dot;
                    if (i % 2 == 0) {
                        circleIconId = R.drawable.v_dot;
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        dispLocIcon.setImageDrawable(getResources().getDrawable(circleIconId, getApplicationContext().getTheme()));
                        rowSubMenu.setImageDrawable(getResources().getDrawable(R.drawable.more_end, getApplicationContext().getTheme()));
                    } else {
                        dispLocIcon.setImageDrawable(getResources().getDrawable(circleIconId));
                        rowSubMenu.setImageDrawable(getResources().getDrawable(R.drawable.more_end));
                    }

                    String[] favArr = value.split("!&!&!");
                    // Names are stored with spaces as underscores, e.g. "Home Office" becomes
                    // "Home_Office"; two favourites sharing a name count once toward the limit.
                    String favoriteKey = favArr[0].replaceAll(" ", "_");
                    favLocationIds.put(favoriteKey, "1");
                    dispLocText.setText(favArr[0]);
                    dispLocText.setTag(R.id.fav_location_eachid, key);
                    dispLocText.setTag(R.id.fav_location_fullname, value);
                    rowSubMenu.setTag(R.id.fav_location_eachid, key);
                    rowSubMenu.setTag(R.id.fav_location_fullname, value);
                    addedItems.addView(fav_locations);

                } catch (JSONException e) {
                }
            }

        }

        // i counts keys, so the empty message appears only when favObj is null or empty; an object
        // holding only id shows neither rows nor the message.
        if (i == 0) {
            TextView emptyTextView = new TextView(this);
            // The message template receives the stored name followed by a comma.
            emptyTextView.setText(getString(R.string.your_fav_location_isempty_plxfill, favStore.getValue("name") + ","));
            emptyTextView.setPadding(25, 30, 0, 10);
            itemGroup.addView(emptyTextView);
        }

        Map<String, String> btnText = new HashMap<String, String>();
        btnText.put("negative", getString(R.string.drawer_close));
        btnText.put("positive", getString(R.string.save));
        btnText.put("hide", "positive");

        showAlertDialog("showFavLocationsBK", this, selTitle, favLocations, btnText, null, null, null);
    }

    /**
     * clearFrom empties the pickup in place; every other button leaves this screen for the drop
     * picker.
     */
    public void clearSelPlace(View clearBtn) {

        if (clearBtn.getId() == R.id.clearFrom) {
            clearFromPlace(true, "type");
        } else {
            openLocationPicker("toPlace");

        }
    }

    public void deleteFollowupNo(View delButton) {
        showRemoveFollowupDialog(delButton, this);
    }

    public void moveToLocationPicker(View toPlace) {
        openLocationPicker("toPlace");
    }


    /**
     * Back sends the whole task to the background instead of finishing, so the booking screen
     * keeps its state.
     */
    @Override
    public void onBackPressed() {
        moveTaskToBack(true);
    }

    /**
     * Dispatches the shared click listener by comparing the view with the stored fields: the time
     * label opens the time picker, and Book now and Book later both run the cancel cooldown before
     * acting.
     */
    @Override
    public void onClick(View v) {
        TaxiApplication hobj = new TaxiApplication();
        BaseActivity hbkngAct = new BaseActivity();
        final PreferenceStore prefStr = new PreferenceStore(this);
        if (v == requestedTimeView) {
            this.pickTime(requestedTimeView);
        }


        if (v == saveNowButton) {
            // The cancel time comes from the tag set in initBookingView; minutes are derived as in
            // bookingErrBtnFunction, with a parse failure leaving 0.
            String lasttrip_cancldtime_by_capp = String.valueOf(v.getTag(R.id.timeoflstcncl));
            float minutesDiff = 0;
            Calendar calendar = Calendar.getInstance();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                calendar.setTime(sdf.parse(lasttrip_cancldtime_by_capp));
                Date previousDate = calendar.getTime();
                Date currentDate = new Date();
                long diff = currentDate.getTime() - previousDate.getTime();
                minutesDiff = diff / (60 * 1000);

            } catch (ParseException e) {
                e.printStackTrace();
            }
            int minWaitMinutes = Integer.parseInt(prefStr.getValue("min_mint_to_booknew_aftercancel"));


            // Passing the cooldown submits a local booking for now through submitBooking.
            if (minutesDiff >= minWaitMinutes) {
                hbkngAct.submitBooking("local_booking", "now", "local", this, "");
            } else {
                showCancelWindowDialog(minWaitMinutes, this);
            }


        }

        if (v == saveLaterButton) {

            String lasttrip_cancldtime_by_capp = String.valueOf(v.getTag(R.id.timeoflstcncl));
            float minutesDiff = 0;
            Calendar calendar = Calendar.getInstance();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                calendar.setTime(sdf.parse(lasttrip_cancldtime_by_capp));
                Date previousDate = calendar.getTime();
                Date currentDate = new Date();
                long diff = currentDate.getTime() - previousDate.getTime();
                minutesDiff = diff / (60 * 1000);

            } catch (ParseException e) {
                e.printStackTrace();
            }

            int minWaitMinutes = Integer.parseInt(prefStr.getValue("min_mint_to_booknew_aftercancel"));
            if (minutesDiff >= minWaitMinutes) {

                // With no drop place, flag "2" stays in bookingParams and clearTo is clicked. When
                // initBookingView later reads "2", it taps Book later again.
                if (bookingParams.get("bk_to_latlng").equals("")) {
                    bookingParams.put("triggeredOnBkingSubmit", "2");
                    ImageView clearImg = (ImageView) findViewById(R.id.clearTo);
                    clearImg.performClick();
                    return;
                }
                // The picker window runs from laterBookingCanBeDoneFrom_local minutes after now to
                // laterBookingCanBeDoneTill days after now, both passed as epoch milliseconds;
                // e.g. 30 and 7 allow pickups from half an hour to a week ahead. Its positive
                // button reads Next.
                HashMap<String, String> btnText = new HashMap<String, String>();
                int laterBookingCanBeDoneFrom_local = Integer.parseInt(prefStr.getValue("laterBookingCanBeDoneFrom_local"));
                int laterBookingCanBeDoneTill = Integer.parseInt(prefStr.getValue("laterBookingCanBeDoneTill"));
                Calendar calendarTill = Calendar.getInstance();
                calendarTill.add(Calendar.DATE, laterBookingCanBeDoneTill);
                Calendar calendarFrom = Calendar.getInstance();
                calendarFrom.add(Calendar.MINUTE, laterBookingCanBeDoneFrom_local);
                btnText.put("positive_label", getString(R.string.next));
                showDateTimePicker("selectPickupTime_local", this, requestedDateTimeView, requestedDateTimeHiddenView, calendarFrom.getTime().getTime(), calendarTill.getTime().getTime(), "a", btnText, null);
            } else {
                showCancelWindowDialog(minWaitMinutes, this);
            }
        }


    }

    /**
     * Builds the screen: inflates the layout, clears bookingPauseTime so the first onResume skips
     * the reload check, runs initBookingView, then configures the Places pickup search.
     * initBookingView must run first, since it sets toPlaceSearch and centerPointMarker, which the
     * search callbacks use.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_booking);

        mapProgressBar = (ProgressBar) findViewById(R.id.tubeProcessing);
        mapProgressBar.setScaleY(3f);

        final PreferenceStore prefStore = new PreferenceStore(this);
        prefStore.saveValue("bookingPauseTime", "");
        initBookingView();

        // Initialize the SDK
        String apiKey = getString(R.string.ggle_mp_aip);

        // Places.initialize is process-wide, so it runs only when no earlier create has done it.
        if (!Places.isInitialized()) {
            Places.initialize(getApplicationContext(), apiKey);
        }
        // Create a new Places client instance
        Places.createClient(this);

        // Initialize the AutocompleteSupportFragment.
        AutocompleteSupportFragment autocompleteFragment = (AutocompleteSupportFragment)
                getSupportFragmentManager().findFragmentById(R.id.fromplace_searchACTypdFRgmnt);

        // Specify the types of place data to return.
        autocompleteFragment.setPlaceFields(Arrays.asList(Place.Field.LAT_LNG, Place.Field.ID, Place.Field.NAME));
        // Results are limited to India and biased, not restricted, toward a rectangle read from
        // two "lat,lng" preferences; RectangularBounds takes the south-west corner first.
        autocompleteFragment.setCountry("IN");
        String[] northEastBoundArray = prefStore.getValue("autoComplete_bound_northEast").split(",");
        String[] southWestBoundArray = prefStore.getValue("autoComplete_bound_southWest").split(",");
        LatLng northEastBound = new LatLng(Double.parseDouble(northEastBoundArray[0]), Double.parseDouble(northEastBoundArray[1]));
        LatLng southWestBound = new LatLng(Double.parseDouble(southWestBoundArray[0]), Double.parseDouble(southWestBoundArray[1]));
        autocompleteFragment.setLocationBias(RectangularBounds.newInstance(
                southWestBound, northEastBound
        ));


        autocompleteFragment.setHint(getString(R.string.uselefticonordragmapforpickuppoint));

        // The fragment's own input and buttons are reached through Places library view ids so they
        // can be restyled and hidden.
        EditText searchText = ((EditText) autocompleteFragment.getView().findViewById(R.id.places_autocomplete_search_input));
        searchText.setTextSize(15);
        searchText.setPadding(5, 12, 7, 0);
        //hiding search button
        autocompleteFragment.getView().findViewById(R.id.places_autocomplete_search_button).setVisibility(View.GONE);


        // The library clear button is taken over: it blanks the text, clicks clearFrom so its
        // handler runs, then clicks the search input so a new search can begin.
        autocompleteFragment.getView().findViewById(R.id.places_autocomplete_clear_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AutocompleteSupportFragment autocompleteFragment = (AutocompleteSupportFragment) getSupportFragmentManager().findFragmentById(R.id.fromplace_searchACTypdFRgmnt);
                autocompleteFragment.setText("");
                ImageView clearImg = (ImageView) findViewById(R.id.clearFrom);
                clearImg.performClick();
                EditText searchText = ((EditText) autocompleteFragment.getView().findViewById(R.id.places_autocomplete_search_input));
                searchText.performClick();
            }
        });


        // A chosen place becomes the pickup only when its latitude is positive; then the camera
        // moves at the default zoom with suppressCameraIdle set, so the idle callback keeps this
        // place. Otherwise the pickup is cleared. Either way distanceInfo is reset and the route
        // redrawn.
        autocompleteFragment.setOnPlaceSelectedListener(new PlaceSelectionListener() {
            @Override
            public void onPlaceSelected(Place place) {
                BaseActivity hobj = new BaseActivity();
                String address = place.getName().toString();
                if (address != null || !address.equals("")) {
                    LatLng placeLatLng = place.getLatLng();
                    Double lat = placeLatLng.latitude;
                    Double lng = placeLatLng.longitude;

                    if (lat != null && lat > 0) {

                        LatLng yourPlaceLatLng = new LatLng(lat, lng);
                        hideKeyboard(toPlaceSearch.getWindowToken());
                        centerPointMarker.setVisibility(View.VISIBLE);
                        com.google.android.gms.maps.CameraUpdate locationTo = com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(yourPlaceLatLng, BookingActivity.defaultMapZoom);
                        hobj.processBookingLocation(BookingActivity.this, yourPlaceLatLng, "from");
                        suppressCameraIdle = true;
                        map.moveCamera(locationTo);
                        bookingParams.put("bk_from_latlng", lat + "," + lng);
                        bookingParams.put("bk_from_place", address);
                    } else {
                        bookingParams.put("bk_from_latlng", "");
                        bookingParams.put("bk_from_place", "");
                    }
                    distanceInfo = null;
                    drawRoutePolyline();
                }
            }


            @Override
            public void onError(Status status) {
                Log.d("AFREWRWERWEiwerR", "An error occurred: " + status);
            }
        });
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

    }


    /**
     * Records the pause moment as Date.toString text for onResume and stops the pending vehicle
     * refresh, so no polling runs while paused.
     */
    @Override
    protected void onPause() {
        final PreferenceStore prefStore = new PreferenceStore(this);
        prefStore.saveValue("bookingPauseTime", String.valueOf(new Date()));
        refreshHandler.removeCallbacks(refreshRunnable);
        super.onPause();
    }

    /**
     * Reloads the screen through loadActivityData when it was paused for at least
     * refreshBookingPgAfterPause minutes, starts the map when location is permitted, restarts the
     * refresh loop and reapplies the selected category.
     */
    @Override
    protected void onResume() {
        super.onResume();
        final PreferenceStore prefStore = new PreferenceStore(this);
        SharedPreferences preferences = prefStore.getPreferences(this);
        String lastActivate = preferences.getString("bookingPauseTime", "");
        if (!lastActivate.equals("")) {
            Date currDate = new Date();
            TaxiApplication hobj = new TaxiApplication();
            // Both times are passed as Date.toString text with "DT", the form onPause wrote; e.g.
            // a 12-minute pause against a limit of 10 triggers the reload.
            float minutesDiff = Float.parseFloat(hobj.getMinutesDifference(String.valueOf(lastActivate), String.valueOf(currDate), "DT"));
            int rrshInterval = Integer.parseInt(prefStore.getValue("refreshBookingPgAfterPause"));
            if (minutesDiff >= rrshInterval) {
                loadActivityData("reload", R.id.booking, null, this, null);
            }
            prefStore.saveValue("bookingPauseTime", "");
        }
        if (locationPermitted) {
            initMap();
        }
        // The runnable is stored in refreshRunnable as it is posted, so onPause can remove it.
        // Each run loads cars silently and posts itself again, giving one refresh every
        // refreshIntervalMs while the screen is resumed.
        refreshHandler.postDelayed(refreshRunnable = new Runnable() {
            public void run() {
                loadFreeVehicles(BookingActivity.this, Integer.parseInt(bookingParams.get("selPrifRfId")), false);

                refreshHandler.postDelayed(refreshRunnable, refreshIntervalMs);
            }
        }, refreshIntervalMs);

        // Ids above 2 other than 4 fall back to 0, e.g. a stored 3 ends as 0 while 4 stays 4.
        // selPrifRfId is set to "0" first, so selectVehicleCategory restyles tile 0 as the
        // previous one, resets tile 1, then highlights the chosen id. An empty value skips all of
        // this.
        if (!bookingParams.get("selPrifRfId").equals("")) {
            int selectedRefId = Integer.parseInt(bookingParams.get("selPrifRfId"));
            if (selectedRefId > 2 && selectedRefId != 4) {
                selectedRefId = 0;
            }
            bookingParams.put("selPrifRfId", "0");
            selectVehicleCategory(selectedRefId, this, true, "2");
        }
    }

    /**
     * The GPS receiver listens only between onStart and onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();
        registerReceiver(gpsStateReceiver, new IntentFilter("android.location.PROVIDERS_CHANGED"));
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (gpsStateReceiver != null) {
            unregisterReceiver(gpsStateReceiver);
        }
    }

    /**
     * When a provider change leaves GPS enabled, a progress dialog shows for 4 seconds, then
     * recenterCurrentPlace runs with a fresh TextView, which takes the non-null view path and aims
     * at the device location rather than the saved pickup.
     */
    private BroadcastReceiver gpsStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().matches(LocationManager.PROVIDERS_CHANGED_ACTION)) {
                LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    TaxiApplication dialogObj = new TaxiApplication();
                    dialogObj.showProgress(context, false);
                    final Handler handler = new Handler();
                    // Re-center from location once GPS is back
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dialogObj.hideProgress(context);
                            TextView currentActiveView = new TextView(BookingActivity.this);
                            recenterCurrentPlace(currentActiveView);
                        }
                    }, 4000);
                }
            }
        }
    };

    /**
     * Opens a package booking after the cancel cooldown. The view needs two tags: the cancel time
     * under timeoflstcncl, as set on localPackageLayout in initBookingView, and a plain tag whose
     * text is passed to openPackageBooking as the source name.
     */
    public void onclickRental(View v) {
        String lasttrip_cancldtime_by_capp = String.valueOf(v.getTag(R.id.timeoflstcncl));


        float minutesDiff = 0;
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            calendar.setTime(sdf.parse(lasttrip_cancldtime_by_capp));
            Date previousDate = calendar.getTime();
            Date currentDate = new Date();
            long diff = currentDate.getTime() - previousDate.getTime();
            minutesDiff = diff / (60 * 1000);

        } catch (ParseException e) {
            e.printStackTrace();
        }

        int minWaitMinutes = Integer.parseInt(new PreferenceStore(this).getValue("min_mint_to_booknew_aftercancel"));
        if (minutesDiff >= minWaitMinutes) {
            String sourseName = v.getTag().toString();
            openPackageBooking(this, sourseName);
        } else {
            showCancelWindowDialog(minWaitMinutes, this);
        }


    }

    /**
     * Centers the map on the pickup or the device and reloads cars. A null view is the startup
     * call from onMapReady: saved names return to both search fields, the route is drawn, and a
     * saved pickup inside the india boundary is used. Any non-null view aims at the device
     * location. With GPS off, only the location settings request runs.
     */
    public void recenterCurrentPlace(View view) {

        TaxiApplication hobj = new TaxiApplication();
        final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // The location is read again on each call, so a fix obtained after startup is used.
        currentLocation = new LocationHelper(this).getLastLocation();

        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            requestLocationSettings(this);
        } else {
            double currentLat = 0, currentLong = 0;
            LatLng yourPlaceLatLng;
            String toLatLngPlace = "";
            String fromLatLngPlace = "";
            String alertMessage = "";
            // Only the text before the first !&!&! separator goes into the drop field.
            if (!bookingParams.get("bk_to_latlng").equals("") && !bookingParams.get("bk_to_place").equals("")) {
                toLatLngPlace = bookingParams.get("bk_to_place");
                String[] toCommaPlace = toLatLngPlace.split("!&!&!");
                toPlaceSearch.setText(toCommaPlace[0]);
            }
            if (view == null) {
                if (!bookingParams.get("bk_from_latlng").equals("")) {
                    fromLatLngPlace = bookingParams.get("bk_from_place");
                    String[] fromCommaPlace = fromLatLngPlace.split("!&!&!");
                    AutocompleteSupportFragment autocompleteFragment = (AutocompleteSupportFragment) getSupportFragmentManager().findFragmentById(R.id.fromplace_searchACTypdFRgmnt);
                    autocompleteFragment.setText(fromCommaPlace[0]);
                    // This is set so that the pickup restored from bookingParams is not replaced by
                    // the geocoded map center on the next idle callback.
                    suppressCameraIdle = true;
                }
                if (!bookingParams.get("bk_to_latlng").equals("")) {
                    toLatLngPlace = bookingParams.get("bk_to_place");
                    String[] toCommaPlace = toLatLngPlace.split("!&!&!");
                    toPlaceSearch.setText(toCommaPlace[0]);
                }

                drawRoutePolyline();
            }
            if (bookingParams.get("bk_from_latlng").equals("") || view != null) {
                // Without a device location, GPS is checked again; then the screen restarts itself
                // after 4 seconds, at most once per 30 seconds as tracked by refreshedOnGPSfail,
                // and a failure within that span shows a GPS Failed dialog with Manual and Reload
                // instead. currentLat and currentLong stay 0 here, so the camera does not move.
                if (currentLocation != null) {
                    currentLat = currentLocation.getLatitude();
                    currentLong = currentLocation.getLongitude();
                    Log.d("WRreWROWERWE", currentLat + "," + currentLong);
                } else {
                    if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        requestLocationSettings(this);
                    } else {
                        final PreferenceStore prefStr = new PreferenceStore(this);
                        SharedPreferences p1 = prefStr.getPreferences(this);
                        String refreshedOnGPSfail = p1.getString("refreshedOnGPSfail", "2000/01/01 00:00");
                        Date d1 = new Date(refreshedOnGPSfail);
                        Date dh = new Date();
                        float secondsDiff = Float.parseFloat(hobj.getSecondsDifference(String.valueOf(d1), String.valueOf(dh), true));
                        if (secondsDiff > 30) {
                            // The attempt time is saved before restarting, so the next failure
                            // within 30 seconds shows the dialog rather than restarting again.
                            prefStr.saveValue("refreshedOnGPSfail", String.valueOf(dh));

                            hobj.showProgress(this, false);
                            final Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // finish followed by startActivity with the same intent
                                    // rebuilds the screen from its original extras.
                                    finish();
                                    startActivity(getIntent());
                                }
                            }, 4000);

                        } else {
                            Map<String, String> dataToSendActn = new HashMap<String, String>();
                            dataToSendActn.put("negative", getString(R.string.manual));
                            dataToSendActn.put("positive", getString(R.string.reload));
                            LayoutInflater inflater = LayoutInflater.from(this);
                            View popupView = inflater.inflate(R.layout.pop_empty, null);

                            LinearLayout layout = (LinearLayout) popupView.findViewById(R.id.container_id);
                            TextView tv = new TextView(this);

                            tv.setText(getString(R.string.unabletoacesgps_retry_ormanualy));
                            tv.setPadding(10, 10, 10, 15);

                            layout.addView(tv);
                            showAlertDialog("gpsNotWorkingPop", this, "GPS Failed", popupView, dataToSendActn, null, null, null);
                        }
                    }
                }
                // Current location is only animated to, never moved to directly
                alertMessage = "currentLocation";
            } else {

                // A saved pickup outside the india boundary is replaced by the device location
                // when one is known and marked outOfBoundries, so the camera only animates.
                String[] locationLatandLongArray = bookingParams.get("bk_from_latlng").split(",");
                currentLat = Double.parseDouble(locationLatandLongArray[0]);
                currentLong = Double.parseDouble(locationLatandLongArray[1]);
                Boolean inBoundries = hobj.isInsideBoundary("india", new LatLng(currentLat, currentLong), this, "");
                Log.d("inBndinBndinBnd", inBoundries + "_");
                if (!inBoundries) {
                    if (currentLocation != null) {
                        currentLat = currentLocation.getLatitude();
                        currentLong = currentLocation.getLongitude();
                    }
                    alertMessage = "outOfBoundries";
                }
            }
            yourPlaceLatLng = new LatLng(currentLat, currentLong);


            com.google.android.gms.maps.CameraUpdate locationTo = com.google.android.gms.maps.CameraUpdateFactory.newLatLng(yourPlaceLatLng);
            com.google.android.gms.maps.CameraUpdate zoomUpdate = com.google.android.gms.maps.CameraUpdateFactory.zoomTo(defaultMapZoom);
            // dropPlaceMarker may hold the drop marker or the last car marker; whichever it is
            // gets removed before recentering.
            if (dropPlaceMarker != null) {
                dropPlaceMarker.remove();
            }
            // The camera moves only for positive coordinates, so 0,0 from a missing location
            // leaves it in place. With no alert and a null view it first jumps to the point and
            // starts a zoom; every case then animates to the point at the default zoom.
            if (currentLat > 0 && currentLong > 0) {
                if (alertMessage.equals("") && view == null) {
                    map.moveCamera(locationTo);
                    map.animateCamera(zoomUpdate);
                }

                com.google.android.gms.maps.CameraUpdate cp = com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(yourPlaceLatLng, defaultMapZoom);
                map.animateCamera(cp);
            }

            // Load available vehicles
            this.loadFreeVehicles(this, Integer.parseInt(bookingParams.get("selPrifRfId")), true);
        }
    }


    /**
     * Writes one debug log entry and does nothing else.
     */
    public void restrictClickOnMap(View view) {
        Log.d("DontRemoveTisFunction", "1");
    }


    public void selectPrfVhBox(View view) {
        // The resource name has the form "in.ralrerix.saravanacalltaxi:id/prifMod_2", and the part
        // after the first underscore is the id, here 2. The view's id name must hold exactly one
        // underscore. The tag follows the same rule, e.g. "x_1" gives source "1".
        int selectedId = Integer.parseInt(view.getResources().getResourceName(view.getId()).split("_")[1]);
        // This is not a first entry, so tile 1 keeps its image unless it is the previous selection
        // being restyled.
        selectVehicleCategory(selectedId, view.getContext(), false, view.getTag().toString().split("_")[1]);
    }

    public void showBookForOthersPop(View view) {
        showBookForOthersPopup(view, this);
    }

    public void showAdditionalDataPop(View view) {
        showBookingAddsMenu(view, this, "booking_local");
    }

    /**
     * Checks pickup, drop and lastBookingMessage in that order before asking fetchDistanceAndFare
     * for a fare estimate. The no-service and outer-area messages get a bottom error box with an
     * action name matching a case in bookingErrBtnFunction; any other message shows a snackbar and
     * stops. A missing drop also blanks the drop field.
     */
    public void showTripEstimatePre(View view) {
        BaseActivity hobj = new BaseActivity();
        String errMsg = "";
        if (bookingParams.get("bk_from_latlng").equals("") || bookingParams.get("bk_from_place").equals("")) {
            errMsg = getString(R.string.select_pickup_place);
        } else if (bookingParams.get("bk_to_latlng").equals("") || bookingParams.get("bk_to_place").equals("")) {
            errMsg = getString(R.string.select_drop_place);
            toPlaceSearch.setText("");
        } else if (!lastBookingMessage.equals("")) {
            errMsg = lastBookingMessage;
        }
        if (!errMsg.equals("")) {
            String buttonViewTxt = "", errTypeBtn = "";
            int buttonCircleIconId = 0;
            if (errMsg.equals(getString(R.string.noservie_area_canbookbycall))) {
                buttonViewTxt = getString(R.string.make_call_to_cc);
                errTypeBtn = "call_customercare";
                buttonCircleIconId = R.drawable.ic_ph24_min;
            } else if (errMsg.equals(getString(R.string.outer_selected_canbokas_outer))) {
                buttonViewTxt = getString(R.string.move_to_outer);
                errTypeBtn = "move_to_outerbking";
            } else {
                hobj.showSnackbar(drawerLayout, "common_error", this, errMsg, null);
                return;
            }
            showBottomError(this, errMsg, buttonViewTxt, errTypeBtn, buttonCircleIconId, 0, false);
        } else {
            fetchDistanceAndFare("fare_estim", this, null);
        }
    }
}
