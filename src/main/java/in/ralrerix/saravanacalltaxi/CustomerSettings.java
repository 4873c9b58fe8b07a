/*
 * Carries a customer id and two JSON objects from the server to PreferenceStore, which stores all
 * three in one write.
 */
package in.ralrerix.saravanacalltaxi;

import org.json.JSONObject;

/**
 * What a login or a screen reload returns about the customer, kept together for
 * PreferenceStore.saveCustomerSettings.
 */
public class CustomerSettings {
    public int customerId;
    public JSONObject customerData;
    public JSONObject generalSettings;

    public CustomerSettings(int customerId, JSONObject customerData, JSONObject generalSettings) {
        this.customerId = customerId;
        this.customerData = customerData;
        this.generalSettings = generalSettings;
    }
}
