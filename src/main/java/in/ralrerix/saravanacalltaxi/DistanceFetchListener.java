/*
 * First step of a two-request distance lookup. It parses the reply, stores the parsed result in
 * the activity's distanceInfo, then requests the same url again, with DistanceRetryListener
 * handling that reply. The target, category and params fields are not read here.
 * DistanceRetryListener reads them through its owner reference to decide where the second result
 * goes and to fetch tariffs. Any failure only logs and ends the chain.
 */
package in.ralrerix.saravanacalltaxi;

import android.content.Context;
import android.util.Log;

import com.android.volley.Response;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

class DistanceFetchListener implements Response.Listener<String>{
    final BaseActivity activity;
    final TaxiApplication app;
    final Context context;
    final String url;
    final String[] target;
    final String category;
    final HashMap params;

    DistanceFetchListener(BaseActivity activity, TaxiApplication app, Context context, String url, String[] target, String category, HashMap params){
        this.activity = activity;
        this.app = app;
        this.context = context;
        this.url = url;
        this.target = target;
        this.category = category;
        this.params = params;
    }

    @Override
    public void onResponse(String response){
        // Only this first reply hides the progress indicator; the follow-up request does not show
        // it again.
        app.hideProgress(context);
        try{
            JSONObject mainJSONObject = new JSONObject(response);
            if(mainJSONObject.getString("status").equalsIgnoreCase("ok")){
                String[] validDistanceResponse = app.parseDistanceMatrix(mainJSONObject);
                // A null or empty first element from parseDistanceMatrix means no usable result;
                // each failure branch logs under the same tag with its own code.
                if(validDistanceResponse[0] == null || validDistanceResponse[0].equals("")){
                    Log.d("ErrorOnFetchDistance", "111");
                }else{
                    activity.distanceInfo = validDistanceResponse;
                    ApiRequest request = new ApiRequest(context, url,
                            "", null, new DistanceRetryListener(this));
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
