/*
 * Wraps the app's private SharedPreferences file, which holds both plain settings and the
 * customer's JSON blobs. Every method goes through getPreferences, so all of them read and write
 * the same file, whatever context a caller passes. getValue layers three sources, so the fields
 * saved by saveCustomerSettings can be read by name just like plain keys. Writes use apply, which
 * updates memory at once and the file later.
 */
package in.ralrerix.saravanacalltaxi;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's one private preferences file. Values are plain strings, except "yen_main" (the
 * customer id, an int) and the logged-in flag (a boolean).
 */
public class PreferenceStore {
    static final String PREFERENCES_NAME = "customer_preferences";
    static final String CUSTOMER_DATA = "customer_data";
    static final String GENERAL_SETTINGS = "general_settings";
    static final String LOGGED_IN = "is_logged_in";

    Context context;

    public PreferenceStore(Context context) {
        this.context = context;
    }

    /**
     * Always the file of the context given to the constructor; the argument is not used, as some
     * callers pass an activity that was made with new and is not attached.
     */
    public SharedPreferences getPreferences(Context context) {
        return this.context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The value stored under key; else the field of that name in the stored customer data; else
     * the one in the stored general settings; else "". Nested values come back as JSON text.
     */
    public String getValue(String key) {
        SharedPreferences preferences = getPreferences(context);
        // getAll returns values of any stored type, so the int "yen_main" and the boolean flag
        // come back as text, such as "42" or "true". A key stored directly always wins over the
        // JSON fields.
        Object value = preferences.getAll().get(key);
        if (value != null) {
            return String.valueOf(value);
        }
        for (String jsonKey : new String[]{CUSTOMER_DATA, GENERAL_SETTINGS}) {
            try {
                // An absent blob reads as "", which JSONObject rejects; the catch then moves on to
                // the next blob, customer data before general settings.
                JSONObject jsonObject = new JSONObject(preferences.getString(jsonKey, ""));
                if (jsonObject.has(key)) {
                    return jsonObject.getString(key);
                }
            } catch (JSONException e) {
                // nothing stored under jsonKey yet
            }
        }
        return "";
    }

    public void saveValue(String key, String value) {
        getPreferences(context).edit().putString(key, value).apply();
    }

    /**
     * Looks up key in the entry of the "branch_data" array whose "id" is branchId; "" when there
     * is no such branch or key.
     */
    public String getBranchSetting(String branchId, String key) {
        try {
            JSONArray branches = new JSONArray(getValue("branch_data"));
            for (int i = 0; i < branches.length(); i++) {
                JSONObject branch = branches.getJSONObject(i);
                // Ids are compared as text and the first match wins. Through getValue, branch_data
                // can come from either the plain key or a settings blob.
                if (branch.getString("id").equals(branchId)) {
                    return branch.has(key) ? branch.getString(key) : "";
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * The saved favourite places, { "lat,lng": "name!&!&!address" }; empty when none are saved.
     */
    public JSONObject getFavoriteLocations() {
        return getJSONObject("my_fav_locations");
    }

    /**
     * The saved emergency contacts, { "number": "name" }; empty when none are saved.
     */
    public JSONObject getEmergencyContacts() {
        return getJSONObject("my_emergency_contacts");
    }

    private JSONObject getJSONObject(String key) {
        try {
            // Missing or unreadable text gives a fresh empty object; changing that object stores
            // nothing until the caller saves it again.
            return new JSONObject(getPreferences(context).getString(key, ""));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /**
     * Stores the customer id as the int "yen_main", and the customer data and the general
     * settings as JSON text, where getValue finds their fields.
     */
    public void saveCustomerSettings(CustomerSettings customerSettings) {
        // One editor is used, so the id and both blobs are applied together.
        getPreferences(context).edit()
                .putInt("yen_main", customerSettings.customerId)
                .putString(CUSTOMER_DATA, customerSettings.customerData.toString())
                .putString(GENERAL_SETTINGS, customerSettings.generalSettings.toString())
                .apply();
    }

    public boolean isLoggedIn() {
        return getPreferences(context).getBoolean(LOGGED_IN, false);
    }

    public void setLoggedIn(boolean loggedIn) {
        getPreferences(context).edit().putBoolean(LOGGED_IN, loggedIn).apply();
    }

    /**
     * Drops the stored customer data and the logged-in flag; the next login overwrites "yen_main".
     */
    public void clearSession(Context context) {
        // The general settings blob and "yen_main" stay. getValue therefore still finds setting
        // fields after logout, and ApiRequest.getParams keeps sending the last customer id until
        // the next login.
        getPreferences(context).edit().remove(CUSTOMER_DATA).remove(LOGGED_IN).apply();
    }
}
