/*
 * Shows a booked taxi's live position on a Google map relative to its pickup point. onResume
 * checks location permission, loads the map and starts a periodic no-data watchdog; once the map
 * is ready, fetchVehicleLocation asks the server for the vehicle's position, and later positions
 * arrive through a local broadcast. Both sources feed updateVehicleLocation, which drops
 * implausible jumps, moves the markers, alerts near pickup or at trip start, and redraws the
 * dashed route to pickup through two chained AsyncTasks when the vehicle leaves the cached path.
 * Several fields are static, so their values outlive a single activity instance.
 */
package in.ralrerix.saravanacalltaxi;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.PolyUtil;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The static fields below keep their values across instances of this activity; onCreate and
 * onResume reset only some of them.
 */
public class TrackVehicleActivity extends BookingActivity2 implements OnMapReadyCallback {
    /**
     * Created during construction on the main thread, so the watchdog runnable posted here runs on
     * the UI thread and may touch views.
     */
    Handler handler = new Handler();
    /**
     * Holds the current watchdog so that onPause and the failure dialogs can cancel it through
     * removeCallbacks.
     */
    Runnable noDataCheckRunnable;
    int noDataNotifyDuration;
    /**
     * prevTripStatus is never reset, so the accepted-to-running check compares against the last
     * status seen by any instance. lastFromLatLng and lastVehLatLng are cleared in each onResume,
     * so the next update redraws the markers.
     */
    static String prevTripStatus = "", lastFromLatLng, lastVehLatLng;
    /**
     * pickupAlertCount is reset to 0 in onResume. The alert plays while it is at most 1, so it
     * plays at most twice per resume: once at 0 and once at 1.
     */
    static int pollIntervalMs, pickupAlertCount;
    static LatLng lastVehiclePosition;
    Marker pickupMarker=null, vehicleMarker=null;
    Polyline routePolyline=null;
    /**
     * Reset to "" in onCreate. An empty value means no fix has been accepted yet, which turns the
     * speed filter off for the first update.
     */
    String lastLat, lastLng, lastReceivedTime;
    GoogleMap googleMap;
    /**
     * fromLatLngStr and vehicleId come from the server response in fetchVehicleLocation. The
     * receiver copies fromLatLngStr into every broadcast update, because the broadcast carries
     * only the vehicle position and status. Until the response arrives the field is null, so put
     * removes the key and updateVehicleLocation stops at its getString.
     */
    static String bookingId, vehicleId, fromLatLngStr;
    /**
     * Points of the last decoded route, used by the 20 m on-path test that decides whether the
     * route must be fetched again.
     */
    ArrayList<LatLng> routePoints;
    private BroadcastReceiver vehicleLocationReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            // Only the "newVehLocationReceived" request is handled; any other value falls through
            // the switch without effect.
            String action = intent.getStringExtra("bCRequest");
            switch (action) {
                case "newVehLocationReceived":
                    JSONObject vehicleLocationData = new JSONObject();
                    String otherReff = intent.getStringExtra("otherReff");
                    String vehicle_booking = "0";
                    try {
                        JSONObject otherReffObj = new JSONObject(otherReff);
                        vehicle_booking = otherReffObj.getString("bk_id");
                        vehicleLocationData.put("current_lat", otherReffObj.getString("vh_lat"));
                        vehicleLocationData.put("current_lng", otherReffObj.getString("vh_lng"));
                        vehicleLocationData.put("trip_status", otherReffObj.getString("trp_status"));
                        vehicleLocationData.put("from_latlng", fromLatLngStr);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Updates for any other booking are dropped, and so are those that come before
                    // the map is ready. A payload that fails to parse keeps the default id "0".
                    if (vehicle_booking.equals(bookingId) && googleMap != null) {
                        updateVehicleLocation(vehicleLocationData, false);
                    }
                    break;
            }
        }
    };

    /**
     * Applies one position update to the map. moveMap controls whether the camera follows the
     * vehicle during a running trip and whether the route redraw also recentres on it. The steps
     * run in a fixed order: save the receive time, filter by speed, alert near pickup, notice the
     * trip start, update the pickup marker, update the vehicle marker, and finally either fetch a
     * new route or just recentre.
     */
    private void updateVehicleLocation(JSONObject vehicleLocationData, boolean moveMap) {
        PreferenceStore pref = new PreferenceStore(this);
        BaseActivity rb = new BaseActivity();
        TaxiApplication app = new TaxiApplication();
        // The cached route is trusted only when both markers already exist. Either marker being
        // redrawn off routePoints clears this flag and forces a fresh Directions request.
        boolean onCachedRoute = pickupMarker != null && vehicleMarker != null;
        Date d = new Date();
        // The timestamp is saved before the speed filter, so the watchdog also counts updates that
        // are later dropped as received.
        pref.saveValue("veh_location_lastreceived_at", "" + d);
        String vehicle_lat = "", vehicle_lng = "", trip_status = "", fromLatLng = "";
        try {
            vehicle_lat = vehicleLocationData.getString("current_lat");
            vehicle_lng = vehicleLocationData.getString("current_lng");
            trip_status = vehicleLocationData.getString("trip_status");
            fromLatLng = vehicleLocationData.getString("from_latlng");
            Boolean proceed = true;
            // Ignore updates whose speed since the previous update is out of the allowed range
            if (!lastLat.equals("") && !lastLng.equals("") && !lastReceivedTime.equals("")) {
                Double distanceTravelled = rb.distanceBetween(Double.valueOf(vehicle_lat), Double.valueOf(vehicle_lng), Double.valueOf(lastLat), Double.valueOf(lastLng));
                // Example: 300 distance units between the last accepted fix and this one over 30
                // seconds gives a speed of 10. The update is kept only if 10 lies between
                // minTrackingSpeed and maxTrackingSpeed; otherwise the method returns and the last
                // accepted fix stays as the reference.
                String timeTakenforDistance = app.getSecondsDifference(lastReceivedTime, String.valueOf(d), true);
                Double speed = Double.valueOf(distanceTravelled) / Double.valueOf(timeTakenforDistance);
                if (!(speed >= app.minTrackingSpeed && speed <= app.maxTrackingSpeed)) {
                    proceed = false;
                }
            }
            if (!proceed) {
                return;
            }
            // Only accepted fixes become the reference for the next speed check, so a rejected
            // jump does not move the baseline.
            lastReceivedTime = "" + d;
            lastLat = vehicle_lat;
            lastLng = vehicle_lng;
            String[] fromLatLngArr = fromLatLng.split(",");
            // The threshold comes from preferences and is compared with distanceBetween in the
            // same units. It applies only while the trip is accepted, meaning the cab is still on
            // its way to pickup.
            if (trip_status.equals("accepted") && rb.distanceBetween(Double.parseDouble(vehicle_lat), Double.parseDouble(vehicle_lng), Double.parseDouble(fromLatLngArr[0]), Double.parseDouble(fromLatLngArr[1])) <= Integer.parseInt(pref.getValue("closeToPickupPlzNotfDist"))) {
                if(pickupAlertCount<=1){
                    TaxiApplication taxiApplication = new TaxiApplication();
                    taxiApplication.playRawSound("vehicle_nearing_pickupplace",TrackVehicleActivity.this);
                    Toast.makeText(this, this.getString(R.string.cabreachedclose), Toast.LENGTH_LONG).show();
                    pickupAlertCount++;
                }
            }
            // Any status other than "running" keeps the pickup marker and route on screen. A
            // running trip shows only the vehicle.
            boolean fitToBouds = !trip_status.equals("running");
            // Fires once on the transition from accepted to running, offering to move to the
            // current booking or to keep tracking.
            if (prevTripStatus.equals("accepted") && trip_status.equals("running")) {
                View view = LayoutInflater.from(this).inflate(R.layout.pop_empty, null);
                LinearLayout layout = view.findViewById(R.id.container_id);
                TextView textView1 = new TextView(this);
                textView1.setText(this.getString(R.string.tripis_started));
                textView1.setPadding(10, 10, 10, 15);
                layout.addView(textView1);
                Map<String, String> btnMap = new HashMap<>();
                btnMap.put("positive", this.getString(R.string.moveto_current_booking));
                btnMap.put("negative", this.getString(R.string.keep_tracking));
                rb.showAlertDialog("errorOnTrackpageMoveToCurBkg", TrackVehicleActivity.this, this.getString(R.string.status_changed), view, btnMap, null, null, null);
            }
            // Stored after the check so that the next update compares against this status.
            prevTripStatus = trip_status;
            String vehicleLatLng = vehicle_lat + "," + vehicle_lng;

            fromLatLng = vehicleLocationData.getString("from_latlng");
            String[] fromLatLngValues = fromLatLng.split(",");
            Log.d("fromLatLng", fromLatLng);
            Log.d("vehLLvehLL", vehicleLatLng);
            float rotation = 0;
            // The pickup marker is rebuilt only when the pickup point changes, or after onResume
            // has cleared lastFromLatLng. A new pickup that is not within 20 m of the cached route
            // invalidates the route.
            if (fitToBouds && !lastFromLatLng.equals(fromLatLng)) {
                LatLng position = new LatLng(Double.parseDouble(fromLatLngValues[0]), Double.parseDouble(fromLatLngValues[1]));
                if (pickupMarker != null) pickupMarker.remove();
                pickupMarker = addVehicleMarker(position, BitmapDescriptorFactory.fromResource(R.drawable.man_onmap), rotation);
                lastFromLatLng = fromLatLng;
                // PolyUtil measures tolerance in meters, and false selects straight rhumb segments
                // rather than geodesic arcs.
                if (onCachedRoute) onCachedRoute = isLocationOnPath(position, routePoints, false, 20);
            }
            // During a running trip the pickup marker and route are removed, and the fields are
            // nulled so that later updates and fitPath see no pickup.
            if (!fitToBouds) {
                if (pickupMarker != null) pickupMarker.remove();
                if (routePolyline != null) routePolyline.remove();
                pickupMarker = null;
                routePolyline = null;
            }
            // Identical coordinates are skipped so that the marker is not needlessly recreated.
            if (!vehicleLatLng.equals(lastVehLatLng)) {
                LatLng position = new LatLng(Double.parseDouble(vehicle_lat), Double.parseDouble(vehicle_lng));
                if (vehicleMarker != null) vehicleMarker.remove();
                BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.blue_car_top);
                if (lastVehiclePosition != null) {
                    Location newLocation = new Location("gps");
                    newLocation.setLatitude(Double.parseDouble(vehicle_lat));
                    newLocation.setLongitude(Double.parseDouble(vehicle_lng));
                    Location oldLocation = new Location("gps");
                    oldLocation.setLatitude(lastVehiclePosition.latitude);
                    oldLocation.setLongitude(lastVehiclePosition.longitude);
                    // bearingTo returns degrees east of true north, in the range -180 to 180. A
                    // vehicle moving due east from its last position gives 90, so the car icon
                    // points right. The first fix after launch has no previous position and stays
                    // at 0.
                    rotation = oldLocation.bearingTo(newLocation);
                }
                lastVehiclePosition = position;



                // Added Marker
                vehicleMarker = addVehicleMarker(position, icon, rotation);
                // Camera following happens only for a running trip when the caller asked for it;
                // the initial server fetch passes true, while broadcasts pass false.
                if (!fitToBouds && moveMap) {
                    int zoom = Integer.parseInt(pref.getValue("mapDefaultZoomSize"));
                    googleMap.moveCamera(CameraUpdateFactory.newLatLng(position));
                    googleMap.animateCamera(CameraUpdateFactory.zoomTo(zoom));
                }
                lastVehLatLng = vehicleLatLng;
                // A vehicle that has drifted more than 20 m off the cached route, before the trip
                // starts, forces a new route.
                if (onCachedRoute && fitToBouds)
                    onCachedRoute = isLocationOnPath(position, routePoints, false, 20);
            }
            // A route is requested only before the trip runs and only when the cache is invalid.
            // Otherwise the camera simply recentres on the vehicle at the preference zoom.
            if (!onCachedRoute && fitToBouds) {
                drawRouteToVehicle(moveMap);
            } else {
                fitVehiclCenter(null);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a Directions API query from the vehicle (origin) to pickup (destination). Example:
     * origin 11.0,76.9 and destination 11.1,77.0 yield
     * "...directions/json?origin=11.0,76.9&destination=11.1,77.0&sensor=false&key=...".
     */
    private String buildDirectionsUrl(LatLng origin, LatLng dest) {
        String strOrigin = "origin=" + origin.latitude + "," + origin.longitude;
        String str_dest = "destination=" + dest.latitude + "," + dest.longitude;
        String parameters = strOrigin + "&" + str_dest + "&sensor=false&key=YOUR_DIRECTIONS_API_KEY";
        String output = TaxiApplication.mapsApiBase + "directions/json?";
        return output + parameters;
    }

    /**
     * First of two chained tasks: it downloads the Directions JSON off the UI thread and hands the
     * text to RouteParserTask on completion.
     */
    private class RouteDownloadTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... url) {
            String data = "";
            try {
                data = downloadUrl(url[0]);
            } catch (Exception e) {
                // A failure leaves data as "", which the parser then fails to read, so no route is
                // drawn.
                Log.d("Background Task", e.toString());
            }
            return data;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Parsing runs in a second background task; only its onPostExecute touches the map.
            RouteParserTask parserTask = new RouteParserTask();
            parserTask.execute(result);
        }
    }

    /**
     * Reads the whole response body into one string, dropping the line breaks. Any exception is
     * logged and yields ""; the finally block closes the stream and disconnects even on failure.
     */
    private String downloadUrl(String strUrl) throws IOException {
        String data = "";
        InputStream iStream = null;
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(strUrl);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.connect();
            iStream = urlConnection.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(iStream));
            StringBuffer sb = new StringBuffer();
            String line = "";
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            data = sb.toString();
            br.close();
        } catch (Exception e) {
            Log.d("Exception", e.toString());
        } finally {
            if (iStream != null) iStream.close();
            if (urlConnection != null) urlConnection.disconnect();
        }
        return data;
    }

    /**
     * Turns the Directions JSON into lists of lat/lng maps through DirectionsParser, then draws
     * the result as a dashed polyline on the UI thread. A null result, from any parse error,
     * leaves the map unchanged.
     */
    private class RouteParserTask extends AsyncTask<String, Integer, List<List<HashMap<String, String>>>> {
        // Parsing the data in non-ui thread
        @Override
        protected List<List<HashMap<String, String>>> doInBackground(String... jsonData) {
            JSONObject jObject;
            List<List<HashMap<String, String>>> routes = null;
            try {
                jObject = new JSONObject(jsonData[0]);
                DirectionsParser parser = new DirectionsParser();
                Log.d("ParserTask", parser.toString());
                routes = parser.parseRoutes(jObject);
            } catch (Exception e) {
                Log.d("ParserTask", e.toString());
                e.printStackTrace();
            }
            return routes;
        }

        @Override
        protected void onPostExecute(List<List<HashMap<String, String>>> result) {
            if (result == null) {
                Log.d("onPostExecute", "without Polylines drawn");
                return;
            }
            PolylineOptions lineOptions = null;
            for (int i = 0; i < result.size(); i++) {
                // routePoints is replaced for each route, so after the loop it holds only the last
                // route, which is also the only one drawn and the one used for the on-path test.
                routePoints = new ArrayList<>();
                lineOptions = new PolylineOptions();
                List<HashMap<String, String>> path = result.get(i);
                for (int j = 0; j < path.size(); j++) {
                    HashMap<String, String> point = path.get(j);
                    double lat = Double.parseDouble(point.get("lat"));
                    double lng = Double.parseDouble(point.get("lng"));
                    LatLng position = new LatLng(lat, lng);
                    routePoints.add(position);
                }
                com.google.android.gms.maps.model.Dash dash = new com.google.android.gms.maps.model.Dash(50);
                com.google.android.gms.maps.model.Gap gap = new com.google.android.gms.maps.model.Gap(10);
                // Dash and Gap lengths are in pixels; the pattern repeats a 10 px gap followed by
                // a 50 px dash.
                List<PatternItem> pattern = Arrays.asList(gap, dash);

                // Adding all the points in the route to LineOptions
                lineOptions.addAll(routePoints);
                lineOptions.width(10);
                lineOptions.color(getResources().getColor(R.color.bg_color5));
                lineOptions.pattern(pattern);
                Log.d("onPostExecute", "onPostExecute lineoptions decoded");
            }

            // Drawing polyline in the Google Map
            if (lineOptions != null) routePolyline = googleMap.addPolyline(lineOptions);
            else Log.d("onPostExecute", "without Polylines drawn");
        }
    }

    // Checks whether the point lies on the route within the given tolerance
    public static boolean isLocationOnPath(LatLng point, List<LatLng> polyline, boolean geodesic, double tolerance) {
        // Returns false while no route has been decoded yet, or when no point is given, so the
        // caller treats the cache as invalid.
        return polyline != null && point != null && PolyUtil.isLocationOnPath(point, polyline, geodesic, tolerance);
    }

    private void requestLocationPermission() {
        // Request code 111 identifies this request in the permission result callback.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 111);
    }

    /**
     * The parameter receives the caller's moveMap value. The old polyline is removed at once, and
     * the new one appears only after both tasks finish. Nothing happens unless both markers exist.
     */
    private void drawRouteToVehicle(boolean fitToBouds) {
        if (routePolyline != null) routePolyline.remove();
        PreferenceStore pref = new PreferenceStore(this);
        int zoom = Integer.parseInt(pref.getValue("mapDefaultZoomSize"));
        if (vehicleMarker != null && pickupMarker != null) {
            LatLng vehiclePosition = vehicleMarker.getPosition();
            String url = buildDirectionsUrl(vehiclePosition, pickupMarker.getPosition());
            Log.d("onMapClick", url.toString());
            RouteDownloadTask downloadTask = new RouteDownloadTask();
            downloadTask.execute(url);
            // The camera jumps to the vehicle immediately and, when asked, then animates to the
            // preference zoom, without waiting for the route to download.
            googleMap.moveCamera(CameraUpdateFactory.newLatLng(vehiclePosition));
            if (fitToBouds) fitVehiclCenter(null);
        }
    }

    /**
     * A rotation of 0 is left unset, which matches the marker default; the pickup marker always
     * passes 0.
     */
    private Marker addVehicleMarker(LatLng position, BitmapDescriptor icon, float vehicleRotation) {
        MarkerOptions options = new MarkerOptions();
        options.position(position);
        options.icon(icon);
        if (vehicleRotation != 0) options.rotation(vehicleRotation);
        return googleMap.addMarker(options);
    }

    @Override
    public void onMapReady(GoogleMap map) {
        // The map reference must be set before the fetch, since updateVehicleLocation and the
        // receiver both depend on it.
        googleMap = map;
        fetchVehicleLocation(true);

    }

    /**
     * Delegates navigation to BaseActivity.loadActivityData with the "shift_logout" key and the
     * current_trip id.
     */
    public void backToCurrentTripsPage(View view) {
        BaseActivity rb = new BaseActivity();
        rb.loadActivityData("shift_logout", R.id.current_trip, null, TrackVehicleActivity.this, null);
    }

    /**
     * Animates so that both the vehicle and pickup fit on screen with no padding. It does nothing
     * during a running trip, since the pickup marker is null then.
     */
    public void fitPath(View view) {
        if (vehicleMarker != null && pickupMarker != null) {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            builder.include(vehicleMarker.getPosition());
            builder.include(pickupMarker.getPosition());
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), 0);
            googleMap.animateCamera(cu);
        }
    }

    /**
     * Centres on the vehicle at the zoom stored under "mapDefaultZoomSize"; it does nothing before
     * the first vehicle marker exists.
     */
    public void fitVehiclCenter(View view) {
        if (vehicleMarker != null) {
            PreferenceStore pref = new PreferenceStore(this);
            int zoom = Integer.parseInt(pref.getValue("mapDefaultZoomSize"));
            CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(vehicleMarker.getPosition(), zoom);
            googleMap.animateCamera(cu);
        }
    }

    /**
     * Takes a View like the other click handlers here and only writes a debug log.
     */
    public void restrictClickOnMap(View view) {
        Log.d("DontRemoveTisFunction", "1");
    }

    /**
     * Returns true only if fine location is already granted; otherwise it starts the permission
     * request and returns false, and the map is not loaded on this resume.
     */
    public boolean checkLocationPermission() {
        boolean permitted = true;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION);
            requestLocationPermission();
            permitted = false;
        }
        return permitted;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_track_vehicle);
        PreferenceStore pref = new PreferenceStore(this);
        // Read as seconds, since the watchdog compares it with a difference in seconds.
        noDataNotifyDuration = Integer.parseInt(pref.getValue("noDataRecvedNotifDur"));
        // The watchdog runs every 63 seconds.
        pollIntervalMs = 63000;
        Bundle bundle = this.getIntent().getExtras();
        // Reset before reading the extra, so a launch without "booking_id" leaves "0", which
        // fetchVehicleLocation treats as no booking.
        bookingId = "0";
        lastLat = "";lastLng = "";lastReceivedTime="";
        if (bundle != null) {
            bookingId = bundle.getString("booking_id", "0");
        }
    }

    @Override
    protected void onPause() {
        // Stopping the watchdog and unregistering the receiver mirror what onResume starts, so no
        // dialog or map update arrives while paused.
        handler.removeCallbacks(noDataCheckRunnable);
        super.onPause();
        if (vehicleLocationReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(vehicleLocationReceiver);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        boolean granted = this.checkLocationPermission();
        // Clearing these makes the next update redraw the pickup and vehicle markers and allows
        // the pickup alert again.
        lastFromLatLng = "";lastVehLatLng = "";pickupAlertCount=0;
        TaxiApplication app=new TaxiApplication();
        if (granted) {
            initMap();
            // The watchdog checks how long ago the last update was saved. Example: with a duration
            // of 90 and an update 100 seconds ago, it shows the contact dialog and stops; with one
            // 40 seconds ago, it posts itself again for another 63 seconds.
            handler.postDelayed(noDataCheckRunnable = new Runnable() {
                @Override
                public void run() {
                    PreferenceStore pref = new PreferenceStore(TrackVehicleActivity.this);
                    String lastReceivedAt = pref.getPreferences(TrackVehicleActivity.this).getString("veh_location_lastreceived_at", "");
                    float diffInSec = Float.parseFloat(app.getSecondsDifference(lastReceivedAt, String.valueOf(new Date()), true));
                    if (diffInSec > noDataNotifyDuration) {
                        View view = LayoutInflater.from(TrackVehicleActivity.this).inflate(R.layout.pop_empty, null);
                        BaseActivity rb = new BaseActivity();
                        LinearLayout layout = view.findViewById(R.id.container_id);
                        TextView textView1 = new TextView(TrackVehicleActivity.this);
                        String officeNumber = pref.getValue("officeContactNumber");
                        textView1.setText(TrackVehicleActivity.this.getString(R.string.tracking_failed_contactcc, officeNumber));
                        Linkify.addLinks(textView1, Patterns.PHONE, "tel:", Linkify.sPhoneNumberMatchFilter, Linkify.sPhoneNumberTransformFilter);
                        textView1.setMovementMethod(LinkMovementMethod.getInstance());
                        textView1.setPadding(10, 10, 10, 15);
                        layout.addView(textView1);
                        Map<String, String> btnMap = new HashMap<>();
                        btnMap.put("positive", TrackVehicleActivity.this.getString(R.string.moveto_current_booking));
                        rb.showAlertDialog("errorOnTrackpageMoveToCurBkg", TrackVehicleActivity.this, TrackVehicleActivity.this.getString(R.string.status_changed), view, btnMap, null, null, null);

                        // Records a follow-up on the server for this booking and vehicle, with no
                        // response listeners.
                        Map<String, String> vlData = new HashMap<String, String>();
                        vlData.put("bk_id", bookingId);
                        vlData.put("vehi_id", vehicleId);
                        vlData.put("reason", "Tracking failed in customer app");
                        vlData.put("description", "");
                        vlData.put("ins_mode", "cust_app_auto_trackfailed");
                        ApiClient.sendRequest(null, TrackVehicleActivity.this, "saveCustomerFollowup", vlData, null, null);
                    } else {
                        // Only the quiet branch reschedules, so a single tracking-failure dialog
                        // appears per resume at most.
                        handler.postDelayed(noDataCheckRunnable, pollIntervalMs);
                    }
                }
            }, pollIntervalMs);
        }
        // Registered whether or not location permission was granted. Without the map, the
        // receiver drops the updates.
        LocalBroadcastManager.getInstance(this).registerReceiver(vehicleLocationReceiver, new IntentFilter("in.ralrerix.satdriver.broadcaseToTrackVehl"));
    }

    /**
     * Runs once per map load. On success it stores the pickup and vehicle id used by later
     * broadcasts and the watchdog, then applies the first position with the caller's moveMap.
     */
    public void fetchVehicleLocation(final boolean moveMap) {
        final TrackVehicleActivity host = this;
        BaseActivity rb = new BaseActivity();
        TaxiApplication app = new TaxiApplication();
        Response.Listener successListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                try {
                    PreferenceStore prefStore = new PreferenceStore(host);

                    JSONObject resopnseObject = new JSONObject(response);

                    String status = resopnseObject.getString("status");
                    String message = resopnseObject.getString("message");
                    String error_code = resopnseObject.getString("error_code");

                    // Any status other than "success" shows the server message, localized, in a
                    // dialog instead of a map update.
                    if (status.trim().equals("success")) {
                        String activity_data = resopnseObject.getString("activity_data");
                        String qry = resopnseObject.getString("qry");

                        JSONObject activity_dataObj = new JSONObject(activity_data);
                        String vehicle_data = activity_dataObj.getString("vehicle_data");
                        JSONObject vehicleDataObj = new JSONObject(vehicle_data);
                        // The broadcast receiver needs this pickup string, because broadcast
                        // payloads do not include it.
                        fromLatLngStr = vehicleDataObj.getString("from_latlng");
                        vehicleId = vehicleDataObj.getString("vehicles_id");
                        updateVehicleLocation(vehicleDataObj, moveMap);
                    } else {
                        String convertedMsg = app.getLocalizedString(host, message);
                        View view = LayoutInflater.from(host).inflate(R.layout.pop_empty, null);
                        LinearLayout layout = view.findViewById(R.id.container_id);
                        TextView textView1 = new TextView(host);
                        textView1.setText(convertedMsg);
                        textView1.setPadding(10, 10, 10, 15);
                        layout.addView(textView1);
                        Map<String, String> btnMap = new HashMap<>();
                        btnMap.put("positive", TrackVehicleActivity.this.getString(R.string.moveto_current_booking));
                        // The watchdog is cancelled because the failure is already being reported.
                        handler.removeCallbacks(noDataCheckRunnable);
                        rb.showAlertDialog("errorOnTrackpageMoveToCurBkg", host, TrackVehicleActivity.this.getString(R.string.unableto_fetchdata), view, btnMap, null, null, null);
                    }
                } catch (JSONException e) {
                    // Any missing key or malformed JSON in the response ends here with a toast,
                    // and the map is left as it was.
                    Toast.makeText(host, host.getString(R.string.unableto_fetchdata), Toast.LENGTH_LONG).show();
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(host, host.getString(R.string.unableto_fetchdata), Toast.LENGTH_LONG).show();
            }
        };
        // "0" marks a launch without a booking id; no request is sent and the watchdog is stopped.
        if (bookingId.equals("0")) {
            View view = LayoutInflater.from(host).inflate(R.layout.pop_empty, null);
            LinearLayout layout = view.findViewById(R.id.container_id);
            TextView textView1 = new TextView(host);
            textView1.setText(host.getString(R.string.nodata_found));
            textView1.setPadding(10, 10, 10, 15);
            layout.addView(textView1);
            Map<String, String> btnMap = new HashMap<>();
            btnMap.put("positive", host.getString(R.string.moveto_current_booking));
            handler.removeCallbacks(noDataCheckRunnable);
            rb.showAlertDialog("errorOnTrackpageMoveToCurBkg", host, TrackVehicleActivity.this.getString(R.string.unableto_fetchdata), view, btnMap, null, null, null);
        } else {
            Map<String, String> params = new HashMap<String, String>();
            params.put("booking_id", bookingId);
            ApiClient.sendRequest(null, host, "getVehCurrentPosForBooking", params, successListener, errorListener);
        }
    }

    public void initMap() {
        // getMapAsync calls onMapReady once the map is usable, which starts the first location
        // fetch.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.bookings_map);

        mapFragment.getMapAsync(this);
    }
}
