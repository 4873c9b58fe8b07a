/*
 * Turns a Directions API JSON response into one list of points per route, each point a map of
 * "lat" and "lng" decimal strings. parseRoutes walks routes, legs and steps, decodes each step's
 * encoded polyline with decodePolyline, and appends the points of all legs and steps of a route to
 * a single list in order. A JSON error is printed and any other exception is dropped; either way,
 * the routes completed so far are returned.
 */
package in.ralrerix.saravanacalltaxi;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses the routes of a Directions API JSON response into lists of points.
 */
public class DirectionsParser {
    /**
     * Decodes an encoded polyline string into a list of points
     */
    private List<LatLng> decodePolyline(final String encodedPath) {
        int len = encodedPath.length();
        final List<LatLng> path = new ArrayList();
        int index = 0;
        int lat = 0;
        int lng = 0;
        while (index < len) {
            int result = 0;
            int shift = 0;
            int b;
            do {
                // Each character minus 63 gives six bits. The low five carry data, least
                // significant chunk first, and 0x20 says another chunk follows.
                b = encodedPath.charAt(index++) - 63;
                result |= (b & 0x1F) << shift;
                shift += 5;
            } while (b >= 0x20);
            // The low bit marks a negative value. Example: "A" is 65, so b is 2 and dlat is 1, or
            // 0.00001 degrees; "@" gives b 1 and dlat -1.
            final int dlat = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
            // Values are deltas from the previous point, so they accumulate across the whole
            // string.
            lat += dlat;
            shift = 0;
            result = 0;
            do {
                b = encodedPath.charAt(index++) - 63;
                result |= (b & 0x1F) << shift;
                shift += 5;
            } while (b >= 0x20);
            final int dlng = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
            lng += dlng;
            path.add(new LatLng((lat / 1E5), (lng / 1E5)));
        }
        return path;
    }

    /**
     * Receives a JSONObject and returns a list of lists containing latitude and longitude
     */
    public List<List<HashMap<String, String>>> parseRoutes(JSONObject jObject) {
        List<List<HashMap<String, String>>> routes = new ArrayList<List<HashMap<String, String>>>();
        try {
            JSONArray jRoutes = jObject.getJSONArray("routes");
            /** Traversing all routes */
            for (int i = 0; i < jRoutes.length(); i++) {
                JSONArray jLegs = ((JSONObject) jRoutes.get(i)).getJSONArray("legs");
                List path = new ArrayList<HashMap<String, String>>();
                /** Traversing all legs */
                for (int j = 0; j < jLegs.length(); j++) {
                    JSONArray jSteps = ((JSONObject) jLegs.get(j)).getJSONArray("steps");
                    /** Traversing all steps */
                    for (int k = 0; k < jSteps.length(); k++) {
                        String polyline = "";
                        // A step without polyline.points, or with non-string points, throws and
                        // ends parsing. That route is not added, since it is only added after all
                        // its legs finish.
                        polyline = (String) ((JSONObject) ((JSONObject) jSteps.get(k)).get("polyline")).get("points");
                        List<LatLng> stepLatLng = this.decodePolyline(polyline);
                        /** Traversing all points */
                        for (int l = 0; l < stepLatLng.size(); l++) {
                            HashMap<String, String> hm = new HashMap<String, String>();
                            hm.put("lat", Double.toString(((stepLatLng.get(l)).latitude)));
                            hm.put("lng", Double.toString(((stepLatLng.get(l)).longitude)));
                            path.add(hm);
                        }
                    }
                }
                routes.add(path);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
        }
        return routes;
    }
}
