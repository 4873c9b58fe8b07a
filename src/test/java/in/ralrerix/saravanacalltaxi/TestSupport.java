/*
 * Helpers shared by the app's Robolectric tests. freshServer starts one backend for the whole JVM,
 * resets its data and points the app's static URLs at it. bookingStart adds a GPS fix, cleared
 * static messages and a login on top of that. The app's network replies arrive on the main looper,
 * so waitFor drains that looper in a polling loop until a condition holds or 15 seconds pass. The
 * login, intent, dialog and booking helpers all wait through it.
 */
package in.ralrerix.saravanacalltaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;

import backend.BackendServer;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.AutocompleteSupportFragment;

import java.util.Calendar;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Runs the backend replacement for the tests and waits on the app's main looper. */
final class TestSupport {
    /**
     * Kept for all tests in the same JVM, so the server starts once and is afterwards only reset.
     */
    private static BackendServer server;

    private TestSupport() {
    }

    /** The backend replacement, back at its data files' state, with the app pointed at it. */
    static BackendServer freshServer() {
        if (server == null) {
            // Port 0 lets the server take any free port, and baseUrl reports the one it got.
            server = BackendServer.start(0);
        }
        // Runs on every call, including right after a start, so each test begins from the data
        // files whatever earlier tests booked.
        server.reset();
        // The paths are appended with no separator, so they form valid URLs only if baseUrl ends
        // in a slash. These are static fields and must be set before the screen under test sends
        // its first request.
        TaxiApplication.serverUrl = server.baseUrl() + "api/customer";
        TaxiApplication.mapsApiBase = server.baseUrl() + "maps/api/";
        return server;
    }

    /**
     * The booking tests' start: a fresh backend replacement, the phone at Central Bus Stand, Trichy
     * (branch 1, zone A), no booking or service-area message left from an earlier test, logged in.
     */
    static BackendServer bookingStart() {
        BackendServer fresh = freshServer();
        standAt(10.7985, 78.68);
        // Static fields outlive a test within the JVM. Blanking them keeps an earlier test's
        // message from being read as this one's.
        BaseActivity.lastBookingMessage = "";
        LocationPickerActivity.serviceAreaError = "";
        login("9876543210", "karthik@123");
        return fresh;
    }

    /** Logs in through the login screen, as the customer would; the language is already chosen. */
    static void login(String mobile, String password) {
        // Stored before the screen is built, so it is already in place during the screen's setup.
        new PreferenceStore(RuntimeEnvironment.getApplication()).saveValue("selected_app_language", "en");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.lgMobile)).setText(mobile);
        ((EditText) login.findViewById(R.id.lgPassword)).setText(password);
        // The click sends the login request. Its reply is handled only when the looper is drained,
        // which waitFor does.
        login.findViewById(R.id.btn_login).performClick();
        waitFor("login", () -> new PreferenceStore(login).isLoggedIn());
        // Drops the intents that login started, so a later next() sees only intents from the
        // test's own steps.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
    }

    /** The phone may use its location and has a GPS fix here, now. */
    static void standAt(double latitude, double longitude) {
        // The permission is granted before the fix is simulated, so code that checks it finds it
        // held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        // Stamped with the current time so the fix is recent.
        here.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(here);
    }

    /**
     * Runs every task due now on the main looper, without moving its clock forward.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper (where Volley delivers) until the condition holds. */
    static void waitFor(String what, BooleanSupplier condition) {
        // The deadline is in wall time, not looper time, so it limits real waiting for the server:
        // 15 000 ms from the call.
        long end = System.currentTimeMillis() + 15_000;
        while (true) {
            idle();
            // Checked after each drain, so a condition that holds after the first idle returns
            // without sleeping.
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // fail throws AssertionError, so the loop ends at the deadline.
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Rethrown unchecked so callers need no throws clause.
                throw new IllegalStateException(e);
            }
        }
    }

    /** The text of a view, or of the text views under it. */
    static String text(View view) {
        // Depth first, a view's own text before its children's, with no separator. A layout
        // holding "Fare" and "120" gives "Fare120".
        StringBuilder text = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() : "");
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            text.append(text(((ViewGroup) view).getChildAt(i)));
        }
        return text.toString();
    }

    /** The first view under view that shows exactly text, or null. */
    static View withText(View view, String text) {
        // Children are searched before the view itself, so a match deeper in the first branch wins
        // over its ancestors.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        // Compared through toString so styled text matches on its plain characters.
        return view instanceof TextView && text.equals(((TextView) view).getText().toString()) ? view : null;
    }

    /** The text of the app's latest snackbar. */
    static String snackbarText() {
        TestSupport.idle();
        // BookingActivity2.snackbar must already be set; call this only after the app has shown a
        // snackbar.
        return ((TextView) BookingActivity2.snackbar.getView().findViewById(R.id.snackbar_text)).getText().toString();
    }

    /** The next intent the app starts, once it has; it must open type (any when null). */
    static Intent next(Class<?> type) {
        // A one-element array lets the lambda keep the intent it took, since a captured local must
        // be effectively final.
        Intent[] next = new Intent[1];
        waitFor(type == null ? "a started intent" : type.getSimpleName(),
                () -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        if (type != null) {
            assertEquals(type.getName(), next[0].getComponent().getClassName());
        }
        return next[0];
    }

    /** The booking screen as the launcher opens it for a logged-in customer, once the map and free cars are in. */
    static BookingActivity openBooking() {
        // MainActivity is only built. The next call then requires that it started BookingActivity.
        Robolectric.buildActivity(MainActivity.class).setup();
        return booking(next(BookingActivity.class));
    }

    static BookingActivity booking(Intent intent) {
        BookingActivity booking = Robolectric.buildActivity(BookingActivity.class, intent).setup().get();
        // Both are static fields of the app. The wait ends once the map is set and the progress
        // dialog field is cleared.
        waitFor("free cars", () -> BookingActivity2.map != null && TaxiApplication.progressDialog == null);
        return booking;
    }

    /** On the location picker that pick opens, picks drop from the search and saves. */
    static void pickDrop(Intent pick, LatLng drop) {
        LocationPickerActivity picker = Robolectric.buildActivity(LocationPickerActivity.class, pick).setup().get();
        // Idled once so the picker's fragments are attached before the lookup below.
        idle();
        ((AutocompleteSupportFragment) picker.getSupportFragmentManager().findFragmentById(R.id.place_searchACTypdFRgmnt))
                .selectPlace(new Place("Drop", drop));
        picker.findViewById(R.id.saveBooking).performClick();
    }

    /** Confirms the booking preview; the PNR that the app then shows. */
    static String confirm(Dialog preview) {
        ((AlertDialog) preview).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The PNR is taken as the message's last word without its final character. For a message
        // ending "reference AB12." the substring runs from after the last space to before the
        // period, giving "AB12".
        String message = text(waitForAlert("Booking reference").findViewById(android.R.id.message));
        return message.substring(message.lastIndexOf(' ') + 1, message.length() - 1);
    }

    /** The latest dialog, once one that holds viewId shows. */
    static Dialog waitForDialog(int viewId) {
        // The latest dialog is read again on every poll, so a dialog that a newer one has covered
        // no longer counts.
        waitFor("dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(viewId) != null);
        return ShadowDialog.getLatestDialog();
    }

    /** The latest dialog, once it is an alert whose message contains message. */
    static AlertDialog waitForAlert(String message) {
        // The conditions run left to right, so the message view is searched only on a showing
        // AlertDialog.
        waitFor(message, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null
                && text(ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).contains(message));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Sets the day and time on the app's date-time picker dialog. */
    static void setPickerTime(AlertDialog picker, Calendar date, int hour, int minute) {
        ((DatePicker) picker.findViewById(R.id.dpDate)).updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        ((TimePicker) picker.findViewById(R.id.dpTime)).setHour(hour);
        ((TimePicker) picker.findViewById(R.id.dpTime)).setMinute(minute);
    }
}
