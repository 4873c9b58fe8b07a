/*
 * Reacts to a spinner choice by resetting or computing the trip fare. Position 0, or a position
 * with no entry in options, sets the free-hours and trip-amount fields to --. Otherwise, if tariff
 * data is cached under all_tariff_data, updateTripFare runs at once. If it is not cached, the data
 * is requested from the server, and TariffResponseListener saves it and then calls updateTripFare.
 */
package in.ralrerix.saravanacalltaxi;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.android.volley.Response;

import java.util.HashMap;
import java.util.Map;

class TariffSelectionListener implements AdapterView.OnItemSelectedListener{
    final BaseActivity activity;
    final HashMap options;
    final View rootView;
    final SharedPreferences prefs;
    final Context context;

    TariffSelectionListener(BaseActivity activity, HashMap options, View rootView, SharedPreferences prefs, Context context){
        this.activity = activity;
        this.options = options;
        this.rootView = rootView;
        this.prefs = prefs;
        this.context = context;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long viewId){
        // position autoboxes to an Integer key; for example, position 2 with no key 2 in options
        // gives null and is treated like the placeholder.
        final String requestFor = (String)options.get(position);
        if(position == 0 || requestFor == null){
            TextView freeHourValField = (TextView)rootView.findViewById(R.id.freeHoursVal);
            TextView tripAmtValField = (TextView)rootView.findViewById(R.id.tripAmtVal);
            freeHourValField.setText("--");
            tripAmtValField.setText("--");
        }else{
            final String allTariffData = prefs.getString("all_tariff_data", "");
            TaxiApplication app = new TaxiApplication();
            // The default is an empty string, so both a missing value and an empty stored value
            // trigger the server fetch.
            if(allTariffData.equals("")){
                // fetch from server, and save to prefs and load the same
                Response.Listener<String> successListener = new TariffResponseListener(this, app);
                Response.ErrorListener errorListener = new TariffErrorListener(this, app);

                Map<String, String> mapParams = new HashMap<>();
                mapParams.put("requestFor", "");

                // Progress is shown just before sending; TariffResponseListener and
                // TariffErrorListener both hide it.
                app.showProgress(context, false);
                ApiClient.sendRequest(null, context, "getTariffCalcPreData", mapParams, successListener, errorListener);
            }else{
                activity.updateTripFare(context, rootView, options);
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView){
        // do nothing
    }
}
