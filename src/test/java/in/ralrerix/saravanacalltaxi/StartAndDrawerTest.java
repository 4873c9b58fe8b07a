/*
 * Checks what MainActivity does at start-up and what the shared drawer and toolbar do, using the
 * About us screen as the host for the drawer and toolbar items. Tests build activities with
 * Robolectric, then use TestSupport.next to check which screen was started and build that one from
 * its intent, following the app screen by screen. Preference keys serve as the cache the screens
 * fill from the server, so tests empty a key, trigger an action and check it was filled again.
 * setUp resets the static current-menu id and the topic set, and grants location permission so no
 * screen stops to ask for it.
 */
package in.ralrerix.saravanacalltaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.Menu;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import backend.BackendServer;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The start-up path (MainActivity) and the drawer and toolbar jobs, tried on About us. */
@RunWith(RobolectricTestRunner.class)
public class StartAndDrawerTest {
    private BackendServer server;
    private Application app;
    private PreferenceStore prefs;

    @Before
    public void setUp() {
        // A fresh server per test, so version lists, bookings and blocked numbers start from the
        // seeded state.
        server = TestSupport.freshServer();
        app = RuntimeEnvironment.getApplication();
        prefs = new PreferenceStore(app);
        // currentMenuId is static, so it is reset to keep one test's drawer choice from affecting
        // the next.
        BaseActivity.currentMenuId = 0;
        FirebaseMessaging.getInstance().subscribedTopics().clear();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION); // else each screen asks for it
    }

    @Test
    public void freshInstallShowsChooserAndRestartsInTamilThenLogin() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(main.findViewById(R.id.progressbar));
        // dialogWith finds the language chooser by the Tamil button it holds.
        Dialog chooser = dialogWith(R.id.lngChisn_ta);
        assertTrue(chooser.isShowing());
        chooser.findViewById(R.id.lngChisn_ta).performClick();
        assertEquals("ta", prefs.getValue("selected_app_language"));
        // Choosing a language finishes the activity and starts MainActivity again, which the next
        // line builds.
        assertTrue(main.isFinishing());
        MainActivity tamil = Robolectric.buildActivity(MainActivity.class, TestSupport.next(MainActivity.class)).setup().get();
        assertEquals("எங்களைப் பற்றி", tamil.getString(R.string.about_us));
        // The same chooser object is still the last one holding that button, so the restarted
        // activity showed no new chooser.
        assertSame(chooser, dialogWith(R.id.lngChisn_ta)); // the language is chosen now
        // initialGetSettings: the office number comes with the general settings
        TestSupport.waitFor("settings", () -> prefs.getValue("officeContactNumber").equals("04312414141"));
        // nobody logged in: the reload answers no_access, which logs out to the login screen
        TestSupport.next(LoginActivity.class);
    }

    @Test
    public void loggedInStartOpensBookingOrCurrentTrips() throws Exception {
        TestSupport.login("9876543210", "karthik@123");
        Robolectric.buildActivity(MainActivity.class).setup();
        // A logged-in start with no running trip opens booking, marking the intent with
        // fromMainActvty set to "yes".
        assertEquals("yes", TestSupport.next(BookingActivity.class).getStringExtra("fromMainActvty"));
        assertFalse(prefs.getValue("boundary_c").isEmpty());
        // The booking is posted straight to the server, then set to running, so the next start
        // finds a current trip.
        post("action", "tripBooking", "yen_main", "101", "app_booking_fromplace_latlong", "10.8050,78.6856",
                "app_booking_toplace_latlong", "10.7870,79.1378",
                "requested_pickup_time", new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date()));
        server.setBookingStatus(server.lastPnr(), "running");
        Robolectric.buildActivity(MainActivity.class).setup();
        // With a running trip the start opens the current-trips screen instead of booking, and the
        // trip's PNR is cached.
        TestSupport.next(TripqueueActivity.class);
        assertTrue(prefs.getValue("currentTripsTemp").contains(server.lastPnr()));
    }

    @Test
    public void reloadChecksTheAppVersion() {
        TestSupport.login("9876543210", "karthik@123");
        ShadowToast.reset();
        Robolectric.buildActivity(MainActivity.class).setup();
        TestSupport.next(BookingActivity.class);
        // ShadowToast was reset before the start, so null here means the reload showed no toast.
        assertNull(ShadowToast.getTextOfLatestToast()); // 1.0 is listed: no update toast
        assertEquals("1.0", prefs.getValue("local_app_version"));
        // Listing version 2.0 with "yes" leads to an update dialog with the text "New Version."
        // and no next screen.
        server.setAppVersions("2.0", "yes");
        Robolectric.buildActivity(MainActivity.class).setup();
        TestSupport.waitFor("forced update", () -> ShadowDialog.getLatestDialog() != null && TestSupport.withText(
                ShadowDialog.getLatestDialog().getWindow().getDecorView(), "New Version.") != null);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void reloadErrorsShowTheAppMessageOrLogOut() {
        TestSupport.login("9876543210", "karthik@123");
        String url = TaxiApplication.serverUrl;
        // An address the server does not answer properly makes the reload fail, which shows the
        // retry toast.
        TaxiApplication.serverUrl = server.baseUrl() + "nothing";
        Robolectric.buildActivity(MainActivity.class).setup();
        TestSupport.waitFor("toast", () -> app.getString(R.string.unabletoprocess_retry).equals(ShadowToast.getTextOfLatestToast()));
        TaxiApplication.serverUrl = url;
        // The topic is subscribed first so the emptied set below shows that the logout
        // unsubscribed it.
        FirebaseMessaging.getInstance().subscribeToTopic("SATcustomer_101");
        // A blocked number makes the reload log out: session ended, topics cleared, login screen
        // started.
        server.blockNumber("9876543210");
        Robolectric.buildActivity(MainActivity.class).setup();
        TestSupport.next(LoginActivity.class);
        assertFalse(prefs.isLoggedIn());
        assertTrue(FirebaseMessaging.getInstance().subscribedTopics().isEmpty());
    }

    @Test
    public void aboutUsShowsTextsWithMoreLessToggles() {
        AboutusActivity about = aboutUs();
        TextView less = about.findViewById(R.id.about_us_content_less), more = about.findViewById(R.id.about_us_content_more);
        // The short text is the long one cut with "....", and the toggle shows the long view,
        // hides the short one and relabels itself.
        assertTrue(less.getText().toString().contains("day and night...."));
        assertTrue(more.getText().toString().contains("day and night. Sedans"));
        about.findViewById(R.id.about_us_morelesstoggle).performClick();
        assertTrue(more.isShown());
        assertFalse(less.isShown());
        assertEquals("Show less", ((TextView) about.findViewById(R.id.about_us_morelesstoggle)).getText().toString());
        about.findViewById(R.id.contactus_morelesstoggle).performClick();
        assertTrue(about.findViewById(R.id.branchesAddressParent).isShown());
        // The cached contact data holds two branches, each added as one child view.
        assertEquals(2, ((android.view.ViewGroup) about.findViewById(R.id.branchesAddressParent)).getChildCount());
        about.findViewById(R.id.termsndconditions_morelesstoggle).performClick();
        assertTrue(about.findViewById(R.id.termsndconditions_more).isShown());
        about.findViewById(R.id.termsndconditions_morelesstoggle).performClick();
        assertFalse(about.findViewById(R.id.termsndconditions_more).isShown());
    }

    @Test
    public void aboutUsWithNoBranchesShowsTheRest() throws Exception {
        aboutUs();
        JSONObject cached = new JSONObject(prefs.getValue("aboutUsTemp"));
        // Emptying branches in the cached JSON and building the screen again shows it is drawn
        // from the cache, with no branch views but the terms text still filled.
        cached.getJSONObject("contact_us").put("branches", new JSONObject());
        prefs.saveValue("aboutUsTemp", cached.toString());
        AboutusActivity about = Robolectric.buildActivity(AboutusActivity.class).setup().get();
        assertEquals(0, ((android.view.ViewGroup) about.findViewById(R.id.branchesAddressParent)).getChildCount());
        assertTrue(((TextView) about.findViewById(R.id.termsndconditions_less)).getText().toString().contains("rate card"));
    }

    @Test
    public void interruptedPermissionRequestLeavesTheScreen() {
        AboutusActivity about = aboutUs();
        about.onRequestPermissionsResult(111, new String[0], new int[0]); // what the system sends when the request is cut short
        assertFalse(about.isFinishing());
    }

    @Test
    public void drawerOpensEachScreen() {
        AboutusActivity about = aboutUs();
        // Each row is a drawer item, the screen it must start, and the preference key that
        // screen's data is cached under, or null where nothing is checked.
        Object[][] items = {{R.id.booking, BookingActivity.class, "boundary_a"}, {R.id.current_trip, TripqueueActivity.class, "currentTripsTemp"},
                {R.id.booking_history, TriphistoryActivity.class, "historyTripsTemp"}, {R.id.fav_location, FavlocationActivity.class, null},
                {R.id.notifications, NotificationActivity.class, null}, {R.id.customer_wallet, WalletActivity.class, "walletTemp"},
                {R.id.customer_reward, RewardActivity.class, "rewardTemp"}, {R.id.profile, ProfileActivity.class, "profileTemp"},
                {R.id.about_us, AboutusActivity.class, "aboutUsTemp"}};
        for (Object[] item : items) {
            if (item[2] != null) {
                // The cache key is emptied first, so a non-empty value afterwards was filled in by
                // this click.
                prefs.saveValue((String) item[2], "");
            }
            drawerItem(about, (int) item[0]);
            TestSupport.next((Class<?>) item[1]);
            if (item[2] != null) {
                assertFalse(item[1] + " data", prefs.getValue((String) item[2]).isEmpty());
            }
        }
    }

    @Test
    public void headerLanguageButtonSwitchesAndReloads() {
        AboutusActivity about = aboutUs();
        TextView button = ((NavigationView) about.findViewById(R.id.navigationView)).getHeaderView(0).findViewById(R.id.languagePickeronHdr);
        assertEquals("தமிழ்", button.getText().toString());
        button.performClick();
        assertEquals("ta", prefs.getValue("selected_app_language"));
        AboutusActivity tamil = Robolectric.buildActivity(AboutusActivity.class, TestSupport.next(AboutusActivity.class)).setup().get();
        assertEquals("எங்களைப் பற்றி", tamil.getTitle().toString());
        assertEquals("English", ((TextView) ((NavigationView) tamil.findViewById(R.id.navigationView)).getHeaderView(0)
                .findViewById(R.id.languagePickeronHdr)).getText().toString());
    }

    @Test
    public void toolbarReloadAsksTheServerAgain() {
        AboutusActivity about = aboutUs();
        prefs.saveValue("aboutUsTemp", "");
        // toolbarItem asserts the item is visible before triggering it.
        toolbarItem(about, R.id.reload_tool);
        TestSupport.next(AboutusActivity.class);
        // The key was emptied just before, so finding about_us in it again means the reload
        // fetched fresh data.
        assertTrue(prefs.getValue("aboutUsTemp").contains("about_us"));
    }

    @Test
    public void callCustomerCareDialsTheBranchNumber() {
        TestSupport.login("9876543210", "karthik@123");
        // The start caches the branch boundaries that the customer-care call later uses to pick a
        // branch.
        Robolectric.buildActivity(MainActivity.class).setup(); // the start caches the branch boundaries
        TestSupport.next(BookingActivity.class);
        // The position falls in branch 2, whose number the dial intent must carry.
        TestSupport.standAt(10.7870, 79.1378); // Thanjavur, branch 2
        AboutusActivity about = aboutUs();
        toolbarItem(about, R.id.call_to_cc);
        // next(null) takes the next started intent whatever its target, as a dial intent names no
        // app screen.
        Intent dial = TestSupport.next(null);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:04362230230", dial.getDataString());
    }

    @Test
    public void drawerShareOffersTheAppLink() {
        AboutusActivity about = aboutUs();
        drawerItem(about, R.id.share);
        Intent chooser = TestSupport.next(null);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual ACTION_SEND intent as its EXTRA_INTENT, and its text
        // carries the app's package id.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("id=in.ralrerix.saravanacalltaxi"));
    }

    @Test
    public void drawerLogoutEndsTheSession() {
        AboutusActivity about = aboutUs();
        // The helper's login subscribed the customer topic for id 101; logout must remove it and
        // clear the stored name.
        assertTrue(FirebaseMessaging.getInstance().subscribedTopics().contains("SATcustomer_101"));
        drawerItem(about, R.id.logout);
        assertFalse(prefs.isLoggedIn());
        assertEquals("", prefs.getValue("name"));
        assertTrue(FirebaseMessaging.getInstance().subscribedTopics().isEmpty());
        TestSupport.next(LoginActivity.class);
    }

    /** Logged in, About us opened from the drawer (of an About us screen without data yet). */
    private AboutusActivity aboutUs() {
        // The drawer needs a logged-in user, and the About us screen is first built without cached
        // data.
        TestSupport.login("9876543210", "karthik@123");
        AboutusActivity empty = Robolectric.buildActivity(AboutusActivity.class).setup().get();
        drawerItem(empty, R.id.about_us);
        // The About us screen under test is the one the drawer item started, built from that
        // intent.
        AboutusActivity a = Robolectric.buildActivity(AboutusActivity.class, TestSupport.next(AboutusActivity.class)).setup().get();
        return a;
    }

    private static void drawerItem(Activity activity, int id) {
        ((DrawerLayout) activity.findViewById(R.id.activity_container)).openDrawer(GravityCompat.START, false);
        ((NavigationView) activity.findViewById(R.id.navigationView)).getMenu().performIdentifierAction(id, 0);
    }

    private static void toolbarItem(Activity activity, int id) {
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.findItem(id).isVisible());
        menu.performIdentifierAction(id, 0);
    }

    private static Dialog dialogWith(int viewId) {
        Dialog found = null;
        // Every shown dialog is checked and the last one holding the view is kept; null when none
        // does.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.findViewById(viewId) != null) {
                found = dialog;
            }
        }
        return found;
    }

    /** A request to the backend replacement as another client (the booking screens are other issues'). */
    private static void post(String... fields) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < fields.length; i += 2) {
            // Fields come as name, value pairs, joined into a form body with each value
            // URL-encoded; an odd count of fields throws.
            body.append(i == 0 ? "" : "&").append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], StandardCharsets.UTF_8));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(TaxiApplication.serverUrl).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // Reading the reply sends the request; the reply must contain booking_successful, or the
        // test fails here.
        assertTrue(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("booking_successful"));
    }
}
