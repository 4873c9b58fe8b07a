/*
 * Handles the second distance reply of the lookup started by DistanceFetchListener. A usable
 * result goes to destinationDistance when the owner's first target entry is "A", and to
 * cachedValues otherwise. After that, the activity fetches tariffs with the owner's category and
 * params. Failures only log under codes prefixed 4_, so no tariff fetch happens.
 */
package in.ralrerix.saravanacalltaxi;

import android.util.Log;

import com.android.volley.Response;

import org.json.JSONException;
import org.json.JSONObject;

class DistanceRetryListener implements Response.Listener<String>{
    final DistanceFetchListener owner;

    DistanceRetryListener(DistanceFetchListener owner){
        this.owner = owner;
    }

    @Override
    public void onResponse(String response){
        try{
            JSONObject mainJSONObject = new JSONObject(response);
            if(mainJSONObject.getString("status").equalsIgnoreCase("ok")){
                String[] validDistanceResponse = owner.app.parseDistanceMatrix(mainJSONObject);
                if(validDistanceResponse[0] == null || validDistanceResponse[0].equals("")){
                    Log.d("ErrorOnFetchDistance", "4_111");
                }else{
                    // target must hold at least one non-null element, or this comparison throws.
                    if(owner.target[0].equals("A")){
                        owner.activity.destinationDistance = validDistanceResponse;
                    }else{
                        owner.activity.cachedValues = validDistanceResponse;
                    }
                    owner.activity.fetchTariffs(owner.context, owner.category, owner.params);
                }
            }else{
                Log.d("ErrorOnFetchDistance", "4_222");
            }
        }catch(JSONException e){
            e.printStackTrace();
            Log.d("ErrorOnFetchDistance", "4_333");
        }
    }
}
