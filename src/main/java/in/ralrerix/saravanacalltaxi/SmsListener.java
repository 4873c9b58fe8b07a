/*
 * A callback through which SmsReceiver passes on the text of an OTP message.
 */
package in.ralrerix.saravanacalltaxi;

/**
 * Gets the text of an incoming OTP SMS from SmsReceiver.
 */
public interface SmsListener {
    void onSmsReceived(String message);
}
