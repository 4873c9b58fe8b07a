/*
 * Final stage of the FareDistanceListener chain. A usable reply is stored as the activity's
 * destinationDistance, after which fetchTariffs runs with the category and params held two owner
 * levels up. Failures only log and leave tariffs unfetched. Its log codes are the same 5_ codes
 * SecondaryDistanceListener uses.
 */
package in.ralrerix.saravanacalltaxi;

import android.util.Log;

import com.android.volley.Response;

import org.json.JSONException;
import org.json.JSONObject;

class TertiaryDistanceListener implements Response.Listener<String>{
    final SecondaryDistanceListener owner;

    TertiaryDistanceListener(SecondaryDistanceListener owner){
        this.owner = owner;
    }

    @Override
    public void onResponse(String response){
        try{
            JSONObject mainJSONObject = new JSONObject(response);
            if(mainJSONObject.getString("status").equalsIgnoreCase("ok")){
                String[] validDistanceResponse = owner.owner.app.parseDistanceMatrix(mainJSONObject);
                if(validDistanceResponse[0] == null || validDistanceResponse[0].equals("")){
                    Log.d("ErrorOnFetchDistance", "5_111");
                }else{
                    owner.owner.activity.destinationDistance = validDistanceResponse;
                    owner.owner.activity.fetchTariffs(owner.owner.context, owner.owner.category, owner.owner.params);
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
