/*
 * Lets the user pick a point on a map as a trip's pickup or drop location, or as a new favourite,
 * and hands it to the next booking screen. onCreate reads the intent extras and seeds placeName
 * and latLngString from the booking JSON. onResume checks the location permission, and loadMap
 * leads to onMapReady, which places the camera and installs the camera listeners. Three inputs
 * write that same field pair: a camera that comes to rest after a user drag (the centre is
 * reverse-geocoded), a Places autocomplete choice, and a row in the favourites dialog.
 * sentSelectedlocation checks the pair and the static serviceAreaError, and openNextScreen writes
 * the pair into bookingData and starts the next activity with that JSON as postData.
 */
package in.ralrerix.saravanacalltaxi;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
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

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.widget.AutocompleteSupportFragment;
import com.google.android.libraries.places.widget.listener.PlaceSelectionListener;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The GoogleMap lives in the static BookingActivity2.map field, and the snackbar dismissed by the
 * boundary checks is inherited rather than declared here. The connection-failure callback is
 * empty.
 */
public class LocationPickerActivity extends BookingActivity2 implements OnMapReadyCallback, GoogleApiClient.OnConnectionFailedListener {

    private Marker pickedMarker;

    // map handling
    private static int mapZoomLevel = 15;
    /**
     * Static. onMapReady removes it before adding a new one, so repeated map callbacks leave only
     * one green my-location marker. onCreate declares a local ImageView with the same name, which
     * hides this field inside onCreate.
     */
    public static Marker myLocationMarker;
    /**
     * Set true by each onCreate. Only the first onMapReady that starts with no selection shows the
     * centre pin, and that call clears the flag. Later calls of that branch hide the pin.
     */
    private static boolean initialLocation = false;
    AutoCompleteTextView searchField;
    AutoCompleteTextView mapSearchField;
    Button saveButton;
    JSONObject bookingData;
    DrawerLayout drawerLayout;
    ImageView centerPinMarker;
    /**
     * Rebuilt from the stored favourites each time the dialog opens with a non-empty store. Only
     * its size is read, against the "maxFavLocationsCouldBeAdded" cap. Because it is static, the
     * last contents survive when the store turns out empty.
     */
    static HashMap <String,String> favLocations = new HashMap<String,String>();
    private RelativeLayout bookingBottomLayout;
    /**
     * One-shot flag. Set it just before moving the camera from code. The next callback of the
     * camera idle listener then only clears it, instead of reverse-geocoding the centre and overwriting
     * placeName and latLngString.
     */
    boolean ignoreCameraMove = false;
    private LinearLayout mapCenterLayout;
    /**
     * View id of the screen or menu item that opened this picker. openNextScreen compares it with
     * R.id.fav_location and R.id.booking_package to pick the next activity, and
     * sentSelectedlocation compares it with R.id.booking_package to run the branch check.
     */
    int fromActivity = 0;
    /**
     * latLngString ("lat,lng") and placeName hold the current selection, and an empty value in
     * either means nothing is selected. requestFor is "fromPlace", "toPlace" or "newfavplace" and
     * selects the JSON keys, the button text and the icons.
     */
    String requestFor = "", placeName = "",latLngString = "",locationName, country,
            postData = "",tariffData = "",branchId ="",packageTripType = "", buttonText;
    public boolean permissionGranted;
    ImageView favIcon;
    ProgressBar progressBar;
    /**
     * Static. A non-empty value blocks sentSelectedlocation. It is written by every boundary
     * check: camera idle, autocomplete choice, favourite row, the package branch check and a
     * failed trip validation.
     */
    static String serviceAreaError = "";
    /**
     * Branch read from the incoming booking JSON. openNextScreen compares it with the branch that
     * validation returns; when the two differ on an outstation trip, the vehicle selection keys
     * are reset.
     */
    String tripBranch = "0";

    /**
     * Reads the stored favourites JSON, sets one key and writes the whole object back under
     * "my_fav_locations". The key is the coordinate string, so saving the same "lat,lng" again
     * replaces the earlier entry instead of adding a second one.
     */
    private void saveFavLocation(String place, String latLog) {
        PreferenceStore pref = new PreferenceStore(this);
        JSONObject curFavLocation = pref.getFavoriteLocations();
        try {
            // The value is the name typed on the launching screen, then the "!&!&!" separator,
            // then the address. For example, key "13.08,80.27" maps to "Home!&!&!Anna Nagar".
            // chosefromFavLoc splits on the separator and shows part 0 as the row text.
            curFavLocation.put(latLog, locationName +"!&!&!"+ place);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        pref.saveValue("my_fav_locations",curFavLocation.toString());
    }

    /**
     * Asks the settings client whether the device's location settings meet a high-accuracy request
     * (10 s interval, 1 s fastest). When they do not but the user can change them, the system's
     * resolution dialog is started.
     */
    private void enableLocationSettings(Context pickerContext) {
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(10 * 1000);
        locationRequest.setFastestInterval(1000);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest);
        builder.setAlwaysShow(true);

        SettingsClient settingsClient = LocationServices.getSettingsClient(LocationPickerActivity.this);
        Task<LocationSettingsResponse> task =
                settingsClient.checkLocationSettings(builder.build());

        task.addOnCompleteListener(new OnCompleteListener<LocationSettingsResponse>() {
            @Override
            public void onComplete(Task<LocationSettingsResponse> task) {
                try {
                    // getResult throws ApiException when the settings are not met. A successful
                    // check needs no action, so the response is not used.
                    LocationSettingsResponse response = task.getResult(ApiException.class);
                } catch (ApiException exception) {
                    switch (exception.getStatusCode()) {
                        // Only RESOLUTION_REQUIRED is acted on. The exception is cast so the
                        // system dialog can start with request code 1. Any other status code, and
                        // any failure to send the intent, ends here silently.
                        case CommonStatusCodes.RESOLUTION_REQUIRED:
                            try {
                                ResolvableApiException resolvableApiException =
                                        (ResolvableApiException) exception;
                                resolvableApiException
                                        .startResolutionForResult(LocationPickerActivity.this,
                                                1);
                            } catch (IntentSender.SendIntentException e) {
                                // Ignore the error.
                            }
                            break;
                    }
                }
            }
        });
    }

    private void hideKeyboard(IBinder token) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(token, 0);
    }

    /**
     * Request code 111. The permission dialog pauses this activity, so when it closes, onResume
     * runs again, checks the permission afresh and loads the map if it was granted.
     */
    private void requestLocationPermission() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},111);
    }

    /**
     * With eleType "type", the read-only map-pick field is swapped for the typed search field,
     * which takes focus; any other eleType only hides the search field. searchMode true empties
     * the field, hides the pin and clears the selection. false copies the map field's text across
     * and keeps the selection, because the TextWatcher lets a jump from empty to more than four
     * characters through.
     */
    private void setSearchMode(boolean searchMode,String eleType) {
        if(eleType.equals("type")){
            mapSearchField.setVisibility(View.GONE);
            searchField.setVisibility(View.VISIBLE);
            searchField.requestFocus();
         }else{
            searchField.setVisibility(View.GONE);
        }
        if(searchMode){
            searchField.setText("");
            centerPinMarker.setVisibility(View.GONE);
            latLngString = "";
            placeName = "";
         }else{
            searchField.setText(mapSearchField.getText());
        }
    }

    /**
     * onResume calls loadMap each time, so this runs again after every resume. It stores the map
     * in the shared static field and chooses a start point from the saved selection, then the last
     * known location, then the GPS fallback. It redraws the my-location marker, moves the camera,
     * and installs the click, camera-start and camera-idle listeners that turn camera moves into
     * selections.
     */
    @Override
    public void onMapReady(GoogleMap map) {
        BookingActivity2.map =  map;
        // Both stay 0 when there is neither a selection nor a last known location. The lat > 0 &&
        // lng > 0 test further down then leaves the camera where it is.
        double lat = 00,lng = 00;
        Location currentOrgLot = null;
         final TaxiApplication taxiApplicationmain = new TaxiApplication();
        final BaseActivity baseActivity = new BaseActivity();

        // latLngString is always "lat,lng". A value without a comma would fail at
        // latLngData[1].
        if(!latLngString.equals("")){
            String[] latLngData = latLngString.split(",");
            lat =  Double.parseDouble(latLngData[0]);
            lng =  Double.parseDouble(latLngData[1]);
        }else{
            LocationHelper locationHelper = new LocationHelper(getApplicationContext());
            currentOrgLot = locationHelper.getLastLocation();
            if(currentOrgLot != null){
                lat = currentOrgLot.getLatitude();
                lng = currentOrgLot.getLongitude();
            }else{
                LocationManager lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
                boolean gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);

                // GPS is off, so the user is asked to turn on location through the settings
                // resolution dialog. The camera stays unmoved for this call.
                if(!gps_enabled){
                    enableLocationSettings(this);
                }else{
                    // GPS is on but there is no last location. The activity is restarted at most
                    // once per 30 seconds. With the stored default date the difference is large,
                    // so the first failure saves the current time and reloads. A second failure
                    // within 30 seconds of that shows the GPS-failed dialog instead.
                    final PreferenceStore pref = new PreferenceStore(this);
                    SharedPreferences preferences= pref.getPreferences(this);
                    String refreshDateStr = preferences.getString("refreshedOnGPSfail","2000/01/01 00:00");
                    Date refreshedOn = new Date(refreshDateStr);
                    Date currentDate = new Date();
                    // Both dates go in as their String.valueOf text, and the returned number of
                    // seconds comes back as a string that is parsed as a float for the 30-second
                    // test.
                    String diffDateStr = TaxiApplication.getSecondsDifference(String.valueOf(refreshedOn), String.valueOf(currentDate),true);
                    float diffSeconds = Float.parseFloat(diffDateStr);
                    if(diffSeconds > 30){
                        pref.saveValue("refreshedOnGPSfail",String.valueOf(currentDate));
                        // The progress indicator shown here stays up through the 4000 ms wait.
                        // Then the activity finishes and restarts with the same intent, so the
                        // same extras and requestFor are read again.
                        taxiApplicationmain.showProgress(this,false);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                LocationPickerActivity.this.finish();
                                startActivity(getIntent());
                            }
                        }, 4000);
                    }else{
                        Map<String,String> buttonMap = new HashMap<String,String>();
                        buttonMap.put("negative",getString(R.string.manual));
                        buttonMap.put("positive",getString(R.string.reload));
                        View contentDataBox = LayoutInflater.from(this).inflate(R.layout.pop_empty, null);
                        LinearLayout contentBox = (LinearLayout)contentDataBox.findViewById(R.id.container_id);
                        TextView textField = new TextView(this);
                        textField.setText(getString(R.string.unabletoacesgps_retry_ormanualy));
                        textField.setPadding(10,10,10,15);
                        contentBox.addView(textField);
                        // The "manual" and "reload" buttons are handled by BaseActivity under the
                        // "gpsNotWorkingPop" key, not in this class.
                        baseActivity.showAlertDialog("gpsNotWorkingPop",this,"GPS Failed",contentDataBox,buttonMap,null,null,null);
                    }
                }
            }
            // Runs for every path without a saved selection, including the failure paths above, so
            // the pin's visibility is settled even when the camera does not move.
            if(initialLocation){
                centerPinMarker.setVisibility(View.VISIBLE);
                initialLocation = false;
            }else{
                centerPinMarker.setVisibility(View.GONE);
            }
            // Set only in this branch. The camera move that follows comes from code, and the first
            // idle callback then clears the flag instead of turning the start point into a
            // selection.
            ignoreCameraMove = true;
        }
        LatLng latLng = new LatLng(lat,lng);
        CameraUpdate center = CameraUpdateFactory.newLatLng(latLng);
        CameraUpdate zoom = CameraUpdateFactory.zoomTo(mapZoomLevel);
        // Old markers are removed before new ones are added. This call repeats on every resume,
        // and each call would otherwise stack another marker on the map.
        if (pickedMarker != null) {
            pickedMarker.remove();
        }
        if (myLocationMarker != null) {
            myLocationMarker.remove();
        }
        // With a saved selection the location lookup above was skipped. It runs here so the green
        // my-location marker is still drawn at the device's last position.
        if(currentOrgLot == null){
            LocationHelper locationHelper = new LocationHelper(getApplicationContext());
            currentOrgLot = locationHelper.getLastLocation();
        }
        if(currentOrgLot != null){
            LatLng myLocation = new LatLng(currentOrgLot.getLatitude(), currentOrgLot.getLongitude());
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(myLocation);
            myLocationMarker = map.addMarker(markerOptions);
            // The drawable is decoded and scaled to 100x100 pixels without filtering before it
            // becomes the marker icon.
            Bitmap smallMarker = BitmapFactory.decodeResource(getResources(),R.drawable.ic_mylocation_grn);
            Bitmap bx100 = Bitmap.createScaledBitmap(smallMarker,100,100,false);
            BitmapDescriptor markerIcon = BitmapDescriptorFactory.fromBitmap(bx100);
            myLocationMarker.setIcon(markerIcon);
        }

        // The camera moves only when both coordinates are above zero. An unknown start (0,0)
        // leaves it in place, and so does any point with a negative latitude or longitude.
        if(lat > 0 && lng > 0){
            map.moveCamera(center);
            map.animateCamera(zoom);
            CameraUpdate zoomTo = CameraUpdateFactory.newLatLngZoom(latLng, mapZoomLevel);
            map.animateCamera(zoomTo);
            // In favourite mode, the camera point is reverse-geocoded. Its first address line
            // becomes the shown text and placeName, which replaces the "a" that onCreate placed
            // there, and latLngString is rebuilt from the same lat and lng.
            if(requestFor.equals("newfavplace")){
               LocationHelper locationHelper = new LocationHelper(this);
               String[] address = locationHelper.reverseGeocode(lat,lng,this);
               Log.d("TREWTRET",address[0]+"__0");
               mapSearchField.setText(address[0]);
               placeName = address[0];
               latLngString = lat+","+lng;
            }
        }

        // A tap on the map only hides the keyboard. Selection happens when the camera comes to
        // rest, not on a tap.
        BookingActivity2.map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                hideKeyboard(searchField.getWindowToken());
            }
        });

        BookingActivity2.map.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
            @Override
            public void onCameraMoveStarted(int i) {
                // Shown on every callback of this listener and hidden again by the camera idle
                // listener.
                progressBar.setVisibility(View.VISIBLE);
                // Only user-driven moves hide the bottom booking layout, the centre layout and any
                // bottom error. The idle listener shows them again once the new centre has been
                // checked.
                if(!ignoreCameraMove){
                    BaseActivity baseActivity = new BaseActivity();
                    hideKeyboard(searchField.getWindowToken());
                    bookingBottomLayout.setVisibility(View.GONE);
                    mapCenterLayout.setVisibility(View.GONE);
                    baseActivity.closeBottomError(findViewById(R.id.CustErBoxClsicn));
                }
            }
        });

        // Every idle callback hides the progress indicators. A move flagged as coming from code
        // only clears the flag and keeps the current selection. Any other move reverse-geocodes
        // the new centre, shows the trimmed address in both fields, closes the typed search,
        // checks the service boundary for "india" and stores the centre as the selection.
        BookingActivity2.map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                progressBar.setVisibility(View.GONE);
                taxiApplicationmain.hideProgress(LocationPickerActivity.this);
                if(ignoreCameraMove){
                    ignoreCameraMove = false;
                }else{
                    AutocompleteSupportFragment autocompleteSupportFragment =(AutocompleteSupportFragment)
                            getSupportFragmentManager().findFragmentById(R.id.place_searchACTypdFRgmnt);
                    LocationHelper locationHelper = new LocationHelper(LocationPickerActivity.this);
                    TaxiApplication taxiCall = new TaxiApplication();
                    BaseActivity errorActivity = new BaseActivity();
                    LatLng centerPoint = BookingActivity2.map.getCameraPosition().target;
                    String[] placeInfo = locationHelper.reverseGeocode(centerPoint.latitude,centerPoint.longitude, LocationPickerActivity.this);
                    // This local placeName hides the field of the same name. The field is assigned
                    // explicitly through LocationPickerActivity.this after the boundary check.
                    String placeName = taxiCall.trimAddress(placeInfo[0]);
                    autocompleteSupportFragment.setText(placeName);
                    mapSearchField.setText(placeName);
                    if(searchField.getVisibility() == View.VISIBLE){
                        searchField.setVisibility(View.GONE);
                        searchField.setText("");
                    }
                    centerPinMarker.setVisibility(View.VISIBLE);

                    // Outside the service area, a bottom error with a call-customer-care action is
                    // shown, the message is kept in serviceAreaError, and the bottom booking
                    // layout is hidden. Inside, the error, the snackbar and the stored message are
                    // cleared.
                    if(!taxiCall.isInsideBoundary(country,centerPoint, LocationPickerActivity.this,"")){
                        String message = getString(R.string.noservie_area_canbookbycall);
                        errorActivity.showBottomError(LocationPickerActivity.this,message,getString(R.string.make_call_to_cc),"call_customercare",R.drawable.ic_ph24_min,0,false);
                        serviceAreaError = message;
                        bookingBottomLayout.setVisibility(View.GONE);
                    }else{
                         if(snackbar != null){
                            snackbar.dismiss();
                        }
                        serviceAreaError = "";
                        bookingBottomLayout.setVisibility(View.VISIBLE);
                        errorActivity.closeBottomError(findViewById(R.id.CustErBoxClsicn));
                    }
                    mapCenterLayout.setVisibility(View.VISIBLE);
                    // Built with Java's double-to-string conversion, for example 13.0827 and
                    // 80.2707 give "13.0827,80.2707". Every split(",") reader in this class
                    // expects this format.
                    latLngString = centerPoint.latitude+","+centerPoint.longitude;
                    LocationPickerActivity.this.placeName = placeName;
                }
            }
        });
    }

    /**
     * Builds the favourites dialog. It holds a hidden name field and title for a new favourite, an
     * "add selected location" row, and one row for each stored favourite. The Save button starts
     * hidden and appears only once the add row has passed its checks. Saving is handled by
     * BaseActivity under "showFavLocationsLP"; the name field carries the selection as it stood
     * when the dialog was opened, in its two tags.
     */
    public void chosefromFavLoc(View v) {
        String selectCustomerDialogTitle  = getString(R.string.select_location);
        final BaseActivity baseActivity = new BaseActivity();
        final TaxiApplication taxiApplication = new TaxiApplication();
        final PreferenceStore store = new PreferenceStore(this);

        final View contentDataBox = LayoutInflater.from(this).inflate(R.layout.pop_empty, null);
        final LinearLayout contentBox = new LinearLayout(this);
        contentBox.setId(R.id.favSelitemGroup);
        contentBox.setOrientation(LinearLayout.VERTICAL);
        LinearLayout favContentBox = (LinearLayout) contentDataBox.findViewById(R.id.container_id);
        TextView favTitle = new TextView(this);
        favTitle.setId(R.id.favSelTitle);
        favTitle.setText(getString(R.string.addanew_favlocation));
        favTitle.setTextColor(getResources().getColor(R.color.colorButtonNormal));
        favTitle.setGravity(4);
        favTitle.setVisibility(View.GONE);
        favTitle.setPadding(100, 10, 10, 15);

        View newRowsSet = LayoutInflater.from(this).inflate(R.layout.element_edittext_name, null);
        EditText favName = (EditText) newRowsSet.findViewById(R.id.singleEditElement);
        favName.setHint(getString(R.string.nameof_locaion));
        favName.setId(R.id.favSelName);
        // These tags record placeName and latLngString at the moment the dialog opens. A later
        // change to the selection does not update them.
        favName.setTag(R.id.fav_location_fullname,placeName);
        favName.setTag(R.id.fav_location_eachid,latLngString);
        favName.setVisibility(View.GONE);
        favName.setPadding(25, 10, 10, 15);
        taxiApplication.setMargins(favName, 10, 10, 10, 25);

        favContentBox.addView(favTitle);
        favContentBox.addView(newRowsSet);

        TextView oneElement = new TextView(this);
        oneElement.setText(getString(R.string.add_selected_location_tofav));
        oneElement.setTextColor(getResources().getColor(R.color.colorButtonNormal));
        oneElement.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_adds, 0, 0, 0);
        oneElement.setCompoundDrawablePadding(10);
        oneElement.setPadding(35, 40, 10, 50);

        contentBox.addView(oneElement);
        oneElement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checks run in order and the first failure wins: the favourites cap, then an
                // empty selection, then a placeName that contains the separator. A row click
                // copies the full stored value into placeName, so a favourite that was just picked
                // from this list fails the last check.
                int maxFavAllowed = Integer.parseInt(store.getValue("maxFavLocationsCouldBeAdded"));
                String error = "";
                if(favLocations.size() >= maxFavAllowed){
                    error = getString(R.string.already_added_max_favplz);
                }else{
                    if(latLngString.equals("") || placeName.equals("")){
                        error = getString(R.string.nolocation_selected);
                    }else{
                        if(placeName.contains("!&!&!")){
                            error = getString(R.string.selected_loc_alreadyinfavlist);
                        }
                    }
                }
                if(!error.equals("")){
                    baseActivity.showSnackbar(contentDataBox,"common_error",LocationPickerActivity.this,error,null);
                }else{
                    // The views are found again by the ids set above. The list group is hidden,
                    // and the name field, the title and the labelBelow view from pop_empty are
                    // shown. The dialog's positive button is then made visible through the static
                    // BaseActivity.alertDialog.
                    LinearLayout groupContent = contentDataBox.findViewById(R.id.favSelitemGroup);
                    EditText favName = contentDataBox.findViewById(R.id.favSelName);
                    TextView favTitle = contentDataBox.findViewById(R.id.favSelTitle);
                    groupContent.setVisibility(View.GONE);
                    favName.setVisibility(View.VISIBLE);
                    favTitle.setVisibility(View.VISIBLE);
                    TextView label_below = contentDataBox.findViewById(R.id.labelBelow);
                    label_below.setVisibility(View.VISIBLE);
                   BaseActivity.alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
                }
            }
        });



        favContentBox.addView(contentBox);
        LinearLayout ll = (LinearLayout) contentDataBox.findViewById(R.id.favSelitemGroup);
        // Incremented for every key, including a skipped "id" key. It sets the alternating row
        // icon and decides whether the empty message is shown.
        int count = 0;
        JSONObject obj = store.getFavoriteLocations();
        if (obj != null && obj.length() > 0) {

            Iterator<String> keys = obj.keys();
            favLocations = new HashMap<String,String>();
            while (keys.hasNext()) {
                String currentDynamicKey = keys.next();
                count++;
                try {
                    if(currentDynamicKey.trim().equals("id")){
                        continue;
                    }
                    String currentDynamicValue = obj.getString(currentDynamicKey);
                    final View oneRowSet = getLayoutInflater().inflate(R.layout.rcv_fav_locations, null);
                    TextView locText = (TextView) oneRowSet.findViewById(R.id.dispLocText);
                    ImageView rowIcon = (ImageView) oneRowSet.findViewById(R.id.locIcon);
                    ImageView rowAction = (ImageView) oneRowSet.findViewById(R.id.rowSubMenu);
                    LinearLayout row = (LinearLayout) oneRowSet.findViewById(R.id.fav_row);
                    // Picking a row makes its stored favourite the selection. The tags are read
                    // from the rowAction image inside the clicked row: the coordinate key and the
                    // full "name!&!&!address" value. Both text fields get the display name. The
                    // camera moves with ignoreCameraMove set, so the next idle callback keeps this
                    // selection instead of reverse-geocoding it.
                    row.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ImageView cImg = (ImageView)v.findViewById(R.id.rowSubMenu);
                            TextView cTxt = (TextView)v.findViewById(R.id.dispLocText);
                            String latLon = String.valueOf(cImg.getTag(R.id.fav_location_eachid));
                            String locname = String.valueOf(cImg.getTag(R.id.fav_location_fullname));
                            String placeSelectName = cTxt.getText().toString();

                            latLngString = latLon;
                            placeName = locname;
                            mapSearchField.setText(cTxt.getText().toString());

                            AutocompleteSupportFragment autocompleteSupportFragment =(AutocompleteSupportFragment)
                                    getSupportFragmentManager().findFragmentById(R.id.place_searchACTypdFRgmnt);

                            autocompleteSupportFragment.setText(placeSelectName);

                            // The key must be "lat,lng", as saveFavLocation writes it. For
                            // "13.08,80.27" the two parts give LatLng(13.08, 80.27).
                            String[] latLngData = latLngString.split(",");
                            LatLng latLng = new LatLng(Double.parseDouble(latLngData[0]),Double.parseDouble(latLngData[1]));
                            CameraUpdate center = CameraUpdateFactory.newLatLng(latLng);
                            ignoreCameraMove = true;
                            map.moveCamera(center);
                            centerPinMarker.setVisibility(View.VISIBLE);

                            if(!taxiApplication.isInsideBoundary(country,latLng, LocationPickerActivity.this,"")){
                                String message = getString(R.string.noservie_area_canbookbycall);
                                baseActivity.showBottomError(LocationPickerActivity.this,message,getString(R.string.make_call_to_cc),"call_customercare",R.drawable.ic_ph24_min,0,false);
                                serviceAreaError = message;
                                bookingBottomLayout.setVisibility(View.GONE);
                            }else{
                                if(snackbar != null){
                                    snackbar.dismiss();
                                }
                                serviceAreaError = "";
                                bookingBottomLayout.setVisibility(View.VISIBLE);
                                baseActivity.closeBottomError(findViewById(R.id.CustErBoxClsicn));
                            }

                            searchField.setVisibility(View.GONE);
                            // Closes the dialog through the static BaseActivity.alertDialog, which
                            // holds the favourites dialog.
                            BaseActivity.alertDialog.dismiss();
                        }
                    });

                    // Rows alternate between two dot icons by count: even counts use v_dot and odd
                    // counts use m_dot.
                    int iconId = (count % 2 == 0) ? R.drawable.v_dot : R.drawable.m_dot;
                    // The themed getDrawable overload exists from API 21, so older devices fall
                    // back to the overload without a theme.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        rowIcon.setImageDrawable(getResources().getDrawable(iconId,getApplicationContext().getTheme()));
                        Drawable temDrable = getResources().getDrawable(R.drawable.ic_dot_sub_more,getApplicationContext().getTheme());
                        rowAction.setImageDrawable(temDrable);
                    }else{
                        rowIcon.setImageDrawable(getResources().getDrawable(iconId));
                        Drawable temDrable = getResources().getDrawable(R.drawable.ic_dot_sub_more);
                        rowAction.setImageDrawable(temDrable);
                    }
                    String[] address = currentDynamicValue.split("!&!&!");
                    // Keyed by display name with spaces turned to underscores. Only the map's size
                    // is read, as the cap check of the add button. Names that match after this change
                    // collapse into one entry.
                    String key = address[0].replaceAll(" ","_");
                    favLocations.put(key,"1");

                    locText.setText(address[0]);
                    // The text view and the rowAction image get the same two tags, but the row
                    // click handler reads them from rowAction.
                    locText.setTag(R.id.fav_location_eachid, currentDynamicKey); //latlong from key
                    locText.setTag(R.id.fav_location_fullname, currentDynamicValue);
                    rowAction.setTag(R.id.fav_location_eachid, currentDynamicKey); //latlong from key
                    rowAction.setTag(R.id.fav_location_fullname, currentDynamicValue);
                    ll.addView(oneRowSet);
                } catch (JSONException e) {
                }
            }
        }
        // count is still 0 only when the store held no keys at all. The message includes the
        // stored user "name" followed by a comma.
        if(count == 0){
            TextView emptyMessage = new TextView(this);
            emptyMessage.setText(getString(R.string.your_fav_location_isempty_plxfill,store.getValue("name")+","));
            emptyMessage.setPadding(25, 30, 0, 10);
            contentBox.addView(emptyMessage);
        }

        Map<String,String> buttonMap = new HashMap<String,String>();
        buttonMap.put("negative",getString(R.string.drawer_close));
        buttonMap.put("positive",getString(R.string.save));
        // "hide" is set to "positive", so the Save button is hidden when the dialog opens. The add
        // row's handler shows it again once its checks pass.
        buttonMap.put("hide","positive");
        baseActivity.showAlertDialog("showFavLocationsLP",this,selectCustomerDialogTitle,contentDataBox,buttonMap,null,null,null);
    }

    /**
     * Clears the selection and opens the typed search field.
     */
    public void clearSelPlace(View v) {
        setSearchMode(true,"type");
    }

    /**
     * Loads the layout and views and reads the extras, which seed the mode and the selection. It
     * then picks the button text and icons for the mode, wires the search field, and sets up the
     * Places autocomplete fragment. The map is not requested here; onResume does that after the
     * permission check.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
       setContentView(R.layout.activity_location_picker);
        progressBar = (ProgressBar)findViewById(R.id.tubeProcessing);
        // Scales the progress bar vertically by 3.
        progressBar.setScaleY(3f);
        initialLocation = true;
        final PreferenceStore pref = new PreferenceStore(this);
        mapZoomLevel = Integer.parseInt(pref.getValue("mapDefaultZoomSize"));
        final TaxiApplication taxiApplication = new TaxiApplication();
        taxiApplication.showProgress(this,false);
         searchField = (AutoCompleteTextView)findViewById(R.id.place_searchACTypd);
         mapSearchField = (AutoCompleteTextView)findViewById(R.id.place_searchACMapPkd);
         saveButton = (Button)findViewById(R.id.saveBooking);
         centerPinMarker = (ImageView)findViewById(R.id.centerPointMarkerForFPlace);
         favIcon = (ImageView)findViewById(R.id.chose_fromfav);
        ImageView myLocationMarker = (ImageView)findViewById(R.id.myLocationmarker);
        bookingBottomLayout = (RelativeLayout) findViewById(R.id.bookingBottomLayout);
        mapCenterLayout = (LinearLayout) findViewById(R.id.centerMapLayout);
        drawerLayout = (DrawerLayout)findViewById(R.id.activity_container);
        Bundle extras = getIntent().getExtras();
        // Cleared before the extras are read, so a selection exists only if the booking JSON or
        // the favourite-mode seeding below supplies one.
        latLngString = "";
        placeName = "";

        if (extras != null) {
            fromActivity = extras.getInt("fromActivity");
            requestFor = extras.getString("requestFor");
            postData = extras.getString("postData");
            tariffData = extras.getString("tariffData");
            branchId = extras.getString("serviceBrnjId");
            packageTripType = extras.getString("packgTrfType");
            if(requestFor.equals("newfavplace")){
                locationName = extras.getString("locName");
            }else{
                locationName = "";
            }

            // The saved side of the trip is read from the booking JSON. A missing "trip_branch"
            // key throws before the place keys are read, leaving the selection empty and
            // tripBranch at "0".
            if(!postData.equals("")){
                try {
                    bookingData = new JSONObject(postData);
                    tripBranch = bookingData.getString("trip_branch");
                    switch (requestFor){
                        case "fromPlace":
                            latLngString = bookingData.getString("bk_from_latlng");
                            placeName = bookingData.getString("bk_from_place");
                            break;
                        case "toPlace":
                            latLngString = bookingData.getString("bk_to_latlng");
                            placeName = bookingData.getString("bk_to_place");
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }else{
                bookingData = new JSONObject();
            }
        }
        // In favourite mode the selection starts at the last known location. A non-empty placeName
        // keeps the map-pick field in view instead of search mode, and onMapReady later replaces
        // the name with the reverse-geocoded address.
        if(requestFor.equals("newfavplace")){
            LocationHelper locationHelper = new LocationHelper(getApplicationContext());
            Location currentLotLin = locationHelper.getLastLocation();
            // Without a fix the place is searched for, as for an empty selection.
            if(currentLotLin != null){
                latLngString = currentLotLin.getLatitude()+","+currentLotLin.getLongitude();
                placeName = "a";
            }
        }
        // Each of the three modes has its own button label, favourites icon and pin colour. Only
        // the three listed values of requestFor are handled.
        int buttonString = 0,favIconId = 0, centerPinMarkerImg = 0;
        switch (requestFor){
            case "fromPlace":
                buttonString =  R.string.conf_pickuploc;
                favIconId = R.drawable.fav_heart;
                centerPinMarkerImg = R.drawable.marker_darkblue;
                break;
            case "toPlace":
                buttonString =  R.string.conf_droploc;
                favIconId = R.drawable.fav_heart;
                centerPinMarkerImg = R.drawable.marker_green;
                break;
            case "newfavplace":
                buttonString =  R.string.save_tofav;
                favIconId = R.drawable.red_dot;
                centerPinMarkerImg = R.drawable.marker_red;
                break;
        }
        buttonText = getString(buttonString);
        this.saveButton.setText(buttonText);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.favIcon.setImageDrawable(getResources().getDrawable(favIconId,getApplicationContext().getTheme()));
            this.centerPinMarker.setImageDrawable(getResources().getDrawable(centerPinMarkerImg,getApplicationContext().getTheme()));
        }else{
            this.favIcon.setImageDrawable(getResources().getDrawable(favIconId));
            this.centerPinMarker.setImageDrawable(getResources().getDrawable(centerPinMarkerImg));
        }
        // This country value is passed to every isInsideBoundary call except the package branch
        // check, which uses "boundary_a".
        country = "india";
        if(!placeName.equals("")){
            mapSearchField.setText(placeName);
        }else{
            setSearchMode(true,"type");
        }

        // Tapping the read-only map field opens the typed search field, prefilled with the same
        // text.
        mapSearchField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSearchMode(false,"type");
            }
        });

        // previousText holds the text from before each edit. Any change clears the selection and
        // hides the pin, except a jump from empty to more than four characters, such as the copy
        // made by setSearchMode(false). So "" to "Anna Nagar" keeps the selection, but "Ann" to
        // "Anna" clears it.
        searchField.addTextChangedListener(new TextWatcher() {
            String previousText;
            @Override
            public void afterTextChanged(Editable s) {
                boolean textLongEnough = false;
                if(previousText.equals("") && String.valueOf(s).length() > 4){textLongEnough = true;}
                if(!textLongEnough && !previousText.equals(String.valueOf(s))){
                    LocationPickerActivity.this.latLngString = "";
                    LocationPickerActivity.this.placeName = "";
                    centerPinMarker.setVisibility(View.GONE);
                }
            }
            @Override
            public void beforeTextChanged(final CharSequence s, final int start,
                                          final int count, final int after) {
                previousText = String.valueOf(s);
            }
            @Override
            public void onTextChanged(final CharSequence s, final int start,
                                      final int before, final int count) {
            }
        });

        final String apiKey = getString(R.string.ggle_mp_aip);
        // Places is initialised only once per process, so later instances of this activity reuse
        // the first initialisation.
        if (!Places.isInitialized()) {
            Places.initialize(getApplicationContext(), apiKey);
        }
        Places.createClient(this);

        // Initialize the AutocompleteSupportFragment.
        AutocompleteSupportFragment autocompleteSupportFragment = (AutocompleteSupportFragment)
                getSupportFragmentManager().findFragmentById(R.id.place_searchACTypdFRgmnt);
        // Only coordinates, id and name are requested for a chosen place. Results are limited to
        // India and biased toward a rectangle taken from two preferences, each stored as
        // "lat,lng", with the south-west corner passed first.
        autocompleteSupportFragment.setPlaceFields(Arrays.asList(Place.Field.LAT_LNG,Place.Field.ID, Place.Field.NAME));
        autocompleteSupportFragment.setCountry("IN");
        String[] northEast = pref.getValue("autoComplete_bound_northEast").split(",");
        String[] southWest = pref.getValue("autoComplete_bound_southWest").split(",");
        LatLng ne = new LatLng(Double.parseDouble(northEast[0]),Double.parseDouble(northEast[1]));
        LatLng sw = new LatLng(Double.parseDouble(southWest[0]),Double.parseDouble(southWest[1]));

        autocompleteSupportFragment.setLocationBias(RectangularBounds.newInstance(sw,ne));
        autocompleteSupportFragment.setHint("Select location");
        EditText mPlaceSearchInput = (EditText) autocompleteSupportFragment.getView().findViewById(R.id.places_autocomplete_search_input);
        mPlaceSearchInput.setTextSize(13);

        // Replaces the fragment's own clear action. It empties the fragment's text, clicks the
        // view with id clearFrom, then clicks the search input so the search opens again.
        autocompleteSupportFragment.getView().findViewById(R.id.places_autocomplete_clear_button).setOnClickListener(new View.OnClickListener() {
            @Override
        public void onClick(View v) {
            AutocompleteSupportFragment autocompleteSupportFragment =(AutocompleteSupportFragment)
                    getSupportFragmentManager().findFragmentById(R.id.place_searchACTypdFRgmnt);

            autocompleteSupportFragment.setText("");
            findViewById(R.id.clearFrom).performClick();

            EditText mPlaceSearchInput = (EditText) autocompleteSupportFragment.getView().findViewById(R.id.places_autocomplete_search_input);
            mPlaceSearchInput.performClick();
            }
        });
        // Set up a PlaceSelectionListener to handle the response.
        autocompleteSupportFragment.setOnPlaceSelectedListener(new PlaceSelectionListener() {
            @Override
            public void onPlaceSelected(Place place) {
                CameraUpdate cameraUpdate;
                LatLng latLng;
                TaxiApplication taxiCall = new TaxiApplication();
                BaseActivity baseActivity = new BaseActivity();
                String placeName = place.getName().toString();
                if(placeName != null || !placeName.equals("")){
                    LatLng latlngFound = place.getLatLng();
                    Double lat = latlngFound.latitude;
                    Double lng = latlngFound.longitude;
                    if(lat != null && lat > 0){
                        latLng = new LatLng(lat,lng);
                        hideKeyboard(searchField.getWindowToken());
                        centerPinMarker.setVisibility(View.VISIBLE);
                        cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, mapZoomLevel);
                        String errorMsg = "";

                        if(!taxiCall.isInsideBoundary(country,latLng, LocationPickerActivity.this,"")){
                            errorMsg = LocationPickerActivity.serviceAreaError = getString(R.string.noservie_area_canbookbycall);
                            baseActivity.showBottomError(LocationPickerActivity.this,errorMsg,getString(R.string.make_call_to_cc),"call_customercare",R.drawable.ic_ph24_min,0,false);
                            bookingBottomLayout.setVisibility(View.GONE);
                        }else{
                             if(snackbar != null){
                                snackbar.dismiss();
                            }
                            LocationPickerActivity.serviceAreaError = "";
                            bookingBottomLayout.setVisibility(View.VISIBLE);
                            baseActivity.closeBottomError(findViewById(R.id.CustErBoxClsicn));
                        }
                        // Set just before moveCamera, so the idle callback it causes only clears
                        // the flag.
                        ignoreCameraMove = true;
                        map.moveCamera(cameraUpdate);
                        LocationPickerActivity.this.latLngString = lat+","+lng;
                        LocationPickerActivity.this.placeName = placeName;
                    }else{
                        LocationPickerActivity.this.latLngString = "";
                        LocationPickerActivity.this.placeName = "";
                        String errorMsg = LocationPickerActivity.serviceAreaError = getString(R.string.noservie_area_canbookbycall);
                        baseActivity.showBottomError(LocationPickerActivity.this,errorMsg,getString(R.string.make_call_to_cc),"call_customercare",R.drawable.ic_ph24_min,0,false);
                        bookingBottomLayout.setVisibility(View.GONE);
                    }
                }
            }
            @Override
            public void onError(Status status) {
                // Errors are only logged, and the selection is left as it was.
                Log.d("AFREWRWERWEiwerR","An error occurred: " + status);
            }
        });
     }

    /**
     * Each resume checks the permission. When it is granted, the map loads and onMapReady runs
     * again. When it is not, a request is made, and the resume that follows the permission dialog
     * tries again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        permissionGranted = checkLocationPermission();
        if(permissionGranted){
            loadMap();
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * Animates the camera to the last known location at the shared zoom level. No last location
     * means the settings dialog is requested and the update still uses the zeroed coordinates.
     * ignoreCameraMove is not set here, so when the camera comes to rest, the idle listener makes
     * the new centre the selection.
     */
    public void recenterCurrentPlace(View view) {
        TaxiApplication taxiApplication = new TaxiApplication();
        double ltd = 00,lnd = 00;
        LocationHelper locationHelper = new LocationHelper(getApplicationContext());
        Location currentLotLin = locationHelper.getLastLocation();
        if(currentLotLin != null){
            ltd = currentLotLin.getLatitude();
            lnd = currentLotLin.getLongitude();
        }else{
            enableLocationSettings(this);
        }
        LatLng lnt = new LatLng(ltd, lnd);
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(lnt);
        CameraUpdate zoom = CameraUpdateFactory.zoomTo(LocationPickerActivity.mapZoomLevel);
        if (pickedMarker != null) {
            pickedMarker.remove();
        }
        CameraUpdate zoomTo = CameraUpdateFactory.newLatLngZoom(lnt, LocationPickerActivity.mapZoomLevel);
        map.animateCamera(zoomTo);
    }

    public void restrictClickOnMap(View view) {
        Log.d("DontRemoveTisFunction","1");
    }

    /**
     * Returns true only when fine location is already granted. Otherwise it requests the
     * permission on both branches of the rationale check and returns false, so the caller waits
     * for the next resume.
     */
    public boolean checkLocationPermission(){
        boolean permissionStatus = false;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                this.requestLocationPermission();
            } else {
                // No explanation needed; request the permission
                this.requestLocationPermission();
            }
        } else {
            permissionStatus = true;
        }
        return permissionStatus;
    }

    /**
     * Confirm handler. For a package booking with a selection, it first finds the branch for the
     * point and requires it to lie inside that branch's "boundary_a"; a failure opens a
     * call-to-book dialog and stops. Otherwise an empty selection or a stored service-area error
     * is shown as a snackbar. A valid selection goes on to openNextScreen, after an address lookup
     * if the name is exactly "Map pointed location".
     */
    public void sentSelectedlocation(View view) {
        BaseActivity baseActivity = new BaseActivity();
        String error = "";
        if(fromActivity == R.id.booking_package && !latLngString.equals("")){
            String[] latLngData = latLngString.split(",");
            LatLng latLng = new LatLng(Double.parseDouble(latLngData[0]), Double.parseDouble(latLngData[1]));
            String branchFound = baseActivity.findBranchForLocation(this,latLng);
            // A branch of "0" means no branch was found for the point. A successful check also
            // replaces branchId, which openNextScreen writes into the package booking.
            if(branchFound.equals("0") || !new TaxiApplication().isInsideBoundary("boundary_a", latLng, this,branchFound)){
                LocationPickerActivity.serviceAreaError = getString(R.string.pickup_locis_outof_local_service_callus);
            }else {
                branchId = branchFound;
                LocationPickerActivity.serviceAreaError = "";
            }

            if(!LocationPickerActivity.serviceAreaError.equals("")){
                View contentDataBox = LayoutInflater.from(this).inflate(R.layout.pop_empty, null);
                LinearLayout contentBox1 = (LinearLayout)contentDataBox.findViewById(R.id.container_id);
                TextView textField = new TextView(this);
                textField.setText(LocationPickerActivity.serviceAreaError);

                contentBox1.addView(textField);
                Map<String,String> buttonMap = new HashMap<String,String>();
                buttonMap.put("positive",getString(R.string.calltobook));
                buttonMap.put("negative",getString(R.string.cancel));
                baseActivity.showAlertDialog("makeCallToCC",this,getString(R.string.pickalocalservicelocation),contentDataBox,buttonMap,null,null,null);
                return;
            }
        }

        // An empty selection is reported before any stored service-area error.
        if(latLngString.equals("") || placeName.equals("")){
            error = getString(R.string.select_valid_location);
        }else{
            if(!LocationPickerActivity.serviceAreaError.equals("")){
                error = LocationPickerActivity.serviceAreaError;
            }
        }

        if(!error.equals("")){
            baseActivity.showSnackbar(drawerLayout,"common_error",this,error,null);
        }else{
            // Only this exact name triggers an address lookup before the next screen opens. Both
            // the response and the error listener hide the progress indicator and then call
            // openNextScreen, so a failed lookup keeps the old name.
            if(placeName.equals("Map pointed location")){
                final TaxiApplication taxiCall = new TaxiApplication();
                String url = TaxiApplication.mapsApiBase + "geocode/json?latlng="+latLngString+"&sensor=true&language=en&key=YOUR_API_KEY";
                Response.Listener responseListener = new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        taxiCall.hideProgress(LocationPickerActivity.this);
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            JSONArray jsonArrayResults = new JSONArray(jsonObject.getString("results"));
                            // Takes the first result's formatted address. A response with no
                            // results or bad JSON throws JSONException, which is caught, and
                            // placeName stays unchanged.
                            String placeData = jsonArrayResults.getJSONObject(0).getString("formatted_address");
                            String placename1 = taxiCall.trimAddress(placeData);
                            if(!placename1.equals("")){
                                LocationPickerActivity.this.placeName = placename1;
                            }
                        } catch (JSONException e) {
                        }
                        openNextScreen(LocationPickerActivity.this);
                    }
                };
                Response.ErrorListener errorListener = new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        taxiCall.hideProgress(LocationPickerActivity.this);
                        openNextScreen(LocationPickerActivity.this);
                    }
                };
                HashMap<String, String> hashMap = new HashMap<String, String>();
                taxiCall.showProgress(this,false);
                ApiRequest.get(url,this,"getAddressFromGoogle",hashMap,responseListener,errorListener);
            }else{
                openNextScreen(this);
            }
        }
    }


    /**
     * getMapAsync calls onMapReady on this activity once the map fragment has its map.
     */
    public void loadMap(){
        SupportMapFragment googleMapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.bookings_map);
        googleMapFragment.getMapAsync(this);
    }

    /**
     * Writes the selection into bookingData under the keys for the current mode, then picks the
     * next screen from fromActivity. The favourites screen also saves the new favourite. The
     * package screen gets the tariff data, branch and package type. Any other caller validates the
     * trip when both ends are set. A null intent leaves this screen open with the error shown.
     */
    public void openNextScreen(Context contents){
        Intent intent=null;
        Bundle extras = new Bundle();
        BaseActivity baseActivity = new BaseActivity();
        try {
            switch (requestFor){
                case "fromPlace":
                    bookingData.put("bk_from_latlng", latLngString);
                    bookingData.put("bk_from_place",placeName);
                    break;
                case "toPlace":
                    bookingData.put("bk_to_latlng",latLngString);
                    bookingData.put("bk_to_place",placeName);
                    break;
                case "newfavplace":
                    bookingData.put("latlng",latLngString);
                    bookingData.put("place",placeName);
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Opened from the favourites screen, the selection is stored as a favourite and a success
        // snackbar is passed on for the next screen to show.
        if(fromActivity == R.id.fav_location){
            intent = new Intent(contents,FavlocationActivity.class);
            saveFavLocation(placeName,latLngString);
            extras.putString("snackbarType", "common_success");
            extras.putString("snackbarMessage", getString(R.string.fav_location_addedsucces));
         }else if(fromActivity == R.id.booking_package){
            intent = new Intent(contents,BookingpackageActivity.class);
            extras.putString("tariffData", tariffData);
            try {
                bookingData.put("branchId",branchId);
                bookingData.put("pkgtype",packageTripType);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else{
           String fromLatLng = "", toLatLng ="";
            try {
                // A missing key throws, and the exception is caught. The value stays empty, so a
                // trip with only one end set goes back to BookingActivity without validation.
                fromLatLng = bookingData.getString("bk_from_latlng");
                toLatLng = bookingData.getString("bk_to_latlng");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if(fromLatLng.equals("") || toLatLng.equals("")){
                intent = new Intent(contents,BookingActivity.class);
            }else{
                String[] fromLocations = fromLatLng.split(",");
                String[] toLoocations = toLatLng.split(",");
                // validateBooking returns a map with "valid", "trip_type", "branch" and
                // "error_msg". Each end is split from its "lat,lng" string into a LatLng.
                Map<String,String> resultSet = baseActivity.validateBooking(LocationPickerActivity.this,
                        new LatLng(Double.parseDouble(fromLocations[0]),Double.parseDouble(fromLocations[1])),
                        new LatLng(Double.parseDouble(toLoocations[0]),Double.parseDouble(toLoocations[1])));
                if(resultSet.get("valid").equals("1")){
                    // Local trips go to BookingActivity. Other trips go to BookingouterActivity
                    // after the cached "all_vehicle_category" preference is cleared, and a change
                    // of branch also resets the three vehicle selection keys.
                    if(resultSet.get("trip_type").equals("local")){
                        intent = new Intent(contents,BookingActivity.class);
                    }else{
                        PreferenceStore prefStrore = new PreferenceStore(contents);
                        prefStrore.saveValue("all_vehicle_category","");
                        if(!tripBranch.equals(resultSet.get("branch"))){
                            try {
                                bookingData.put("outerTempModel","0");
                                bookingData.put("selPrifRfId","0");
                                bookingData.put("tempCategorySel","0");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        intent = new Intent(contents,BookingouterActivity.class);
                    }
                    try {
                        bookingData.put("trip_branch",resultSet.get("branch"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }else{
                    // A failed validation whose message is exactly the no-service-area string
                    // still opens BookingActivity. Any other message is shown as a bottom error
                    // and keeps the user here.
                    if(resultSet.get("error_msg").equals(contents.getString(R.string.noservie_area_canbookbycall))){
                        intent = new Intent(contents,BookingActivity.class);
                    }else{
                        baseActivity.showBottomError(LocationPickerActivity.this,resultSet.get("error_msg"),getString(R.string.make_call_to_cc),"call_customercare",R.drawable.ic_ph24_min,0,false);
                        serviceAreaError = resultSet.get("error_msg");
                        bookingBottomLayout.setVisibility(View.GONE);
                    }
                }
            }
        }
        // stay on this screen when the trip could not be validated
        if(intent == null){
            return;
        }
        // Every next screen gets the picker's id, the mode and the updated booking JSON. finish()
        // then takes the picker off the back stack.
        extras.putInt("fromActivity",R.id.locationpicker);
        extras.putString("requestFor",requestFor);
        extras.putString("postData",bookingData.toString());
        intent.putExtras(extras);
        startActivity(intent);
        finish();
    }
}
