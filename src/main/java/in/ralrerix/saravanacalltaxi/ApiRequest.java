/*
 * Builds the app's Volley string requests and keeps the one request queue they all go on. The
 * constructor picks POST or GET by whether params is null. Volley reads getParams when it builds
 * the body of a POST, and params is never null then, because the constructor chose POST only for
 * non-null params.
 */
package in.ralrerix.saravanacalltaxi;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

/**
 * One call. With params it is a form POST of the params (null values left out) plus the action
 * name, the customer id "yen_main" (0 before login) and the app language "app_lang"; with null
 * params it is a plain GET of url, as for the map web services.
 */
public class ApiRequest extends StringRequest {
    /**
     * Made once on the application context, so it outlives any screen and holds no activity; queue
     * and ApiClient share it.
     */
    private static RequestQueue requestQueue;

    private final Context context;
    private final String action;
    private final Map<String, String> params;

    public ApiRequest(Context context, String url, String action, Map<String, String> params, Response.Listener<String> listener) {
        this(context, url, action, params, listener, null);
    }

    ApiRequest(Context context, String url, String action, Map<String, String> params, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(params == null ? Method.GET : Method.POST, url, listener, errorListener);
        this.context = context;
        this.action = action;
        this.params = params;
        // A POST is sent once only, so a slow reply cannot make a booking or payment twice.
        setRetryPolicy(new DefaultRetryPolicy(30000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    }

    /**
     * Sends a plain GET of url on the app's queue; params are not sent.
     */
    public static ApiRequest get(String url, Context context, String action, Map<String, String> params, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        ApiRequest request = new ApiRequest(context, url, action, null, listener, errorListener);
        queue(context).add(request);
        return request;
    }

    static RequestQueue queue(Context context) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return requestQueue;
    }

    @Override
    protected Map<String, String> getParams() {
        // The fields go into a copy, so the caller's map is left as it is and null values are
        // skipped.
        Map<String, String> fields = new HashMap<>();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (entry.getValue() != null) {
                fields.put(entry.getKey(), entry.getValue());
            }
        }
        // The preference file is read through this request's context.
        SharedPreferences preferences = new PreferenceStore(context).getPreferences(context);
        String language = preferences.getString("selected_app_language", "");
        // These are set after the caller's params, so these three replace any caller value under
        // the same name.
        fields.put("action", action);
        fields.put("yen_main", "" + preferences.getInt("yen_main", 0));
        fields.put("app_lang", language.equals("") ? "en" : language);
        return fields;
    }
}
