/*
 * When the vehicle-category radio selection changes, hides the message view and fills the booking
 * spinners. Categories cached in preferences under all_vehicle_category are used directly.
 * Otherwise they are requested from the server. VehicleCategoryResponseListener caches them and
 * then fills the spinners, while VehicleCategoryErrorListener shows a retry toast.
 */
package in.ralrerix.saravanacalltaxi;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.volley.Response;

import java.util.HashMap;
import java.util.Map;

class VehicleCategoryCheckListener implements RadioGroup.OnCheckedChangeListener{
    final BaseActivity activity;
    final TextView messageView;
    final SharedPreferences prefs;
    final Context context;
    final View fareView;
    final HashMap params;

    VehicleCategoryCheckListener(BaseActivity activity, TextView messageView, SharedPreferences prefs, Context context, View fareView, HashMap params){
        this.activity = activity;
        this.messageView = messageView;
        this.prefs = prefs;
        this.context = context;
        this.fareView = fareView;
        this.params = params;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId){
        // The message is hidden on every change, before either path runs.
        messageView.setVisibility(View.GONE);
        final String storedCategories = prefs.getString("all_vehicle_category", "");
        if(!storedCategories.equals("")){
            activity.populateBookingSpinners(context, fareView, group, params, storedCategories);
        }else{
            // fetch data from server and save to preferences
            TaxiApplication app = new TaxiApplication();
            // storedCategories is always "" on this branch; the fetched categories are passed on
            // after the fetch.
            Response.Listener<String> successListener = new VehicleCategoryResponseListener(this, app, group, storedCategories);
            Response.ErrorListener errorListener = new VehicleCategoryErrorListener(this, app);

            Map<String, String> mapParams = new HashMap<>();
            // The request carries the activity's languageCode as app_lng.
            mapParams.put("app_lng", activity.languageCode);

            // Progress is shown just before sending; both the success and error listeners hide it.
            app.showProgress(context, false);
            ApiClient.sendRequest(null, context, "getAllVehCategorys", mapParams, successListener, errorListener);
        }
    }
}
