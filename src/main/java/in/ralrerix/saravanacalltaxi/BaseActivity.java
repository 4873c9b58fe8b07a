package in.ralrerix.saravanacalltaxi;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.Menu;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.app.ActivityCompat;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.material.navigation.NavigationView;
import com.razorpay.PaymentResultListener;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import org.json.JSONObject;

public class BaseActivity extends BookingActivity2
        implements NavigationView.OnNavigationItemSelectedListener, PaymentResultListener {
    static HashMap<String, String> bookingValues = new HashMap<>();
    static String[] sharedStrings;
    static String selectedValue = "";
    static String[] primaryPair = new String[2];
    static String[] secondaryPair = new String[2];
    static Map<Integer, String> labelsById = new HashMap<>();
    PreferenceStore prefs;
    Menu optionsMenu;
    public CustomerDatabaseHelper dataStore;
    /**
     * These three arrays are parallel and share one index, filterIndex.
     */
    String[] bookingStatusFilters = {"all", "closed", "cancelled"};
    String[] filterLabelsTamil = {"அனைத்தும்", "முடிவுற்ற", "இரத்தான"};
    String[] filterLabels = {"All", "Completed", "Cancelled"};
    String filterText = "";
    int filterIndex = 0;
    String defaultDateTime = "2000/01/01 00:00";
    public int defaultBranchId = 0;
    Typeface typeface;
    public String notificationSuffix;
    TextView titleView;
    TextView notificationBadge;
    LinearLayout emptyStateLayout;
    public static int currentMenuId = 0;
    public static String activeBranchId = "0";
    public static String activeTariffId = "0";
    static androidx.appcompat.app.h_2 alertDialog;

    public boolean hasPendingChange;
    int estimatedDistance;
    int estimatedDuration;

    private String pendingTripType;
    private String pendingTripDetail;

    // Extras are consumed from the given map while they are copied into the intent.
    private void startActivityWithExtras(Activity from, Class to, Map extras) {
        Intent i = new Intent().setClass(from.getApplication(), to);
        if (extras != null) {
            Iterator iterator = extras.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry e = (Map.Entry) iterator.next();
                // Keys and values are passed as strings through toString(), so every entry in the
                // map must be non-null.
                i.putExtra(e.getKey().toString(), e.getValue().toString());
                iterator.remove();
            }
        }
        // The intent is started from the application context rather than an activity, and the
        // platform requires FLAG_ACTIVITY_NEW_TASK for that.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        from.getApplication().startActivity(i);
    }

    private void requestLocationPermission() {
        // The result is delivered to onRequestPermissionsResult with request code 111.
        ActivityCompat.requestPermissions(this,
                new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                111);
    }

    private BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String bCRequest = intent.getStringExtra("bCRequest");
            // A switch on a String throws NullPointerException on null, so every broadcast sent
            // here must carry a bCRequest extra.
            switch (bCRequest) {
                case "newNotificationReceived":
                    updateNotificationBadge();
                    break;
            }
        }
    };

    private void submitLocalBooking(String tripType, Context context, String tripOrigin, String timing,
                                    JSONObject locationPayload) {
        TaxiApplication app = new TaxiApplication();
        // The server availability check runs only for a local booking starting now; any other trip
        // goes straight to the preview.
        boolean shouldCheckAvailability = tripType.equals("local_booking") && tripOrigin.equals("now");

        if (shouldCheckAvailability) {
            BookingResponseListener2 response = new BookingResponseListener2(this, app, context, tripOrigin, timing,
                    tripType, locationPayload);

            Response.ErrorListener error = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    app.dismissProgress(context);
                    Toast.makeText(context, context.getString(R.string.unabletoprocess_retry), Toast.LENGTH_LONG).show();
                }
            };

            Map params = new HashMap<>();
            // Values come from the shared static bookingValues, which must already be filled; a
            // missing key sends null.
            params.put("preffModel", bookingValues.get("selPrifRfId"));
            params.put("pickupLocation", bookingValues.get("bk_from_latlng"));
            params.put("tripBranch", bookingValues.get("trip_branch"));

            // The progress indicator is shown before the request, and the error listener dismisses
            // it.
            app.showProgress(context, false);
            ApiClient.sendRequest(null, context, "checkVehicleAvailable", params, response, error);
        } else {
            openTripPreview(context, tripOrigin, timing, tripType, locationPayload);
        }
    }

}
