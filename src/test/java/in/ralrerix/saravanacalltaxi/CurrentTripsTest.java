/*
 * Tests the current-trips screen (listing, cancelling, changing the pickup time, follow-ups and
 * panic) and live vehicle tracking under Robolectric. setUp gives each test a fresh server, a
 * logged-in user, location permission, cleared static state and a resumed BookingActivity as home.
 * book fills the static BaseActivity.bookingParams, submits from home, waits for the confirmation
 * that names the new PNR and takes the TripqueueActivity that Done starts. Every screen goes
 * through open so tearDown can destroy it. Live positions arrive through a freshly built
 * PushMessagingService given a vehicle_location RemoteMessage, and TrackVehicleActivity then moves
 * its map markers.
 */
package in.ralrerix.saravanacalltaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;

import backend.BackendServer;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.messaging.RemoteMessage;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The current-trips screen (list, cancel, new pickup time, follow-up, panic) and tracking the vehicle. */
@RunWith(RobolectricTestRunner.class)
public class CurrentTripsTest {
    private BackendServer server;
    private BookingActivity home;
    /**
     * Every controller made through open, in opening order; tearDown walks this list.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void setUp() {
        server = TestSupport.freshServer();
        TestSupport.login("9876543210", "karthik@123");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The snackbar is static and shared by all screens, so clearing it keeps a test from
        // reading a snackbar left by another; the follow-up test waits for it to become non-null.
        BookingActivity2.snackbar = null;
        // The tracking statics start empty, so each test's tracking begins with no previous status
        // or vehicle position.
        TrackVehicleActivity.prevTripStatus = "";
        TrackVehicleActivity.lastVehiclePosition = null;
        home = open(Robolectric.buildActivity(BookingActivity.class)).get();
        TestSupport.idle();
        // Activities started while home was loading are dropped, so started only finds those a
        // test triggers.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
    }

    /** Screens left resumed would keep their receivers (and the tracking statics) busy in later tests. */
    @After
    public void tearDown() {
        for (ActivityController<?> screen : screens) screen.pause().stop().destroy();
    }

    private <T extends Activity> ActivityController<T> open(ActivityController<T> screen) {
        screens.add(screen);
        return screen.setup();
    }

    /** Books a trip now from the booking screen, as its Book button does; Done opens the current trips. */
    private TripqueueActivity book(String from, String fromLl, String to, String toLl) {
        BaseActivity.bookingParams.put("bk_from_place", from);
        BaseActivity.bookingParams.put("bk_from_latlng", fromLl);
        BaseActivity.bookingParams.put("bk_to_place", to);
        BaseActivity.bookingParams.put("bk_to_latlng", toLl);
        BaseActivity.bookingParams.put("trip_branch", "1");
        // Converted with String.valueOf so a missing last PNR compares as "null" instead of
        // throwing on the first booking.
        String before = String.valueOf(server.lastPnr());
        home.submitBooking(home);
        // Waits until the server has a new PNR and the latest dialog shows it, which is the
        // booking confirmation.
        TestSupport.waitFor("booking", () -> !before.equals(String.valueOf(server.lastPnr())) && text(ShadowDialog.getLatestDialog()).contains(server.lastPnr()));
        // The negative button is Done, which starts the current trips.
        button(DialogInterface.BUTTON_NEGATIVE);
        return started(TripqueueActivity.class);
    }

    private TripqueueActivity bookOne() {
        return book("Central Bus Stand", "10.7985,78.6800", "Rockfort", "10.8283,78.6968");
    }

    private <T extends Activity> T started(Class<T> type) {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent[] found = new Intent[1];
        TestSupport.waitFor(type.getSimpleName(), () -> {
            // Drains every queued start, keeping the last one for the wanted class and discarding
            // the others; the one-element array lets the lambda keep the find.
            for (Intent i = app.getNextStartedActivity(); i != null; i = app.getNextStartedActivity())
                if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) found[0] = i;
            return found[0] != null;
        });
        return open(Robolectric.buildActivity(type, found[0])).get();
    }

    private <T extends Activity> T drawer(BaseActivity screen, int item, Class<T> type) {
        // Calls the drawer handler directly with the menu item, as a tap would.
        screen.onNavigationItemSelected(((NavigationView) screen.findViewById(R.id.navigationView)).getMenu().findItem(item));
        return started(type);
    }

    private TripqueueActivity openFromDrawer(BaseActivity screen) {
        return drawer(screen, R.id.current_trip, TripqueueActivity.class);
    }

    private static List<View> rows(TripqueueActivity trips) {
        LinearLayout parent = trips.findViewById(R.id.current_trips_parent);
        List<View> list = new ArrayList<>();
        // Rows in display order; the newest booking comes first.
        for (int i = 0; i < parent.getChildCount(); i++) list.add(parent.getChildAt(i));
        return list;
    }

    private static String rowText(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void button(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        TestSupport.idle();
    }

    /** All texts shown in a dialog or view. */
    private static String text(Object dialogOrView) {
        // A Dialog is searched from its decor view; any other argument must be a View, or the cast
        // throws.
        View v = dialogOrView instanceof Dialog ? ((Dialog) dialogOrView).getWindow().getDecorView() : (View) dialogOrView;
        // Only TextViews that are on screen count, one per line, gathered depth-first through
        // child views.
        StringBuilder sb = new StringBuilder(v instanceof TextView && v.isShown() ? ((TextView) v).getText() + "\n" : "");
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(text(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    private static String snackbar() {
        return ((TextView) BookingActivity2.snackbar.getView().findViewById(R.id.snackbar_text)).getText().toString();
    }

    private static String shown(String dbTime) {
        // Parses the server's yyyy/MM/dd HH:mm:ss time with the Date(String) parser and shows it
        // the way the rows do, so 14:30 appears as 02:30 PM after the month and day.
        return new SimpleDateFormat("MMM dd, hh:mm a").format(new Date(dbTime));
    }

    private void pickReasonAndConfirm(View row, int button, int reason) {
        row.findViewById(button).performClick();
        ((Spinner) ShadowDialog.getLatestDialog().findViewById(R.id.single_spinnerforpop)).setSelection(reason);
        button(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void bothBookedTripsAreListed() throws Exception {
        book("Central Bus Stand", "10.7985,78.6800", "Rockfort", "10.8283,78.6968");
        String first = server.lastPnr();
        List<View> rows = rows(book("Thillai Nagar", "10.8260,78.6830", "Srirangam", "10.8625,78.6896"));
        String second = server.lastPnr();
        assertEquals(2, rows.size());
        // The second booking is listed above the first.
        assertEquals(second, rowText(rows.get(0), R.id.tripPnr));
        assertEquals(first, rowText(rows.get(1), R.id.tripPnr));
        View row = rows.get(1);
        assertEquals("Open", rowText(row, R.id.tripStatus));
        assertEquals("Central Bus Stand", rowText(row, R.id.fromPlaceText));
        assertEquals("Rockfort", rowText(row, R.id.toPlaceText));
        assertEquals(shown(server.booking(first).getString("requested_pickup_time")), rowText(row, R.id.reqtmText));
        // An open trip with no vehicle shows the empty-vehicle layout, edit and cancel, but no
        // track button.
        assertTrue(row.findViewById(R.id.emptyvehicle_data_layout).isShown());
        assertTrue(row.findViewById(R.id.editPickupTime).isShown());
        assertTrue(row.findViewById(R.id.cancelTripBtn).isShown());
        assertFalse(row.findViewById(R.id.trackVehicleBtn).isShown());
    }

    @Test
    public void cancellingWithAReasonRemovesTheTripAndStartsTheCooldown() throws Exception {
        book("Central Bus Stand", "10.7985,78.6800", "Rockfort", "10.8283,78.6968");
        String first = server.lastPnr();
        TripqueueActivity trips = book("Thillai Nagar", "10.8260,78.6830", "Srirangam", "10.8625,78.6896");
        // Row 1 is the first booking; reason 2 is stored as Vehicle is delayed.
        pickReasonAndConfirm(rows(trips).get(1), R.id.cancelTripBtn, 2);
        TestSupport.waitFor("cancel reply", () -> text(ShadowDialog.getLatestDialog()).contains(trips.getString(R.string.process_successful)));
        JSONObject cancelled = server.booking(first);
        assertEquals("cancelled", cancelled.getString("trip_status"));
        assertEquals("Vehicle is delayed", cancelled.getString("cancel_reason"));
        // Closing the reply dialog starts a reloaded list without the cancelled trip.
        button(DialogInterface.BUTTON_NEGATIVE);
        TripqueueActivity reloaded = started(TripqueueActivity.class);
        List<View> rows = rows(reloaded);
        assertEquals(1, rows.size());
        assertNotEquals(first, rowText(rows.get(0), R.id.tripPnr));

        // booking again at once is refused for min_mint_to_booknew_aftercancel minutes
        BookingActivity booking = drawer(reloaded, R.id.booking, BookingActivity.class);
        booking.findViewById(R.id.saveBooking).performClick();
        TestSupport.idle();
        assertTrue(text(ShadowDialog.getLatestDialog()).contains(booking.getString(R.string.unabletobook_withinsmtimeofcncl, "10")));
    }

    @Test
    public void cancellingWithoutAReasonAsksForOne() throws Exception {
        TripqueueActivity trips = bookOne();
        pickReasonAndConfirm(rows(trips).get(0), R.id.cancelTripBtn, 0);
        // Without a reason, a snackbar asks for one, the dialog stays open and the trip stays open
        // on the server.
        assertEquals(trips.getString(R.string.select_areason), snackbar());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("open", server.booking(server.lastPnr()).getString("trip_status"));
    }

    @Test
    public void cancelRefusedByTheServerShowsItsMessage() throws Exception {
        TripqueueActivity trips = bookOne();
        String pnr = server.lastPnr();
        server.assignVehicle(pnr, 201);
        // Reopening the list picks up the assigned vehicle.
        trips = openFromDrawer(trips);
        // The status changes after the list has loaded, so the screen still offers cancel and the
        // refusal comes from the server.
        server.setBookingStatus(pnr, "running"); // the driver starts the trip meanwhile
        pickReasonAndConfirm(rows(trips).get(0), R.id.cancelTripBtn, 1);
        String refused = trips.getString(R.string.trip_cannot_be_cancelled);
        TestSupport.waitFor("cancel reply", () -> text(ShadowDialog.getLatestDialog()).contains(refused));
        button(DialogInterface.BUTTON_NEGATIVE);
        View row = rows(started(TripqueueActivity.class)).get(0);
        assertEquals("Running", rowText(row, R.id.tripStatus));
        assertFalse(row.findViewById(R.id.cancelTripBtn).isShown());
        assertEquals("running", server.booking(pnr).getString("trip_status"));
    }

    @Test
    public void noRunningTripsShowsTheEmptyState() {
        TripqueueActivity trips = openFromDrawer(home);
        assertTrue(rows(trips).isEmpty());
        assertTrue(trips.findViewById(R.id.current_trips_isempty).isShown());
    }

    @Test
    public void changingThePickupTimeShowsTheNewTime() throws Exception {
        TripqueueActivity trips = bookOne();
        rows(trips).get(0).findViewById(R.id.editPickupTime).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        Calendar want = Calendar.getInstance();
        // Two hours ahead keeps the new time in the future, even if the date rolls over.
        want.add(Calendar.HOUR_OF_DAY, 2);
        ((DatePicker) picker.findViewById(R.id.dpDate)).updateDate(want.get(Calendar.YEAR), want.get(Calendar.MONTH), want.get(Calendar.DAY_OF_MONTH));
        ((TimePicker) picker.findViewById(R.id.dpTime)).setHour(want.get(Calendar.HOUR_OF_DAY));
        ((TimePicker) picker.findViewById(R.id.dpTime)).setMinute(want.get(Calendar.MINUTE));
        button(DialogInterface.BUTTON_POSITIVE);
        // The pickers set whole minutes, so the saved time has 00 seconds.
        String booked = new SimpleDateFormat("yyyy/MM/dd HH:mm:00").format(want.getTime());
        // Confirming starts a reloaded list that shows the new time.
        View row = rows(started(TripqueueActivity.class)).get(0);
        assertEquals(booked, server.booking(server.lastPnr()).getString("requested_pickup_time"));
        assertEquals(shown(booked), rowText(row, R.id.reqtmText));
    }

    /** Opens tracking from the current trips for a booking that vehicle 201 has accepted. */
    private TrackVehicleActivity track() {
        TripqueueActivity trips = bookOne();
        server.assignVehicle(server.lastPnr(), 201);
        View row = rows(openFromDrawer(trips)).get(0);
        assertEquals("Accepted", rowText(row, R.id.tripStatus));
        row.findViewById(R.id.trackVehicleBtn).performClick();
        TrackVehicleActivity track = started(TrackVehicleActivity.class);
        // The map is ready once it shows the pickup and vehicle markers and one route line.
        TestSupport.waitFor("vehicle and route", () -> track.googleMap != null && track.googleMap.getMarkers().size() == 2 && track.googleMap.getPolylines().size() == 1);
        return track;
    }

    @Test
    public void trackingShowsTheVehicleAndARoute() {
        TrackVehicleActivity track = track();
        List<Marker> markers = track.googleMap.getMarkers();
        // Marker 0 is the pickup point given by bookOne, and marker 1 is the vehicle.
        assertEquals(new LatLng(10.7985, 78.68), markers.get(0).getPosition());
        assertEquals(new LatLng(10.812, 78.69), markers.get(1).getPosition());
        List<LatLng> route = track.googleMap.getPolylines().get(0).getPoints();
        assertTrue(route.size() > 2);
        // The route runs from the vehicle's latitude to the pickup's longitude.
        assertEquals(10.812, route.get(0).latitude, 1e-5);
        assertEquals(78.68, route.get(route.size() - 1).longitude, 1e-5);
    }

    private static void vehicleUpdate(String bookingId, String lat, String lng, String status) {
        Map<String, String> push = new HashMap<>();
        push.put("type", "vehicle_location");
        push.put("bk_id", bookingId);
        push.put("vh_lat", lat);
        push.put("vh_lng", lng);
        push.put("trp_status", status);
        // A new service instance per message; idling then runs whatever the message posted to the
        // main thread.
        Robolectric.buildService(PushMessagingService.class).create().get().onMessageReceived(new RemoteMessage(push));
        TestSupport.idle();
    }

    @Test
    public void liveUpdatesMoveTheVehicle() throws Exception {
        server.placeVehicle(201, 10.8014, 78.68); // 320 m from the pickup
        TrackVehicleActivity track = track();
        String id = server.booking(server.lastPnr()).getString("id");
        Thread.sleep(1100); // positions closer in time than the allowed speed (TaxiApplication.maxTrackingSpeed m/s) are dropped
        vehicleUpdate(id, "10.8010", "78.6800", "accepted");
        // The vehicle marker moves to the pushed position, and a toast says the cab is close.
        assertEquals(new LatLng(10.801, 78.68), track.googleMap.getMarkers().get(1).getPosition());
        assertEquals(track.getString(R.string.cabreachedclose), ShadowToast.getTextOfLatestToast());
        vehicleUpdate("9999", "10.9", "78.9", "accepted"); // another booking's position
        // A position for another booking id leaves the marker where it was.
        assertEquals(new LatLng(10.801, 78.68), track.googleMap.getMarkers().get(1).getPosition());
        Thread.sleep(1100);
        vehicleUpdate(id, "10.8010", "78.6800", "running");
        // Once the trip is running, the vehicle marker and the route go and a trip-started dialog
        // shows.
        assertEquals(1, track.googleMap.getMarkers().size());
        assertTrue(track.googleMap.getPolylines().isEmpty());
        assertTrue(text(ShadowDialog.getLatestDialog()).contains(track.getString(R.string.tripis_started)));
    }

    @Test
    public void liveUpdatesWithoutTheMapAreDropped() throws Exception {
        TrackVehicleActivity first = track();
        // Denying the permission before the second tracking screen opens leaves it without a map.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        TrackVehicleActivity again = open(Robolectric.buildActivity(TrackVehicleActivity.class, first.getIntent())).get(); // no map
        vehicleUpdate(server.booking(server.lastPnr()).getString("id"), "10.8010", "78.6800", "accepted");
        assertNull(again.googleMap);
        // The update neither fails on the mapless screen nor changes the first screen's markers.
        assertEquals(2, first.googleMap.getMarkers().size());
    }

    @Test
    public void noUpdateInTimeReportsTheTrackingFailure() throws Exception {
        TrackVehicleActivity track = track();
        // the last position came longer ago than noDataRecvedNotifDur (120 s)
        new PreferenceStore(track).saveValue("veh_location_lastreceived_at", "" + new Date(System.currentTimeMillis() - 130_000));
        // Moves the main looper's clock 63 s ahead so the scheduled tracking check runs against
        // the stale time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(63));
        assertTrue(text(ShadowDialog.getLatestDialog()).contains(track.getString(R.string.tracking_failed_contactcc, "04312414141")));
        // The check also files a follow-up on the server with the automatic tracking-failed mode
        // and vehicle 201.
        TestSupport.waitFor("follow-up", () -> server.booking(server.lastPnr()).has("followup"));
        JSONObject followup = server.booking(server.lastPnr()).getJSONObject("followup");
        assertEquals("Tracking failed in customer app", followup.getString("reason"));
        assertEquals("cust_app_auto_trackfailed", followup.getString("ins_mode"));
        assertEquals("201", followup.getString("vehicles_id"));
    }

    @Test
    public void followupIsRegisteredForTheTrip() throws Exception {
        TripqueueActivity trips = bookOne();
        View row = rows(trips).get(0);
        row.findViewById(R.id.addViewFollowupLnk).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.custFollowupDescript)).setText("No call yet");
        ((Spinner) ShadowDialog.getLatestDialog().findViewById(R.id.single_spinnerforpop)).setSelection(1);
        button(DialogInterface.BUTTON_POSITIVE);
        TestSupport.waitFor("follow-up reply", () -> BookingActivity2.snackbar != null);
        assertEquals(trips.getString(R.string.complintregsuccesfuly_llgetbacksoon), snackbar());
        JSONObject followup = server.booking(server.lastPnr()).getJSONObject("followup");
        assertEquals("Vehicle not yet arrived", followup.getString("reason"));
        assertEquals("No call yet", followup.getString("description"));
        Object shownDetails = ((TextView) row.findViewById(R.id.addFollowuplnkTxt)).getTag(R.id.addFollowupDetails);
        // The follow-up link's tag, keyed by R.id.addFollowupDetails, holds the saved follow-up's
        // JSON with the server's uid.
        assertEquals(followup.getString("uid"), new JSONObject(shownDetails.toString()).getString("uid"));
    }

    @Test
    public void panicAlertGoesToTheEmergencyContacts() throws Exception {
        TripqueueActivity trips = bookOne();
        String pnr = server.lastPnr();
        server.setBookingStatus(pnr, "running");
        // A stored contact saved as 90000 11111 gets its text in the server log under 9000011111,
        // with no space.
        new PreferenceStore(trips).saveValue("my_emergency_contacts", "{\"90000 11111\":\"Amma\"}");
        View row = rows(openFromDrawer(trips)).get(0);
        // A running trip offers panic instead of cancel.
        assertFalse(row.findViewById(R.id.cancelTripBtn).isShown());
        row.findViewById(R.id.pannic_button).performClick();
        button(DialogInterface.BUTTON_POSITIVE);
        // The panic button hides once the server has answered.
        TestSupport.waitFor("panic reply", () -> !row.findViewById(R.id.pannic_button).isShown());
        List<String> sms = server.smsLog("9000011111");
        assertEquals(1, sms.size());
        assertTrue(sms.get(0).contains(pnr) && sms.get(0).contains(server.booking(pnr).getString("vehicle_number")));
    }
}
