/*
 * Handles the server reply to a reward request. It hides the progress indicator, parses the status
 * and message, and shows a non-cancelable dialog. The dialog's OK button reloads the reward screen
 * through ErrorReloadListener or SuccessReloadListener, and both of these read rewardActivity and
 * context from this object.
 */
package in.ralrerix.saravanacalltaxi;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.Response;

import org.json.JSONException;
import org.json.JSONObject;

class RewardRequestListener implements Response.Listener<String> {
    final RewardActivity rewardActivity;
    final TaxiApplication taxiApplication;
    final Context context;

    RewardRequestListener(RewardActivity rewardActivity, TaxiApplication taxiApplication, Context context) {
        this.rewardActivity = rewardActivity;
        this.taxiApplication = taxiApplication;
        this.context = context;
    }

    @Override
    public void onResponse(String response) {
        Dialog dialog;
        taxiApplication.hideProgress(rewardActivity);
        try {
            JSONObject jsonResponse = new JSONObject(response);
            String responseStatus = jsonResponse.getString("status");
            String serverMessage = jsonResponse.getString("message");
            Log.d("WERWERWEr", jsonResponse + "__");
            String message;
            AlertDialog.Builder builder;
            // Only the exact status "error" counts as failure, and then the localized server
            // message is shown. Any other status is treated as success and shows a fixed text.
            if (responseStatus.equals("error")) {
                message = taxiApplication.getLocalizedString(context, serverMessage);
                builder = new AlertDialog.Builder(context);
                builder.setMessage(message);
                builder.setPositiveButton(context.getString(R.string.ok), new ErrorReloadListener(this));
                builder.setCancelable(false);
                dialog = builder.create();
            } else {
                message = context.getString(R.string.rqstsuccessful);
                builder = new AlertDialog.Builder(context);
                builder.setMessage(message);
                builder.setPositiveButton(context.getString(R.string.ok), new SuccessReloadListener(this));
                builder.setCancelable(false);
                dialog = builder.create();
            }
            dialog.show();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
