/*
 * Robolectric tests of outstation (beyond the city) and package (rental and drop) bookings, from
 * the city booking screen to the booking the backend records. TestSupport.bookingStart returns the
 * BackendServer for each test. Its booking(...) returns the stored booking as JSON, with the
 * fields the app posted under "sent". Outstation tests reach BookingouterActivity through
 * toOutstation, choose a model in the picker that opens by itself, set times with setTime, and
 * check the displayed fare and the preview against worked tariff sums. fare() calls
 * BookingFareCalculator directly to test single rules, after setting the trip kind and return time
 * on the screen, since the calculator reads both from its view.
 */
package in.ralrerix.saravanacalltaxi;

import static in.ralrerix.saravanacalltaxi.TestSupport.confirm;
import static in.ralrerix.saravanacalltaxi.TestSupport.next;
import static in.ralrerix.saravanacalltaxi.TestSupport.openBooking;
import static in.ralrerix.saravanacalltaxi.TestSupport.pickDrop;
import static in.ralrerix.saravanacalltaxi.TestSupport.snackbarText;
import static in.ralrerix.saravanacalltaxi.TestSupport.text;
import static in.ralrerix.saravanacalltaxi.TestSupport.waitForDialog;
import static in.ralrerix.saravanacalltaxi.TestSupport.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import backend.BackendServer;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.navigation.NavigationView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/** Outstation and package (rental) bookings, against the backend replacement and the map stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class OuterPackageBookingTest {
    /**
     * Kept as a "lat,lng" string because it is passed to fare() as the pickup and compared with
     * stored strings, such as a package's to_latlong.
     */
    static final String HERE = "10.7985,78.68"; // the device's fix: Central Bus Stand, Trichy, branch 1, zone A
    static final LatLng KUMBAKONAM = new LatLng(10.9617, 79.3881); // zone D of branch 1: 79.42 km, 107.3 min by the map service
    static final LatLng THANJAVUR = new LatLng(10.7828, 79.1318); // Big Temple, zone A of branch 2

    Application app;
    /**
     * Each test's backend, read after confirmation to check what was booked and sent.
     */
    BackendServer server;

    @Before
    public void setUp() {
        System.setProperty("robolectric.useRealSpinnerSelection", "true"); // spinners report a selection after layout, as on a device
        // The property must be set before any activity inflates a spinner, so it comes ahead of
        // bookingStart.
        server = TestSupport.bookingStart();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // Clearing the property keeps real spinner selection from reaching other test classes run
        // in the same process.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    @Test
    public void outstationRoundTripWithTheModelPickedGetsAPnr() throws Exception {
        BookingouterActivity outer = toOutstation(KUMBAKONAM);
        // Dismissing the picker leaves the screen with no model and no fare, so save must refuse.
        BaseActivity.alertDialog.dismiss(); // the model picker opens by itself; saving without a model asks for one
        outer.findViewById(R.id.saveBooking).performClick();
        assertEquals(outer.getString(R.string.select_preff_model), snackbarText());
        pickModel(outer, "Dzire"); // the picker is open again
        // A round trip doubles the one-way distance: 2 x 79.423 km is shown as 158.85 km. The
        // return-time row also appears.
        outer.findViewById(R.id.trip_upanddown).performClick();
        TestSupport.idle();
        assertEquals(View.VISIBLE, outer.findViewById(R.id.dropTime_prnt).getVisibility());
        assertEquals("158.85 km", text(outer.findViewById(R.id.totalDistance_val)));
        // sedan up and down 100-250 km: 2900, and 58.85 km beyond the 100 km at 12; no return charge or drop discount
        assertEquals("₹ 3,606.00 (approx.)", text(outer.findViewById(R.id.totalTripAmt_val)));
        // The rows are hidden through row(), the fare row above each value view.
        assertEquals(View.GONE, row(outer.findViewById(R.id.returnChargeAmt_val)).getVisibility());
        assertEquals(View.GONE, row(outer.findViewById(R.id.cdropDiscountAmt_val)).getVisibility());

        outer.findViewById(R.id.saveBooking).performClick();
        Dialog preview = waitForDialog(R.id.tripBookingConfirmation);
        // The preview repeats the total, 2900 + 58.85 x 12 = 3606.2, which is shown as 3,606.00.
        assertEquals("₹ 3,606.00 (approx.)", text(preview.findViewById(R.id.totalTripAmt_val))); // as on the screen
        assertTrue(preview.findViewById(R.id.totalTripAmt_val).isShown());
        // confirm(preview) confirms the booking, and its result selects the stored booking. The
        // model is stored by name but posted as an id.
        JSONObject booked = server.booking(confirm(preview));
        assertEquals("Dzire", booked.getString("pref_veh_model"));
        assertEquals("outer_package", booked.getString("tariff_type"));
        assertEquals("10.9617,79.3881", booked.getString("to_latlong"));
        assertEquals("31", booked.getJSONObject("sent").getString("vehiclemodel_id_preffered"));
        // The pickup is still "now" because no time was chosen.
        assertEquals("now", booked.getJSONObject("sent").getString("booking_schedule"));
    }

    @Test
    public void outstationOneWayLaterWithAnotherModelAtItsOwnFare() throws Exception {
        BookingouterActivity outer = toOutstation(KUMBAKONAM);
        pickModel(outer, "Swift");
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        setTime(outer, R.id.bookingRequestedDateTime, tomorrow, 10, 5);
        // hatchback: 1300 for 100 km, the empty 58.85 km back at the 13/km slab rate, less 5/km beyond 100 km into zone D
        assertEquals("₹ 1,770.00 (approx.)", text(outer.findViewById(R.id.totalTripAmt_val)));
        // Return charge: 58.85 km x 13 = 765.05, shown as 765.00. Drop discount: the 58.85 km
        // beyond 100 counted as 59 km x 5 = 295. So 1300 + 765 - 295 = 1770.
        assertEquals("₹ 765.00", text(outer.findViewById(R.id.returnChargeAmt_val)));
        assertEquals("₹ 295.00", text(outer.findViewById(R.id.cdropDiscountAmt_val)));

        outer.findViewById(R.id.saveBooking).performClick();
        Dialog preview = waitForDialog(R.id.tripBookingConfirmation);
        assertEquals("₹ 1,770.00 (approx.)", text(preview.findViewById(R.id.totalTripAmt_val)));
        JSONObject booked = server.booking(confirm(preview));
        assertEquals("Swift", booked.getString("pref_veh_model"));
        // Choosing a pickup time switches the schedule to "later".
        assertEquals("later", booked.getJSONObject("sent").getString("booking_schedule"));
        // The pickup goes out as yyyy/MM/dd HH:mm:ss, with seconds always zero.
        assertEquals(new SimpleDateFormat("yyyy/MM/dd").format(tomorrow.getTime()) + " 10:05:00", booked.getString("requested_pickup_time"));
    }

    @Test
    public void roundTripAndReturnTimeChosenBeforeAnyModel() {
        BookingouterActivity outer = toOutstation(KUMBAKONAM);
        BaseActivity.alertDialog.dismiss(); // the model picker closed without a model: no distance yet
        outer.findViewById(R.id.trip_upanddown).performClick();
        TestSupport.idle();
        assertEquals(View.VISIBLE, outer.findViewById(R.id.dropTime_prnt).getVisibility());
        // The hidden return field is filled even with no model chosen.
        assertFalse(text(outer.findViewById(R.id.bookingReturnDateTimeHdn)).isEmpty()); // the earliest return, the trip time unknown
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, 1);
        setTime(outer, R.id.bookingReturnDateTime, day, 18, 0);

        // Editing the drop goes through the picker and back to a rebuilt outstation screen, which
        // opens the model picker again.
        outer.findViewById(R.id.editTo).performClick(); // back from the place picker, still no model and no distance
        pickDrop(next(LocationPickerActivity.class), KUMBAKONAM);
        // next returns the intent the picker started. Building it stands for returning to the
        // outstation screen.
        BookingouterActivity back = Robolectric.buildActivity(BookingouterActivity.class, next(BookingouterActivity.class)).setup().get();
        waitForDialog(R.id.container_id);
        BaseActivity.alertDialog.dismiss();
        // Closing the return picker unused must not clear the return chosen before.
        back.findViewById(R.id.bookingReturnDateTime).performClick(); // the return picker opens, and closes unused
        ShadowDialog.getLatestDialog().dismiss();
        setTime(back, R.id.bookingRequestedDateTime, day, 10, 5);
        // The return chosen before the place edit survives the rebuild and a later pickup that is
        // still before it.
        assertEquals(new SimpleDateFormat("yyyy/MM/dd").format(day.getTime()) + " 18:00", text(back.findViewById(R.id.bookingReturnDateTimeHdn)));
    }

    @Test
    public void theReturnStaysAtLeastTheTripAfterThePickupAndSurvivesAPlaceEdit() {
        BookingouterActivity outer = toOutstation(KUMBAKONAM);
        pickModel(outer, "Swift");
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, 1);
        String date = new SimpleDateFormat("yyyy/MM/dd").format(day.getTime());
        setTime(outer, R.id.bookingRequestedDateTime, day, 10, 5);
        outer.findViewById(R.id.trip_upanddown).performClick();
        // The earliest return is the pickup plus twice the trip time, 215 minutes: 10:05 gives
        // 13:40, and 12:00 below gives 15:35. The round-trip fare is 1300 + 765 = 2065, with no
        // drop discount.
        assertEquals(date + " 13:40", text(outer.findViewById(R.id.bookingReturnDateTimeHdn))); // 2 x 107 minutes after the pickup
        assertEquals("₹ 2,065.00 (approx.)", text(outer.findViewById(R.id.totalTripAmt_val)));

        // A return earlier than that minimum is refused with a snackbar, and its picker stays open
        // until dismissed.
        setTime(outer, R.id.bookingReturnDateTime, day, 11, 0);
        assertEquals(outer.getString(R.string.selectedtimeislessthanallowed), snackbarText());
        ShadowDialog.getLatestDialog().dismiss();
        setTime(outer, R.id.bookingRequestedDateTime, day, 12, 0); // a later pickup moves the return on
        assertEquals(date + " 15:35", text(outer.findViewById(R.id.bookingReturnDateTimeHdn)));
        day.add(Calendar.DATE, 2);
        setTime(outer, R.id.bookingReturnDateTime, day, 20, 40); // 3400 minutes: waiting beyond 8 hours and two half days of halt
        assertEquals("₹ 600.00", text(outer.findViewById(R.id.haltAmt_val)));
        assertTrue(outer.findViewById(R.id.haltAmt_val).isShown());
        // Waiting: 3400 - 480 = 2920 minutes, 48.67 hours at 100/h, about 4867. Adding 2065 and
        // the 600 halt gives 7532.
        assertEquals("₹ 7,532.00 (approx.)", text(outer.findViewById(R.id.totalTripAmt_val)));

        outer.findViewById(R.id.editTo).performClick(); // the picker and back keep both times and the fare
        pickDrop(next(LocationPickerActivity.class), KUMBAKONAM);
        BookingouterActivity back = Robolectric.buildActivity(BookingouterActivity.class, next(BookingouterActivity.class)).setup().get();
        // The rebuilt screen recalculates from the kept times. Waiting for the progress dialog to
        // go avoids reading a total in the middle of the request.
        TestSupport.waitFor("fare", () -> TaxiApplication.progressDialog == null);
        assertEquals(new SimpleDateFormat("yyyy/MM/dd").format(day.getTime()) + " 20:40", text(back.findViewById(R.id.bookingReturnDateTimeHdn)));
        assertEquals("₹ 7,532.00 (approx.)", text(back.findViewById(R.id.totalTripAmt_val)));

        // the tariff structure opens on the outstation tab and loads the categories the picker left uncached (D4)
        View others = withText(back.getWindow().getDecorView(), back.getString(R.string.bookforothers));
        ((ViewGroup) others.getParent()).getChildAt(0).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The tariff item is in the popup of the view just before the "book for others" text.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.book_showtariffdata));
        Dialog tariff = BaseActivity.alertDialog;
        assertTrue(((RadioButton) tariff.findViewById(R.id.tariffStruct_outer)).isChecked());
        Spinner categories = tariff.findViewById(R.id.vehmodels_spinner);
        // The categories come from a request, so the test waits for all six before selecting one.
        TestSupport.waitFor("categories", () -> categories.getCount() == 6);
        categories.setSelection(3); // sedan
        ((Spinner) tariff.findViewById(R.id.distance_spinner)).setSelection(9); // 100 km
        TestSupport.idle();
        // Sedan at 100 km shows the up-and-down minimum and its free hours.
        assertEquals("₹ 2,900.00", text(tariff.findViewById(R.id.tripAmtVal))); // the up-and-down minimum of 100-250 km
        assertEquals("4.0 Hrs", text(tariff.findViewById(R.id.freeHoursVal)));
    }

    @Test
    public void outstationFareRules() throws Exception {
        BookingouterActivity outer = toOutstation(KUMBAKONAM);
        pickModel(outer, "Swift"); // the app fetches the tariff
        // far and minutes are the map figures for the Kumbakonam drop. Each call below gives the
        // calculator its own category, ends, trip kind and return.
        String far = "79.423", minutes = "107.3", kumbakonam = "10.9617,79.3881";
        // within strictLocalKm (12) the city tariff applies: hatchback 120 for 4 km + 14/km
        Map<String, String> city = fare(outer, "2", HERE, "10.8435,78.68", false, "5", "12", "");
        assertEquals("local", city.get("tariffTypeFinal"));
        // 120 for the first 4 km plus 1 km x 14 makes 134 for a 5 km trip.
        assertEquals("134.0", city.get("total_amount"));
        // zone D one way: the km back count; sedan drop-only 151-200 km: 2400, 58.85 km beyond 100 at 12, less 59 km * 5
        Map<String, String> sedan = fare(outer, "3", HERE, kumbakonam, false, far, minutes, "");
        assertEquals("outer_package", sedan.get("tariffTypeFinal"));
        assertEquals("2400.0", sedan.get("min_amt"));
        // 295 is 59 km x 5, the 58.85 km beyond 100 counted as a whole 59.
        assertEquals("295.0", sedan.get("dropAtcDiscount"));
        // 2400 + 58.85 x 12 = 3106.2, less 295, gives 2811.
        assertEquals("2811.0", sedan.get("total_amount"));
        // a one-way trip short of the 100 km gives no negative drop discount: the sedan minimum
        assertEquals("1500.0", fare(outer, "3", HERE, "10.7828,79.1318", false, "49.38", "71", "").get("total_amount"));
        // a zone B pickup pays the boundary charge (the lower one: the screen has no distance to the centre)
        assertEquals("100.0", fare(outer, "2", "10.923,78.742", kumbakonam, false, far, minutes, "").get("boundary_charge"));
        // a drop in the hills (Kolli Hills) adds their charge
        Map<String, String> hills = fare(outer, "2", HERE, "11.25,78.35", true, "62", "90", "");
        assertEquals("500.0", hills.get("hillsCharg"));
        // The 62 km are doubled for the round trip to 124, so 24 km beyond the first 100 are
        // charged.
        assertEquals("2112.0", hills.get("total_amount")); // 1300 + 24 km * 13 + 500, no drop discount on a round trip
        // beyond 24 hours: 300 a day and 150 for each further half day; waiting beyond the allowed 8 hours at 100/h
        Map<String, String> halt = fare(outer, "2", HERE, kumbakonam, true, far, minutes, "2030/01/12 22:00");
        // The fixed pickup in fare() is 2030/01/10 10:00, so this return is 60 hours, or 3600
        // minutes, later.
        assertEquals("750.0", halt.get("haltCharg"));
        assertEquals("3120.0", halt.get("adds_time_used")); // 3600 - 480 minutes
        // The waiting of 3120 minutes is 52 hours at 100/h, which is 5200.
        assertEquals("8015.0", halt.get("total_amount")); // 2065 + 5200 + 750
        // SUV: an offer of 5 percent, after the drop discount
        Map<String, String> suv = fare(outer, "4", HERE, kumbakonam, false, far, minutes, "");
        // 5 % of 2747 (3042 - 295) is 137.35, taken as 137, and 2747 - 137 = 2610.
        assertEquals("137.0", suv.get("offerDiscount"));
        assertEquals("2610.0", suv.get("total_amount")); // 2100 + 58.85 * 16 = 3042, less 295, less 5 %
        // a branch with no per-km charge for C ends still charges a B end
        PreferenceStore prefs = new PreferenceStore(app);
        // Branch settings are stored as one JSON string. Blanking c_boundaryKmCharge by text
        // replacement shows that the zone B charge does not depend on it.
        prefs.saveValue("branch_data", prefs.getValue("branch_data").replace("\"c_boundaryKmCharge\":\"15\"", "\"c_boundaryKmCharge\":\"\""));
        assertEquals("100.0", fare(outer, "2", "10.923,78.742", kumbakonam, false, far, minutes, "").get("boundary_charge"));
    }

    @Test
    public void packageFromTheCityBranchGetsAPnr() throws Exception {
        BookingActivity booking = openBooking();
        booking.findViewById(R.id.prifMod_1).performClick(); // a sedan chosen for the city is no package choice
        TestSupport.idle();
        // The package button shows after a city model is chosen.
        assertTrue(booking.findViewById(R.id.localPackage).isShown());
        booking.findViewById(R.id.localPackage).performClick();
        BookingpackageActivity pkg = Robolectric.buildActivity(BookingpackageActivity.class, next(BookingpackageActivity.class)).setup().get();
        TestSupport.idle();
        // The branch spinner starts on the pickup's branch.
        assertEquals("Tiruchirappalli", ((Spinner) pkg.findViewById(R.id.brancheslist)).getSelectedItem());
        pkg.findViewById(R.id.saveBooking).performClick();
        // Saving with no package ticked gives a snackbar instead of a preview.
        assertEquals(pkg.getString(R.string.select_rntlpkg), snackbarText());

        // Package rows are tagged "trftypckbx_" plus an id. text() joins the row's texts, so
        // category, price, extra-km and extra-hour rates run together.
        View sedan8h = pkg.findViewById(R.id.fav_location_locslo).findViewWithTag("trftypckbx_123");
        assertEquals("Sedan₹ 2,000₹ 13 / extra km₹ 150 / extra hour", text(sedan8h));
        sedan8h.performClick();
        pkg.findViewById(R.id.saveBooking).performClick();
        Dialog preview = waitForDialog(R.id.tripBookingConfirmation);
        assertEquals("8 Hrs / 80 Km", text(preview.findViewById(R.id.prefPackageVal)));
        assertEquals("₹ 2,000.00", text(preview.findViewById(R.id.pkageamt_val))); // the price of the list
        assertEquals("8 Hrs", text(preview.findViewById(R.id.allowedtime_val)));
        // A package preview shows the package amount alone, with no estimated total.
        assertFalse(preview.findViewById(R.id.totalTripAmt_val).isShown()); // the package amount only, no estimated total
        JSONObject booked = server.booking(confirm(preview));
        JSONObject sent = booked.getJSONObject("sent");
        assertEquals("3", sent.getString("vehiclecategory_id_preffered"));
        assertEquals("12", sent.getString("tarifftype_id"));
        assertEquals("local_package", booked.getString("tariff_type"));
        assertEquals("1", booked.getString("branches_id"));
        // A rental's drop is set to its pickup.
        assertEquals(HERE, booked.getString("to_latlong")); // the trip ends where it starts
    }

    @Test
    public void packageFromAnotherBranchWithTheSpinnersReloadingTheTariffs() throws Exception {
        BookingActivity booking = openBooking();
        // Dragging the city map to Thanjavur puts the pickup in branch 2 before the package screen
        // opens.
        BookingActivity2.map.simulateDrag(THANJAVUR);
        TestSupport.idle();
        booking.findViewById(R.id.localPackage).performClick();
        BookingpackageActivity pkg = Robolectric.buildActivity(BookingpackageActivity.class, next(BookingpackageActivity.class)).setup().get();
        TestSupport.idle();
        Spinner branches = pkg.findViewById(R.id.brancheslist);
        assertEquals("Thanjavur", branches.getSelectedItem());
        // The label stored under 11 in BaseActivity.idToLabel holds the branch of the loaded
        // tariffs.
        assertTrue(BaseActivity.idToLabel.get(11).contains("\"branches_id\":\"2\""));

        ((Spinner) pkg.findViewById(R.id.packagetypelist)).setSelection(1); // drop packages
        // A new package type is loaded from the server, so the test waits for the drop list's
        // text.
        TestSupport.waitFor("drop packages", () -> text(pkg.findViewById(R.id.fav_location_locslo)).startsWith("Airport / Railway drop"));
        branches.setSelection(0);
        // Each branch change reloads the tariffs. The wait checks that the label under 21 names
        // the branch just chosen.
        TestSupport.waitFor("Trichy", () -> BaseActivity.idToLabel.get(21).contains("\"branches_id\":\"1\""));
        branches.setSelection(1);
        TestSupport.waitFor("Thanjavur", () -> BaseActivity.idToLabel.get(21).contains("\"branches_id\":\"2\""));

        pkg.findViewById(R.id.fav_location_locslo).findViewWithTag("trftypckbx_212").performClick(); // hatchback
        pkg.findViewById(R.id.saveBooking).performClick();
        Dialog preview = waitForDialog(R.id.tripBookingConfirmation);
        assertEquals("Airport / Railway drop", text(preview.findViewById(R.id.prefPackageVal)));
        assertEquals("₹ 350.00", text(preview.findViewById(R.id.pkageamt_val)));
        JSONObject booked = server.booking(confirm(preview));
        assertEquals("2", booked.getString("branches_id"));
        assertEquals("21", booked.getString("tarifftype_id"));
        assertEquals("drop_package", booked.getString("tariff_type"));
        // The ticked row's category is posted as the preferred category.
        assertEquals("2", booked.getJSONObject("sent").getString("vehiclecategory_id_preffered"));
    }

    @Test
    public void aRentalPickupClearedOnThePickerIsAskedFor() {
        openBooking().findViewById(R.id.localPackage).performClick();
        BookingpackageActivity pkg = Robolectric.buildActivity(BookingpackageActivity.class, next(BookingpackageActivity.class)).setup().get();
        ((ViewGroup) pkg.findViewById(R.id.fromplace_name).getParent()).getChildAt(1).performClick(); // edit the pickup
        // The pickup edit opens LocationPickerActivity, built here from the started intent.
        LocationPickerActivity picker = Robolectric.buildActivity(LocationPickerActivity.class, next(LocationPickerActivity.class)).setup().get();
        TestSupport.idle();
        picker.findViewById(R.id.clearFrom).performClick();
        picker.findViewById(R.id.saveBooking).performClick();
        // With the pickup cleared, the picker refuses to save.
        assertEquals(picker.getString(R.string.select_valid_location), snackbarText());
    }

    @Test
    public void rentalWithThePickupClearedThenAnotherPackageTypeAfterATick() {
        BookingActivity booking = openBooking();
        booking.findViewById(R.id.localPackage).performClick();
        // The intent is taken while the pickup still has a branch. It is reused below to open the
        // package screen after the booking screen has lost its pickup.
        Intent open = next(BookingpackageActivity.class); // the pickup's branch is known now
        booking.findViewById(R.id.clearFrom).performClick();
        booking.findViewById(R.id.localPackage).performClick();
        // With no pickup, the package button shows the out-of-area dialog instead of opening the
        // screen.
        assertEquals(booking.getString(R.string.pickup_locis_outof_local_service_callus), text(BaseActivity.alertDialog.findViewById(R.id.container_id)));

        BookingpackageActivity pkg = Robolectric.buildActivity(BookingpackageActivity.class, open).setup().get();
        TestSupport.idle();
        pkg.findViewById(R.id.fav_location_locslo).findViewWithTag("trftypckbx_123").performClick(); // sedan 8 hours
        ((Spinner) pkg.findViewById(R.id.packagetypelist)).setSelection(1); // drop packages: no row 123
        TestSupport.waitFor("drop packages", () -> text(pkg.findViewById(R.id.fav_location_locslo)).startsWith("Airport / Railway drop"));
        // A tick from the rental list does not count in the drop list, which has no row 123, so
        // save asks for a package again.
        pkg.findViewById(R.id.saveBooking).performClick(); // the rental ticked before is no choice in this list
        assertEquals(pkg.getString(R.string.select_rntlpkg), snackbarText());
        View drop = pkg.findViewById(R.id.fav_location_locslo).findViewWithTag("trftypckbx_212");
        drop.performClick();
        // A row click ticks the row's own checkbox.
        assertTrue(((CheckBox) drop.findViewById(R.id.rowcheckbox)).isChecked());
    }

    @Test
    public void rentalOutsideTheCityAsksToCallAndThePackageScreenLeavesForTheBookingScreen() {
        BookingActivity booking = openBooking();
        BookingActivity2.map.simulateDrag(new LatLng(10.923, 78.742)); // Samayapuram: zone B, outside the city area
        TestSupport.idle();
        booking.findViewById(R.id.localPackage).performClick();
        assertEquals(booking.getString(R.string.pickup_locis_outof_local_service_callus), text(BaseActivity.alertDialog.findViewById(R.id.container_id)));
        // The positive button dials: the next started activity carries a tel: URI.
        BaseActivity.alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("tel:04312414141", shadowOf(app).getNextStartedActivity().getData().toString());

        BookingActivity2.map.simulateDrag(new LatLng(10.7985, 78.68));
        TestSupport.idle();
        booking.findViewById(R.id.localPackage).performClick();
        Intent open = next(BookingpackageActivity.class);
        BookingpackageActivity pkg = Robolectric.buildActivity(BookingpackageActivity.class, open).setup().get();
        ((Toolbar) pkg.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.reload_tool, 0);
        // The toolbar's reload action leaves for the booking screen. The package screen is then
        // built again from the same intent to check the back press.
        next(BookingActivity.class);
        pkg = Robolectric.buildActivity(BookingpackageActivity.class, open).setup().get();
        pkg.onBackPressed(); // leaving asks first, then opens the booking screen
        BaseActivity.alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        next(BookingActivity.class);
        ((NavigationView) pkg.findViewById(R.id.navigationView)).getHeaderView(0).findViewById(R.id.languagePickeronHdr).performClick();
        // The language picker in the drawer header stores "ta" and restarts on the booking screen.
        next(BookingActivity.class);
        assertEquals("ta", new PreferenceStore(app).getValue("selected_app_language"));
    }

    // ------------------------------------------------------------------ helpers

    /** BookingFareCalculator as the outstation screen calls it, with the trip kind and return time on the screen. */
    private Map<String, String> fare(BookingouterActivity outer, String category, String from, String to, boolean round,
                                     String km, String minutes, String returnAt) {
        // A copy of the static bookingParams, so the overrides below do not change what later
        // steps of the test read.
        HashMap<String, String> data = new HashMap<>(BaseActivity.bookingParams);
        data.put("tempCategorySel", category);
        data.put("bk_from_latlng", from);
        data.put("bk_to_latlng", to);
        data.put("round_trip", round ? "yes" : "no");
        data.put("booking_schadule", "later");
        ((RadioButton) outer.findViewById(round ? R.id.trip_upanddown : R.id.trip_droponly)).setChecked(true);
        ((TextView) outer.findViewById(R.id.bookingReturnDateTimeHdn)).setText(returnAt);
        // The calculator takes the trip's km and minutes from the map and a fixed pickup time of
        // 2030/01/10 10:00:00, which keeps the halt and waiting sums in outstationFareRules
        // independent of today's date. The two "-1" pairs are passed unchanged.
        return new BookingFareCalculator().calculateFare(outer, outer.findViewById(android.R.id.content), new String[]{km, minutes},
                new String[]{"-1", "-1"}, new String[]{"-1", "-1"}, data, "outer", "2030/01/10 10:00:00");
    }

    /** From the city screen, a drop picked beyond the city opens the outstation screen (with its model picker). */
    private BookingouterActivity toOutstation(LatLng drop) {
        // Tapping the drop field of the city booking screen opens the place picker.
        openBooking().findViewById(R.id.relLayoutToPlace).performClick();
        pickDrop(next(LocationPickerActivity.class), drop);
        BookingouterActivity outer = Robolectric.buildActivity(BookingouterActivity.class, next(BookingouterActivity.class)).setup().get();
        // Returns only after the model picker, which the outstation screen opens by itself, is
        // showing.
        waitForDialog(R.id.container_id);
        return outer;
    }

    private void pickModel(BookingouterActivity outer, String model) {
        // The model is chosen by its visible text. The wait ends when the tariff request is over
        // and a total is shown.
        withText(waitForDialog(R.id.container_id).findViewById(R.id.container_id), model).performClick();
        TestSupport.waitFor("fare", () -> TaxiApplication.progressDialog == null && !text(outer.findViewById(R.id.totalTripAmt_val)).isEmpty());
        assertEquals(model, text(outer.findViewById(R.id.preffModel_val)));
    }

    /** Taps a time field and picks the day and time in its picker. */
    private static void setTime(BookingouterActivity outer, int field, Calendar date, int hour, int minute) {
        outer.findViewById(field).performClick();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        // setPickerTime sets the day and time. Confirming and idling then lets the screen
        // recalculate times and fare before the caller asserts.
        TestSupport.setPickerTime(picker, date, hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
    }

    /** The fare row of a value view (hidden when its amount is nil). */
    private static View row(View value) {
        // Value views sit two levels below their fare row, so the grandparent is the view whose
        // visibility hides the whole row.
        return (View) value.getParent().getParent();
    }
}
