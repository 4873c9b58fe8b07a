/*
 * Receives the server reply to an OTP-send request made by RegisterActivity.sendOtp. On success it
 * reveals the OTP entry group only for a first send and stamps RegisterActivity.lastOtpSentTime,
 * which every cooldown and five-minute validity check reads. On an account_already_exists error it
 * shows a dialog whose two options reuse this listener's activity and preferences to request the
 * OTP again. Any other failure shows the localized server message, and unparseable JSON shows a
 * generic toast.
 */
package in.ralrerix.saravanacalltaxi;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.Response;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

class OtpSendResponseListener implements Response.Listener<String> {
    final TaxiApplication taxiApp;
    final LinearLayout regLo;
    final PreferenceStore prefs;
    final RegisterActivity registerActivity;
    /**
     * 0 means a first send, which changes the layout; any other value (resend) only toasts and
     * updates the timestamp.
     */
    final int otpResend;
    OtpSendResponseListener(RegisterActivity registerActivity,TaxiApplication taxiApp,int otpResend,LinearLayout regLo,PreferenceStore prefs){
        this.registerActivity = registerActivity;
        this.taxiApp = taxiApp;
        this.otpResend = otpResend;
        this.regLo = regLo;
        this.prefs = prefs;
    }
    @Override
    public void onResponse(String response) {
        // Runs before parsing so the progress dialog closes on every path, including the
        // JSONException catch.
        taxiApp.hideProgress(registerActivity);//Hide the Dialog box for showing progress bar
        try {
            JSONObject responseJsonObj = new JSONObject(response);
            String status, errorMsgCode;
            // getString throws JSONException when "status" or "message" is missing, so such a
            // reply lands in the catch block.
            status = responseJsonObj.getString("status");
            errorMsgCode = responseJsonObj.getString("message");
            if (status.trim().equals("success")) {//If Success
                if(otpResend==0){
                    LinearLayout reg1 = regLo.findViewById(R.id.regLautGroup1);
                    reg1.setVisibility(View.VISIBLE);
                    EditText mobE = regLo.findViewById(R.id.rgMobile);
                    EditText otpE = regLo.findViewById(R.id.rgOtp);
                    LinearLayout resendOtpNdEditMobileLO = regLo.findViewById(R.id.resendOtpNdEditMobileLO);
                    // The mobile field is locked while an OTP is pending; editMobileAfterOtp is
                    // what re-enables it.
                    mobE.setEnabled(false);
                    otpE.requestFocus();
                    otpE.setText("");
                    resendOtpNdEditMobileLO.setVisibility(View.VISIBLE);
                }
                Toast.makeText(registerActivity, registerActivity.getString(R.string.otp_sent_successfully), Toast.LENGTH_SHORT).show();
                // Set only on success, so a failed send does not start the cooldown. The value is
                // the Date.toString form that the difference helpers in TaxiApplication receive.
                RegisterActivity.lastOtpSentTime = String.valueOf(new Date());
            } else {
                String errorMsg = taxiApp.getLocalizedString(registerActivity, errorMsgCode);
                String okBtnTxt = registerActivity.getString(R.string.ok);

                // optString yields "" when error_code is absent, so ordinary errors fall through
                // to the plain dialog without an exception.
                if(responseJsonObj.optString("error_code").equals("account_already_exists")){
                    LayoutInflater inflaterP = registerActivity.getLayoutInflater();
                    View inflatedLV = inflaterP.inflate(R.layout.account_exists_info, null);
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(registerActivity);
                    dialogBuilder.setMessage(registerActivity.getString(R.string.alreadyacustomerofsatq));
                    dialogBuilder.setTitle(registerActivity.getString(R.string.accexistforgivnmobile));
                    dialogBuilder.setView(inflatedLV);

                    dialogBuilder.setNegativeButton(registerActivity.getString(R.string.drawer_close), null);
                    AlertDialog dialog = dialogBuilder.create();
                    dialog.show();
                    TextView modifyOldAccount = inflatedLV.findViewById(R.id.modifyOldAccount);
                    TextView createNewAccount = inflatedLV.findViewById(R.id.createNewAccnt);
                    // The listeners get the dialog so they can dismiss it after a successful
                    // resend. They are attached after show(), to views inside the inflated layout.
                    createNewAccount.setOnClickListener(new CreateNewAccountListener(this,dialog));
                    modifyOldAccount.setOnClickListener(new ModifyOldAccountListener(this,dialog));
                }
                else{
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(registerActivity);
                    dialogBuilder.setMessage(errorMsg);
                    dialogBuilder.setNegativeButton(okBtnTxt, null);
                    dialogBuilder.create().show();
                }
            }
        } catch (final JSONException e) {
            e.printStackTrace();
            Toast.makeText(registerActivity, registerActivity.getString(R.string.unexptederrorretry), Toast.LENGTH_LONG).show();
        }
    }
}
