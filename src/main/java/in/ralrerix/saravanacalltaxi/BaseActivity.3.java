package in.ralrerix.saravanacalltaxi;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.navigation.NavigationView;
import com.razorpay.PaymentResultListener;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseActivity extends BookingActivity2 implements NavigationView.OnNavigationItemSelectedListener, PaymentResultListener {

    Typeface typeface;
    static String[] cachedValues = new String[2];

    public boolean hasPendingChange;
    public static int currentMenuId = 0;
    String defaultDateTime = "2000/01/01 00:00";
    private void saveFavoriteLocation(String keyName, String latLngStr, String location, Context context) {
        PreferenceStore pf = new PreferenceStore(context);
        JSONObject newJSONObj = pf.getFavoriteLocations();
        try {
            // Entries are keyed by location, so saving the same location again replaces the
            // earlier entry. keyName and latLngStr are joined with the "!&!&!" separator.
            newJSONObj.put(location, keyName + "!&!&!" + latLngStr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Runs even if the put failed, storing the object unchanged.
        pf.setValue("my_fav_locations", newJSONObj.toString());
        String msg = context.getString(R.string.fav_location_addedsucces);
        Toast toast = Toast.makeText(context, msg, Toast.LENGTH_LONG);
        toast.show();

    }


    /**
     * Only a non-empty post triggers the broadcast. The dialog is dismissed after every case,
     * including unknown types.
     */
    private void handleNegativeAction(Context context, String type, View footer, View baseContent, AlertDialog alertDialog, View centerOfDialogView, Integer id, String post) {
        if (!post.equals("")) {
            TaxiApplication taxiApplication = new TaxiApplication();
            taxiApplication.sendBroadcast(type + "|negative", null, context, post);
        }

        switch (type) {
            case "reloadPgOnNegative":
                int currentMenuItemId = currentMenuId, newId;
                // booking_outer is reloaded as booking. Any other menu id reloads itself.
                if (currentMenuItemId == R.id.booking_outer) {
                    newId = R.id.booking;
                } else {
                    newId = currentMenuItemId;
                }
                loadActivityData("reload", newId, null, this, null);
                break;
            case "notAddedEmergencyContact":
                // Sets the emergency-contact reminder to come back one day later. Calendar.add
                // rolls over month and year ends. MONTH is 0-based, hence +1. Parts are not
                // zero-padded.
                PreferenceStore pf = new PreferenceStore(context);
                Date date = new Date();
                Calendar c = Calendar.getInstance();
                c.setTime(date);
                c.add(Calendar.DATE, 1);
                int yy = c.get(Calendar.YEAR);
                int mnt = c.get(Calendar.MONTH) + 1;
                int ddD = c.get(Calendar.DATE);

                pf.setValue("showNotifAfter_emrgCntNotAdd", yy + "/" + mnt + "/" + ddD);
                break;
            case "gpsNotWorkingPop":
                TaxiApplication appInstance = new TaxiApplication();
                PreferenceStore preferenceStore = new PreferenceStore(context);
                String defaultZoom = preferenceStore.getValue("mapDefaultZoomSize");
                // An empty preference falls back to zoom 15. Other values must parse as an
                // integer.
                if (defaultZoom.equals("")) {
                    defaultZoom = "15";
                }
                CameraUpdate zoomingTo_def = CameraUpdateFactory.zoomTo(Integer.parseInt(defaultZoom));
                String latLng = appInstance.defaultLatLng;
                // defaultLatLng must be "lat,lng". Fewer than two parts throws.
                String[] ll = latLng.split(",");
                CameraUpdate locationToMove_def = CameraUpdateFactory.newLatLng(new LatLng(Double.parseDouble(ll[0]), Double.parseDouble(ll[1])));

                map.e(locationToMove_def);
                map.c(zoomingTo_def);

                break;

        };
        alertDialog.dismiss();
    }

    private void handleNeutralAction(Context context, String type, View footer, View baseContent, AlertDialog alertDialog, View centerOfDialogView, Integer id, String post) {
        if (!post.equals("")) {
            TaxiApplication taxiApplication = new TaxiApplication();
            // Unlike the negative path, the neutral broadcast carries id as uId.
            Map<String, Integer> args = new HashMap<>();
            args.put("uId", id);
            taxiApplication.sendBroadcast(type + "|neutral", args, context, post);
        }
        boolean fireHide = true;
        switch (type) {
            case "editUserData":
                TextView currentOpenFlag = (TextView) baseContent.findViewById(R.id.profileEditReff);
                TaxiApplication mainActivity = new TaxiApplication();
                // For primary_mobile, fireHide is false so the dialog stays open while the OTP
                // step runs.
                if (currentOpenFlag.getText().toString().equals("primary_mobile")) {
                    fireHide = false;

                    PreferenceStore pf = new PreferenceStore(context);
                    int minPeriodsBetweenOTPs = mainActivity.waitMinutes;
                    // A stored non-empty value overrides waitMinutes. A non-numeric value makes
                    // parseInt throw.
                    if (!pf.getValue("minPeriodsBetweenOTPs").equals("")) {
                        minPeriodsBetweenOTPs = Integer.parseInt(pf.getValue("minPeriodsBetweenOTPs"));
                    }

                    Date dateObj = new Date();
                    // OTP is resent only once the configured minimum period has passed
                    if (Integer.parseInt(mainActivity.getSecondsDifference(defaultDateTime, String.valueOf(dateObj), true)) > minPeriodsBetweenOTPs) {
                        sendCustomerOtp(baseContent, 1, "mobile_number_change", context);
                    } else {
                        Toast toast = Toast.makeText(context, context.getString(R.string.already_send_otp_retryafter_sometime), Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
                break;
            case "notAddedEmergencyContact":
                PreferenceStore pf = new PreferenceStore(context);
                // A year-3000 date pushes the reminder out indefinitely. The negative button only
                // delays it by one day.
                pf.setValue("showNotifAfter_emrgCntNotAdd", "3000/01/01 00:00");
        }
        if (fireHide == true) {
            alertDialog.dismiss();
        }
    }

}
