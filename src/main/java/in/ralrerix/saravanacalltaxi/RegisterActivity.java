/*
 * Runs a three-stage customer signup on one screen: mobile entry, OTP check, then profile details.
 * The submit button picks the stage from which layout groups are visible. sendOtp generates the
 * code on the device, posts it with the mobile number and keeps it in generatedOtp.
 * OtpSendResponseListener then reveals the OTP group and stamps lastOtpSentTime. The code is
 * accepted when typed (automatically at five digits) or filled in from a matching SMS, within five
 * minutes of the last send. That reveals the profile group, whose submit validates and posts the
 * registration.
 */
package in.ralrerix.saravanacalltaxi;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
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

public class RegisterActivity extends LoginNavigationActivity implements View.OnClickListener{

    /**
     * Time of the last successful OTP send as a string. It is written only by
     * OtpSendResponseListener and read by the cooldown checks and the five-minute validity checks.
     */
    static String lastOtpSentTime = "2000/01/01 00:00";
    DrawerLayout drawerLayout;
    RadioButton selectedGenderButton;
    EditText nameField, passwordField, confirmPasswordField, mobileField, otpField;
    TextView dobField;
    RadioGroup genderGroup;
    Button submitButton;
    /**
     * The code most recently generated by sendOtp; it stays 0 until the first send.
     */
    int generatedOtp = 0;
    /**
     * Static so the account-exists dialog listeners can call sendOtp again with a view whose
     * grandparent is the registration layout.
     */
    static View otpRequestView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        final TaxiApplication taxiApp = new TaxiApplication();
        final PreferenceStore prefs = new PreferenceStore(this);
        drawerLayout =  findViewById(R.id.activity_container);

        genderGroup = (RadioGroup) findViewById(R.id.gender);
        nameField = (EditText)findViewById(R.id.rgName);
        mobileField = (EditText)findViewById(R.id.rgMobile);//for varification of otp b4 registration
        otpField = (EditText)findViewById(R.id.rgOtp);
        dobField = (TextView)findViewById(R.id.rgAge);
        passwordField = (EditText)findViewById(R.id.rgPassword);
        confirmPasswordField = (EditText)findViewById(R.id.input_password2);
        submitButton = (Button) findViewById(R.id.btn_submit);

        submitButton.setOnClickListener(this);
        dobField.setOnClickListener(this);

        SmsReceiver.setListener(new SmsListener() {
            @Override
            public void onSmsReceived(String message) {
                final String registrationOTPText = "registrationOtpTxt";
                // A message such as "<text> : 12345" splits into two parts. The first part must
                // equal the stored registrationOtpTxt, and anything that splits into more or fewer
                // parts is ignored.
                final String[] singleArray = message.split(" : ");//To seperate msg part and otp part
                String otpMsgTxt = prefs.getValue(registrationOTPText);//Get the expected otp message text
                int singeArayLen = 2;
                // The visibility check means an SMS is ignored until the OTP field is on screen.
                if(singleArray.length == singeArayLen && singleArray[0].equals(otpMsgTxt) && otpField.getVisibility() == View.VISIBLE){
                    String generatedOtpString = singleArray[1].replaceAll("[^0-9]","");
                    // An empty digit string becomes "0" so parseInt cannot throw on it.
                    generatedOtpString = (generatedOtpString.equals("")) ? "0" : generatedOtpString;
                    if(generatedOtp == Integer.parseInt(generatedOtpString)){
                        final int minutesBetWeenOTPgenerated = 5;
                        Date currentDatetimeObj = new Date();
                        String timeDiffMinutes = TaxiApplication.getMinutesDifference(lastOtpSentTime, String.valueOf(currentDatetimeObj),"DT");
                        if(Integer.parseInt(timeDiffMinutes)<= minutesBetWeenOTPgenerated){
                            // Setting the raw text fires the TextWatcher below, which strips
                            // non-digits and calls verifyOtp when five digits remain.
                            otpField.setText(singleArray[1]);
                        }
                    }

                }
            }
        });

        otpField.addTextChangedListener(new TextWatcher() {
             public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
             public void onTextChanged(CharSequence s, int start, int before, int count) {}
             public void afterTextChanged(Editable otpEditableStr) {
                 String otpStr = otpEditableStr.toString().replaceAll("[^0-9]","");
                 // verifyOtp writes "*****" or "" back into this field; neither contains digits,
                 // so the watcher does not fire again.
                 if(otpStr.length()==5){
                     verifyOtp();
                 }
             }
         });
    }

    @Override
    protected void onResume() {
        super.onResume();
        BaseActivity baseAc = new BaseActivity();
        baseAc.clearMobileUid(this);
    }

    /**
     * Validates name, date of birth and password (in that order, first failure wins), converts the
     * date, then posts the registration. The response handler shows success or failure dialogs.
     */
    public void registerCustomer() {
        final TaxiApplication taxiApp = new TaxiApplication();
        final BaseActivity baseAc = new BaseActivity();
        final PreferenceStore prefs = new PreferenceStore(this);

        String registration_error = "";
        EditText requestFocusEditTxt = null;
        String mobileNumStr = mobileField.getText().toString().trim();
        String name = nameField.getText().toString().trim();
        String password = passwordField.getText().toString().trim();
        String confirmPassword = confirmPasswordField.getText().toString().trim();
        String dob = dobField.getText().toString().trim();
        // An unset date becomes "00/00/0000", and both it and the placeholder "Mon DD, YYYY" count
        // as no date selected.
        dob = (dob.equals("")) ? "00/00/0000": dob;
        final EditText regType = findViewById(R.id.register_type);
        final int selectedId = genderGroup.getCheckedRadioButtonId();
        selectedGenderButton = (RadioButton) findViewById(selectedId);
        String gender = selectedGenderButton.getText().toString();
        boolean validationStatus = false;
        if(name.equals("")){
            requestFocusEditTxt = nameField;
            registration_error = getString(R.string.name_cantbe_empty);
        }
        else if(dob.equals("00/00/0000") || dob.equals("Mon DD, YYYY")){
            requestFocusEditTxt = null;
            registration_error = getString(R.string.select_date_of_birth);
            // Opens the date picker directly instead of focusing a field, which is why
            // requestFocusEditTxt stays null here.
            dobField.performClick();
        }
        else{
            if(password.equals("")){
                requestFocusEditTxt = passwordField;
                registration_error = getString(R.string.password_cantbe_empty);
            }
            else if(!password.equals(confirmPassword)){
                requestFocusEditTxt = passwordField;
                registration_error = getString(R.string.password_missmatch);
            }
            else{
                validationStatus = true;
            }
        }

        // Only posted when no date is set, which validation already rejects, so a successful
        // submit always carries the converted date.
        String dobForServer = "01/01/1000"; //As per format

        // For example, "Mar 05, 1990" splits into "Mar 05" and "1990", then into "Mar" and "05",
        // giving "05/" plus whatever getMonthNumbers maps "Mar" to, plus "/1990".
        if(!dob.equals("") && !dob.equals("00/00/0000") && !dob.equals("Mon DD, YYYY")){
            // "Mon DD, YYYY" -> "DD/MM/YYYY"
            String[] singleArr = dob.split(", ");
            String[] dayMonthArr = singleArr[0].split(" ");
            Map<String, String> monthNumbers = taxiApp.getMonthNumbers();
            dobForServer = dayMonthArr[1]+"/"+monthNumbers.get(dayMonthArr[0])+"/"+singleArr[1];
        }

        if(!validationStatus){
            if(requestFocusEditTxt != null){
                requestFocusEditTxt.requestFocus();
            }
            baseAc.showSnackbar(drawerLayout, "common_error", RegisterActivity.this, registration_error, null);
            return;
        }

        registration_error = "";
        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                taxiApp.hideProgress(RegisterActivity.this);//Hide the Dialog box for showing progress bar
                try {
                    JSONObject responseJsonObj = new JSONObject(response);
                    String status = responseJsonObj.getString("status");
                    String errorMsgCode = responseJsonObj.getString("message");

                    // Stored whenever present, on success and failure alike.
                    if (responseJsonObj.has("general_settings")) {
                        prefs.saveValue("general_settings", responseJsonObj.getString("general_settings"));
                    }
                    Dialog alertDialog;
                    if (status.trim().equals("success")) {
                        String successMsg = taxiApp.getLocalizedString(RegisterActivity.this, errorMsgCode);
                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(RegisterActivity.this);
                        // Not cancelable, so the OK button, which starts LoginActivity, is the
                        // only way to close it.
                        dialogBuilder.setCancelable(false);
                        dialogBuilder.setMessage(successMsg);
                        dialogBuilder.setNegativeButton(RegisterActivity.this.getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent regis_to_login = new Intent(RegisterActivity.this, LoginActivity.class);
                                startActivity(regis_to_login);
                            }
                        });
                        alertDialog = dialogBuilder.create();
                    } else {
                        String errorMsg = RegisterActivity.this.getString(R.string.registration_failed);
                        String approveBtnText = RegisterActivity.this.getString(R.string.retry);
                        // A blocked number gets a message formatted with the stored office contact
                        // number and an OK button instead of Retry.
                        if (errorMsgCode.equals("mobile_number_blocked")) {
                            String offcContactNum = prefs.getValue("officeContactNumber");
                            errorMsg = RegisterActivity.this.getString(R.string.mobile_number_blocked,offcContactNum);
                            approveBtnText = RegisterActivity.this.getString(R.string.ok);
                        }

                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(RegisterActivity.this);
                        dialogBuilder.setMessage(errorMsg);
                        dialogBuilder.setNegativeButton(approveBtnText, null);
                        alertDialog = dialogBuilder.create();
                    }
                    alertDialog.show();

                } catch (final JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(RegisterActivity.this, getString(R.string.unexptederrorretry), Toast.LENGTH_LONG).show();
                }
            }
        };

        Map<String, String> postDataParams;
        postDataParams = new HashMap<>();
        postDataParams.put("name", name);
        postDataParams.put("gender", gender);
        postDataParams.put("primary_mobile", mobileNumStr);
        postDataParams.put("password", password);
        postDataParams.put("dob", dobForServer);
        // Holds the value sendOtp last wrote: 0 from the mobile-entry and resend paths, 1 from
        // ModifyOldAccountListener, 2 from CreateNewAccountListener.
        postDataParams.put("register_type",regType.getText()+"");

        // Non-cancelable progress; the response handler hides it before parsing.
        taxiApp.showProgress(this,false);//Will create Dialog box and display the progress bar
        ApiRequest registerActivityRequest = new ApiRequest(this,TaxiApplication.serverUrl,"registerCust", postDataParams,
                responseListener);
        ApiRequest.queue(this).add(registerActivityRequest);
    }

    /*Core Functional methods Listeners*/

    public void sendOtp(View viewP,final int otpResend, final int newAcOp, final int regTypeP) {
        // viewP must sit in a LinearLayout whose parent LinearLayout is the registration layout,
        // otherwise the casts below fail. otpResend, newAcOp and regTypeP come from callers as
        // 0/1, posted forceNewAc and register_type.
        final TaxiApplication taxiApp = new TaxiApplication();
        final LinearLayout regLo = (LinearLayout) ((LinearLayout)viewP.getParent()).getParent();
        BookingActivity bookActy = new BookingActivity();
        EditText regType = regLo.findViewById(R.id.register_type);
        regType.setText(regTypeP+"");
        final PreferenceStore prefs = new PreferenceStore(this);
        // Remembered so a later dialog-driven resend can resolve the same layout.
        otpRequestView = viewP;
        final String mobileNumber = mobileField.getText().toString().trim();

        Response.Listener<String> responseListener = new OtpSendResponseListener(this, taxiApp, otpResend, regLo, prefs);
        Map<String, String> postData;
        postData = new HashMap();
        postData.put("mobile", mobileNumber);
        // The code is created on the device and sent to the server in the request body.
        int generateOtp = taxiApp.generateRandomId();
        postData.put("otp", generateOtp + "");
        postData.put("forceNewAc", newAcOp+"");
        postData.put("otpFor","customer_registration");
        // generatedOtp is replaced at request time, not on success, so a failed send still changes
        // the expected code.
        generatedOtp = generateOtp;

        taxiApp.showProgress(this,false);//Will create Dialog box and display the progress bar
        ApiRequest otpSend = new ApiRequest(this, TaxiApplication.serverUrl, "regOrModfCustSendOTP", postData,
                responseListener);
        ApiRequest.queue(this).add(otpSend);
    }

    /**
     * Strips non-digits, maps empty input to 0, and accepts when it equals generatedOtp and at
     * most five minutes have passed since lastOtpSentTime.
     */
    public void verifyOtp(){
        TaxiApplication taxiApp = new TaxiApplication();BaseActivity baseAc = new BaseActivity();
        String otpStrOriginal = otpField.getText().toString();
        String otpStr = otpStrOriginal.replaceAll("[^0-9]","");
        Date currentDatetimeObj = new Date();

        String otpStrEnter = (otpStr.equals("")) ? "0" : otpStr;
        int otpInt =  Integer.parseInt(otpStrEnter);

        String timeDiffMinutes = TaxiApplication.getMinutesDifference(lastOtpSentTime, String.valueOf(currentDatetimeObj),"DT");
        int validationFor = 5;
        if(generatedOtp==otpInt && Integer.parseInt(timeDiffMinutes)<=validationFor){
            // Masking with digit-free text keeps the TextWatcher from calling this method again.
            otpField.setText("*****");
            otpField.setEnabled(false);
            Toast.makeText(this, getString(R.string.otp_validation_successful), Toast.LENGTH_SHORT).show();
            //***For mobile verification
            LinearLayout regLauntGrp2=(LinearLayout) findViewById(R.id.regLautGroup2);
            // Making group 2 visible moves the submit button to its third stage, registerCustomer.
            regLauntGrp2.setVisibility(View.VISIBLE);
            LinearLayout resendOtpNdEditMobileLO = (LinearLayout)findViewById(R.id.resendOtpNdEditMobileLO);
            nameField.requestFocus();
            resendOtpNdEditMobileLO.setVisibility(View.GONE);
        }
        else {
            // Clearing rather than keeping the wrong code lets the next five typed digits trigger
            // verification again.
            otpField.setText("");
            otpField.requestFocus();
            baseAc.showSnackbar(drawerLayout, "common_error", RegisterActivity.this, getString(R.string.invalid_otp), null);
        }
    }

    /**
     * Stage one of submit: the mobile number must be non-empty and exactly 10 characters after
     * trimming, and the OTP cooldown must have passed.
     */
    public void registrationSubmi_otp(View v){
        String mobileNumber=mobileField.getText().toString().trim();
        BaseActivity baseAc = new BaseActivity();
        PreferenceStore prefs = new PreferenceStore(this);
        String registration_error = "";
        EditText requestFocusEditTxt = null;
        TaxiApplication taxiApp = new TaxiApplication();
        boolean validationStatus = false;
        if(mobileNumber.equals("")){
            registration_error = getString(R.string.mobile_cantbe_empty);
            requestFocusEditTxt = mobileField;
        }
        else if(mobileNumber.length()!=10){
            registration_error = getString(R.string.enter_valid_mobilenumber);
            requestFocusEditTxt = mobileField;
        }
        else{
            validationStatus = true;
        }

        if(validationStatus){
            int defaultWaitMinutes = TaxiApplication.waitMinutes ;
            //Overridden by the stored setting when present
            int waitTimeBOTPs = defaultWaitMinutes;
            // The stored minutes override TaxiApplication.waitMinutes. A non-numeric stored value
            // makes parseInt throw.
            if(!prefs.getValue("minPeriodsBetweenOTPs").equals("")) {
                waitTimeBOTPs = Integer.parseInt(prefs.getValue("minPeriodsBetweenOTPs"));
            }

            Date currentDatetimeObj = new Date();
            String timeDiffSeconds = TaxiApplication.getSecondsDifference(lastOtpSentTime, String.valueOf(currentDatetimeObj),true);
            // For example, a wait of 2 minutes needs a difference above 120 seconds; otherwise
            // only the toast is shown.
            if(Integer.parseInt(timeDiffSeconds)>waitTimeBOTPs*60)
                sendOtp(v,0 ,0,0);
            else
                Toast.makeText(this, getString(R.string.already_send_otp_retryafter_sometime), Toast.LENGTH_LONG).show();
        }

        // The snackbar appears only for a validation failure; a throttled request gets just the
        // toast.
        if(requestFocusEditTxt != null){
            requestFocusEditTxt.requestFocus();
            baseAc.showSnackbar(drawerLayout, "common_error", RegisterActivity.this, registration_error, null);
        }
    }

    /**
     * Resend from the OTP row uses the same cooldown, but otpResend 1 leaves the layout untouched
     * on success.
     */
    public void resendOtp(View v){
        PreferenceStore prefs = new PreferenceStore(this);
        TaxiApplication taxiApp = new TaxiApplication();
        int defaultWaitMinutes = TaxiApplication.waitMinutes ;
        //Overridden by the stored setting when present
        int waitTimeBOTPs = defaultWaitMinutes;
        if(!prefs.getValue("minPeriodsBetweenOTPs").equals("")) {
            waitTimeBOTPs = Integer.parseInt(prefs.getValue("minPeriodsBetweenOTPs"));
        }

        Date currentDatetimeObj = new Date();
        String timeDiffSeconds = TaxiApplication.getSecondsDifference(lastOtpSentTime, String.valueOf(currentDatetimeObj),true);
        if(Integer.parseInt(timeDiffSeconds)>waitTimeBOTPs*60)
            sendOtp(v,1,0,0);
        else
            Toast.makeText(this, getString(R.string.already_send_otp_retryafter_sometime), Toast.LENGTH_LONG).show();
    }

    /**
     * Returns the screen to stage one: hiding group 1 makes the next submit call
     * registrationSubmi_otp. generatedOtp and lastOtpSentTime are left as they are, so the
     * cooldown still applies.
     */
    public void editMobileAfterOtp(View thisV){
        LinearLayout LV1 = (LinearLayout) thisV.getParent();
        LinearLayout regLO = (LinearLayout) LV1.getParent();
        LinearLayout reg1 = regLO.findViewById(R.id.regLautGroup1);
        reg1.setVisibility(View.GONE);
        EditText mobE = regLO.findViewById(R.id.rgMobile);
        LinearLayout resendOtpNdEditMobileLO = regLO.findViewById(R.id.resendOtpNdEditMobileLO);
        mobE.setEnabled(true);
        mobE.requestFocus();
        mobE.setText("");
        resendOtpNdEditMobileLO.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View view) {
        BaseActivity baseAc = new BaseActivity();
        switch (view.getId()) {
            case R.id.btn_submit:
                // The button's grandparent is taken as the registration layout holding both
                // groups.
                LinearLayout regLO = (LinearLayout) ((LinearLayout)view.getParent()).getParent();
                LinearLayout reg1 = regLO.findViewById(R.id.regLautGroup1);
                LinearLayout reg2 = regLO.findViewById(R.id.regLautGroup2);
                // Group 1 hidden means no OTP has been sent yet; group 1 shown with group 2 hidden
                // means the OTP is pending; both shown means the profile is ready to submit.
                if(reg1.getVisibility()==View.GONE)
                    registrationSubmi_otp(view);
                else if(reg2.getVisibility()==View.GONE)
                    verifyOtp();
                else
                    registerCustomer();
                break;
            case R.id.rgAge:
                Calendar c = Calendar.getInstance();
                // The date handed to showDatePicker is today minus 16 years, in epoch
                // milliseconds, passed alongside 0L.
                c.add(Calendar.YEAR, -16);
                showDatePicker(this, dobField ,0L, c.getTime().getTime());
                break;
        }
    }
}
