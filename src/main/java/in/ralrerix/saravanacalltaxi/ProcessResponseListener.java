/*
 * Shows the outcome of a server processing request in a non-cancelable dialog with a single
 * button. Success shows a titled dialog. Any other status shows the server message after passing
 * it through getLocalizedString. A JSON error shows a generic failure message. Each case wires its
 * own click listener (ReloadSuccessClickListener, ReloadRetryClickListener,
 * ReloadFailureClickListener), and all three reload the current-trip view.
 */
package in.ralrerix.saravanacalltaxi;

import android.app.Dialog;
import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.Response;

import org.json.JSONException;
import org.json.JSONObject;

class ProcessResponseListener implements Response.Listener<String>{
    final BaseActivity activity;
    final TaxiApplication app;
    final Context context;

    ProcessResponseListener(BaseActivity activity, TaxiApplication app, Context context){
        this.activity = activity;
        this.app = app;
        this.context = context;
    }

    @Override
    public void onResponse(String response){
        app.hideProgress(context);
        try{
            JSONObject mainJSONObject = new JSONObject(response);
            String responseStatus = mainJSONObject.getString("status");
            // message is read before the status check, so a reply without message drops to the
            // failure dialog even when the status is success.
            String responseMessage = mainJSONObject.getString("message");
            Dialog responseDialog;
            // The status must equal success after trimming, and the match is case-sensitive.
            if(responseStatus.trim().equals("success")){
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(context.getString(R.string.process_successful));
                builder.setNegativeButton(context.getString(R.string.done), new ReloadSuccessClickListener(this));
                builder.setCancelable(false);
                responseDialog = builder.create();
            }else{
                // On this path the raw server text is passed through getLocalizedString before it
                // is shown.
                responseMessage = app.getLocalizedString(context, responseMessage);
                AlertDialog.Builder retBld = new AlertDialog.Builder(context);
                retBld.setMessage(responseMessage);
                retBld.setNegativeButton(context.getString(R.string.ok), new ReloadRetryClickListener(this));
                retBld.setCancelable(false);
                responseDialog = retBld.create();
            }
            responseDialog.show();
        }catch(JSONException e){
            String failMsg = context.getString(R.string.process_failed);
            AlertDialog.Builder failureBld = new AlertDialog.Builder(context);
            failureBld.setMessage(failMsg);
            failureBld.setNegativeButton(context.getString(R.string.ok), new ReloadFailureClickListener(this));
            failureBld.setCancelable(false);
            failureBld.create().show();
            e.printStackTrace();
        }
    }
}
