/*
 * Handles the tariff reply fetched when nothing is cached. It stores the tariff settings and
 * tariff data strings in preferences, then asks the activity to recompute the trip fare with the
 * owner's root view and options. A parse error shows a retry toast.
 */
package in.ralrerix.saravanacalltaxi;

import android.widget.Toast;

import com.android.volley.Response;

import org.json.JSONException;
import org.json.JSONObject;

class TariffResponseListener implements Response.Listener<String>{
    final TariffSelectionListener owner;
    final TaxiApplication app;

    TariffResponseListener(TariffSelectionListener owner, TaxiApplication app){
        this.owner = owner;
        this.app = app;
    }

    @Override
    public void onResponse(String response){
        app.hideProgress(owner.context);
        try{
            PreferenceStore store = new PreferenceStore(owner.context);
            JSONObject mainJSONObject = new JSONObject(response);
            // The server keys tariff_settings and tarif_data are saved as all_tariff_settings and
            // all_tariff_data; TariffSelectionListener checks the latter to skip this fetch.
            JSONObject dataObject = new JSONObject(mainJSONObject.getString("data"));
            store.saveValue("all_tariff_settings", dataObject.getString("tariff_settings"));
            store.saveValue("all_tariff_data", dataObject.getString("tarif_data"));

            owner.activity.updateTripFare(owner.context, owner.rootView, owner.options);
        }catch(JSONException e){
            Toast.makeText(owner.context, owner.context.getString(R.string.unabletoprocess_retry), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }
}
