/*
 * Picks the target and the method of a call and queues it: a null url means a POST to the app
 * server, and any other url a GET of that url.
 */
package in.ralrerix.saravanacalltaxi;

import android.content.Context;

import com.android.volley.Response;

import java.util.Map;

/**
 * Sends a call on the app's request queue. Either listener may be null.
 */
public class ApiClient {

    /**
     * A null url posts the action and params to the app server (TaxiApplication.serverUrl); any
     * other url is fetched with a plain GET, as for the map web services, and params are not sent.
     */
    public static void sendRequest(String url, Context context, String action, Map<String, String> params, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        ApiRequest request;
        if (url == null) {
            request = new ApiRequest(context, TaxiApplication.serverUrl, action, params, listener, errorListener);
        } else {
            request = new ApiRequest(context, url, action, null, listener, errorListener);
        }
        // The queue is the one shared ApiRequest.queue, which is made on first use.
        ApiRequest.queue(context).add(request);
    }
}
