/*
 * Tests the trip history screen against the backend replacement. setUp logs in and builds a
 * booking screen. trip books through the app's own submitBooking and then sets the pickup time and
 * status on the server. History is opened from the navigation drawer, and each spinner change
 * reloads it into a new activity, so choose returns that copy and later checks must use it. Rows
 * are found by their PNR text, and results are read from the app's static snackbar.
 */
package in.ralrerix.saravanacalltaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import backend.BackendServer;

import com.google.android.material.navigation.NavigationView;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/** Trip history (drawer): period and status filters, the timed refresh, rating, complaints, book again. */
@RunWith(RobolectricTestRunner.class)
public class TriphistoryTest {
    /**
     * The current time in the format trips are dated with. Trips dated NOW fall in the default
     * month view, and its year and month parts give the expected spinner choices. Uses the default
     * locale and time zone.
     */
    private static final String NOW = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
    private BackendServer server;
    private BookingActivity booking;

    @Before
    public void setUp() {
        server = TestSupport.freshServer();
        // Clears a snackbar left by an earlier test, so snackbar() returns null until this test
        // shows one.
        BookingActivity2.snackbar = null;
        TestSupport.login("9876543210", "karthik@123");
        // Location permission is granted before the booking screen is set up.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        booking = Robolectric.buildActivity(BookingActivity.class).setup().get();
        TestSupport.idle();
    }

    @Test
    public void filtersShowTheTripsOfTheChosenYearMonthAndStatus() {
        // All three trips are dated 2019, which keeps them out of the default current-month view.
        String a = trip("Rockfort", "10.8283,78.6968", "Srirangam", "10.8625,78.6896", "2019/03/10 09:00:00", "closed");
        String b = trip("Airport", "10.7654,78.7097", "K K Nagar", "10.7700,78.7050", "2019/03/20 18:30:00", "cancelled");
        String c = trip("Rockfort", "10.8283,78.6968", "Airport", "10.7654,78.7097", "2019/07/05 07:15:00", "closed");
        TriphistoryActivity h = openHistory(booking);
        assertEquals(List.of(), pnrs(h)); // this month's: none
        h = choose(h, R.id.yearlist, 1); // 2019, still this month
        assertEquals(List.of(), pnrs(h));
        h = choose(h, R.id.monthlist, 2); // Mar
        // Newest pickup comes first: b (20 March) before a (10 March).
        assertEquals(List.of(b, a), pnrs(h));
        // total_trips counts only the rows the filters let through.
        assertEquals("2", ((TextView) h.findViewById(R.id.total_trips)).getText().toString());
        h = choose(h, R.id.statuslist, 1); // Completed
        assertEquals(List.of(a), pnrs(h));
        assertEquals("1", ((TextView) h.findViewById(R.id.total_trips)).getText().toString());
        // The month changes while the status filter stays, so c is the only closed July trip.
        h = choose(h, R.id.monthlist, 6); // Jul, still Completed
        assertEquals(List.of(c), pnrs(h));
        h = choose(h, R.id.statuslist, 2); // Cancelled
        assertEquals(List.of(), pnrs(h));
        h = choose(h, R.id.monthlist, 2);
        assertEquals(List.of(b), pnrs(h));
        // The status choice survived both month changes.
        assertEquals("Cancelled", ((Spinner) h.findViewById(R.id.statuslist)).getSelectedItem());

        // the next day the app comes up with the period back at this month; the status stays
        new PreferenceStore(h).saveValue("period_filter_selected_at", "2000/01/01 10:00");
        // Building the booking screen again is how the app is brought up anew. The history it
        // opens reads the stored timestamp.
        booking = Robolectric.buildActivity(BookingActivity.class).setup().get();
        h = openHistory(booking);
        assertEquals(List.of(), pnrs(h));
        assertEquals(NOW.substring(0, 4), ((Spinner) h.findViewById(R.id.yearlist)).getSelectedItem());
        // Month positions start at zero, so a NOW with month "05" expects position 4.
        assertEquals(Integer.parseInt(NOW.substring(5, 7)) - 1, ((Spinner) h.findViewById(R.id.monthlist)).getSelectedItemPosition());
        assertEquals("Cancelled", ((Spinner) h.findViewById(R.id.statuslist)).getSelectedItem());
    }

    @Test
    public void timedRefreshKeepsTheChosenFilters() {
        String a = trip("Rockfort", "10.8283,78.6968", "Srirangam", "10.8625,78.6896", "2019/03/10 09:00:00", "closed");
        trip("Airport", "10.7654,78.7097", "K K Nagar", "10.7700,78.7050", "2019/03/20 18:30:00", "cancelled");
        // Year 2019, then March, then Completed, with each choice reloading the page.
        TriphistoryActivity h = choose(choose(choose(openHistory(booking), R.id.yearlist, 1), R.id.monthlist, 2), R.id.statuslist, 1);
        assertEquals(List.of(a), pnrs(h));
        // The three trips are added after the page loaded, so only a refresh can show them. Of
        // these, only d is a closed March 2019 trip.
        String d = trip("Srirangam", "10.8625,78.6896", "Rockfort", "10.8283,78.6968", "2019/03/25 10:00:00", "closed");
        trip("K K Nagar", "10.7700,78.7050", "Airport", "10.7654,78.7097", "2019/03/26 10:00:00", "cancelled");
        trip("Rockfort", "10.8283,78.6968", "Airport", "10.7654,78.7097", "2019/04/02 10:00:00", "closed");
        // idleFor moves the paused looper's clock forward and runs only the tasks that come due
        // within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertEquals(List.of(a), pnrs(h)); // not yet: refreshHistoryTripPageDur is 60
        // The lambda below needs an effectively final variable, and h is reassigned in this test.
        TriphistoryActivity shown = h;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Once the timer fires, the refresh still waits on the server's reply, so the rows must be
        // waited for.
        TestSupport.waitFor("refresh", () -> pnrs(shown).size() > 1);
        // d (25 March) now comes before a (10 March).
        assertEquals(List.of(d, a), pnrs(h));
        assertEquals("Completed", ((Spinner) h.findViewById(R.id.statuslist)).getSelectedItem());
    }

    @Test
    public void rateAClosedTrip() throws Exception {
        String a = trip("Rockfort", "10.8283,78.6968", "Srirangam", "10.8625,78.6896", NOW, "closed");
        TriphistoryActivity h = openHistory(booking);
        View row = row(h, a);
        assertEquals(0f, ((RatingBar) row.findViewById(R.id.ratingBarVu)).getRating(), 0f); // not rated yet: the server lists null
        row.findViewById(R.id.ratingBarLink).performClick();
        // The dialog is read at once after the click, with no wait in between.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((RatingBar) dialog.findViewById(R.id.ratingBar)).setRating(4);
        save(dialog);
        // The save goes to the server, and its reply arrives on the looper, so the snackbar is
        // polled.
        TestSupport.waitFor("rating", () -> h.getString(R.string.modification_successful).equals(snackbar()));
        // The row already on screen is checked, with no reload of the page.
        assertEquals(4f, ((RatingBar) row.findViewById(R.id.ratingBarVu)).getRating(), 0f);
        // The server holds the rating as a decimal string.
        assertEquals("4.0", server.booking(a).getString("customer_rating"));
    }

    @Test
    public void complaintIsRegisteredShownAndASecondOneIsAlreadyRegistered() throws Exception {
        String a = trip("Rockfort", "10.8283,78.6968", "Srirangam", "10.8625,78.6896", NOW, "closed");
        TriphistoryActivity older = openHistory(booking);
        TriphistoryActivity h = openHistory(older); // the drawer again: a new copy, the older one stays behind it
        row(h, a).findViewById(R.id.addViewComplaintLnk).performClick();
        AlertDialog form = (AlertDialog) ShadowDialog.getLatestDialog();
        ((Spinner) form.findViewById(R.id.single_spinnerforpop)).setSelection(2);
        save(form); // no text
        TestSupport.waitFor("empty text", () -> h.getString(R.string.type_issueindetail).equals(snackbar()));
        // An empty description sent nothing to the server, so the booking has no complaint id.
        assertFalse(server.booking(a).has("compliant_uid"));
        row(h, a).findViewById(R.id.addViewComplaintLnk).performClick();
        form = (AlertDialog) ShadowDialog.getLatestDialog();
        ((Spinner) form.findViewById(R.id.single_spinnerforpop)).setSelection(2);
        ((EditText) form.findViewById(R.id.custComplaintDescript)).setText("Took a longer route");
        save(form);
        TestSupport.waitFor("complaint", () -> h.getString(R.string.complintregsuccesfuly_llgetbacksoon).equals(snackbar()));
        JSONObject saved = server.booking(a);
        assertEquals("Driver was rude", saved.getString("compliant_reason"));
        assertEquals("Took a longer route", saved.getString("compliant_description"));
        // The same row now opens the stored complaint instead of the form.
        row(h, a).findViewById(R.id.addViewComplaintLnk).performClick();
        AlertDialog shown = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(saved.getString("compliant_uid"), text(shown, R.id.uid_val));
        assertEquals("Driver was rude", text(shown, R.id.reason_val));
        assertEquals("Took a longer route", text(shown, R.id.descripton_val));
        shown.dismiss();

        row(older, a).findViewById(R.id.addViewComplaintLnk).performClick(); // back on the copy from before
        form = (AlertDialog) ShadowDialog.getLatestDialog();
        ((Spinner) form.findViewById(R.id.single_spinnerforpop)).setSelection(1);
        ((EditText) form.findViewById(R.id.custComplaintDescript)).setText("Again");
        save(form);
        // The older copy still opens the form, and the server turns this second complaint down.
        TestSupport.waitFor("second complaint", () -> older.getString(R.string.alreadycomplintregstd_formorecontactcc).equals(snackbar()));
        // The server kept the first description.
        assertEquals("Took a longer route", server.booking(a).getString("compliant_description"));

        TriphistoryActivity later = openHistory(h); // the trip as the server lists it now
        row(later, a).findViewById(R.id.addViewComplaintLnk).performClick();
        assertEquals("Took a longer route", text((AlertDialog) ShadowDialog.getLatestDialog(), R.id.descripton_val));
    }

    @Test
    public void bookTheSameOrTheReverseTripFromTheRowMenu() throws Exception {
        String a = trip("Rockfort", "10.8283,78.6968", "Srirangam", "10.8625,78.6896", NOW, "closed");
        // Both menu items go through the same steps; only the expected from and to places swap.
        for (int item : new int[]{R.id.bkhist_bookassame, R.id.bkhist_bookinverse}) {
            TriphistoryActivity h = openHistory(booking);
            row(h, a).findViewById(R.id.rowSubMenu).performClick();
            ShadowPopupMenu menu = shadowOf(ShadowPopupMenu.getLatestPopupMenu());
            // Calls the popup's click listener directly with the item from its own menu.
            menu.getOnMenuItemClickListener().onMenuItemClick(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(item));
            // The history screen finishes itself once it has started the booking screen.
            assertTrue(h.isFinishing());
            Intent intent = next(BookingActivity.class);
            assertEquals("booking_with_fromandto", intent.getStringExtra("requestFor"));
            // postData carries the trip as a JSON string.
            JSONObject post = new JSONObject(intent.getStringExtra("postData"));
            boolean same = item == R.id.bkhist_bookassame;
            assertEquals(same ? "Rockfort" : "Srirangam", post.getString("bk_from_place"));
            assertEquals(same ? "10.8625,78.6896" : "10.8283,78.6968", post.getString("bk_to_latlng"));
            assertEquals("local", post.getString("tariffType"));
            // Setting up the booking screen from the intent fills the static bookingParams checked
            // below.
            Robolectric.buildActivity(BookingActivity.class, intent).setup();
            assertEquals(same ? "Srirangam" : "Rockfort", BaseActivity.bookingParams.get("bk_to_place"));
            assertEquals(same ? "10.8283,78.6968" : "10.8625,78.6896", BaseActivity.bookingParams.get("bk_from_latlng"));
        }
    }

    /** Booked through the app's own booking code, then dated and closed or cancelled by the office. */
    private String trip(String fromPlace, String from, String toPlace, String to, String pickup, String status) {
        // Keeps the last PNR so the wait can tell when a new one appears. It may be null before
        // any booking exists.
        String last = server.lastPnr();
        BaseActivity.bookingParams.put("bk_from_place", fromPlace);
        BaseActivity.bookingParams.put("bk_from_latlng", from);
        BaseActivity.bookingParams.put("bk_to_place", toPlace);
        BaseActivity.bookingParams.put("bk_to_latlng", to);
        BaseActivity.bookingParams.put("trip_branch", "1");
        // Books through the app's own code. Its request completes only as the looper is drained
        // inside the wait.
        booking.submitBooking(booking);
        TestSupport.waitFor("booking", () -> server.lastPnr() != null && !server.lastPnr().equals(last));
        String pnr = server.lastPnr();
        // The pickup time and status that the history filters go by are set on the server after
        // booking.
        server.setPickupTime(pnr, pickup);
        server.setBookingStatus(pnr, status);
        return pnr;
    }

    private TriphistoryActivity openHistory(BaseActivity from) {
        // Selects the drawer item through the same handler a tap reaches.
        from.onNavigationItemSelected(((NavigationView) from.findViewById(R.id.navigationView)).getMenu().findItem(R.id.booking_history));
        // The drawer only starts an intent, and the test builds the activity from it.
        return Robolectric.buildActivity(TriphistoryActivity.class, next(TriphistoryActivity.class)).setup().get();
    }

    /** Picks a spinner entry as the customer does; the page reloads itself into a new copy. */
    private TriphistoryActivity choose(TriphistoryActivity h, int spinner, int position) {
        ((Spinner) h.findViewById(spinner)).setSelection(position);
        // The selection starts a new TriphistoryActivity, which is built here. The old copy is
        // left as it was.
        return Robolectric.buildActivity(TriphistoryActivity.class, next(TriphistoryActivity.class)).setup().get();
    }

    /**
     * Unlike TestSupport.next, this drains the queue and skips intents for other screens or with
     * no component.
     */
    private static Intent next(Class<? extends Activity> type) {
        Intent[] found = new Intent[1];
        TestSupport.waitFor(type.getSimpleName(), () -> {
            // Each poll reads every queued intent, so a later match for type overwrites an earlier
            // one.
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
                if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) found[0] = i;
            return found[0] != null;
        });
        return found[0];
    }

    private static List<String> pnrs(TriphistoryActivity h) {
        LinearLayout rows = h.findViewById(R.id.history_trips_parent);
        List<String> list = new ArrayList<>();
        // Rows are read top to bottom, the order the tests assert.
        for (int i = 0; i < rows.getChildCount(); i++) list.add(((TextView) rows.getChildAt(i).findViewById(R.id.tripPnr)).getText().toString());
        return list;
    }

    private static View row(TriphistoryActivity h, String pnr) {
        LinearLayout rows = h.findViewById(R.id.history_trips_parent);
        // If pnr is not listed, indexOf gives -1 and getChildAt returns null.
        return rows.getChildAt(pnrs(h).indexOf(pnr));
    }

    private static void save(AlertDialog dialog) {
        Button save = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        save.performClick();
    }

    private static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static String snackbar() {
        // Returns null while no snackbar has been shown since setUp cleared it.
        return BookingActivity2.snackbar == null ? null
                : ((TextView) BookingActivity2.snackbar.getView().findViewById(R.id.snackbar_text)).getText().toString();
    }
}
