/*
 * Receives incoming SMS broadcasts and checks the text of each message before the first " : ".
 * When it equals one of four stored OTP prefix values, the whole body goes to the listener set
 * through setListener.
 */
package in.ralrerix.saravanacalltaxi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

public class SmsReceiver extends BroadcastReceiver
{

    /**
     * Static, so one listener registered through setListener serves every receiver instance. It
     * must be set before a matching message arrives.
     */
    private static SmsListener mListener;

    @Override
    public void onReceive(Context context, Intent intent)
    {

        Bundle data  = intent.getExtras();
        PreferenceStore preferenceStore = new PreferenceStore(context);
        Object[] pdus = (Object[]) data.get("pdus");

        for(int i=0;i<pdus.length;i++){
            SmsMessage smsMessage = SmsMessage.createFromPdu((byte[])pdus[i]);

            String messageBody = smsMessage.getMessageBody();
            // A body with no " : " keeps its whole text as the first part, so it matches only when
            // the entire body equals a stored prefix.
            String[] otpStr = messageBody.split(" : ");
            String registrationOtp = preferenceStore.getValue("registrationOtpTxt");
            String forgotPasswordOtp = preferenceStore.getValue("forgpassOtpTxt");
            String changeMobileOtp = preferenceStore.getValue("changeMobileOtpTxt");
            String changePasswordOtp = preferenceStore.getValue("changePasswordOtpTxt");

            if(otpStr[0].equals(registrationOtp) || otpStr[0].equals(forgotPasswordOtp) || otpStr[0].equals(changeMobileOtp)|| otpStr[0].equals(changePasswordOtp))
            {
                //Pass on the text to our listener.
                mListener.onSmsReceived(messageBody);
            }
            else
            {
                // Stop at the first message that is not an OTP text
                return;
            }
        }
    }

    public static void setListener(SmsListener listener)
    {
        mListener = listener;
    }
}
