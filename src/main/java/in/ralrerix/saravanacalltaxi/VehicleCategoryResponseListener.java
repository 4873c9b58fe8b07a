/*
 * Handles the server's vehicle-category reply. It stores the category and models strings in
 * preferences, then fills the booking spinners with the fetched categories, using the owner's
 * context, fare view and params. A parse error shows a retry toast.
 */
package in.ralrerix.saravanacalltaxi;

import android.widget.RadioGroup;
import android.widget.Toast;

import com.android.volley.Response;

import org.json.JSONException;
import org.json.JSONObject;

class VehicleCategoryResponseListener implements Response.Listener<String>{
    final VehicleCategoryCheckListener owner;
    final TaxiApplication app;
    final RadioGroup group;
    final String category;

    VehicleCategoryResponseListener(VehicleCategoryCheckListener owner, TaxiApplication app, RadioGroup group, String category){
        this.owner = owner;
        this.app = app;
        this.group = group;
        this.category = category;
    }

    @Override
    public void onResponse(String response){
        // Progress is hidden before parsing, so it goes away even when the reply cannot be parsed.
        app.hideProgress(owner.context);
        PreferenceStore store = new PreferenceStore(owner.context);
        try{
            JSONObject mainJSONObject = new JSONObject(response);
            JSONObject dataObject = new JSONObject(mainJSONObject.getString("data"));
            // A missing models key throws after category has already been saved, so the cache
            // holds categories while the spinners stay unfilled.
            store.saveValue("all_vehicle_category", dataObject.getString("category"));
            store.saveValue("all_vehicle_models", dataObject.getString("models"));

            owner.activity.populateBookingSpinners(owner.context, owner.fareView, group, owner.params, dataObject.getString("category"));
        }catch(JSONException e){
            Toast.makeText(owner.context, owner.context.getString(R.string.unabletoprocess_retry), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }
}
