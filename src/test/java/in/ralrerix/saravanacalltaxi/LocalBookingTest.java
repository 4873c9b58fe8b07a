/*
 * Drives the map booking screen under Robolectric from start to end. Each test gets the
 * BackendServer from TestSupport.bookingStart, opens BookingActivity, and then acts through
 * clicks, map drags and place picks. It then checks BaseActivity.bookingParams, the dialogs shown,
 * the next started Intent and what the server recorded for a PNR. State is shared through statics
 * such as BaseActivity.bookingParams, BaseActivity.alertDialog, BookingActivity2.map and
 * TaxiApplication fields, so every step that moves the map or posts work is followed by
 * TestSupport.idle or a waitFor before anything is read. In these tests a drop is picked by going
 * out to LocationPickerActivity and back through next, so the helpers hand back the relaunched
 * BookingActivity.
 */
package in.ralrerix.saravanacalltaxi;

import static in.ralrerix.saravanacalltaxi.TestSupport.booking;
import static in.ralrerix.saravanacalltaxi.TestSupport.confirm;
import static in.ralrerix.saravanacalltaxi.TestSupport.next;
import static in.ralrerix.saravanacalltaxi.TestSupport.openBooking;
import static in.ralrerix.saravanacalltaxi.TestSupport.pickDrop;
import static in.ralrerix.saravanacalltaxi.TestSupport.snackbarText;
import static in.ralrerix.saravanacalltaxi.TestSupport.waitForAlert;
import static in.ralrerix.saravanacalltaxi.TestSupport.waitForDialog;
import static in.ralrerix.saravanacalltaxi.TestSupport.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import backend.BackendServer;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.AutocompleteSupportFragment;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** Local booking on the map screen, against the backend replacement and the map stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class LocalBookingTest {
    /**
     * Compared as a plain string, so it must match the bk_from_latlng format exactly: no padding
     * zeros on 78.68 and no space after the comma.
     */
    static final String HERE = "10.7985,78.68"; // the device's fix: Central Bus Stand, branch 1, zone A
    /**
     * Only the latitude differs, by 0.045 degrees. The estimate shows this as 5.00 km and the
     * booking sends it as aprx_distance 5.
     */
    static final LatLng DROP = new LatLng(10.8435, 78.68); // 5 km north, zone A
    /**
     * A JSON map with one entry, keyed by "lat,lng", so the favourites dialog has a single
     * fav_row. The tests show the whole value goes into bk_from_place, while only the text before
     * "!&!&!" is shown in the search input.
     */
    static final String FAVOURITE = "{\"10.8625,78.6896\":\"Temple!&!&!Srirangam, Trichy\"}";

    Application app;
    /**
     * Tests use it to move vehicles, change a booking's status and read back what was sent for a
     * PNR.
     */
    BackendServer server;

    @Before
    public void setUp() {
        // Runs before every test, so each test starts from what TestSupport.bookingStart returns
        // rather than from the server state of an earlier test.
        server = TestSupport.bookingStart();
        // PreferenceStore and shadowOf both need this application instance.
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void startLandsOnBookingWhereTheMapAFavouriteOrTheDeviceSetsThePickup() {
        // Saved before the screen opens, so the favourites dialog built later finds the entry.
        new PreferenceStore(app).saveValue("my_fav_locations", FAVOURITE);
        BookingActivity booking = openBooking();
        assertEquals(booking.getString(R.string.bookacab), booking.getTitle().toString());
        // With no drag yet, the pickup is the device fix.
        assertEquals(HERE, BaseActivity.bookingParams.get("bk_from_latlng"));
        assertTrue(booking.findViewById(R.id.localPackage).isShown()); // after the map settled: Rental, AC and Book for others
        assertTrue(withText(booking.getWindow().getDecorView(), booking.getString(R.string.bookforothers)).isShown());
        assertTrue(booking.findViewById(R.id.acSelectSwitch).isShown());
        // The AC switch writes straight into the shared params, so no idle is needed before
        // reading "ac".
        booking.findViewById(R.id.acSelectSwitch).performClick();
        assertEquals("yes", BaseActivity.bookingParams.get("ac"));

        // The pickup follows the map centre after a drag, keeping all four decimals of the target.
        drag(new LatLng(10.8283, 78.6968));
        assertEquals("10.8283,78.6968", BaseActivity.bookingParams.get("bk_from_latlng"));
        assertEquals(View.VISIBLE, booking.findViewById(R.id.bookingBottomLayout).getVisibility());

        booking.findViewById(R.id.from_chose_fromfav).performClick();
        // The favourites dialog is published as BaseActivity.alertDialog, and its only row is the
        // saved favourite.
        BaseActivity.alertDialog.findViewById(R.id.fav_row).performClick();
        // The selection is applied through posted work, so the params are read only after the
        // looper has run.
        TestSupport.idle();
        assertEquals("10.8625,78.6896", BaseActivity.bookingParams.get("bk_from_latlng"));
        assertEquals("Temple!&!&!Srirangam, Trichy", BaseActivity.bookingParams.get("bk_from_place"));
        assertEquals("Temple", TestSupport.text(booking.findViewById(R.id.places_autocomplete_search_input)));

        // A point with no branch and no service area moves the screen into its error state.
        drag(new LatLng(6.0, 75.0)); // the sea: no service
        // The error bar replaces the booking bar, as checked in assertBottomBar.
        assertBottomBar(booking, R.string.noservie_area_canbookbycall, R.string.make_call_to_cc);
        booking.findViewById(R.id.buttonInBottomError).performClick();
        // The dial Intent is taken from the shadow application's queue of started activities, not
        // from the activity.
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:04312414141", dial.getData().toString());

        // The my-location button puts the pickup back to the device fix and clears the error bar.
        booking.findViewById(R.id.myLocationmarker).performClick();
        TestSupport.idle();
        assertEquals(HERE, BaseActivity.bookingParams.get("bk_from_latlng"));
        assertEquals(View.GONE, booking.findViewById(R.id.pageBottomErrorLayout).getVisibility());

        // The favourite becomes the drop. The pickup is then dragged away so the trip leaves the
        // branch areas while staying in India.
        booking.findViewById(R.id.to_chose_fromfav).performClick(); // the drop from the favourite
        BaseActivity.alertDialog.findViewById(R.id.fav_row).performClick();
        drag(new LatLng(13.0827, 80.2707)); // Chennai: outside the branches, inside India
        assertBottomBar(booking, R.string.outer_selected_canbokas_outer, R.string.move_to_outer);
        booking.findViewById(R.id.buttonInBottomError).performClick();
        // The outstation screen gets the whole booking as a JSON string in the postData extra,
        // with the dragged pickup and its place name.
        String postData = next(BookingouterActivity.class).getStringExtra("postData");
        assertTrue(postData, postData.contains("\"bk_from_latlng\":\"13.0827,80.2707\"") && postData.contains("Chennai"));
    }

    @Test
    public void freeCarsNearThePickupAreShownAndRefreshed() {
        BookingActivity booking = openBooking();
        // The free cars are loaded before the pickup is known, so this waits for six markers
        // rather than counting them at once.
        TestSupport.waitFor("the free cars of branch 1 within 8 km", () -> cars().size() == 6); // after the first load, made before the pickup is known
        // The vehicle moves on the server only; the screen shows it after its timed refresh.
        server.placeVehicle(201, 10.80, 78.70);
        // Moves the clock past the refresh period, so the scheduled reload of free cars fires.
        ShadowLooper.idleMainLooper(30, java.util.concurrent.TimeUnit.SECONDS); // refreshBookingPgMapDur
        TestSupport.waitFor("refresh", () -> cars().stream().anyMatch(m -> m.getPosition().longitude == 78.70));
        // The count is checked again after the refresh, so markers from the first load must not
        // stay beside the new ones.
        assertEquals(6, cars().size());

        // The sedan box sets both the box id and the category id used to filter cars; only two
        // cars of that category are near.
        booking.findViewById(R.id.prifMod_1).performClick(); // sedan
        TestSupport.waitFor("sedans", () -> cars().size() == 2);
        assertEquals("1", BaseActivity.bookingParams.get("selPrifRfId"));
        assertEquals("3", BaseActivity.bookingParams.get("tempCategorySel"));
    }

    @Test
    public void theDropComesBackForALocalTripAndGoesToOutstationOtherwise() {
        // setDrop returns the relaunched activity, and the later checks read that one.
        BookingActivity booking = setDrop(openBooking(), DROP);
        assertEquals("10.8435,78.68", BaseActivity.bookingParams.get("bk_to_latlng"));
        assertEquals("Drop", ((TextView) booking.findViewById(R.id.toplace_searchACMapPkd)).getText().toString());
        assertEquals("1", BaseActivity.bookingParams.get("trip_branch"));
        // The drop gets its own marker on the shared map, found by its title.
        assertTrue(BookingActivity2.map.getMarkers().stream().anyMatch(m -> "Drop Place".equals(m.getTitle())));

        booking.findViewById(R.id.relLayoutToPlace).performClick();
        // The picker is built from the Intent the drop field started, so it gets the same extras a
        // device would.
        LocationPickerActivity picker = Robolectric.buildActivity(LocationPickerActivity.class, next(LocationPickerActivity.class)).setup().get();
        TestSupport.idle();
        // A drop in another branch makes the trip outstation, so saving opens BookingouterActivity
        // instead of returning to the booking screen.
        drag(new LatLng(10.7828, 79.1318)); // Thanjavur, branch 2: an outstation trip
        picker.findViewById(R.id.saveBooking).performClick();
        Intent outer = next(BookingouterActivity.class);
        String postData = outer.getStringExtra("postData");
        assertTrue(postData, postData.contains("\"bk_to_latlng\":\"10.7828,79.1318\"") && postData.contains("Big Temple"));
    }

    @Test
    public void aServedDropSearchedAfterAnUnservedOneCanBeConfirmed() {
        openBooking().findViewById(R.id.relLayoutToPlace).performClick();
        LocationPickerActivity picker = Robolectric.buildActivity(LocationPickerActivity.class, next(LocationPickerActivity.class)).setup().get();
        TestSupport.idle();
        AutocompleteSupportFragment search = (AutocompleteSupportFragment) picker.getSupportFragmentManager().findFragmentById(R.id.place_searchACTypdFRgmnt);
        // An unserved place hides the bottom booking bar.
        search.selectPlace(new Place("Sea", new LatLng(6.0, 75.0))); // no service
        assertEquals(View.GONE, picker.findViewById(R.id.bookingBottomLayout).getVisibility());
        // A served place picked afterwards must bring the bar back and hide the error bar; neither
        // state may carry over from the earlier pick.
        search.selectPlace(new Place("Drop", DROP));
        assertEquals(View.VISIBLE, picker.findViewById(R.id.bookingBottomLayout).getVisibility());
        assertEquals(View.GONE, picker.findViewById(R.id.pageBottomErrorLayout).getVisibility());
    }

    @Test
    public void freeCarsThatComeBeforeTheMapLeaveTheScreenUp() {
        // With only coarse location, the screen never asks for a map, so the free-cars reply
        // arrives while no map exists.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION); // the approximate location only: no map is asked for
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Clears the map left by earlier tests, since BookingActivity2.map is static.
        BookingActivity2.map = null; // a fresh start
        Robolectric.buildActivity(MainActivity.class).setup();
        BookingActivity booking = Robolectric.buildActivity(BookingActivity.class, next(BookingActivity.class)).setup().get();
        // The progress dialog is cleared once the free cars are handled; the activity must still
        // be running then.
        TestSupport.waitFor("free cars", () -> TaxiApplication.progressDialog == null);
        assertFalse(booking.isFinishing());
    }

    @Test
    public void fareEstimateAndTariffStructureAreComputedFromTheServersTariff() throws Exception {
        BookingActivity booking = setDrop(openBooking(), DROP);
        // Choosing the sedan box changes which tariff the estimate uses.
        booking.findViewById(R.id.prifMod_1).performClick(); // sedan: category 3, with a flat discount of 10
        TestSupport.idle();
        booking.findViewById(R.id.showCurrentTripEstimate).performClick();
        Dialog estimate = waitForDialog(R.id.tripEstimateParent);
        // The expected amounts are read from the tariff the app stored, under branch "1", category
        // "3" and "local", so they track the server's data rather than fixed numbers.
        JSONObject sedan = new JSONObject(new PreferenceStore(app).getValue("all_tariff_data")).getJSONObject("1").getJSONObject("3").getJSONObject("local");
        String period = text(estimate, R.id.tripPeriod_val);
        // The estimate's own period label chooses between the "nit" and "day" keys, so the test
        // holds at any time of day.
        String shift = period.startsWith("Night") ? "nit" : "day";
        assertEquals("5.00 km", text(estimate, R.id.totalDistance_val));
        assertEquals("Sedan", text(estimate, R.id.vehPreffModel_val));
        assertEquals("₹ " + sedan.getInt(shift + "_min_amt") + ".00", text(estimate, R.id.tripMinAmt_val));
        // A period with "+" spans two shifts, and the one-shift formula below does not apply to
        // it.
        if (!period.contains("+")) { // one shift: minimum fare, the km above the minimum, less the discount
            // 5.0038 is the unrounded distance used for DROP. For example, with a 140 minimum for
            // 4 km and 16 per km, 140 + 1.0038 * 16 rounds to 156, and less the discount of 10 it
            // gives 146.
            long fare = Math.round(sedan.getDouble(shift + "_min_amt") + (5.0038 - sedan.getDouble(shift + "_min_km")) * sedan.getDouble(shift + "_additional_per_km"));
            assertEquals("** ₹ " + (fare - sedan.getInt("flat_discount")) + ".00 (approx.)", text(estimate, R.id.totalTripAmt_val));
        }
        // Dismissed so the tariff dialog opened next becomes BaseActivity.alertDialog.
        estimate.dismiss();

        System.setProperty("robolectric.useRealSpinnerSelection", "true"); // selections are reported after layout, as on a device
        // The property is cleared in finally, so later tests get the default spinner behaviour
        // even if an assertion fails.
        try {
            booking.findViewById(R.id.showAdditionalOptions).performClick();
            PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
            // Calls the popup's listener directly with the tariff item, because the popup itself
            // is not clicked on.
            shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.book_showtariffdata));
            Dialog tariff = BaseActivity.alertDialog;
            // The categories arrive after the dialog opens, so the spinner is filled only after a
            // wait.
            TestSupport.waitFor("categories", () -> ((Spinner) tariff.findViewById(R.id.vehmodels_spinner)).getCount() == 4);
            ((Spinner) tariff.findViewById(R.id.vehmodels_spinner)).setSelection(2); // sedan
            ((Spinner) tariff.findViewById(R.id.distance_spinner)).setSelection(7); // 5.0 km
            // Lets the spinner selection callbacks run before the amounts are read.
            TestSupport.idle();
            assertEquals("** ₹ 146.00", text(tariff, R.id.tripAmtVal)); // 140 + 1 km * 16 - 10
            // The free waiting time comes from the same sedan tariff.
            assertEquals("15 Min", text(tariff, R.id.freeHoursVal));
        } finally {
            System.clearProperty("robolectric.useRealSpinnerSelection");
        }
    }

    @Test
    public void beyondTheCityTheFareAddsTheBoundaryChargeOrGoesToOutstation() {
        // This drop is within the service area but outside the city, so the estimate adds a
        // boundary charge.
        BookingActivity booking = setDrop(openBooking(), new LatLng(10.9230, 78.7420)); // Samayapuram: zone B, 14 km from the centre
        booking.findViewById(R.id.showCurrentTripEstimate).performClick();
        // waitForDialog finds the estimate by a view id inside it.
        Dialog estimate = waitForDialog(R.id.tripEstimateParent);
        assertEquals("₹ 150.00", text(estimate, R.id.tripBoundaryAmt_val)); // b_boundaryCharge "8|100,150"
        estimate.dismiss();

        // With the pickup in zone C, the fare goes to an outstation package, so the estimate
        // button opens the outstation screen with that tariff type.
        drag(new LatLng(10.6070, 78.4250)); // the pickup to Manapparai, zone C: an outstation package by the fare
        booking.findViewById(R.id.showCurrentTripEstimate).performClick();
        assertTrue(next(BookingouterActivity.class).getStringExtra("postData").contains("\"booking_tariftype\":\"outer_package\""));
    }

    @Test
    public void bookNowGetsAPnrAndOpensTheCurrentTrips() throws Exception {
        BookingActivity booking = setDrop(openBooking(), DROP);
        // Book now first shows a confirmation dialog; confirm accepts it and returns the PNR the
        // server gave.
        booking.findViewById(R.id.saveBooking).performClick();
        String pnr = confirm(waitForDialog(R.id.tripBookingConfirmation));
        // "sent" holds the fields exactly as the app posted them, so these checks cover the
        // request built by the app.
        JSONObject sent = server.booking(pnr).getJSONObject("sent");
        assertEquals("now", sent.getString("booking_schedule"));
        assertEquals("9876543210", sent.getString("followup_mobile"));
        assertEquals("37", sent.getString("vehiclemodel_id_preffered"));
        assertEquals("5", sent.getString("aprx_distance"));
        // The pickup address is the one resolved for the device fix, sent unchanged.
        assertEquals("Near Central Bus Stand, Tiruchirappalli, Tamil Nadu 620001", sent.getString("app_booking_fromplace_place"));

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // Done
        // Done on the result dialog opens the current trips.
        next(TripqueueActivity.class);
        // The PNR is kept locally in currentTripsTemp, and MainActivity routes on it at the next
        // start.
        assertTrue(new PreferenceStore(app).getValue("currentTripsTemp").contains(pnr));
        Robolectric.buildActivity(MainActivity.class).setup(); // with a trip running, the start goes to the current trips
        next(TripqueueActivity.class);
    }

    @Test
    public void bookingWithoutADropAsksForTheDropAndGoesOn() {
        BookingActivity booking = openBooking();
        // Without a drop, the estimate only shows a snackbar and stays on the screen.
        booking.findViewById(R.id.showCurrentTripEstimate).performClick();
        assertEquals(booking.getString(R.string.select_drop_place), snackbarText());

        booking.findViewById(R.id.saveBooking).performClick();
        Intent pick = next(LocationPickerActivity.class);
        // The flag in postData tells the picker that the pick came from a booking submit, so Book
        // now resumes after the drop is chosen.
        assertTrue(pick.getStringExtra("postData").contains("\"triggeredOnBkingSubmit\":\"1\""));
        pickDrop(pick, DROP);
        // No second click on saveBooking is made; the confirmation must appear on its own.
        Robolectric.buildActivity(BookingActivity.class, next(BookingActivity.class)).setup(); // Book now goes on by itself
        waitForDialog(R.id.tripBookingConfirmation);
    }

    @Test
    public void aBookingLostOnTheNetworkCanBeSentAgain() {
        BookingActivity booking = setDrop(openBooking(), DROP);
        booking.findViewById(R.id.saveBooking).performClick();
        Dialog preview = waitForDialog(R.id.tripBookingConfirmation);
        // The base URL now points at a path the server does not handle, so the confirm request
        // fails.
        TaxiApplication.serverUrl = server.baseUrl() + "nothing";
        ((AlertDialog) preview).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The failure shows a retry toast, and the save button is enabled again so the same
        // booking can be sent once more.
        TestSupport.waitFor("toast", () -> app.getString(R.string.unabletoprocess_retry).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(booking.findViewById(R.id.saveBooking).isEnabled());
    }

    @Test
    public void bookLaterOnlyWithinTheAllowedWindow() throws Exception {
        BookingActivity booking = setDrop(openBooking(), DROP);
        booking.findViewById(R.id.saveBookingLater).performClick();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        Calendar earliest = Calendar.getInstance();
        // Earliest allowed pickup is now plus thirty minutes; the picker is set to midnight of
        // that day to land before it.
        earliest.add(Calendar.MINUTE, 30);
        TestSupport.setPickerTime(picker, earliest, 0, 0); // the first allowed day at midnight: before now + 30 min
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A rejected time shows a snackbar and leaves the picker open for another choice.
        assertEquals(booking.getString(R.string.selectedtimeislessthanallowed), snackbarText());
        assertTrue(picker.isShowing());

        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        // Tomorrow at 10:05 is past the earliest time and falls in the day shift.
        TestSupport.setPickerTime(picker, tomorrow, 10, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Dialog preview = waitForDialog(R.id.tripBookingConfirmation);
        assertEquals("Day Time", text(preview, R.id.tripPeriod_val));
        assertTrue(preview.findViewById(R.id.totalTripAmt_val).isShown());
        // Only the end of the start time is checked, so the date format before it is free.
        assertTrue(text(preview, R.id.tripStartTime_val), text(preview, R.id.tripStartTime_val).endsWith("10:05 AM"));
        String pnr = confirm(preview);
        JSONObject sent = server.booking(pnr).getJSONObject("sent");
        assertEquals("later", sent.getString("booking_schedule"));
        // The server stores the requested time as "yyyy/MM/dd HH:mm:ss", so the expected value is
        // built from tomorrow's date in that form.
        assertEquals(new java.text.SimpleDateFormat("yyyy/MM/dd").format(tomorrow.getTime()) + " 10:05:00", server.booking(pnr).getString("requested_pickup_time"));
    }

    @Test
    public void bookForAnotherNumberSendsItAsTheFollowupMobile() throws Exception {
        BookingActivity booking = setDrop(openBooking(), DROP);
        withText(booking.getWindow().getDecorView(), booking.getString(R.string.bookforothers)).performClick();
        EditText mobile = BaseActivity.alertDialog.findViewById(R.id.bookForOtrMobile);
        // Five digits are rejected with a snackbar, and the dialog keeps its text for correction.
        mobile.setText("98422");
        BaseActivity.alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(booking.getString(R.string.enter_valid_cust_mobile), snackbarText());
        mobile.setText("9842233445");
        BaseActivity.alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(View.VISIBLE, booking.findViewById(R.id.followupLayout).getVisibility());
        // The number is shown in two groups of five with a trailing space; the server still gets
        // the ten plain digits.
        assertEquals("98422 33445 ", ((TextView) booking.findViewById(R.id.bookingFollowup)).getText().toString());

        booking.findViewById(R.id.saveBookingLater).performClick(); // for later: the picker starts at the earliest time allowed
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String pnr = confirm(waitForDialog(R.id.tripBookingConfirmation));
        JSONObject sent = server.booking(pnr).getJSONObject("sent");
        assertEquals("9842233445", sent.getString("followup_mobile"));
        assertEquals("later", sent.getString("booking_schedule"));
    }

    @Test
    public void noVehicleBusyVehiclesAndTheCooldownAfterACancel() throws Exception {
        BookingActivity booking = openBooking();
        drag(new LatLng(10.7828, 79.1318)); // Thanjavur has no omni
        // The drop here is 5 km north of the new pickup at the same longitude.
        booking = setDrop(booking, new LatLng(10.8278, 79.1318));
        // The fourth box is the category this branch does not have.
        booking.findViewById(R.id.prifMod_4).performClick();
        booking.findViewById(R.id.saveBooking).performClick();
        // waitForAlert finds the dialog by its message.
        AlertDialog none = waitForAlert(booking.getString(R.string.vehicles_not_available));
        assertFalse(none.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility() == View.VISIBLE); // no "continue"
        none.getButton(DialogInterface.BUTTON_NEUTRAL).performClick(); // Cancel: an apology, then the booking screen again
        // Lets the apology dialog appear before its Done button is pressed.
        TestSupport.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        server.placeVehicle(204, 10.8625, 78.6896); // the only omni of branch 1, 7 km away
        // setDrop is given the relaunched booking screen, because Cancel reopened it.
        booking = setDrop(booking(next(BookingActivity.class)), DROP);
        booking.findViewById(R.id.prifMod_4).performClick();
        booking.findViewById(R.id.saveBooking).performClick();
        // The busy message is formatted with an empty argument and cut at the double space,
        // leaving only the fixed opening to match against.
        AlertDialog busy = waitForAlert(booking.getString(R.string.vehicles_busy_maytake_time, "").split("  ")[0]);
        busy.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // Continue booking
        String pnr = confirm(waitForDialog(R.id.tripBookingConfirmation));
        // The category sent is the one shown in the server's record, read back by PNR.
        assertEquals("1", server.booking(pnr).getJSONObject("sent").getString("vehiclecategory_id_preffered"));

        // A fresh cancellation puts the customer in a waiting period before the next booking.
        server.setBookingStatus(pnr, "cancelled");
        booking = openBooking();
        booking.findViewById(R.id.saveBooking).performClick();
        // The waiting-period message has 10 filled in and is shown in the shared alert's container
        // view.
        assertEquals(booking.getString(R.string.unabletobook_withinsmtimeofcncl, "10"), text(BaseActivity.alertDialog, R.id.container_id));
        // In that alert, the positive button dials the same call-centre number used for unserved
        // areas.
        BaseActivity.alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // Call to book
        assertEquals("tel:04312414141", shadowOf(app).getNextStartedActivity().getData().toString());
    }

    @Test
    public void fareRules() throws Exception {
        BookingActivity booking = setDrop(openBooking(), DROP);
        // The estimate is opened once so the app loads and stores the tariff that the direct
        // calculations below rely on.
        booking.findViewById(R.id.showCurrentTripEstimate).performClick(); // the app fetches the tariff
        waitForDialog(R.id.tripEstimateParent).dismiss();
        // hatchback (category 2) local: day 120 for 4 km + 14/km, AC 140 + 16/km, night 140 + 16/km; night 22:00-06:00
        Map<String, String> day = fare(booking, "2", "no", "5", "12", "2030/01/10 10:00:00");
        // 5 km by day: 120 for the first 4 km plus 1 km at 14 gives 134.
        assertEquals("Day Time", day.get("trip_period"));
        assertEquals("134.0", day.get("total_amount"));
        // 23:00 falls within 22:00-06:00, so the night tariff applies: 140 + 1 km * 16 = 156.
        assertEquals("Night Time", fare(booking, "2", "no", "5", "12", "2030/01/10 23:00:00").get("trip_period"));
        assertEquals("156.0", fare(booking, "2", "no", "5", "12", "2030/01/10 23:00:00").get("total_amount"));
        // Starting at 21:50 for 40 minutes, 10 minutes are by day, so a quarter of the 20 km (5
        // km) is charged by day and 15 km at the night rate.
        Map<String, String> split = fare(booking, "2", "no", "20", "40", "2030/01/10 21:50:00"); // 10 of 40 minutes by day
        assertEquals("Day + Night", split.get("trip_period"));
        assertEquals("374.0", split.get("total_amount")); // 120 + (5 - 4) * 14 + 15 * 16
        Map<String, String> shortTrip = fare(booking, "2", "no", "3", "8", "2030/01/10 10:00:00");
        assertEquals("120.0", shortTrip.get("total_amount")); // the minimum covers the first 4 km
        // With AC by day the hatchback uses 140 + 1 km * 16, the same amount as the night fare.
        Map<String, String> ac = fare(booking, "2", "yes", "5", "12", "2030/01/10 10:00:00");
        assertEquals("156.0", ac.get("total_amount"));
        assertEquals("Hatchback - AC", ac.get("preff_model"));
        // beyond 12 km to a D zone it is an outstation package: empty km back, waiting beyond the allowed hours
        BaseActivity.bookingParams.put("bk_to_latlng", "10.7828,79.1318");
        Map<String, String> outer = fare(booking, "2", "no", "55", "300", "2030/01/10 10:00:00");
        assertEquals("outer_package", outer.get("tariffTypeFinal"));
        // The 55 km trip counts twice for the empty km back, giving 110 km, which allows 8 hours.
        assertEquals("480.0", outer.get("timeToBetaken")); // 110 km: 8 hours
        assertEquals("120.0", outer.get("adds_time_used")); // 600 - 480 minutes at 100 per hour
        assertEquals("1580.0", outer.get("total_amount")); // 1300 + 10 km * 13 + 200 - (110 - 100) * 5
    }

    // ------------------------------------------------------------------ helpers

    /** BookingFareCalculator as showFareEstimate calls it, for the pickup and drop on the screen. */
    private Map<String, String> fare(BookingActivity booking, String box, String ac, String km, String minutes, String start) {
        // A copy, so the box, AC and schedule set here never leak into BaseActivity.bookingParams
        // for later steps.
        HashMap<String, String> data = new HashMap<>(BaseActivity.bookingParams);
        data.put("selPrifRfId", box);
        data.put("tempCategorySel", box);
        data.put("ac", ac);
        // The key is spelt as the calculator reads it. It is set to later so the period depends on
        // the start argument rather than the clock.
        data.put("booking_schadule", "later");
        // The estimate layout is inflated with no parent, only to give calculateFare the form it
        // fills in.
        View form = booking.getLayoutInflater().inflate(R.layout.pop_trip_fare_estim, null);
        // Distance and minutes go in as strings; the two other arrays are "-1" pairs in every call
        // here.
        return new BookingFareCalculator().calculateFare(booking, form, new String[]{km, minutes}, new String[]{"-1", "-1"},
                new String[]{"-1", "-1"}, data, "local", start);
    }

    /** Opens the picker from the drop field, picks the place there and comes back. */
    private BookingActivity setDrop(BookingActivity booking, LatLng drop) {
        // The drop field starts LocationPickerActivity, and its Intent is taken from the start
        // queue.
        booking.findViewById(R.id.relLayoutToPlace).performClick();
        pickDrop(next(LocationPickerActivity.class), drop);
        // Picking starts BookingActivity again. Callers must go on with this returned instance,
        // not the one they passed in.
        return booking(next(BookingActivity.class));
    }

    private void drag(LatLng to) {
        // Moves the shared map's camera as a user drag would.
        BookingActivity2.map.simulateDrag(to);
        // The pickup and bottom bar are updated by posted work, so the looper is run before any
        // assertion.
        TestSupport.idle();
    }

    private static List<Marker> cars() {
        return BookingActivity2.map.getMarkers().stream()
                .filter(m -> m.getIcon() != null && m.getIcon().resourceId == R.drawable.blue_car_top).collect(Collectors.toList());
    }

    private static void assertBottomBar(BookingActivity booking, int message, int button) {
        // In the error state the error bar is shown with the given message and button text, and
        // the booking bar is gone.
        assertEquals(View.VISIBLE, booking.findViewById(R.id.pageBottomErrorLayout).getVisibility());
        assertEquals(booking.getString(message), ((TextView) booking.findViewById(R.id.textInBottomError)).getText().toString());
        assertEquals(booking.getString(button), ((TextView) booking.findViewById(R.id.buttonInBottomError)).getText().toString());
        assertEquals(View.GONE, booking.findViewById(R.id.bookingBottomLayout).getVisibility());
    }

    private static String text(Dialog dialog, int id) {
        return TestSupport.text(dialog.findViewById(id));
    }
}
