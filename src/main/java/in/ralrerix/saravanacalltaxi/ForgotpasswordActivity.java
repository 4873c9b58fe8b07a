/*
 * Resets a customer's password in three stages: send a one-time code to a mobile number, check the
 * code, then post the new password with the date of birth. The visibility of two layout groups
 * records the current stage. fpLautGroup1 (the code input) appears after the first successful send
 * and fpLautGroup2 (the password input) after a correct code, and the submit button picks its
 * action from which of them are still hidden. sendOtp makes the code on the device with
 * generateRandomId, keeps it in otpValue and asks the server to deliver it. The static lastOtpTime
 * is updated on every successful send and drives both the five-minute validity check and the wait
 * between sends. An incoming SMS whose prefix matches the stored "forgpassOtpTxt" value can fill
 * the code field, which then triggers verification through the field's text watcher.
 */
package in.ralrerix.saravanacalltaxi;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;

import com.android.volley.Response;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotpasswordActivity extends LoginNavigationActivity implements View.OnClickListener {
    Button submitButton;
    EditText mobileEdit,otpEdit, passwordEdit, confirmPasswordEdit;
    TextView dobView;
    /**
     * Starts far in the past so the first request passes the wait check. It is later set to
     * String.valueOf(new Date()), the same form used for "now" in every comparison.
     */
    static String lastOtpTime = "2000/01/01 00:00";
    DrawerLayout drawerLayout;
    /**
     * Holds the code from the latest sendOtp call and stays 0 until one is made; verifyOtp and the
     * SMS listener compare input against it.
     */
    int otpValue = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgotpassword);
        TaxiApplication taxiApplication = new TaxiApplication();
        final PreferenceStore preferenceStore = new PreferenceStore(this);
        dobView = (TextView) findViewById(R.id.fpDob);
        mobileEdit = (EditText) findViewById(R.id.fpMobile);
        otpEdit = (EditText) findViewById(R.id.fpOtp);
        submitButton = (Button) findViewById(R.id.btn_submit);
        passwordEdit = (EditText) findViewById(R.id.fpPassword);
        confirmPasswordEdit = (EditText) findViewById(R.id.input_password2);
        submitButton.setOnClickListener(this);
        dobView.setOnClickListener(this);
        drawerLayout = (DrawerLayout) findViewById(R.id.activity_container);
        otpEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Non-digits are stripped before counting, so typing "12 345" gives "12345",
                // reaches five digits and starts verification without pressing submit.
                String verifyableOtp = s.toString().replaceAll("[^0-9]", "");
                if(verifyableOtp.length() == 5){
                    verifyOtp();
                }
            }
        });
        // fills in the OTP automatically when a matching SMS arrives
        SmsReceiver.setListener(new SmsListener() {
            @Override
            public void onSmsReceived(String messageText) {
                // The message is expected as "<prefix> : <code>". Any other shape, a different
                // prefix, or a hidden code field leaves the input untouched.
                String[] textMessageArray = messageText.split(" : ");
                String forgpassOtpTxt = preferenceStore.getValue("forgpassOtpTxt");
                if(textMessageArray.length == 2){
                    if(textMessageArray[0].equals(forgpassOtpTxt) && (otpEdit.getVisibility() == View.VISIBLE)){
                        String verifyableOtp = textMessageArray[1].replaceAll("[^0-9]", "");
                        // An empty code becomes "0" so parseInt does not throw on an empty string.
                        verifyableOtp = verifyableOtp.equals("") ? "0" : verifyableOtp;
                        if(otpValue == Integer.parseInt(verifyableOtp)){
                            Date now = new Date();
                            final String timeDiff = TaxiApplication.getMinutesDifference(lastOtpTime, String.valueOf(now), "DT");
                            // A matching code is filled in only within five minutes of the last
                            // send.
                            if(Integer.parseInt(timeDiff) <= 5){
                                // Setting the text triggers the watcher above, which then calls
                                // verifyOtp.
                                otpEdit.setText(textMessageArray[1]);
                            }
                        }
                    }
                }
            }
        });
    }
    @Override
    public void onClick(View view) {
        final BaseActivity baseActivity = new BaseActivity();
        switch (view.getId()){
            case R.id.btn_submit:
                // The button's grandparent is taken as the form holding both stage groups, so the
                // button must stay two LinearLayouts deep inside it.
                LinearLayout Formchooser = (LinearLayout) view.getParent();
                LinearLayout fpFormHolder = (LinearLayout) Formchooser.getParent();
                LinearLayout fpMobileLayout = (LinearLayout) fpFormHolder.findViewById(R.id.fpLautGroup1);
                LinearLayout fpOtpLayout = (LinearLayout) fpFormHolder.findViewById(R.id.fpLautGroup2);
                // A hidden code group means no code has been sent yet. A hidden password group
                // means the code still needs checking, and with both shown the reset is posted.
                if(fpMobileLayout.getVisibility() == View.GONE) {
                    forgotPswdSubmi_otp(view);
                }else if(fpOtpLayout.getVisibility() == View.GONE){
                   verifyOtp();
                }else{
                  resetPassword();
                }
                break;
            case R.id.fpDob:
                Calendar cal = Calendar.getInstance();
                // Rolls the calendar back 16 years from today and passes that time, with 0L, to
                // showDatePicker.
                cal.add(Calendar.YEAR, -16);
                long sixteenYearsBack = cal.getTime().getTime();
                showDatePicker(ForgotpasswordActivity.this, dobView, 0L, sixteenYearsBack);
                break;
        }
    }


    /**
     * Returns to the first stage: it hides the code group, re-enables and clears the mobile field,
     * and hides the resend and edit row. The next submit then sends a new code, while lastOtpTime
     * is kept, so the wait between sends still applies.
     */
    public void editMobileAfterOtp(View view){
        LinearLayout pageHolderL1 = (LinearLayout) view.getParent();
        LinearLayout fpFormHolder = (LinearLayout) pageHolderL1.getParent();
        LinearLayout fpMobileLayout = (LinearLayout) fpFormHolder.findViewById(R.id.fpLautGroup1);
        fpMobileLayout.setVisibility(View.GONE);
        EditText fpMobileEdit = (EditText) fpFormHolder.findViewById(R.id.fpMobile);
        LinearLayout restOptionLayout = (LinearLayout) fpFormHolder.findViewById(R.id.resendOtpNdEditMobileLO);
        fpMobileEdit.setEnabled(true);
        fpMobileEdit.requestFocus();
        fpMobileEdit.setText("");
        restOptionLayout.setVisibility(View.GONE);
    }

    /**
     * The number is checked only for being non-empty and exactly 10 characters long; the wait
     * check runs only after it passes.
     */
    public void forgotPswdSubmi_otp(View view){
        String mobile = mobileEdit.getText().toString().trim();
        boolean validate = true;
        int minPeriodsBetweenOTPs = TaxiApplication.waitMinutes;
        EditText viewThatNeedFocus = null;
        String validMessage = "";
        final BaseActivity baseActivity = new BaseActivity();
        TaxiApplication taxiApplication = new TaxiApplication();
        final PreferenceStore preferenceStore = new PreferenceStore(this);
        if(mobile.equals("")){
            validate = false;
            viewThatNeedFocus = mobileEdit;
            validMessage = getString(R.string.mobile_cantbe_empty);
        }else if(mobile.length() != 10){
            validate = false;
            viewThatNeedFocus = mobileEdit;
            validMessage = getString(R.string.enter_valid_mobilenumber);
        }
        if(!validate){
            viewThatNeedFocus.requestFocus();
            baseActivity.showSnackbar(drawerLayout, "common_error", this, validMessage, null);
            return;
        }
        // A stored "minPeriodsBetweenOTPs" value overrides TaxiApplication.waitMinutes and must
        // hold an integer.
        if(!preferenceStore.getValue("minPeriodsBetweenOTPs").equals("")){
            minPeriodsBetweenOTPs = Integer.parseInt(preferenceStore.getValue("minPeriodsBetweenOTPs"));
        }
        Date now = new Date();
        // With a 2-minute wait the gap must be more than 120 seconds, so a request exactly 120
        // seconds after the last send is still refused.
        final boolean timeReady = (Integer.parseInt(TaxiApplication.getSecondsDifference(lastOtpTime, String.valueOf(now), true)) > minPeriodsBetweenOTPs * 60 );
        if(timeReady) {
            sendOtp(view,0);
        }else{
            Toast.makeText(ForgotpasswordActivity.this,getString(R.string.already_send_otp_retryafter_sometime) , Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Checks run in order (date of birth, empty password, mismatch) and the first failure wins. A
     * missing date opens the picker instead of focusing a field, which is why viewThatNeedFocus
     * can be null.
     */
    public void resetPassword(){
        boolean validate = true;
        String validMessage = "";
        final BaseActivity baseActivity = new BaseActivity();
        final TaxiApplication taxiApplication = new TaxiApplication();
        final PreferenceStore preferenceStore = new PreferenceStore(this);
        String mobile = mobileEdit.getText().toString().trim();
        String password = passwordEdit.getText().toString().trim();
        String confirmPassword = confirmPasswordEdit.getText().toString().trim();
        EditText viewThatNeedFocus = null;
        String dob =  dobView.getText().toString().trim();
        // These are the values the date field holds when no real date has been chosen.
        if(dob.equals("00/00/0000") || dob.equals("Mon DD, YYYY") || dob.equals("")){
            validate = false;
            validMessage = getString(R.string.select_date_of_birth);
            dobView.performClick();
        }else if(password.equals("")){
            validate = false;
            viewThatNeedFocus = passwordEdit;
            validMessage = getString(R.string.password_cantbe_empty);
        }else if(!password.equals(confirmPassword)){
            validate = false;
            viewThatNeedFocus = passwordEdit;
            validMessage = getString(R.string.password_missmatch);
        }
        if(!validate){
            if(viewThatNeedFocus != null){
                viewThatNeedFocus.requestFocus();
            }
            baseActivity.showSnackbar(drawerLayout, "common_error", this, validMessage, null);
            return;
        }
        // converts "Mon DD, YYYY" into "DD/MM/YYYY"
        String serverReadyDOB = "01/01/1000";
        // For example, "Mar 05, 1990" splits into "Mar 05" and "1990", then into "Mar" and "05",
        // giving "05/" + the month number for "Mar" + "/1990". Validation has already rejected the
        // placeholders, so the "01/01/1000" default is always replaced.
        if(!(dob.equals("") || dob.equals("00/00/0000") || dob.equals("Mon DD, YYYY"))){
            String[] dobParts = dob.split(", ");
            String[] monDate = dobParts[0].split(" ");
            Map<String,String> monNumbers = taxiApplication.getMonthNumbers();
            serverReadyDOB = monDate[1]+"/"+monNumbers.get(monDate[0])+"/"+dobParts[1];
        }
        // Progress is hidden before parsing. general_settings is saved whenever present, whatever
        // the status, and a reply that fails to parse shows the retry toast instead of a dialog.
        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                taxiApplication.hideProgress(ForgotpasswordActivity.this);
                try {
                    JSONObject responseObject = new JSONObject(response);
                    String processStatus = responseObject.getString("status");
                    String responseMessage = responseObject.getString("message");
                    String error_code = responseObject.optString("error_code");
                    Dialog alert = null;
                    if(responseObject.has("general_settings")){
                        preferenceStore.saveValue("general_settings", responseObject.getString("general_settings"));
                    }
                    if(processStatus.trim().equals("success")){
                        String lang_message = taxiApplication.getLocalizedString(ForgotpasswordActivity.this, responseMessage);
                        AlertDialog.Builder builder = new AlertDialog.Builder(ForgotpasswordActivity.this);
                        // The success dialog cannot be dismissed by tapping outside, so the user
                        // leaves only through OK, which opens the login screen.
                        builder.setCancelable(false);
                        builder.setMessage(lang_message);
                        builder.setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                Intent gotoLogIn = new Intent(ForgotpasswordActivity.this, LoginActivity.class);
                                startActivity(gotoLogIn);
                            }
                        });
                        alert = builder.create();
                    }else {
                        String failMessage = getString(R.string.process_failed);
                        String buttonText = getString(R.string.retry);
                        // A blocked number gets the stored office contact number in its message
                        // and an OK button. Other error codes keep the "retry" label, with a
                        // specific message only for "no_account_for_given_data".
                        if(error_code.equals("mobile_number_blocked")){
                            String office_mobile = preferenceStore.getValue("officeContactNumber");
                            failMessage = getString(R.string.mobile_number_blocked, office_mobile);
                            buttonText = getString(R.string.ok);
                        }else if(error_code.equals("no_account_for_given_data")){
                            failMessage = getString(R.string.no_account_for_given_data);
                        }
                        AlertDialog.Builder builder = new AlertDialog.Builder(ForgotpasswordActivity.this);
                        builder.setMessage(failMessage);
                        builder.setNegativeButton(buttonText, null);
                        alert = builder.create();
                    }
                    alert.show();
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(ForgotpasswordActivity.this, getString(R.string.unexptederrorretry), Toast.LENGTH_LONG).show();
                }
            }
        };
        // The server receives the mobile number, the new password and the date of birth together
        // in a single request.
        Map<String, String> POSTData = new HashMap<>();
        POSTData.put("primary_mobile", mobile);
        POSTData.put("password", password);
        POSTData.put("dob", serverReadyDOB);
        taxiApplication.showProgress(ForgotpasswordActivity.this, false);
        ApiRequest apiRequest = new ApiRequest(ForgotpasswordActivity.this, TaxiApplication.serverUrl, "resetPasswordCust", POSTData, responseListener);
        ApiRequest.queue(ForgotpasswordActivity.this).add(apiRequest);
    }

    /**
     * isResend 0 (first send) reveals the code group and locks the mobile field on success; 1
     * (resend) leaves the layout as it is.
     */
    public void sendOtp(View view, int isResend){
        final TaxiApplication taxiApplication = new TaxiApplication();
        Response.Listener<String> responseListener;
        // The view must be a button two LinearLayouts deep inside the form, the same way onClick
        // finds the form.
        LinearLayout formChooserView = (LinearLayout) view.getParent();
        LinearLayout formView = (LinearLayout) formChooserView.getParent();
        BookingActivity bookingActivity = new BookingActivity();
        String mobile = mobileEdit.getText().toString().trim();
        responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                taxiApplication.hideProgress(ForgotpasswordActivity.this);
                try {
                    JSONObject responseObject = new JSONObject(response);
                    String processStatus = responseObject.getString("status");
                    String responseMessage = responseObject.getString("message");
                    if(processStatus.trim().equals("success")){
                        // only the first send reveals the OTP input group
                        if(isResend == 0){
                            LinearLayout fpLayoutG1;
                            fpLayoutG1 = formView.findViewById(R.id.fpLautGroup1);
                            fpLayoutG1.setVisibility(View.VISIBLE);
                            EditText fpMobileEdit = formView.findViewById(R.id.fpMobile);
                            EditText fpOtpEdit = formView.findViewById(R.id.fpOtp);
                            LinearLayout restOptionLayout = formView.findViewById(R.id.resendOtpNdEditMobileLO);
                            fpMobileEdit.setEnabled(false);
                            fpOtpEdit.requestFocus();
                            fpOtpEdit.setText("");
                            restOptionLayout.setVisibility(View.VISIBLE);
                        }
                        Toast.makeText(ForgotpasswordActivity.this,getString(R.string.otp_sent_successfully) , Toast.LENGTH_SHORT).show();
                        // Updated only on a success reply, restarting both the five-minute
                        // validity window and the wait before another send.
                        lastOtpTime = String.valueOf(new Date());
                    }else{
                        String lang_message = taxiApplication.getLocalizedString(ForgotpasswordActivity.this, responseMessage);
                        String buttonText = getString(R.string.ok);
                        AlertDialog.Builder builder = new AlertDialog.Builder(ForgotpasswordActivity.this);
                        builder.setMessage(lang_message);
                        builder.setNegativeButton(buttonText, null);
                        builder.create().show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        Map<String, String> POSTData = new HashMap<>();
        POSTData.put("mobile", mobile);
        int otp = taxiApplication.generateRandomId();
        POSTData.put("otp", otp+"");
        POSTData.put("otpFor", "customer_forgotpswd");
        // otpValue is replaced as the request is queued, so after a failed send the previous code
        // no longer matches.
        otpValue  = otp;
        taxiApplication.showProgress(ForgotpasswordActivity.this, false);
        ApiRequest apiRequest = new ApiRequest(ForgotpasswordActivity.this, TaxiApplication.serverUrl, "modPasswdCustSendOTP", POSTData, responseListener);
        ApiRequest.queue(ForgotpasswordActivity.this).add(apiRequest);
    }

    /**
     * Accepts the code only if it equals otpValue and no more than five minutes have passed since
     * the last send. A failure clears and focuses the field; a success reveals the password group
     * and hides the resend row. Once the code is accepted, both groups are visible, so the next
     * submit goes to resetPassword.
     */
    public void verifyOtp(){
        TaxiApplication taxiApplication = new TaxiApplication();
        final BaseActivity baseActivity = new BaseActivity();
        boolean validate = true;
        EditText viewThatNeedFocus = null;
        String validMessage = "";
        String fpOtp = otpEdit.getText().toString().replaceAll("[^0-9]","");
        Date now = new Date();
        // Empty input becomes "0" so parseInt does not throw.
        fpOtp = fpOtp.equals("") ? "0" : fpOtp;
        String timeDiff = TaxiApplication.getMinutesDifference(lastOtpTime, String.valueOf(now), "DT");
        // the OTP is only valid for 5 minutes after it was sent
        if(!((otpValue == Integer.parseInt(fpOtp)) && (Integer.parseInt(timeDiff) <= 5))) {
            validate = false;
            viewThatNeedFocus = otpEdit;
            validMessage = getString(R.string.invalid_otp);
        }
        if(!validate){
            if(viewThatNeedFocus != null){
                viewThatNeedFocus.setText("");
                viewThatNeedFocus.requestFocus();
            }
            baseActivity.showSnackbar(drawerLayout, "common_error", this, validMessage, null);
        }else{
            // The mask has no digits, so the watcher sees an empty string after stripping and does
            // not verify again.
            otpEdit.setText("*****");
            otpEdit.setEnabled(false);
            Toast.makeText(ForgotpasswordActivity.this,getString(R.string.otp_validation_successful) , Toast.LENGTH_SHORT).show();
            LinearLayout fpLayoutG2;
            fpLayoutG2 = (LinearLayout) findViewById(R.id.fpLautGroup2);
            fpLayoutG2.setVisibility(View.VISIBLE);
            LinearLayout restOptionLayout = (LinearLayout) findViewById(R.id.resendOtpNdEditMobileLO);
            restOptionLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Applies the same wait rule as the first send, but passes 1 so the visible layout is left as
     * it is.
     */
    public void resendOtp(View view){
        TaxiApplication taxiApplication = new TaxiApplication();
        final PreferenceStore preferenceStore = new PreferenceStore(this);
        int minPeriodsBetweenOTPs = TaxiApplication.waitMinutes;
        if(!preferenceStore.getValue("minPeriodsBetweenOTPs").equals("")){
            minPeriodsBetweenOTPs = Integer.parseInt(preferenceStore.getValue("minPeriodsBetweenOTPs"));
        }
        Date now = new Date();
        final boolean timeReady = (Integer.parseInt(TaxiApplication.getSecondsDifference(lastOtpTime, String.valueOf(now), true)) > minPeriodsBetweenOTPs * 60 );
        if(timeReady) {
            sendOtp(view,1);
        }else{
            Toast.makeText(ForgotpasswordActivity.this,getString(R.string.already_send_otp_retryafter_sometime) , Toast.LENGTH_LONG).show();
        }

    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Only id 999 produces a picker; every other id returns null.
        if (id == 999) {
            return new DatePickerDialog(this,
                    dateSetListener, 2001, 10, 15);
        }
        return null;
    }
    private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

        }
    };
}
