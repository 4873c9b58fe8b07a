/*
 * Drives the login, registration and forgot-password screens under Robolectric against a fresh
 * BackendServer, acting as a user would: typing into fields, clicking buttons and dialog buttons,
 * and delivering SMS broadcasts. Most helpers click and then poll with TestSupport.waitFor until
 * the screen changes or a new AlertDialog shows, returning that dialog or null. The server's SMS
 * log supplies the OTPs, and receiveSms turns a logged SMS back into the SMS_RECEIVED broadcast
 * the screens react to. setUp resets the static fields the screens share, so state from an earlier
 * test does not carry over.
 */
package in.ralrerix.saravanacalltaxi;

import static in.ralrerix.saravanacalltaxi.TestSupport.snackbarText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import backend.BackendServer;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Sign-in jobs: log in, register with an OTP, forgot password, the OTP read from the SMS, start routing. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private BackendServer server;
    private PreferenceStore prefs;

    @Before
    public void setUp() {
        // A new server for each test, so SMS logs, blocked numbers and accounts start from the
        // same seeded state.
        server = TestSupport.freshServer();
        prefs = new PreferenceStore(RuntimeEnvironment.getApplication());
        prefs.saveValue("selected_app_language", "en");
        // The OTP timestamps are static and outlive one activity, so they are set back to an old
        // time before every test.
        RegisterActivity.lastOtpSentTime = "2000/01/01 00:00";
        ForgotpasswordActivity.lastOtpTime = "2000/01/01 00:00";
        // Topics are cleared so the subscription asserts see only what this test's login or logout
        // did.
        FirebaseMessaging.getInstance().subscribedTopics().clear();
        BookingActivity2.snackbar = null;
        TaxiApplication.progressDialog = null;
    }

    @Test
    public void newCustomerRegistersWithSmsOtpLogsOutLogsInAndResetsPassword() {
        LoginActivity login = start(LoginActivity.class);
        RegisterActivity reg = (RegisterActivity) follow(login, R.string.new_user_register, RegisterActivity.class);
        requestRegistrationOtp(reg, "9988776655");
        // The SMS that carries the OTP must arrive as a broadcast for the screen to fill in the
        // field itself; nothing is typed here.
        receiveSms(server.smsLog("9988776655").get(0)); // "Registration OTP : 12345", auto-filled and verified
        // Reading the OTP field gives five stars once the OTP has been taken, which typeOtp also
        // checks.
        assertEquals("*****", text(reg, R.id.rgOtp));
        Dialog done = register(reg, "Devi Ramesh", "devi@123");
        assertEquals(reg.getString(R.string.registration_successful), message(done));
        // The negative button of the success dialog is the one that starts the login screen, and
        // open asserts that target.
        login = (LoginActivity) open(LoginActivity.class, click(done, AlertDialog.BUTTON_NEGATIVE));

        logIn(login, "9988776655", "devi@123");
        assertTrue(prefs.isLoggedIn());
        int id = prefs.getPreferences(login).getInt("yen_main", 0);
        // A freshly registered account gets a yen_main above 102, so it is none of the existing
        // accounts' ids; the same id is checked again after the password reset.
        assertTrue(id > 102);
        assertEquals("Devi Ramesh", prefs.getValue("name"));
        // The date came from pickDate(1995, 2, 5); DatePicker months count from 0, so 2 is March
        // and the stored text reads "Mar 05, 1995".
        assertEquals("Mar 05, 1995", prefs.getValue("date_of_birth"));
        assertEquals("04312414141", prefs.getValue("officeContactNumber"));
        // Both topics are subscribed: the per-customer one built from the id, then the shared one,
        // in that order.
        assertEquals(Arrays.asList("SATcustomer_" + id, "SATcustomer"), List.copyOf(FirebaseMessaging.getInstance().subscribedTopics()));
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(login.isFinishing()); // back from the main screen does not lead here

        FavlocationActivity screen = start(FavlocationActivity.class);
        // Logout is driven from another screen's navigation drawer, then the intent it starts must
        // be the login screen.
        screen.onNavigationItemSelected(((NavigationView) screen.findViewById(R.id.navigationView)).getMenu().findItem(R.id.logout));
        assertFalse(prefs.isLoggedIn());
        assertTrue(FirebaseMessaging.getInstance().subscribedTopics().isEmpty());
        login = (LoginActivity) open(LoginActivity.class, nextStarted());

        ForgotpasswordActivity forgot = (ForgotpasswordActivity) follow(login, R.string.forgot_password, ForgotpasswordActivity.class);
        requestResetOtp(forgot, "9988776655");
        // The second entry of the log is the reset OTP; entry 0 was the registration OTP.
        receiveSms(server.smsLog("9988776655").get(1));
        // Once the reset OTP arrives by SMS, the second group holding the date of birth and the
        // new password becomes visible.
        assertEquals(View.VISIBLE, forgot.findViewById(R.id.fpLautGroup2).getVisibility());
        Dialog reset = resetPassword(forgot, 1995, 2, 5, "devi@456");
        assertEquals(forgot.getString(R.string.password_reset_successful), message(reset));
        assertEquals(LoginActivity.class.getName(), click(reset, AlertDialog.BUTTON_NEGATIVE).getComponent().getClassName());

        // The old password must now be refused, proving the reset replaced it.
        Dialog refused = logIn(login, "9988776655", "devi@123");
        assertEquals(login.getString(R.string.invalidlogin), message(refused));
        logIn(login, "9988776655", "devi@456");
        assertTrue(prefs.isLoggedIn());
        // The reset changed the password of the same account, not its id.
        assertEquals(id, prefs.getPreferences(login).getInt("yen_main", 0));
    }

    @Test
    public void wrongPasswordOrEmptyFieldGivesTheInvalidLoginMessage() {
        LoginActivity login = start(LoginActivity.class);
        // the screen checks nothing itself: what is typed goes to the server, whose refusal it shows
        for (String[] typed : new String[][]{{"9876543210", "wrong"}, {"", "karthik@123"}, {"9876543210", ""}}) {
            Dialog refused = logIn(login, typed[0], typed[1]);
            assertEquals(login.getString(R.string.invalidlogin), message(refused));
            // Each refusal dialog is closed before the next attempt, so one refusal dialog at a
            // time is on the screen.
            refused.dismiss();
        }
        assertFalse(prefs.isLoggedIn());
        assertTrue(FirebaseMessaging.getInstance().subscribedTopics().isEmpty());
        // A refused login starts no activity at all.
        assertNull(nextStarted());
    }

    @Test
    public void startSendsLoggedOutUserToLoginAndLoggedInUserPastIt() {
        start(MainActivity.class);
        // nextStarted removes each intent it returns, so any intents started before the login
        // screen are dropped while this polls.
        TestSupport.waitFor("login screen", () -> {
            Intent next = nextStarted();
            return next != null && next.getComponent().getClassName().equals(LoginActivity.class.getName());
        });
        TestSupport.login("9123456780", "meena@123");
        LoginActivity login = start(LoginActivity.class);
        // With a session already stored, the login screen forwards to the main screen and finishes
        // itself.
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    @Test
    public void existingAccountIsModifiedOrReplacedAsChosen() {
        RegisterActivity reg = start(RegisterActivity.class);
        Dialog exists = requestRegistrationOtp(reg, "9876543210");
        assertEquals(reg.getString(R.string.accexistforgivnmobile), ((TextView) exists.findViewById(R.id.alertTitle)).getText().toString());
        // Choosing to modify the old account keeps the existing id, which the register_type field
        // records as "1".
        exists.findViewById(R.id.modifyOldAccount).performClick();
        waitForOtpField(reg);
        typeOtp(reg, "9876543210", R.id.rgOtp);
        register(reg, "Karthik R", "karthik@456");
        assertEquals("1", text(reg, R.id.register_type));
        TestSupport.login("9876543210", "karthik@456");
        // The modified account keeps yen_main 101 and takes the new name.
        assertEquals(101, prefs.getPreferences(reg).getInt("yen_main", 0));
        assertEquals("Karthik R", prefs.getValue("name"));

        // Set back again because the first registration in this test just moved the static OTP
        // time forward.
        RegisterActivity.lastOtpSentTime = "2000/01/01 00:00";
        reg = start(RegisterActivity.class);
        exists = requestRegistrationOtp(reg, "9123456780");
        // Creating a new account records register_type "2" and gives the number a new id above
        // 102.
        exists.findViewById(R.id.createNewAccnt).performClick();
        waitForOtpField(reg);
        typeOtp(reg, "9123456780", R.id.rgOtp);
        register(reg, "Meena S", "meena@456");
        assertEquals("2", text(reg, R.id.register_type));
        TestSupport.login("9123456780", "meena@456");
        assertTrue(prefs.getPreferences(reg).getInt("yen_main", 0) > 102);
    }

    @Test
    public void blockedNumberIsRefusedWithTheOfficeToCall() {
        RegisterActivity reg = start(RegisterActivity.class);
        Dialog refused = requestRegistrationOtp(reg, "9000000099");
        assertEquals(reg.getString(R.string.mobile_blocked_contact_office), message(refused));
        // A blocked number never gets the OTP field; the refusal dialog is the only answer, and no
        // SMS is logged.
        assertEquals(View.GONE, reg.findViewById(R.id.regLautGroup1).getVisibility());
        ForgotpasswordActivity forgot = start(ForgotpasswordActivity.class);
        assertEquals(reg.getString(R.string.mobile_blocked_contact_office), message(requestResetOtp(forgot, "9000000099")));
        assertTrue(server.smsLog("9000000099").isEmpty());

        // blocked after the OTP was sent: the final request is refused
        String blocked = reg.getString(R.string.mobile_number_blocked, "04312414141");
        requestRegistrationOtp(reg, "9988776655");
        typeOtp(reg, "9988776655", R.id.rgOtp);
        requestResetOtp(forgot, "9876543210");
        typeOtp(forgot, "9876543210", R.id.fpOtp);
        // The numbers are blocked only after their OTPs were accepted, so only the final register
        // and reset requests see the block.
        server.blockNumber("9988776655");
        server.blockNumber("9876543210");
        assertEquals(blocked, message(register(reg, "Devi", "devi@123")));
        // The reset uses 1990, 2, 5, the date of birth that passes for this account in the last
        // test of this file.
        assertEquals(blocked, message(resetPassword(forgot, 1990, 2, 5, "karthik@456")));
    }

    @Test
    public void wrongOrLateOtpIsRefused() {
        RegisterActivity reg = start(RegisterActivity.class);
        requestRegistrationOtp(reg, "9988776655");
        String otp = otpOf(server.smsLog("9988776655").get(0));
        // An OTP that differs from the sent one is built: 22222 if the server sent 11111,
        // otherwise 11111.
        receiveSms("Registration OTP : " + (otp.equals("11111") ? "22222" : "11111")); // not the one sent: left alone
        assertEquals("", text(reg, R.id.rgOtp));
        ((EditText) reg.findViewById(R.id.rgOtp)).setText(otp.equals("11111") ? "22222" : "11111");
        assertEquals(reg.getString(R.string.invalid_otp), snackbarText());
        assertEquals(View.GONE, reg.findViewById(R.id.regLautGroup2).getVisibility());

        // Six minutes back makes the sent OTP too old: the correct SMS is then not filled in, and
        // typing it by hand does not open the form.
        RegisterActivity.lastOtpSentTime = String.valueOf(new Date(System.currentTimeMillis() - 6 * 60000));
        receiveSms(server.smsLog("9988776655").get(0));
        assertEquals("", text(reg, R.id.rgOtp));
        ((EditText) reg.findViewById(R.id.rgOtp)).setText(otp);
        assertEquals(View.GONE, reg.findViewById(R.id.regLautGroup2).getVisibility());

        ForgotpasswordActivity forgot = start(ForgotpasswordActivity.class);
        requestResetOtp(forgot, "9876543210");
        ForgotpasswordActivity.lastOtpTime = String.valueOf(new Date(System.currentTimeMillis() - 6 * 60000));
        // Cleared before the late OTP is typed, as setUp does, so no earlier snackbar is left
        // there.
        BookingActivity2.snackbar = null;
        ((EditText) forgot.findViewById(R.id.fpOtp)).setText(otpOf(server.smsLog("9876543210").get(0)));
        assertEquals(forgot.getString(R.string.invalid_otp), snackbarText());
        assertEquals(View.GONE, forgot.findViewById(R.id.fpLautGroup2).getVisibility());
    }

    @Test
    public void forgotPasswordRefusesUnknownNumberAndWrongDateOfBirth() {
        ForgotpasswordActivity forgot = start(ForgotpasswordActivity.class);
        Dialog unknown = requestResetOtp(forgot, "9555555555");
        // An unknown number is refused before any SMS is sent.
        assertEquals(forgot.getString(R.string.no_account_for_given_data), message(unknown));
        assertTrue(server.smsLog("9555555555").isEmpty());
        requestResetOtp(forgot, "9876543210");
        typeOtp(forgot, "9876543210", R.id.fpOtp);
        // 1991 is one year off the account's date of birth, so the server finds no matching
        // account; 1990 with the same month and day passes.
        Dialog wrongDob = resetPassword(forgot, 1991, 2, 5, "karthik@456");
        assertEquals(forgot.getString(R.string.no_account_for_given_data), message(wrongDob));
        Dialog done = resetPassword(forgot, 1990, 2, 5, "karthik@456");
        assertEquals(forgot.getString(R.string.password_reset_successful), message(done));
    }

    // ---------------------------------------------------------------- helpers driving the screens

    private <T extends Activity> T start(Class<T> type) {
        // setup() runs the activity through create, start and resume; the screen then loads
        // settings in the background.
        T activity = Robolectric.buildActivity(type).setup().get();
        // An empty officeContactNumber means the settings reply has not arrived yet; the tests
        // that read messages with the office number depend on it.
        TestSupport.waitFor("settings", () -> !prefs.getValue("officeContactNumber").isEmpty());
        return activity;
    }

    private Activity open(Class<? extends Activity> type, Intent intent) {
        // The intent is checked to target the expected screen before that screen is built from it,
        // so the extras the app put in reach it.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Clicks the screen's link of that text (its android:onClick handler) and opens the screen it starts. */
    private Activity follow(Activity screen, int linkText, Class<? extends Activity> type) {
        ArrayList<View> links = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches views whose text contains the string, ignoring case; the
        // first match is clicked.
        screen.getWindow().getDecorView().findViewsWithText(links, screen.getString(linkText), View.FIND_VIEWS_WITH_TEXT);
        links.get(0).performClick();
        return open(type, nextStarted());
    }

    private static Intent nextStarted() {
        // Returns and removes the oldest activity intent the application started, or null when
        // none is queued.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Submits the mobile number; the dialog shown when it is refused, else null once the OTP field shows. */
    private Dialog requestRegistrationOtp(RegisterActivity reg, String mobile) {
        ((EditText) reg.findViewById(R.id.rgMobile)).setText(mobile);
        // Returns null once the OTP group is visible, or the dialog the server's refusal produced.
        return submitForOtp(reg, R.id.regLautGroup1);
    }

    private Dialog requestResetOtp(ForgotpasswordActivity forgot, String mobile) {
        ((EditText) forgot.findViewById(R.id.fpMobile)).setText(mobile);
        return submitForOtp(forgot, R.id.fpLautGroup1);
    }

    private Dialog submitForOtp(Activity screen, int otpGroup) {
        // The latest dialog before the click is kept so that a dialog from an earlier step is not
        // taken for the reply.
        Dialog before = ShadowDialog.getLatestDialog();
        screen.findViewById(R.id.btn_submit).performClick();
        // Ends on either outcome: the OTP group appearing, or a new showing AlertDialog.
        TestSupport.waitFor("OTP reply", () -> screen.findViewById(otpGroup).getVisibility() == View.VISIBLE || newDialog(before) != null);
        return newDialog(before);
    }

    private static void waitForOtpField(RegisterActivity reg) {
        // Used after the existing-account dialog, whose choice only leads to the OTP field once
        // the server has answered.
        TestSupport.waitFor("OTP field", () -> reg.findViewById(R.id.regLautGroup1).getVisibility() == View.VISIBLE);
    }

    private void typeOtp(Activity screen, String mobile, int otpField) {
        List<String> sent = server.smsLog(mobile);
        ((EditText) screen.findViewById(otpField)).setText(otpOf(sent.get(sent.size() - 1)));
        assertEquals("*****", text(screen, otpField));
    }

    private static String otpOf(String sms) {
        // The OTP is what follows " : ", as in "Registration OTP : 12345"; an SMS without that
        // separator throws.
        return sms.split(" : ")[1];
    }

    private Dialog register(RegisterActivity reg, String name, String password) {
        ((EditText) reg.findViewById(R.id.rgName)).setText(name);
        // Registration always uses 5 March 1995 as the date of birth.
        pickDate(reg, R.id.rgAge, 1995, 2, 5);
        ((EditText) reg.findViewById(R.id.rgPassword)).setText(password);
        ((EditText) reg.findViewById(R.id.input_password2)).setText(password);
        // Both password fields get the same text, so any refusal comes from the server, not from a
        // mismatch.
        return submitForDialog(reg);
    }

    private Dialog resetPassword(ForgotpasswordActivity forgot, int year, int month, int day, String password) {
        pickDate(forgot, R.id.fpDob, year, month, day);
        ((EditText) forgot.findViewById(R.id.fpPassword)).setText(password);
        ((EditText) forgot.findViewById(R.id.input_password2)).setText(password);
        return submitForDialog(forgot);
    }

    private void pickDate(Activity screen, int field, int year, int month, int day) {
        // Clicking the date field opens a dialog with a DatePicker; the positive button writes the
        // chosen date back to the field.
        screen.findViewById(field).performClick();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        ((DatePicker) picker.findViewById(R.id.dpDate)).updateDate(year, month, day);
        click(picker, AlertDialog.BUTTON_POSITIVE);
    }

    private Dialog submitForDialog(Activity screen) {
        Dialog before = ShadowDialog.getLatestDialog();
        screen.findViewById(R.id.btn_submit).performClick();
        // Unlike submitForOtp, this waits only for a new dialog, since every register or reset
        // reply is shown as one.
        TestSupport.waitFor("reply dialog", () -> newDialog(before) != null);
        return newDialog(before);
    }

    /** Logs in through the screen; the refusal dialog, or null once logged in. */
    private Dialog logIn(LoginActivity login, String mobile, String password) {
        Dialog before = ShadowDialog.getLatestDialog();
        ((EditText) login.findViewById(R.id.lgMobile)).setText(mobile);
        ((EditText) login.findViewById(R.id.lgPassword)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        // Stops when the session is stored or when a new refusal dialog shows.
        TestSupport.waitFor("login reply", () -> prefs.isLoggedIn() || newDialog(before) != null);
        if (prefs.isLoggedIn()) {
            // A successful login also shows the login_successful toast.
            assertEquals(login.getString(R.string.login_successful), ShadowToast.getTextOfLatestToast());
        }
        return newDialog(before);
    }

    private static Dialog newDialog(Dialog before) {
        Dialog latest = ShadowDialog.getLatestDialog();
        // Only a new AlertDialog that is still showing counts; a dismissed or non-alert dialog
        // gives null.
        return latest != before && latest instanceof AlertDialog && latest.isShowing() ? latest : null;
    }

    /** Clicks a dialog button; the activity that click started, if any. */
    private static Intent click(Dialog dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
        // Runs pending main-looper work so the button's handler has started its activity before
        // the queue is read.
        TestSupport.idle();
        return nextStarted();
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The SMS as the phone delivers it: an SMS_RECEIVED broadcast with one SMS-DELIVER PDU (UCS-2 text). */
    private static void receiveSms(String body) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        String from = "9444000001";
        pdu.write(0); // no SMSC address
        pdu.write(0x04); // SMS-DELIVER, no more messages
        pdu.write(from.length());
        pdu.write(0x81);
        for (int i = 0; i < from.length(); i += 2) {
            // Phone digits are packed two per byte with the second digit in the high nibble: "94"
            // becomes 0x49; the loop reads two digits per step, so it needs the even length of
            // this number.
            pdu.write(Character.digit(from.charAt(i + 1), 16) << 4 | Character.digit(from.charAt(i), 16));
        }
        pdu.write(0); // protocol id
        // The data coding marks the text as UCS-2, which matches the UTF-16BE bytes written below.
        pdu.write(0x08); // UCS-2
        pdu.writeBytes(new byte[]{0x52, 0x01, 0x51, 0x21, 0x43, 0x65, 0x00}); // time stamp
        byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
        // The length is the byte count of the UTF-16BE text: "Registration OTP : 12345" has 24
        // characters, so 48.
        pdu.write(text.length);
        pdu.writeBytes(text);
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
        sms.putExtra("pdus", new Object[]{pdu.toByteArray()});
        sms.putExtra("format", "3gpp");
        RuntimeEnvironment.getApplication().sendBroadcast(sms);
        // Idling lets the receivers registered by the screens handle the broadcast before the test
        // reads the fields.
        TestSupport.idle();
    }
}
