/*
 * Second stage of the chain started by FareDistanceListener. A usable reply is stored in the
 * activity's cachedValues, then the owner's secondaryUrl is requested, with
 * TertiaryDistanceListener handling the reply. A non-ok status, an empty result or a parse error
 * only logs under a 5_ code and ends the chain.
 */
package in.ralrerix.saravanacalltaxi;

import android.util.Log;

import com.android.volley.Response;

import org.json.JSONException;
import org.json.JSONObject;

class SecondaryDistanceListener implements Response.Listener<String>{
    final FareDistanceListener owner;

    SecondaryDistanceListener(FareDistanceListener owner){
        this.owner = owner;
    }

    @Override
    public void onResponse(String response){
        try{
            JSONObject mainJSONObject = new JSONObject(response);
            if(mainJSONObject.getString("status").equalsIgnoreCase("ok")){
                String[] validDistanceResponse = owner.app.parseDistanceMatrix(mainJSONObject);
                if(validDistanceResponse[0] == null || validDistanceResponse[0].equals("")){
                    Log.d("ErrorOnFetchDistance", "5_111");
                }else{
                    // cachedValues is set before the next request goes out, so it is already in
                    // place when the final stage fetches tariffs.
                    owner.activity.cachedValues = validDistanceResponse;
                    ApiRequest request = new ApiRequest(owner.context, owner.secondaryUrl,
                            "", null, new TertiaryDistanceListener(this));
                    ApiRequest.queue(owner.context).add(request);
                }
            }else{
                Log.d("ErrorOnFetchDistance", "5_222");
            }
        }catch(JSONException e){
            e.printStackTrace();
            Log.d("ErrorOnFetchDistance", "5_333");
        }
    }
}
