// Stand-in for Razorpay Checkout (com.razorpay:checkout), the billing SDK. It shows no payment page
// and takes no money: open() answers UNPAID, onPaymentError on the activity (a PaymentResultListener),
// posted on the main looper. Only a test's own call to setTestPaymentSuccess makes the next open()
// answer onPaymentSuccess instead; the app never calls it.
package com.razorpay;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

public class Checkout {
    public static final int PAYMENT_CANCELED = 0;

    private static String testPaymentId;
    private static JSONObject lastOptions;

    /** Stand-in only (tests): the next open() pays, with this payment id. Used once, then cleared. */
    public static void setTestPaymentSuccess(String paymentId) {
        testPaymentId = paymentId;
    }

    /** Stand-in only (tests): the options of the last open(), null before any. */
    public static JSONObject getLastOptions() {
        return lastOptions;
    }

    public void setImage(int drawableResId) {
    }

    public void open(final Activity activity, JSONObject options) {
        final String paymentId = testPaymentId;
        testPaymentId = null;
        // The options are recorded but never checked, so a missing key or amount still gets the
        // usual answer, where the real SDK reports invalid options.
        lastOptions = options;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                PaymentResultListener listener = (PaymentResultListener) activity;
                if (paymentId != null) {
                    listener.onPaymentSuccess(paymentId);
                } else {
                    listener.onPaymentError(PAYMENT_CANCELED, "Payment not completed");
                }
            }
        });
    }
}
