/*
 * Exercises the account screens (profile, emergency contacts, wallet and rewards) under
 * Robolectric against the BackendServer that TestSupport.freshServer provides. Each test logs in
 * through TestSupport and reaches a screen with open, which runs a drawer action or a bare reload,
 * or with next, which builds the activity the app has queued to start. It then drives the screen's
 * dialogs with press, dialog and clickText. Results are checked on screen, in toasts, in the
 * shared BookingActivity2.snackbar, or in the server's own records. call posts form data straight
 * to TaxiApplication.serverUrl to set up accounts and trips. setUp must run first so every test
 * sees its own server, no scripted payment result and a granted fine-location permission.
 */
package in.ralrerix.saravanacalltaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.navigation.NavigationView;
import com.razorpay.Checkout;

import backend.BackendServer;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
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
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {
    /**
     * Replaced in every setUp; tests read bookings, SMS logs and the last PNR from it and change
     * booking statuses on it.
     */
    private BackendServer server;
    /**
     * Its shadow records the activities the app starts; open and next peek at and consume that
     * queue.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Each test works on the server TestSupport.freshServer returns, so nothing from another
        // test's accounts or trips is shared.
        server = TestSupport.freshServer();
        // With null, a top-up fails: the wallet test's first payment ends on the
        // transaction-failed dialog, and it passes a payment id before the top-up it expects to
        // succeed.
        Checkout.setTestPaymentSuccess(null);
        // Granted for every test; the wallet test needs a location fix for its successful top-up.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** The drawer item menuId of from (with from null, of a bare screen): doCAReloadActions, then the screen it starts. */
    private <T extends Activity> T open(Activity from, int menuId, Class<T> screen) {
        // Empties the started-activity queue so next can only match an activity that this call
        // starts, not one left over from an earlier step.
        shadowOf(app).clearNextStartedActivities();
        if (from == null) {
            // With no screen to click in, a throwaway BaseActivity runs the same reload path that
            // the drawer item would trigger.
            Robolectric.buildActivity(BaseActivity.class).create().get().loadActivityData("reload", menuId, null, null, null);
        } else {
            ((NavigationView) from.findViewById(R.id.navigationView)).getMenu().performIdentifierAction(menuId, 0);
        }
        // Blocks until the app has actually started the screen, because the reload may finish
        // after a server reply.
        return next(screen);
    }

    /** The screen the app starts next, once it has started it. */
    private <T extends Activity> T next(Class<T> screen) {
        // peekNextStartedActivity leaves the intent queued, so the poll can look again until the
        // right class appears; any other class at the head keeps the wait going.
        TestSupport.waitFor(screen.getSimpleName(), () -> {
            Intent next = shadowOf(app).peekNextStartedActivity();
            return next != null && screen.getName().equals(next.getComponent().getClassName());
        });
        // getNextStartedActivity now consumes the intent, and the screen is built from it so its
        // extras reach the activity; setup runs it through to resumed.
        return Robolectric.buildActivity(screen, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    private static String text(Activity a, int id) {
        // The view must be a TextView, else the cast throws.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** A call to the backend as the app makes it (register and booking screens are other issues' jobs). */
    private static JSONObject call(String action, String... form) throws Exception {
        // form holds key/value pairs, so it must have an even length or form[i + 1] runs past the
        // end; only values are URL-encoded, so call("x", "note", "a b") sends action=x&note=a+b.
        StringBuilder body = new StringBuilder("action=" + action);
        for (int i = 0; i < form.length; i += 2) body.append('&').append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
        HttpURLConnection http = (HttpURLConnection) new URL(TaxiApplication.serverUrl).openConnection();
        // With output enabled and a body written, HttpURLConnection sends the request as a POST.
        http.setDoOutput(true);
        http.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        // The whole reply is read and parsed as JSON; a reply that is not a JSON object makes
        // JSONObject throw and fails the test.
        try (InputStream in = http.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void profileShowsWhatWasRegisteredAndTheTripTotals() throws Exception {
        // The OTP request comes before registerCust, the order the app's own registration uses.
        call("regOrModfCustSendOTP", "mobile", "9000022222", "otp", "24680", "otpFor", "customer_registration", "forceNewAc", "0");
        assertEquals("success", call("registerCust", "name", "Priya N", "gender", "Female", "primary_mobile", "9000022222",
                "password", "priya@1", "dob", "7/08/1995", "register_type", "0").getString("status"));
        TestSupport.login("9000022222", "priya@1");
        // The customer id is the int preference yen_main that login stored; the pickup time is
        // now, formatted as yyyy/MM/dd HH:mm:ss.
        call("tripBooking", "customers_id", "" + new PreferenceStore(app).getPreferences(app).getInt("yen_main", 0),
                "app_booking_fromplace_place", "Central Bus Stand", "app_booking_fromplace_latlong", "10.7985,78.68",
                "app_booking_toplace_place", "Rockfort", "app_booking_toplace_latlong", "10.8283,78.6968",
                "requested_pickup_time", new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date()));
        // The trip is closed on the server before the profile loads, and the profile then reports
        // one trip and its paid amount.
        server.setBookingStatus(server.lastPnr(), "closed");
        ProfileActivity profile = open(null, R.id.profile, ProfileActivity.class);
        assertEquals("9000022222", text(profile, R.id.rgMobile));
        assertEquals("Priya N", text(profile, R.id.rgName));
        // The birth date sent as 7/08/1995 is shown as Aug 07, 1995.
        assertEquals("Aug 07, 1995", text(profile, R.id.rgDob));
        assertEquals("Female", text(profile, R.id.rgGender));
        assertEquals("1", text(profile, R.id.total_trips));
        // The expected text comes from the app's own formatCurrency with the same arguments, so
        // the check follows its formatting rules and does not restate them.
        assertEquals(new TaxiApplication().formatCurrency(server.booking(server.lastPnr()).getString("paid_amount"), "in", true, 2),
                text(profile, R.id.collection_amount));
        // A fresh account has no emergency contacts, so opening the profile raises the not-added
        // reminder.
        assertTrue(dialogShows(profile.getString(R.string.emergency_contact_notadded)));
    }

    private static AlertDialog dialog() {
        // The latest dialog must be an androidx AlertDialog, or the cast throws.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Clicks a button (DialogInterface.BUTTON_*) of the latest dialog. */
    private static void press(int button) {
        dialog().getButton(button).performClick();
        // Idling runs the work the click posted before the test reads the result.
        TestSupport.idle();
    }

    private static void waitToast(String text) {
        // Only the latest toast is compared, so a matching toast left from an earlier step passes
        // at once; tests reset ShadowToast or expect a different toast in between.
        TestSupport.waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void nameGenderPasswordAndBirthDateChangeAndStayThenLogout() {
        TestSupport.login("9876543210", "karthik@123");
        ProfileActivity profile = open(null, R.id.profile, ProfileActivity.class);
        // Choosing later here is what keeps the reminder away when the profile opens again below.
        press(DialogInterface.BUTTON_NEGATIVE); // the emergency-contact reminder: later
        profile.findViewById(R.id.edit_rgName).performClick();
        ((EditText) dialog().findViewById(R.id.profileEditName)).setText("Karthik Raman S");
        press(DialogInterface.BUTTON_POSITIVE);
        waitToast(profile.getString(R.string.process_successful));
        assertEquals("Karthik Raman S", text(profile, R.id.rgName));

        profile.findViewById(R.id.edit_rgGender).performClick();
        ((Spinner) dialog().findViewById(R.id.single_spinnerforpop)).setSelection(3);
        // The success toast from the name change is still the latest one; without the reset, the
        // wait below would pass before the gender reply came back.
        ShadowToast.reset();
        press(DialogInterface.BUTTON_POSITIVE);
        waitToast(profile.getString(R.string.process_successful));
        assertEquals("Other", text(profile, R.id.rgGender));

        profile.findViewById(R.id.edit_rgPassword).performClick();
        ((EditText) dialog().findViewById(R.id.profileEditPasswordOld)).setText("wrong");
        ((EditText) dialog().findViewById(R.id.profileEditPasswordNew1)).setText("new@456");
        ((EditText) dialog().findViewById(R.id.profileEditPasswordNew2)).setText("new@456");
        press(DialogInterface.BUTTON_POSITIVE);
        // A wrong old password is refused with a toast, and the dialog is opened again for the
        // real change.
        waitToast(profile.getString(R.string.incorrect_password));
        profile.findViewById(R.id.edit_rgPassword).performClick();
        ((EditText) dialog().findViewById(R.id.profileEditPasswordOld)).setText("karthik@123");
        ((EditText) dialog().findViewById(R.id.profileEditPasswordNew1)).setText("new@456");
        ((EditText) dialog().findViewById(R.id.profileEditPasswordNew2)).setText("new@456");
        press(DialogInterface.BUTTON_POSITIVE);
        // No reset is needed here, because the latest toast is the incorrect-password one until
        // the new reply arrives.
        waitToast(profile.getString(R.string.process_successful));

        profile.findViewById(R.id.edit_rgDob).performClick();
        ((DatePicker) dialog().findViewById(R.id.dpDate)).updateDate(1991, 6, 15);
        ShadowToast.reset();
        press(DialogInterface.BUTTON_POSITIVE);
        waitToast(profile.getString(R.string.process_successful));
        assertEquals("Jul 15, 1991", text(profile, R.id.rgDob));

        // Closing and reopening the profile shows that the changes came back from storage, not
        // just from the edited views.
        profile.finish();
        ProfileActivity again = open(null, R.id.profile, ProfileActivity.class);
        assertTrue(!dialogShows(again.getString(R.string.emergency_contact_notadded))); // put off till tomorrow
        assertEquals("Karthik Raman S", text(again, R.id.rgName));
        assertEquals("Other", text(again, R.id.rgGender));
        assertEquals("Jul 15, 1991", text(again, R.id.rgDob));
        clickText(again, again.getString(R.string.logout));
        // Logging out starts LoginActivity and clears the stored login state.
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(!new PreferenceStore(app).isLoggedIn());
        // Logging in with new@456 shows that the password change reached the server.
        TestSupport.login("9876543210", "new@456");
    }

    @Test
    public void mobileNumberChangesWithTheTextedOtp() throws Exception {
        TestSupport.login("9876543210", "karthik@123");
        ProfileActivity profile = open(null, R.id.profile, ProfileActivity.class);
        press(DialogInterface.BUTTON_NEGATIVE);
        AlertDialog edit = requestMobileChangeOtp(profile, "9000011111");
        // Waits until the server has texted exactly one OTP to the new number.
        TestSupport.waitFor("otp sms", () -> server.smsLog("9000011111").size() == 1);
        // mListener is a static field, so get(null) reads it; feeding the logged text to it stands
        // in for an incoming SMS.
        Field listener = SmsReceiver.class.getDeclaredField("mListener"); // the text as SmsReceiver hands it on
        listener.setAccessible(true);
        ((SmsListener) listener.get(null)).onSmsReceived(server.smsLog("9000011111").get(0));
        waitToast(profile.getString(R.string.process_successful));
        assertEquals("9000011111", text(profile, R.id.rgMobile));
        // Reopening the profile from the drawer shows that the new number was saved, not just
        // displayed.
        assertEquals("9000011111", text(open(profile, R.id.profile, ProfileActivity.class), R.id.rgMobile));
    }

    @Test
    public void mobileNumberChangeRefusesAResendWithinTheWaitAndAMistypedOtp() {
        TestSupport.login("9876543210", "karthik@123");
        ProfileActivity profile = open(null, R.id.profile, ProfileActivity.class);
        press(DialogInterface.BUTTON_NEGATIVE);
        AlertDialog edit = requestMobileChangeOtp(profile, "9000011111");
        // otpSentTime holds a Date.toString() text; set 30 s back, it is still within the
        // one-minute resend wait.
        profile.otpSentTime = String.valueOf(new Date(System.currentTimeMillis() - 30000)); // sent half of the 1 minute ago
        edit.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertEquals(profile.getString(R.string.already_send_otp_retryafter_sometime), ShadowToast.getTextOfLatestToast());
        // The refused resend sent no second SMS.
        assertEquals(1, server.smsLog("9000011111").size());
        ((EditText) edit.findViewById(R.id.profileEditOTP)).setText("1234-"); // a slip on the phone keypad
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A malformed OTP is rejected on the phone with a snackbar, and the number stays
        // unchanged.
        assertEquals(profile.getString(R.string.invalid_otp), snackbar());
        assertEquals("9876543210", text(profile, R.id.rgMobile));
    }

    /** Asks the profile's mobile-change popup to text an OTP to mobile; the popup, once its OTP field shows. */
    private static AlertDialog requestMobileChangeOtp(ProfileActivity profile, String mobile) {
        // Opens the mobile-edit popup, enters the new number and confirms it.
        profile.findViewById(R.id.edit_rgMobile).performClick();
        AlertDialog edit = dialog();
        ((EditText) edit.findViewById(R.id.profileEditMobile)).setText(mobile);
        press(DialogInterface.BUTTON_POSITIVE);
        // The OTP field only becomes visible once the OTP request has been answered, so the
        // returned dialog is ready for OTP input.
        TestSupport.waitFor("otp field", () -> edit.findViewById(R.id.profileEditOTP).getVisibility() == View.VISIBLE);
        return edit;
    }

    /** The phone's contacts as the picker hands them over: content://com.android.contacts/data/phones/<n>. */
    public static class PhoneBook extends ContentProvider {
        /**
         * Row n answers a data/phones/n URI; each entry holds a number, then a name.
         */
        static final String[][] PEOPLE = {{"98400 11111", "Amma"}, {"98400 22222", "Appa"}, {"98400 33333", "Ravi"},
                {"98400 44444", "Selvi"}, {"98400 55555", "Kumar"}};

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The last path segment is the index into PEOPLE; a non-number throws
            // NumberFormatException, and an index past 4 throws ArrayIndexOutOfBoundsException.
            String[] person = PEOPLE[Integer.parseInt(uri.getLastPathSegment())];
            MatrixCursor cursor = new MatrixCursor(projection);
            // Values are ordered to match the projection: number first when the first column asked
            // for is Phone.NUMBER, otherwise name first. Either way the projection needs at least
            // two columns.
            cursor.addRow(projection[0].equals(ContactsContract.CommonDataKinds.Phone.NUMBER) ? person : new Object[]{person[1], person[0]});
            return cursor;
        }
        /**
         * The rest of the provider does nothing: no type, no inserts, and zero rows deleted or
         * updated.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private static void pick(ProfileActivity profile, int person) {
        // The profile must already have started the contact picker for a result, or there is no
        // intent to answer.
        Intent picker = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        // The result URI ends in the person's index, which PhoneBook turns back into that PEOPLE
        // row.
        shadowOf(profile).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, String.valueOf(person))));
    }

    private static List<String> contacts(ProfileActivity profile) {
        List<String> names = new ArrayList<>();
        ViewGroup rows = profile.findViewById(R.id.emergencyCntctItemsList);
        // Reads each row's shown name, in list order.
        for (int i = 0; i < rows.getChildCount(); i++) names.add(((TextView) rows.getChildAt(i).findViewById(R.id.dispLocText)).getText().toString());
        return names;
    }

    private static String snackbar() {
        // BookingActivity2.snackbar holds the last snackbar shown by any screen; before one has
        // been shown it is null and this throws.
        return ((TextView) BookingActivity2.snackbar.getView().findViewById(R.id.snackbar_text)).getText().toString();
    }

    @Test
    public void emergencyContactsAreAddedUpToTheLimitAndDeleted() {
        // The provider is registered under the contacts authority before the profile opens, so the
        // picked phone URIs resolve to PEOPLE.
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        TestSupport.login("9876543210", "karthik@123");
        open(null, R.id.profile, ProfileActivity.class);
        press(DialogInterface.BUTTON_POSITIVE); // the reminder: add now
        // Choosing add now starts a new ProfileActivity with requestFor set to
        // addEmergencyContact, and the test builds that screen from the started intent.
        Intent addNow = shadowOf(app).getNextStartedActivity();
        assertEquals("addEmergencyContact", addNow.getStringExtra("requestFor"));
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, addNow).setup().get();
        assertTrue(!dialogShows(profile.getString(R.string.emergency_contact_notadded))); // put off till tomorrow
        // The add-contact screen starts the picker by itself, so index 0 can be picked straight
        // away.
        pick(profile, 0);
        // The second child of emergencyCntctExpntvew is the link that adds another contact.
        View addLink = ((ViewGroup) profile.findViewById(R.id.emergencyCntctExpntvew)).getChildAt(1);
        addLink.performClick();
        pick(profile, 1);
        assertEquals(Arrays.asList("Amma", "Appa"), contacts(profile));

        ((ViewGroup) profile.findViewById(R.id.emergencyCntctItemsList)).getChildAt(0).findViewById(R.id.rowSubMenu).performClick();
        // Confirms deleting the first row, which leaves one contact and a deleted snackbar.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("Appa"), contacts(profile));
        assertEquals(profile.getString(R.string.emergency_contact_deletedsucces), snackbar());

        // Starting from one contact, persons 2, 3 and 4 are offered; the first two are added and
        // the third is refused, so the list stops at three.
        for (int person = 2; person <= 4; person++) {
            addLink.performClick();
            pick(profile, person);
        }
        assertEquals(Arrays.asList("Appa", "Ravi", "Selvi"), contacts(profile));
        assertEquals(profile.getString(R.string.already_added_max_contact), snackbar());
        // The stored contacts are a JSON object from number to name, in the order they were added.
        assertEquals("{\"98400 22222\":\"Appa\",\"98400 33333\":\"Ravi\",\"98400 44444\":\"Selvi\"}",
                new PreferenceStore(app).getEmergencyContacts().toString());
    }

    private static void clickText(Activity a, String text) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches case-insensitively on contained text, and the first match is
        // clicked; if nothing matches, get(0) throws.
        a.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        TestSupport.idle();
    }

    /** Whether a dialog on screen shows the text. */
    private static boolean dialogShows(String text) {
        ArrayList<View> found = new ArrayList<>();
        // getShownDialogs also returns dialogs that have since been dismissed, so only those still
        // showing are searched.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing()) d.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }

    @Test
    public void walletShowsTransactionsAndATopUpIsPaidOrRefused() throws Exception {
        TestSupport.login("9876543210", "karthik@123");
        WalletActivity wallet = open(null, R.id.customer_wallet, WalletActivity.class);
        // The logged-in test account starts with a balance of 200 and one listed transaction after
        // the header row.
        assertEquals("200", text(wallet, R.id.current_balance));
        ViewGroup table = wallet.findViewById(R.id.listTableId);
        assertEquals(2, table.getChildCount());
        table.getChildAt(1).performClick();
        assertTrue(dialogShows("Welcome credit"));
        press(DialogInterface.BUTTON_NEGATIVE);

        wallet.findViewById(R.id.addWalletAmtBut).performClick();
        AlertDialog amount = dialog();
        // The bonus note shows when the wallet data was loaded first;
        // addMoneyOpensWithNoWalletDataCached covers the hidden case.
        assertEquals(View.VISIBLE, amount.findViewById(R.id.labelBelow).getVisibility()); // the bonus note
        ((EditText) amount.findViewById(R.id.wlt_amntId)).setText("50");
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(amount.isShowing());
        // 50 is below the minimum: the dialog stays open and the snackbar names 100 as the least
        // amount.
        assertEquals(wallet.getString(R.string.amt_entrd_should_b_100ormr, "100,"), snackbar());
        ((EditText) amount.findViewById(R.id.wlt_amntId)).setText("500");
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(!amount.isShowing());
        // 500 entered reaches Checkout as 50000, that is, 500 × 100 in the smallest currency unit.
        assertEquals(50000, Checkout.getLastOptions().getInt("amount"));
        // With the null result from setUp, the payment fails and the balance stays 200 on a fresh
        // wallet screen.
        assertTrue(dialogShows(wallet.getString(R.string.transactionfailedretryaftercheck)));
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("200", text(open(wallet, R.id.customer_wallet, WalletActivity.class), R.id.current_balance));

        TestSupport.standAt(10.8050, 78.6856); // the phone has a fix, as the care number needs
        // This payment id makes Checkout report success.
        Checkout.setTestPaymentSuccess("pay_T1");
        wallet.findViewById(R.id.addWalletAmtBut).performClick();
        ((EditText) dialog().findViewById(R.id.wlt_amntId)).setText("1000");
        press(DialogInterface.BUTTON_POSITIVE);
        TestSupport.waitFor("paid", () -> dialogShows(wallet.getString(R.string.transaction_successful)));
        press(DialogInterface.BUTTON_NEGATIVE);
        // Closing the success dialog starts a new WalletActivity, which is taken from the start
        // queue rather than opened.
        WalletActivity reloaded = next(WalletActivity.class);
        assertEquals("1250", text(reloaded, R.id.current_balance));
    }

    @Test
    public void addMoneyOpensWithNoWalletDataCached() {
        TestSupport.login("9876543210", "karthik@123");
        // Built directly instead of through the drawer, so no wallet data has been loaded when Add
        // is pressed.
        WalletActivity wallet = Robolectric.buildActivity(WalletActivity.class).setup().get();
        wallet.findViewById(R.id.addWalletAmtBut).performClick();
        assertEquals(View.GONE, dialog().findViewById(R.id.labelBelow).getVisibility());
    }

    @Test
    public void rewardsWithinThePointsAreRequestedAndReceived() {
        TestSupport.login("9876543210", "karthik@123");
        RewardActivity reward = open(null, R.id.customer_reward, RewardActivity.class);
        // The test account starts with 450 points.
        assertEquals("450", text(reward, R.id.current_balance));
        clickText(reward, reward.getString(R.string.redeem));
        // Redeeming with nothing ticked is refused with a snackbar.
        assertEquals(reward.getString(R.string.select_a_item), snackbar());
        ViewGroup items = reward.findViewById(R.id.rewardItemsList);
        CheckBox ride = items.getChildAt(1).findViewById(R.id.checkbox_ofrow), fuel = items.getChildAt(2).findViewById(R.id.checkbox_ofrow);
        ride.performClick(); // 300 points
        fuel.performClick(); // 200 more: over the 450
        // Ticking a second item whose points exceed what is left is undone, and only id 3 stays
        // selected.
        assertTrue(!fuel.isChecked());
        assertEquals("Insufficient points..", ShadowToast.getTextOfLatestToast());
        assertEquals("3", text(reward, R.id.rewdselectedids));
        ride.performClick();
        fuel.performClick();
        // With the first item unticked, the fuel item alone is selected: id 7, 200 points, and 450
        // − 200 = 250 left.
        assertEquals("7", text(reward, R.id.rewdselectedids));
        assertEquals("200", text(reward, R.id.selectedpoints));
        assertEquals("250", text(reward, R.id.blnspoints));
        clickText(reward, reward.getString(R.string.redeem));
        TestSupport.waitFor("request", () -> dialogShows(reward.getString(R.string.rqstsuccessful)));
        press(DialogInterface.BUTTON_POSITIVE);
        // Confirming the request starts a fresh RewardActivity, whose balance already shows the
        // 200 points spent.
        RewardActivity after = next(RewardActivity.class);
        assertEquals("250", text(after, R.id.current_balance));
        after.findViewById(R.id.rwdpghstrybtn).performClick();
        ViewGroup received = after.findViewById(R.id.rewardhistory);
        assertEquals(View.VISIBLE, received.getVisibility());
        // Child 0 of the history list is taken to be its header, so the received item is child 1.
        assertEquals("Fuel voucher Rs 100", ((TextView) received.getChildAt(1).findViewById(R.id.col_01)).getText().toString());
    }
}
