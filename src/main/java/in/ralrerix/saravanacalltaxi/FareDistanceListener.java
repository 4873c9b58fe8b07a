/*
 * Starts a three-request distance chain. The first reply is stored in the activity's distanceInfo,
 * then url is requested again for SecondaryDistanceListener. That listener stores cachedValues and
 * requests secondaryUrl for TertiaryDistanceListener, which stores destinationDistance and fetches
 * tariffs. Later stages read this listener's fields through their owner references, so the fields
 * must stay valid for the whole chain. A failure at any stage only logs and ends the chain without
 * fetching tariffs.
 */
package in.ralrerix.saravanacalltaxi;

import android.content.Context;
import android.util.Log;

import com.android.volley.Response;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

class FareDistanceListener implements Response.Listener<String>{
    final BaseActivity activity;
    final TaxiApplication app;
    final Context context;
    final String url;
    final String secondaryUrl;
    final String category;
    final HashMap params;

    FareDistanceListener(BaseActivity activity, TaxiApplication app, Context context, String url, String secondaryUrl, String category, HashMap params){
        this.activity = activity;
        this.app = app;
        this.context = context;
        this.url = url;
        this.secondaryUrl = secondaryUrl;
        this.category = category;
        this.params = params;
    }

    @Override
    public void onResponse(String response){
        // Only this first stage hides the progress indicator.
        app.hideProgress(context);
        try{
            JSONObject mainJSONObject = new JSONObject(response);
            if(mainJSONObject.getString("status").equalsIgnoreCase("ok")){
                String[] validDistanceResponse = app.parseDistanceMatrix(mainJSONObject);
                // A null or empty first element means no usable distance, so the chain stops here.
                if(validDistanceResponse[0] == null || validDistanceResponse[0].equals("")){
                    Log.d("ErrorOnFetchDistance", "111");
                }else{
                    activity.distanceInfo = validDistanceResponse;
                    ApiRequest request = new ApiRequest(context, url,
                            "", null, new SecondaryDistanceListener(this));
                    ApiRequest.queue(context).add(request);
                }
            }else{
                Log.d("ErrorOnFetchDistance", "222");
            }
        }catch(JSONException e){
            e.printStackTrace();
            Log.d("ErrorOnFetchDistance", "333");
        }
    }
}
