/*
 * Handles a tap on the create-new-account option of the account-exists dialog. If the OTP cooldown
 * has passed, it asks the register screen for a fresh OTP and closes the dialog; otherwise it
 * shows a retry toast and leaves the dialog open.
 */
package in.ralrerix.saravanacalltaxi;

import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.util.Date;

class CreateNewAccountListener implements View.OnClickListener{
    final AlertDialog dialog;
    final OtpSendResponseListener responseListener;
    CreateNewAccountListener(OtpSendResponseListener responseListener,AlertDialog dialog){
        this.responseListener = responseListener;
        this.dialog = dialog;
    }
    @Override
    public void onClick(View view) {
        int defaultWaitMinutes = TaxiApplication.waitMinutes ;
        //Overridden by the stored setting when present
        int waitTimeBOTPs = defaultWaitMinutes;
        if(!responseListener.prefs.getValue("minPeriodsBetweenOTPs").equals("")) {
            waitTimeBOTPs = Integer.parseInt(responseListener.prefs.getValue("minPeriodsBetweenOTPs"));
        }

        Date currentDatetimeObj = new Date();
        String timeDiffSeconds = TaxiApplication.getSecondsDifference(RegisterActivity.lastOtpSentTime, String.valueOf(currentDatetimeObj),true);
        // The wait is in minutes and the difference is in seconds. For example, a stored setting
        // of "2" needs more than 120 seconds since RegisterActivity.lastOtpSentTime.
        if(Integer.parseInt(timeDiffSeconds)>waitTimeBOTPs*60){
            // otpResend 0 makes the response listener reveal the OTP group again, newAcOp 1 is
            // posted as forceNewAc, and 2 is written into the register_type field that
            // registerCustomer later posts.
            responseListener.registerActivity.sendOtp(RegisterActivity.otpRequestView,0 ,1,2);
            dialog.dismiss();
        }
        else
            Toast.makeText(responseListener.registerActivity, responseListener.registerActivity.getString(R.string.already_send_otp_retryafter_sometime), Toast.LENGTH_LONG).show();

    }
}
