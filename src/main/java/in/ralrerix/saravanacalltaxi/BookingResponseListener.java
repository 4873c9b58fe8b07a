/*
 * Handles the server's reply to a booking request and shows one of three dialogs. A success status
 * shows a dialog quoting the returned pnr, whose Done button reloads the current-trip view through
 * BookingDismissClickListener. Any other status shows the server message with a Retry button that
 * only closes the dialog. Unparseable JSON shows a generic failure dialog.
 */
package in.ralrerix.saravanacalltaxi;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.Response;

import org.json.JSONException;
import org.json.JSONObject;

class BookingResponseListener implements Response.Listener<String>{
    final BaseActivity activity;
    final TaxiApplication app;
    final Context context;
    final Button button;
    final PreferenceStore store;

    BookingResponseListener(BaseActivity activity, TaxiApplication app, Context context, Button button, PreferenceStore store){
        this.activity = activity;
        this.app = app;
        this.context = context;
        this.button = button;
        this.store = store;
    }

    @Override
    public void onResponse(String response){
        // The progress indicator is hidden and the button re-enabled before parsing, so the user
        // can act again even if parsing throws.
        app.hideProgress(context);
        button.setEnabled(true);
        Log.d("response00000", response);
        try{
            JSONObject mainJSONObject = new JSONObject(response);
            String responseStatus = mainJSONObject.getString("status");
            String responseMessage = mainJSONObject.getString("message");
            // general_settings is optional; when present, its raw string is stored under the same
            // key and overwrites any earlier value.
            if(mainJSONObject.has("general_settings")){
                store.saveValue("general_settings", mainJSONObject.getString("general_settings"));
            }
            Dialog responseDialog;
            // Only the exact word success, ignoring surrounding whitespace, counts: " success "
            // matches but "Success" does not.
            if(responseStatus.trim().equals("success")){
                // data is read as text and parsed again; a missing data or pnr key throws
                // JSONException and falls through to the failure dialog.
                JSONObject dataObject = new JSONObject(mainJSONObject.getString("data"));
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                String replacedResponse = context.getString(R.string.booking_success_msg, dataObject.getString("pnr")+".");
                builder.setTitle(context.getString(R.string.booking_successful));
                builder.setMessage(replacedResponse);
                builder.setNegativeButton(context.getString(R.string.done), new BookingDismissClickListener(this));
                // Not cancelable, so the only way out is Done, which triggers the reload.
                builder.setCancelable(false);
                responseDialog = builder.create();
            }else{
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(responseMessage);
                builder.setNegativeButton(context.getString(R.string.retry), null);
                responseDialog = builder.create();
            }
            responseDialog.show();
            button.setEnabled(true);
        }catch(JSONException e){
            button.setEnabled(true);
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(context.getString(R.string.booking_failed));
            builder.setNegativeButton(context.getString(R.string.retry), null);
            builder.create().show();
            e.printStackTrace();
        }
    }
}
