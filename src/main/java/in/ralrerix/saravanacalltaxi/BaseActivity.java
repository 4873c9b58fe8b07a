/*
 * Serves as the shared base screen of the customer app: setContentView wraps each subclass layout
 * in a drawer and toolbar, and onResume records which screen is in front in currentMenuId. The
 * static bookingParams map, reset in onCreate, carries pickup, drop, model and branch choices
 * between screens and into the fare, availability and booking requests. showAlertDialog builds
 * every dialog and sends its button presses, by tag, to handleRequest, handleNegativeAction and
 * handleNeutralAction. Fares flow from fetchDistanceAndFare through fetchTariffs into
 * showFareEstimate or populateOuterFareDetails, and loadActivityData reloads server data before
 * starting the chosen screen.
 */
package in.ralrerix.saravanacalltaxi;

import android.Manifest;
import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.messaging.FirebaseMessaging;
import com.razorpay.Checkout;
import com.razorpay.PaymentResultListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import mehdi.sakout.fancybuttons.FancyButton;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseActivity extends BookingActivity2
        implements NavigationView.OnNavigationItemSelectedListener, PaymentResultListener {
    /**
     * Static, so every screen built on this class, and every helper instance made with new
     * BaseActivity(), reads and writes the same map. Most readers call get(key).equals(...), so
     * each key they read must be present; onCreate puts an empty or default value under each one.
     * submitBooking(Context) copies the place and latlng entries straight into the booking
     * request, and openBookLater serialises the whole map into the next screen's extras.
     */
    static java.util.HashMap<String, String> bookingParams = new java.util.HashMap<String, String>();
    /**
     * The last result of processBookingLocation, an empty string when the pickup and drop passed
     * the area checks. submitBooking(String, …) refuses to continue while it is non-empty, except
     * that an outer booking clears the message that asks the user to book as outer. For package
     * bookings, submitBooking sets it itself from the pickup's branch.
     */
    static String lastBookingMessage="";
    /**
     * Result of TaxiApplication.parseDistanceMatrix for the current pickup and drop. Element 0 is
     * read as the distance and element 1 as the time in minutes. It stays null until the first
     * successful lookup. While it is non-null, fetchDistanceAndFare skips the network and goes
     * straight to fetchTariffs with the cached pair.
     */
    static String distanceInfo[];
    /**
     * cachedValues is the distance from the branch centre to the pickup, and destinationDistance
     * the distance from the drop back to the centre. fetchTariffs passes them on as the
     * centreToPickup and centreToDrop arguments. fetchDistanceAndFare sets a side to {"-1", "-1"}
     * when it does not look that leg up; for example, it sets both sides when pickup and drop are
     * both in zone A.
     */
    static String[] cachedValues = new String[2], destinationDistance = new String[2];
    /**
     * Maps a tariff-type id to a JSON string. Its keys are the ids stored in bookingParams under
     * selPrifRfId, each holding one package's data. showFareEstimate and submitBooking both look
     * it up with Integer.parseInt(bookingParams.get("tempTrftypeSel")), so that entry must hold a
     * number.
     */
    static Map<Integer, String> idToLabel = new HashMap<Integer, String>();
    /**
     * The dialog most recently built by showAlertDialog; each call replaces it. It is static so
     * that sendCustomerOtp can reveal the neutral button of the open profile dialog. onPause
     * dismisses and clears it, so a dialog does not stay up over the next screen.
     */
    static AlertDialog alertDialog;
    /**
     * Created in onCreate. setContentView and onStart read it, so a subclass must call
     * super.onCreate before either of them runs.
     */
    PreferenceStore prefs;
    Menu optionsMenu;
    /**
     * Created in onCreate. setContentView calls updateNotificationBadge, which queries this
     * helper, so the helper must exist before a subclass sets its layout.
     */
    public CustomerDatabaseHelper dataStore;
    /**
     * These three arrays are parallel and share one index, the trip-status filter position.
     */
    String[] bookingStatusFilters = {"all", "closed", "cancelled"};
    String[] filterLabelsTamil = {"அனைத்தும்", "முடிவுற்ற", "இரத்தான"};
    String[] filterLabels = {"All", "Completed", "Cancelled"};
    /**
     * A number waiting on the permission request with code 444. onRequestPermissionsResult dials
     * it once that request is granted, and does nothing when it is empty.
     */
    String pendingCallNumber = "";
    /**
     * The OTP most recently generated by sendCustomerOtp, 0 until one is sent. isValidOtp compares
     * the typed digits with it.
     */
    int sentOtp = 0;
    /**
     * When the last OTP was sent. sendCustomerOtp overwrites it with String.valueOf(new Date())
     * after a successful send. The resend wait in handleRequest and handleNeutralAction, and the
     * five-minute limit in isValidOtp, both measure from it.
     */
    String otpSentTime = "2000/01/01 00:00";
    /**
     * The branch used by openPackageBooking when the pickup resolves to branch "0", meaning inside
     * the country check but outside every branch boundary.
     */
    public int defaultBranchId = 0;
    Typeface typeface;
    /**
     * Suffix of the notification table that the clear-all menu action empties; the table name is
     * "notification_" plus this value.
     */
    public String notificationSuffix;
    /**
     * followupNumberView and followupNumberLayout are written by showFollowupNumber, so both must
     * be assigned before it is called.
     */
    TextView followupNumberView;
    TextView notificationBadge;
    LinearLayout followupNumberLayout;
    /**
     * Menu id of the screen in front, set in onResume from the running class's simple name.
     * showFareEstimate derives its fare mode from it. Reloads and the language switch use it to
     * choose which screen to reload.
     */
    public static int currentMenuId = 0;
    public static String activeTariffTypeId = "0";
    public static String activeCategoryId = "0";

    /**
     * Whether fine location was already granted when onCreate ran. False also means a permission
     * request was just started.
     */
    public boolean locationPermitted;
    /**
     * estimatedDistance and estimatedDuration are rounded from distanceSet in showFareEstimate and
     * sent by submitBooking(Context) as aprx_distance and aprx_duration. A package preview never
     * sets them, so those bookings send whatever value is left, which is 0 on a fresh instance.
     */
    int estimatedDistance;
    int estimatedDuration;

    /**
     * Starting hour and minute for the picker in pickTime. They are kept as strings and parsed
     * when the dialog is built.
     */
    private String pickerMinute;
    private String pickerHour;

    // Extras are consumed from the given map while they are copied into the intent.
    private void startActivityWithExtras(Activity from, Class to, Map extras) {
        // Every key and value is turned into a string through toString, so numeric extras arrive
        // at the target screen as text.
        Intent i = new Intent().setClass(from.getApplication(), to);
        if (extras != null) {
            Iterator iterator = extras.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry e = (Map.Entry) iterator.next();
                i.putExtra(e.getKey().toString(), e.getValue().toString());
                iterator.remove();
            }
        }
        // The start uses the application context, which has no task of its own. The platform
        // refuses such a start unless FLAG_ACTIVITY_NEW_TASK is set.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        from.getApplication().startActivity(i);
    }

    /**
     * distanceInfo[1], the trip time in minutes; 0 before a distance is fetched.
     */
    static float tripMinutes() {
        return distanceInfo == null ? 0 : Float.parseFloat(distanceInfo[1]);
    }

    private void requestLocationPermission() {
        // Code 111 marks the location request. onRequestPermissionsResult calls
        // showPermissionRationale only for this code, when the user denies it but may still be
        // asked again.
        ActivityCompat.requestPermissions(this,
                new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                111);
    }

    // Says why the location is needed and asks for it again (request code 111).
    private void showPermissionRationale() {
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.location_permission_rationale))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestLocationPermission();
                    }
                })
                .show();
    }

    /**
     * Registered in onResume and unregistered in onPause, so badge updates arrive only while the
     * screen is in front. Each broadcast must carry the bCRequest extra. Only the value
     * newNotificationReceived has an effect: it recounts the unread notifications.
     */
    private BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String bCRequest = intent.getStringExtra("bCRequest");
            switch (bCRequest) {
                case "newNotificationReceived":
                    updateNotificationBadge();
                    break;
            }
        }
    };

    /**
     * Gateway between a validated booking and the fare preview. An immediate local booking first
     * asks the server whether a vehicle is available near the pickup; VehicleAvailabilityListener
     * receives the reply together with everything it needs to continue. Every other combination
     * goes straight to openTripPreview, including scheduled local bookings, outer bookings and
     * packages.
     */
    private void submitLocalBooking(String bookingType, Context context, String schedule, String modelName,
                                    JSONObject fareSlab) {
        TaxiApplication app = new TaxiApplication();
        // For example, local_booking with schedule "now" checks availability, while local_booking
        // with any other schedule value, or any other booking type, does not.
        boolean shouldCheckAvailability = bookingType.equals("local_booking") && schedule.equals("now");

        if (shouldCheckAvailability) {
            VehicleAvailabilityListener response = new VehicleAvailabilityListener(this, app, context, schedule, modelName,
                    bookingType, fareSlab);

            Response.ErrorListener error = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    app.hideProgress(context);
                    Toast.makeText(context, context.getString(R.string.unabletoprocess_retry), Toast.LENGTH_LONG).show();
                }
            };

            Map params = new HashMap<>();
            // Values come from the shared static bookingParams, which must already be filled; a
            // missing key sends null.
            params.put("preffModel", bookingParams.get("selPrifRfId"));
            params.put("pickupLocation", bookingParams.get("bk_from_latlng"));
            params.put("tripBranch", bookingParams.get("trip_branch"));

            // The progress indicator is shown before the request, and the error listener above
            // hides it again on failure.
            app.showProgress(context, false);
            ApiClient.sendRequest(null, context, "checkVehicleAvailable", params, response, error);
        } else {
            openTripPreview(context, schedule, modelName, bookingType, fareSlab);
        }
    }


   /**
    * Builds and shows the fare dialog. When calculationFor is "fare_estim", it shows a close-only
    * estimate. Any other value adds Modify and Confirm buttons and the pickup, drop and time
    * summary. distanceSet may be null only for the local package mode. tariffDetail is read only
    * in that mode and must then be non-null.
    */
   private void showFareEstimate(String[] distanceSet, String[] centreToPickup, String[] centreToDrop,String calculationFor, Context activity, HashMap<String, String> finalValues, JSONObject tariffDetail) {

        // Only distanceSet is checked. centreToPickup and centreToDrop are passed on to the
        // calculator unchecked.
        boolean fareDataAvailable = (distanceSet!=null)?true:false;

        // The chosen language code, empty when unset, forms the key of the package name:
        // ttyp_name_ plus the code, read from tariffDetail further down.
        PreferenceStore pref= new PreferenceStore(activity);
        SharedPreferences settings = pref.getPreferences(activity);
        String lang=settings.getString("selected_app_language", "");

        TaxiApplication app = new TaxiApplication();
        String dialogType="";


        LayoutInflater inflater = LayoutInflater.from(activity);
        View formElementView = inflater.inflate(R.layout.pop_trip_fare_estim, null);
        View activityView = ((Activity) activity).getWindow().getDecorView().findViewById(android.R.id.content);

        // Display strings for package mode, filled only in the local_package branch below.
        String allowedTimeVal="",allowedKmVal="",packageAmtval="",amtPerExKmVal="",amtPerExHrVal="";


        // The hidden field holds the requested pickup time. Empty text means an immediate booking;
        // the confirmation section later parses a non-empty value with new Date(String).
        String requestedDateTime = ((TextView) activityView.findViewById(R.id.bookingRequestedDateTimeHdn)).getText().toString();


       final LinearLayout tripBookingConfirmation = (LinearLayout) formElementView.findViewById(R.id.tripBookingConfirmation);
       final LinearLayout tripEstimateParent = (LinearLayout) formElementView.findViewById(R.id.tripEstimateParent);

       // buttons holds labels under negative and positive, the keys showAlertDialog looks up.
       // proprties carries the dialog options; here it makes the dialog cancelable.
       Map<String, String> buttons = new HashMap<>();
        Map<String, String> proprties = new HashMap<>();


        proprties.put("cancelable", "yes");
        String dialogTitle=activity.getString(R.string.current_trip_estim);
        // An estimate gets a single Close button and the tag showAproxFare. No handler case
        // matches that tag, so Close only dismisses. Any other request becomes a booking
        // confirmation; its positive button reaches handleRequest with the tag saveBookingRequest,
        // which submits the booking.
        if (calculationFor.equals("fare_estim"))
        {
            buttons.put("negative", activity.getString(R.string.drawer_close)); //Negative Button
            dialogType="showAproxFare";
        }
        else
        {
            buttons.put("negative", activity.getString(R.string.modify)); //Negative Button
            buttons.put("positive", activity.getString(R.string.confirm));
            dialogTitle=activity.getString(R.string.confirm_booking_request);
            dialogType="saveBookingRequest";

        }
        String FareCalculatedFor;
        // The fare mode follows the screen in front. The outer booking screen prices as outer and
        // the package screen as local_package. Every other screen, including the plain booking
        // screen, prices as local.
        switch (currentMenuId)
        {
            case R.id.booking_outer:
                FareCalculatedFor="outer";
                break;

            case R.id.booking_package:
                FareCalculatedFor="local_package";
                break;

            default:
                 FareCalculatedFor="local";
                break;
        }

        String packageName="";

       // Local packages are priced from stored package data rather than coordinates. Every other
       // mode needs distanceSet, and without it only the "can't show tariff" message is shown.
       if(!fareDataAvailable && !FareCalculatedFor.equals("local_package"))
        {
            ((TextView) formElementView.findViewById(R.id.cant_show_tariffdata)).setVisibility(View.VISIBLE);
            tripEstimateParent.setVisibility(View.GONE);
        }
        else
        {
            BookingFareCalculator bfc = new BookingFareCalculator();
            HashMap<String, String> tripRequestArrays = new HashMap<>();

            // Packages skip BookingFareCalculator. The fixed zeros fill keys that the display code
            // below parses in every mode, so the empty-return, hills, halt and offer rows stay
            // hidden. The total shows as 0 and the period as "day".
            if (FareCalculatedFor.equals("local_package"))
            {
                tripRequestArrays.put("tariffTypeFinal","local_package");
                tripRequestArrays.put("offerDiscount","0");
                tripRequestArrays.put("total_amount","0");
                tripRequestArrays.put("trip_period","day");
                tripRequestArrays.put("ads_km_empty","0");
                tripRequestArrays.put("amt_pr_adskm_empty","0");
                tripRequestArrays.put("hillsCharg","0");
                tripRequestArrays.put("haltCharg","0");

               // The package is found in two steps: first idToLabel by the chosen tariff type
               // (tempTrftypeSel), then, inside that JSON, by the selected package id
               // (selPrifRfId).
               String selTariffTypeid=bookingParams.get("tempTrftypeSel");
                String packageIdForTariffTypeid=bookingParams.get("selPrifRfId");

                try {
                    String packageData=idToLabel.get(Integer.parseInt(selTariffTypeid));
                    JSONObject packageGroup=new JSONObject(packageData);
                    JSONObject packageObj=new JSONObject(packageGroup.getString(packageIdForTariffTypeid ));

                    // amtPerExKmForOtr and amt_prmin_adsus are set only when this JSON parses. The
                    // terms code below reads both for every tariff other than local.
                    amtPerExKmVal=""+packageObj.getString("day_additional_per_km");
                    tripRequestArrays.put("amtPerExKmForOtr",""+amtPerExKmVal);
                    String waitingMinVal =packageObj.getString("day_waiting_per_min");

                    // Dividing by 60 stores a per-minute figure that the terms code multiplies by
                    // 60 again before display, so the value shown equals the stored one. For
                    // example, "90" becomes 1.5 here and shows as 90.0. An empty value counts as
                    // 0.
                    float amtPrMinForAdskm=Float.parseFloat((waitingMinVal.equals(""))?"0":waitingMinVal)/60;
                    tripRequestArrays.put("amt_prmin_adsus",""+amtPrMinForAdskm);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            else
            {
                // The calculator takes the chosen pickup time only when this is not "now".
                bookingParams.put("booking_schadule", requestedDateTime.equals("") ? "now" : "later");
                // The booking sends this rough distance (km) and time (minutes).
                estimatedDistance = Math.round(Float.parseFloat(distanceSet[0]));
                estimatedDuration = Math.round(Float.parseFloat(distanceSet[1]));
                // calculateFare returns every figure the dialog shows, keyed by name. Its
                // tariffTypeFinal tells which tariff it actually applied, which may differ from
                // the mode asked for.
                tripRequestArrays = bfc.calculateFare(activity, formElementView, distanceSet, centreToPickup, centreToDrop,bookingParams,FareCalculatedFor,requestedDateTime);

              // When a trip asked for as local is priced as outer_package, the dialog is dropped
              // and the user is sent to the outer booking screen instead; openBookLater finishes
              // this screen.
              if(FareCalculatedFor.equals("local") && tripRequestArrays.get("tariffTypeFinal").equals("outer_package"))
                {
                    openBookLater(activity);
                    return;
                }


             if (FareCalculatedFor.equals("outer") && !tripRequestArrays.get("tariffTypeFinal").equals("local"))
                {
                }
            }

        TextView preffModel_val = (TextView) formElementView.findViewById(R.id.vehPreffModel_val);
        TextView totalDistance_val = (TextView) formElementView.findViewById(R.id.totalDistance_val);
        TextView totalDuration_val = (TextView) formElementView.findViewById(R.id.totalDuration_val);

        TextView totalTripAmt_val = (TextView) formElementView.findViewById(R.id.totalTripAmt_val);

        TextView tripPeriod_val = (TextView) formElementView.findViewById(R.id.tripPeriod_val);
        TextView tripStartTime_val = (TextView) formElementView.findViewById(R.id.tripStartTime_val);
        TextView tripEndTime_val = (TextView) formElementView.findViewById(R.id.tripEndTime_val);
        TextView tripMinAmt_val = (TextView) formElementView.findViewById(R.id.tripMinAmt_val);
        TextView tripMinAmt_detail = (TextView) formElementView.findViewById(R.id.tripMinAmt_detail);
        TextView tripDayadsAmt_val = (TextView) formElementView.findViewById(R.id.tripDayadsAmt_val);
        TextView tripDayadsAmt_detail = (TextView) formElementView.findViewById(R.id.tripDayadsAmt_detail);
        TextView tripNitAdsamt_val = (TextView) formElementView.findViewById(R.id.tripNitAdsamt_val);
        TextView tripNitAdsamt_detail = (TextView) formElementView.findViewById(R.id.tripNitAdsamt_detail);
        TextView tripBoundaryAmt_val = (TextView) formElementView.findViewById(R.id.tripBoundaryAmt_val);

        TextView returnChargeAmt_val = (TextView) formElementView.findViewById(R.id.returnChargeAmt_val);
        TextView returnChargeAmt_det = (TextView) formElementView.findViewById(R.id.returnChargeAmt_detail);

        TextView waitingtimeAmt_val = (TextView) formElementView.findViewById(R.id.waitingtimeAmt_val);
        TextView waitingtimeAmt_det = (TextView) formElementView.findViewById(R.id.waitingtimeAmt_detail);
        TextView cdropDiscntAmt_val = (TextView) formElementView.findViewById(R.id.cdropDiscountAmt_val);
        TextView offerDiscountAmt_val = (TextView) formElementView.findViewById(R.id.offerDiscountAmt_val);

        TextView cdropDiscntAmt_det = (TextView) formElementView.findViewById(R.id.cdropDiscountAmt_detail);

        TextView tripDayadsTitle=(TextView) formElementView.findViewById(R.id.tripDayadsAmt_title);
        TextView totalDuration_title = (TextView) formElementView.findViewById(R.id.totalDuration_title);

        TextView hillsAmt_val = (TextView) formElementView.findViewById(R.id.hillsAmt_val);
        TextView haltAmt_val = (TextView) formElementView.findViewById(R.id.haltAmt_val);

        TextView specialDiscntNote = (TextView) formElementView.findViewById(R.id.specialDiscntNote);

        final LinearLayout toplsNmeParnt = (LinearLayout) formElementView.findViewById(R.id.toplsNmeParnt);
        final LinearLayout vehicle_modelPrnt = (LinearLayout) formElementView.findViewById(R.id.vehicle_modelPrnt);
        final TextView toggleMoreLnk = (TextView) formElementView.findViewById(R.id.toggleMoreLnk);
        TextView terms_andconditions = (TextView) formElementView.findViewById(R.id.terms_andconditions);
        TextView nearMoreEmpty = (TextView) formElementView.findViewById(R.id.nearMoreEmpty);

        final LinearLayout prefPackagePrnt = (LinearLayout) formElementView.findViewById(R.id.prefPackagePrnt);
        LinearLayout nitchargeRow_par = (LinearLayout) formElementView.findViewById(R.id.nitchargeRow_par);
        final LinearLayout detailedTariffLayout = (LinearLayout) formElementView.findViewById(R.id.detailedTariffLayout);
        LinearLayout trfDtaMain_1 = (LinearLayout) formElementView.findViewById(R.id.trfDtaMain_1);
        LinearLayout trfDtaMain_2 = (LinearLayout) formElementView.findViewById(R.id.trfDtaMain_2);

                // Packages have no model or distance figures, so only the other modes fill these
                // two rows. The distance goes through formatCurrency with false, the form this
                // class uses for every kilometre value, rounded to two decimals.
                if (!FareCalculatedFor.equals("local_package"))
                {
                    String total_km=tripRequestArrays.get("total_km");
                    preffModel_val.setText(tripRequestArrays.get("preff_model"));
                    totalDistance_val.setText(app.formatCurrency(total_km,"in",false,2)+" "+activity.getString(R.string.km));
                }

                    if(FareCalculatedFor.equals("local"))
                    {
                        if (tripRequestArrays.get("tariffTypeFinal").equals("local"))
                        {
                            // A trip priced as local shows its total driving time. total_duration
                            // is rounded to whole minutes before formatting.
                            float totalDuration=Float.parseFloat(tripRequestArrays.get("total_duration"));

                            totalDuration_val.setText(TaxiApplication.formatMinutes( Math.round(totalDuration) ));

                            totalDuration_title.setText(activity.getString(R.string.duration));
                        }
                        else
                        {
                            String actualTimeToBeTaken=tripRequestArrays.get("timeToBetaken");
                            // distanceSet[1] is used as free time in minutes and subtracted from
                            // the estimate. For example, timeToBetaken 150 with a free time of
                            // "30" shows 120 minutes. distanceSet is non-null here, because only
                            // local packages get past the check without it.
                            Float freeTimeVal=Float.parseFloat(distanceSet[1]);
                            totalDuration_val.setText(TaxiApplication.formatMinutes(Math.round( Float.parseFloat(actualTimeToBeTaken)-freeTimeVal ) ));

                            totalDuration_title.setText(activity.getString(R.string.allowdfreehrs));
                        }
                        // Local trips show the detailed tariff rows at once, with no More/Less
                        // link.
                        detailedTariffLayout.setVisibility(View.VISIBLE);
                    }
                    else if (FareCalculatedFor.equals("local_package"))
                    {
                        // Package mode replaces the distance-based rows with the package rows:
                        // allowed time, allowed distance, package amount, and the extra per-km and
                        // per-minute charges, all read from tariffDetail.
                        detailedTariffLayout.setVisibility(View.GONE);
                        toplsNmeParnt.setVisibility(View.GONE);
                        vehicle_modelPrnt.setVisibility(View.GONE);
                        prefPackagePrnt.setVisibility(View.VISIBLE);

                        trfDtaMain_2.setVisibility(View.VISIBLE);
                        trfDtaMain_1.setVisibility(View.GONE);


                        TextView allowedtime_val= (TextView) formElementView.findViewById(R.id.allowedtime_val);
                        TextView allowedkm_val= (TextView) formElementView.findViewById(R.id.allowedkm_val);
                        TextView pkageamt_val= (TextView) formElementView.findViewById(R.id.pkageamt_val);
                        TextView amtperexskm_val= (TextView) formElementView.findViewById(R.id.amtperexskm_val);
                        TextView amtperexshr_val= (TextView) formElementView.findViewById(R.id.amtperexshr_val);

                        try {

                            // An empty allowed_traveltime counts as 0 minutes. Any other value
                            // must be a whole number, as Integer.parseInt requires.
                            String allowedTimeIn=tariffDetail.getString("allowed_traveltime");
                            allowedTimeIn=(allowedTimeIn.equals(""))?"0":allowedTimeIn;
                             allowedTimeVal=TaxiApplication.formatMinutes( Integer.parseInt(allowedTimeIn) );
                             packageAmtval=""+app.formatCurrency(tariffDetail.getString("day_min_amt"),"in",true,2);
                             amtPerExKmVal=""+app.formatCurrency(tariffDetail.getString("day_additional_per_km"),"in",true,2);
                             amtPerExHrVal=""+app.formatCurrency(tariffDetail.getString("day_waiting_per_min"),"in",true,2);

                            allowedtime_val.setText(allowedTimeVal);
                             allowedKmVal=""+tariffDetail.getString("day_min_km") +" "+activity.getString(R.string.km);
                            allowedkm_val.setText(allowedKmVal);
                            pkageamt_val.setText(packageAmtval);

                            amtperexskm_val.setText(amtPerExKmVal);
                            amtperexshr_val.setText(amtPerExHrVal);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                    else
                    {
                        // This branch is the outer mode. The detailed rows start collapsed and the
                        // link below toggles them.
                        float appxTimeToBetaken=Float.parseFloat(tripRequestArrays.get("timeToBetaken"));
                        // A round trip shows the full estimated time. A one-way trip subtracts the
                        // free time held in distanceSet[1].
                        if (!((RadioButton) activityView.findViewById(R.id.trip_upanddown)).isChecked())
                        {
                            float freeTimeVal=Float.parseFloat(distanceSet[1]);
                            appxTimeToBetaken=appxTimeToBetaken-freeTimeVal;
                        }
                        totalDuration_val.setText(TaxiApplication.formatMinutes( Math.round(appxTimeToBetaken) ));

                        totalDuration_title.setText(activity.getString(R.string.allowdfreehrs));

                        detailedTariffLayout.setVisibility(View.GONE);
                        final TextView toggleLink=toggleMoreLnk;
                        toggleLink.setVisibility(View.VISIBLE);
                        nearMoreEmpty.setVisibility(View.GONE);

                        // Each tap flips the detailed rows between shown and hidden, and swaps the
                        // link's text and arrow to match.
                        toggleLink.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                if (detailedTariffLayout.getVisibility()==View.GONE)
                                {
                                    detailedTariffLayout.setVisibility(View.VISIBLE);
                                    toggleLink.setText(activity.getString(R.string.less));
                                    toggleLink.setCompoundDrawablesWithIntrinsicBounds(R.drawable.up_arow_pink, 0, 0, 0);
                                }
                                else
                                {
                                    detailedTariffLayout.setVisibility(View.GONE);
                                    toggleLink.setText(activity.getString(R.string.more));
                                    toggleLink.setCompoundDrawablesWithIntrinsicBounds(R.drawable.down_arow_pink, 0, 0, 0);
                                }
                            }
                        });
                    }

                String strAmountsForApprox="";

                    // The terms text comes from preferences that loadActivityData saves on a
                    // booking reload: terms_local for a local tariff, and terms_outer for any
                    // other tariff, packages included.
                    String redyToUseTerms="";
                    if (tripRequestArrays.get("tariffTypeFinal").equals("local"))
                    {
                        strAmountsForApprox= "terms_local";
                    }
                    else if (tripRequestArrays.get("tariffTypeFinal").equals("local_package"))
                    {
                        strAmountsForApprox= "terms_outer";
                    }
                    else
                    {
                        strAmountsForApprox= "terms_outer";
                    }

                    redyToUseTerms=settings.getString(strAmountsForApprox, "");


                    // Terms for non-local tariffs carry two placeholders, filled with the extra
                    // per-km charge and the waiting charge. Local terms are shown as stored.
                    if (!tripRequestArrays.get("tariffTypeFinal").equals("local"))
                    {
                        float floatAmtprMinForAdskm = Float.parseFloat(tripRequestArrays.get("amt_prmin_adsus"));

                        floatAmtprMinForAdskm=floatAmtprMinForAdskm*60; // per minute to per hour

                        redyToUseTerms=redyToUseTerms.replace("!!EXS_KM_CHARGE!!", tripRequestArrays.get("amtPerExKmForOtr"));
                        redyToUseTerms=redyToUseTerms.replace("!!WAITING_CHARGE!!", floatAmtprMinForAdskm+"");
                    }


                    Spanned termsAndCondition ;
                    // Html.fromHtml with a mode flag exists only from Android N; older versions
                    // use the one-argument form.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        termsAndCondition = Html.fromHtml(redyToUseTerms,   Html.FROM_HTML_MODE_COMPACT);
                    }
                    else
                    {
                        termsAndCondition = Html.fromHtml(redyToUseTerms);
                    }

                    terms_andconditions.setText(termsAndCondition);

                    // A positive offer discount shows the note and marks the total with the same
                    // "** " prefix, tying the two together. For an offer of 50, the total shows as
                    // ** followed by the formatted amount and the approx label.
                    String totalTripAmt=tripRequestArrays.get("total_amount");
                    String approxTxt=activity.getString(R.string.approx);
                    String specialNotePrefix="";
                    if ( Float.parseFloat(tripRequestArrays.get("offerDiscount"))>0 )
                    {
                        specialDiscntNote.setVisibility(View.VISIBLE);

                        specialNotePrefix="** ";
                        String offerDiscount=tripRequestArrays.get("offerDiscount");
                        String formatedOfferDiscount=app.formatCurrency(offerDiscount,"in",true,2);
                        specialDiscntNote.setText(specialNotePrefix+activity.getString(R.string.spl_discount_amount_note,formatedOfferDiscount));
                    }
                    else
                    {
                        specialDiscntNote.setVisibility(View.GONE);
                    }
                    totalTripAmt_val.setText(specialNotePrefix+app.formatCurrency(totalTripAmt,"in",true,2)+" ("+approxTxt+")");

                        // An empty trip_period hides the whole row that holds the period.
                        if(!tripRequestArrays.get("trip_period").equals("") ){

                            tripPeriod_val.setText(tripRequestArrays.get("trip_period"));
                        }
                        else
                        {
                            LinearLayout prnt= (LinearLayout) tripPeriod_val.getParent();
                            prnt.setVisibility(View.GONE);
                        }

                // Packages skip the distance-based breakdown rows, since their map holds none of
                // these keys.
                if (!tripRequestArrays.get("tariffTypeFinal").equals("local_package"))
                {
                    tripStartTime_val.setText(tripRequestArrays.get("start_time"));
                    tripEndTime_val.setText(tripRequestArrays.get("end_time"));

                    tripMinAmt_val.setText(app.formatCurrency(tripRequestArrays.get("min_amt"),"in",true,2));
                    tripMinAmt_detail.setText("( "+ tripRequestArrays.get("min_km")+" "+activity.getString(R.string.km)+" )");

                    // An empty, all-day or all-night period needs a single extra-km row. It uses
                    // the night figures when any night kilometres exist, and the day figures
                    // otherwise; for example, 12 km at 18 gives 216. A trip spanning both periods
                    // shows a day row and a night row.
                    if (tripRequestArrays.get("trip_period").equals("") || tripRequestArrays.get("trip_period").equals("Day Time") || tripRequestArrays.get("trip_period").equals("Night Time"))
                    {
                        nitchargeRow_par.setVisibility(View.GONE);
                        tripDayadsTitle.setText(activity.getString(R.string.adskmamt));

                        String adsKm,charge;
                        if (Float.parseFloat(tripRequestArrays.get("ads_km_nit"))>0)
                        {
                            adsKm = tripRequestArrays.get("ads_km_nit");
                            charge = tripRequestArrays.get("amt_pr_adskm_nit");
                        }
                        else
                        {
                            adsKm = tripRequestArrays.get("ads_km_day");
                            charge = tripRequestArrays.get("amt_pr_adskm_day");
                        }
                        float adsAmt=Float.parseFloat(adsKm)*Float.parseFloat(charge);


                        tripDayadsAmt_detail.setText("( "+ app.formatCurrency(adsKm,"in",false,2)+" "+ activity.getString(R.string.km)+" * "+app.formatCurrency(charge,"in",true,2)+" )");
                        tripDayadsAmt_val.setText(app.formatCurrency(""+adsAmt,"in",true,2));
                    }
                    else
                    {
                        String dayAdskm = tripRequestArrays.get("ads_km_day");
                        String dayAmt = tripRequestArrays.get("amt_pr_adskm_day");
                        float dayAdsAmt = Float.parseFloat(dayAdskm) * Float.parseFloat(dayAmt);

                        tripDayadsAmt_detail.setText("( " + app.formatCurrency(dayAdskm,"in",false,2) + " " + activity.getString(R.string.km) + " * " +app.formatCurrency(dayAmt,"in",true,2) + ")");
                        tripDayadsAmt_val.setText(app.formatCurrency("" + dayAdsAmt,"in",true,2));

                        String nitAdskm = tripRequestArrays.get("ads_km_nit");
                        String nitAmt = tripRequestArrays.get("amt_pr_adskm_nit");
                        float nitAdsAmt = Float.parseFloat(nitAdskm) * Float.parseFloat(nitAmt);

                        tripNitAdsamt_detail.setText("( " + app.formatCurrency(nitAdskm,"in",false,2) + " " + activity.getString(R.string.km) + " * " +app.formatCurrency(nitAmt,"in",true,2) + ")");
                        tripNitAdsamt_val.setText(app.formatCurrency("" + nitAdsAmt,"in",true,2));
                    }

                    // Each optional charge row below is shown only for a positive amount. A zero
                    // hides the row's container, which for most rows is the grandparent of the
                    // value view.
                    if (Double.parseDouble(tripRequestArrays.get("boundary_charge"))>0 )
                    {
                        tripBoundaryAmt_val.setText(app.formatCurrency(tripRequestArrays.get("boundary_charge"),"in",true,2));

                    }
                    else
                    {
                        LinearLayout par= (LinearLayout) tripBoundaryAmt_val.getParent();
                        par.setVisibility(View.GONE);
                    }
                    // The waiting charge is adds_time_used minutes times amt_prmin_adsus; for
                    // example, 20 minutes at 1.5 gives 30.
                    if (Float.parseFloat(tripRequestArrays.get("adds_time_used"))>0 )
                    {
                        Float adsTimeUsed=Float.parseFloat(tripRequestArrays.get("adds_time_used"));
                        Float amt_pr_adsTime= Float.parseFloat(tripRequestArrays.get("amt_prmin_adsus"));
                        adsTimeUsed=adsTimeUsed * amt_pr_adsTime;

                        waitingtimeAmt_det.setText("( "+ tripRequestArrays.get("adds_time_used")+" Min * "+app.formatCurrency(tripRequestArrays.get("amt_prmin_adsus"),"in",true,2) +" )");
                        waitingtimeAmt_val.setText(app.formatCurrency(""+adsTimeUsed,"in",true,2));
                    }
                    else
                    {
                        LinearLayout par2=(LinearLayout) waitingtimeAmt_val.getParent().getParent();

                        par2.setVisibility(View.GONE);
                    }

                    LinearLayout prnt;
                    if (Float.parseFloat(tripRequestArrays.get("dropAtcDiscount"))>0)
                    {
                        cdropDiscntAmt_det.setText(tripRequestArrays.get("dropAtcDiscountDesc"));
                        cdropDiscntAmt_val.setText(app.formatCurrency(tripRequestArrays.get("dropAtcDiscount"),"in",true,2));
                        prnt = (LinearLayout) cdropDiscntAmt_val.getParent().getParent();
                        prnt.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                         prnt = (LinearLayout) cdropDiscntAmt_val.getParent().getParent();
                        prnt.setVisibility(View.GONE);
                    }

                }


                LinearLayout prnt;
                // The offer discount row applies in every mode, including packages, whose
                // offerDiscount is fixed at "0" and so hides the row.
                if (Float.parseFloat(tripRequestArrays.get("offerDiscount"))>0)
                {
                    offerDiscountAmt_val.setText(app.formatCurrency(tripRequestArrays.get("offerDiscount"),"in",true,2));
                    prnt = (LinearLayout) offerDiscountAmt_val.getParent().getParent();
                    prnt.setVisibility(View.VISIBLE);
                }
                else
                {
                    prnt = (LinearLayout) offerDiscountAmt_val.getParent().getParent();
                    prnt.setVisibility(View.GONE);
                }

                // The empty-return row multiplies ads_km_empty by amt_pr_adskm_empty; for example,
                // 40 km at 9 gives 360.
                if (Float.parseFloat(tripRequestArrays.get("ads_km_empty"))>0 )
                {
                    String empty_adsKm_total = tripRequestArrays.get("ads_km_empty");
                    String amountPerKm = tripRequestArrays.get("amt_pr_adskm_empty");
                    float emptyAdsAmt = Float.parseFloat(empty_adsKm_total) * Float.parseFloat(amountPerKm);

                    returnChargeAmt_det.setText("( "+ app.formatCurrency(empty_adsKm_total,"in",false,2)+" "+ activity.getString(R.string.km)+" * "+app.formatCurrency(amountPerKm,"in",true,2)+" )");
                    returnChargeAmt_val.setText(app.formatCurrency(""+emptyAdsAmt,"in",true,2));
                }
                else
                {
                    LinearLayout par= (LinearLayout) returnChargeAmt_val.getParent().getParent();
                    par.setVisibility(View.GONE);
                }

                LinearLayout hillsChargeAmtParent = (LinearLayout) formElementView.findViewById(R.id.hillsChargeAmtParent);

                if (Float.parseFloat(tripRequestArrays.get("hillsCharg"))>0 )
                {
                    hillsAmt_val.setText(app.formatCurrency(tripRequestArrays.get("hillsCharg"),"in",true,2));
                    hillsChargeAmtParent.setVisibility(View.VISIBLE);
                }
                else
                {
                    hillsChargeAmtParent.setVisibility(View.GONE);
                }

                LinearLayout haltChargeAmtParent = (LinearLayout) formElementView.findViewById(R.id.haltChargeAmtParent);

                if (Float.parseFloat(tripRequestArrays.get("haltCharg"))>0 )
                {
                    haltAmt_val.setText(app.formatCurrency(tripRequestArrays.get("haltCharg"),"in",true,2));
                    haltChargeAmtParent.setVisibility(View.VISIBLE);
                }
                else
                {
                    haltChargeAmtParent.setVisibility(View.GONE);
                }
            }


        // The estimate dialog leaves out the booking summary. Only a confirmation shows the
        // pickup, drop, time and model.
        if(calculationFor.equals("fare_estim"))
        {
            tripBookingConfirmation.setVisibility(View.GONE);
        }
        else
        {

            TextView fromPlaceVal = (TextView) formElementView.findViewById(R.id.fromPlaceVal);
            TextView toPlaceVal = (TextView) formElementView.findViewById(R.id.toPlaceVal);

            TextView reqPickupTimeVal = (TextView) formElementView.findViewById(R.id.reqPickupTimeVal);
            TextView prefModel_val = (TextView) formElementView.findViewById(R.id.preffModelVal);
            TextView prefPackageVal = (TextView) formElementView.findViewById(R.id.prefPackageVal);

            String bk_to_place=bookingParams.get("bk_to_place");

            // bk_to_place must be present in bookingParams. An empty drop shows as "--".
            if(bk_to_place.equals(""))
            {
                bk_to_place="--";
            }

            // finalValues must carry schadule, the key set by openTripPreview. A scheduled booking
            // shows the requested time reformatted as abbreviated month, day and 12-hour time.
            if (!finalValues.get("schadule").equals("now"))
            {
                SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, hh:mm a");
                reqPickupTimeVal.setText(dateFormat.format(new Date(requestedDateTime)));
            }
            else
            {
                reqPickupTimeVal.setText(activity.getString(R.string.now));
            }

            String bk_from_place=bookingParams.get("bk_from_place");
            // Place strings may carry extra data after the separator "!&!&!". Only the part before
            // it is shown, so "Central Station!&!&!x" appears as "Central Station".
            String[] pickUpName=bk_from_place.split("!&!&!");
            String[] dropName=bk_to_place.split("!&!&!");

            fromPlaceVal.setText(pickUpName[0]);
            toPlaceVal.setText(dropName[0]);

            prefModel_val.setText(finalValues.get("prifModel"));

            // The package name is read in the chosen language, so tariffDetail must hold
            // ttyp_name_ plus the language code.
            if (FareCalculatedFor.equals("local_package"))
            {
                try {
                    packageName=tariffDetail.getString("ttyp_name_"+lang);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                prefPackageVal.setText(packageName);
            }
        }

        // The dialog tag decides which handler case the buttons reach. The dialog can be closed by
        // the back button or an outside tap.
        showAlertDialog(dialogType, activity, dialogTitle, formElementView, buttons, null, proprties, null);
    }
    

    /**
     * Adds or overwrites an entry in the stored favourites JSON. The key is location, and the
     * value is keyName and latLngStr joined by "!&!&!". The whole object is written back under
     * my_fav_locations and a success toast is shown.
     */
    private void saveFavoriteLocation(String keyName, String latLngStr, String location, Context context) {
        PreferenceStore pf = new PreferenceStore(context);
        JSONObject newJSONObj = pf.getFavoriteLocations();
        try {
            newJSONObj.put(location, keyName + "!&!&!" + latLngStr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        pf.saveValue("my_fav_locations", newJSONObj.toString());
        String msg = context.getString(R.string.fav_location_addedsucces);
        Toast toast = Toast.makeText(context, msg, Toast.LENGTH_LONG);
        toast.show();

    }


    /**
     * Handles the negative button of dialogs built by showAlertDialog. When the dialog asked for a
     * broadcast, post holds its action, and the tag plus "|negative" is broadcast first. Tags with
     * no case below just close the dialog, which this method always does at the end.
     */
    private void handleNegativeAction(Context context, String type, View footer, View baseContent, AlertDialog alertDialog, View centerOfDialogView, Integer id, String post) {
        if (!post.equals("")) {
            TaxiApplication taxiApplication = new TaxiApplication();
            taxiApplication.sendBroadcast(type + "|negative", null, context, post);
        }

        switch (type) {
            case "reloadPgOnNegative":
                // The outer booking screen reloads as the plain booking screen; every other screen
                // reloads itself.
                int currentMenuItemId = currentMenuId, newId;
                if (currentMenuItemId == R.id.booking_outer) {
                    newId = R.id.booking;
                } else {
                    newId = currentMenuItemId;
                }
                loadActivityData("reload", newId, null, this, null);
                break;
            case "notAddedEmergencyContact":
                // Declining the emergency-contact reminder postpones it by one day. Tomorrow's
                // date is stored as year/month/day with no zero padding. Calendar.MONTH is
                // zero-based, hence the + 1.
                PreferenceStore pf = new PreferenceStore(context);
                Date date = new Date();
                Calendar c = Calendar.getInstance();
                c.setTime(date);
                c.add(Calendar.DATE, 1);
                int yy = c.get(Calendar.YEAR);
                int mnt = c.get(Calendar.MONTH) + 1;
                int ddD = c.get(Calendar.DATE);

                pf.saveValue("showNotifAfter_emrgCntNotAdd", yy + "/" + mnt + "/" + ddD);
                break;
            case "gpsNotWorkingPop":
                TaxiApplication appInstance = new TaxiApplication();
                PreferenceStore preferenceStore = new PreferenceStore(context);
                // Without a stored zoom the map uses 15. TaxiApplication.defaultLatLng must hold
                // "lat,lng", which is split and parsed into the point the camera moves to.
                String defaultZoom = preferenceStore.getValue("mapDefaultZoomSize");
                if (defaultZoom.equals("")) {
                    defaultZoom = "15";
                }
                CameraUpdate zoomingTo_def = CameraUpdateFactory.zoomTo(Integer.parseInt(defaultZoom));
                String latLng = appInstance.defaultLatLng;
                String[] ll = latLng.split(",");
                CameraUpdate locationToMove_def = CameraUpdateFactory.newLatLng(new LatLng(Double.parseDouble(ll[0]), Double.parseDouble(ll[1])));

                map.moveCamera(locationToMove_def);
                map.animateCamera(zoomingTo_def);

                break;

        };
        alertDialog.dismiss();
    }

    /**
     * Handles the neutral button. Before the tag's own case runs, it broadcasts the tag plus
     * "|neutral", with id as uId, when the dialog asked for a broadcast. The dialog closes
     * afterwards unless a case clears fireHide.
     */
    private void handleNeutralAction(Context context, String type, View footer, View baseContent, AlertDialog alertDialog, View centerOfDialogView, Integer id, String post) {
        if (!post.equals("")) {
            TaxiApplication taxiApplication = new TaxiApplication();
            Map<String, Integer> args = new HashMap<>();
            args.put("uId", id);
            taxiApplication.sendBroadcast(type + "|neutral", args, context, post);
        }
        boolean fireHide = true;
        switch (type) {
            case "editUserData":
                TextView currentOpenFlag = (TextView) baseContent.findViewById(R.id.profileEditReff);
                TaxiApplication taxiApp = new TaxiApplication();
                // On the mobile-number form the neutral button resends the OTP, and the dialog
                // stays open so the code can be typed.
                if (currentOpenFlag.getText().toString().equals("primary_mobile")) {
                    fireHide = false;

                    PreferenceStore pf = new PreferenceStore(context);
                    // The wait comes from the minPeriodsBetweenOTPs preference when it is set, and
                    // from TaxiApplication.waitMinutes otherwise. It is in minutes while the
                    // difference is in seconds, so a 2-minute wait needs more than 120 seconds
                    // since otpSentTime.
                    int minPeriodsBetweenOTPs = taxiApp.waitMinutes;
                    if (!pf.getValue("minPeriodsBetweenOTPs").equals("")) {
                        minPeriodsBetweenOTPs = Integer.parseInt(pf.getValue("minPeriodsBetweenOTPs"));
                    }

                    Date dateObj = new Date();
                    // OTP is resent only once the configured minimum period has passed
                    if (Integer.parseInt(taxiApp.getSecondsDifference(otpSentTime, String.valueOf(dateObj), true)) > minPeriodsBetweenOTPs * 60) {
                        sendCustomerOtp(baseContent, 1, "mobile_number_change", context);
                    } else {
                        Toast toast = Toast.makeText(context, context.getString(R.string.already_send_otp_retryafter_sometime), Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
                break;
            case "notAddedEmergencyContact":
                PreferenceStore pf = new PreferenceStore(context);
                // The neutral choice here stores a reminder date far in the future, which pushes
                // the emergency-contact reminder far out.
                pf.saveValue("showNotifAfter_emrgCntNotAdd", "3000/01/01 00:00");
        }
        if (fireHide == true) {
            alertDialog.dismiss();
        }
    }


    /**
     * Handles the positive button of every dialog built by showAlertDialog, chosen by the dialog's
     * tag. A case that finds invalid input shows a snackbar and returns, which leaves the dialog
     * open for correction. A case that breaks reaches the dismiss at the end, even when it has
     * just started a request whose reply comes later. The success broadcast goes out before any
     * validation.
     */
    private void handleRequest(final Context context, final String requestFor, View popupView, final View rootViewGbl,
                               final AlertDialog alertDialog, final View popedUpmenuItem,final Integer defaultContainerId,final String broadcastAction) {
        if(!broadcastAction.equals("")){
            TaxiApplication tx1=new TaxiApplication();
            String sendrequestFor=requestFor+"|success";
            tx1.sendBroadcast(sendrequestFor, null, context,broadcastAction);
        }
        final TaxiApplication taxiApplication =new TaxiApplication();
        final PreferenceStore prefUtil=new PreferenceStore(context);
        switch (requestFor) {
            case "editUserData":
                // profileEditReff holds which profile field the dialog edits: name,
                // primary_mobile, gender or password.
                TextView propName = rootViewGbl.findViewById(R.id.profileEditReff);
                Map<String, String> postParams = new HashMap<>();
                Log.d("profileEditReff",propName.getText()+"__");
                String errorMsg="";
                if(propName.getText().toString().equals("name")) {
                    EditText editText= rootViewGbl.findViewById(R.id.profileEditName);
                    if(editText.getText().toString().equals("")) {
                        errorMsg = context.getString(R.string.entervalidname);
                    }else{
                        postParams.put("name", editText.getText().toString());
                    }
                }else if(propName.getText().toString().equals("primary_mobile")) {
                    // Changing the mobile number takes two presses. While the OTP field is hidden,
                    // a press with a 10-digit number sends an OTP, subject to the resend wait, and
                    // returns with the dialog still open. Once sendCustomerOtp reveals the field,
                    // a press checks the code, and only a valid code adds the number to the
                    // request.
                    EditText mobileNumEdit= rootViewGbl.findViewById(R.id.profileEditMobile);
                    EditText otpEdit= rootViewGbl.findViewById(R.id.profileEditOTP);
                    // One watcher per popup: every press of the button runs this case again.
                    if(otpEdit.getTag(R.id.profileEditOTP)==null) {
                    otpEdit.setTag(R.id.profileEditOTP, "watched");
                    otpEdit.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            String otpValue=s.toString();
                            // Non-digits are dropped before counting, so the automatic submit
                            // fires at the fifth digit even if spaces or dashes were typed.
                            otpValue=otpValue.replaceAll("[^0-9]","");
                            // a complete OTP submits the dialog
                            if(otpValue.length()==5) {
                                Button positive=alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                                positive.performClick();
                            }
                        }
                    });
                    }
                    if(otpEdit.getVisibility()==View.GONE){
                        if(mobileNumEdit.getText().toString().length()==10) {
                            int waitMinutes=TaxiApplication.waitMinutes;
                            String Waittime=prefUtil.getValue("minPeriodsBetweenOTPs");
                            if(!Waittime.equals("")){
                                waitMinutes= Integer.parseInt(Waittime);
                            }
                            Date currentDate=new Date();
                            String minDifferece=TaxiApplication.getSecondsDifference(otpSentTime,currentDate+"",true);
                            if(Integer.parseInt(minDifferece)>waitMinutes*60) {
                                sendCustomerOtp(rootViewGbl,0,"mobile_number_change",context);
                            }else{
                                Toast.makeText(context, context.getString(R.string.already_send_otp_retryafter_sometime), Toast.LENGTH_LONG).show();
                            }
                            return;
                        }else{
                            errorMsg = context.getString(R.string.entervalidmobile);
                        }
                    }else{
                        boolean validOtp=isValidOtp(otpEdit.getText().toString().replaceAll("[^0-9]",""));
                        if(!validOtp){
                            errorMsg = context.getString(R.string.invalid_otp);
                        }else{
                            postParams.put("primary_mobile", mobileNumEdit.getText().toString());
                        }
                    }
                }else if(propName.getText().toString().equals("gender")) {
                    Spinner genderSpinner= rootViewGbl.findViewById(R.id.single_spinnerforpop);
                    postParams.put("gender", genderSpinner.getSelectedItem().toString());
                }else if(propName.getText().toString().equals("password")) {
                    // The checks run in order and stop at the first failure: current password
                    // present, new password present, then the two new entries equal.
                    EditText currentPassword= rootViewGbl.findViewById(R.id.profileEditPasswordOld);
                    EditText newPassword1= rootViewGbl.findViewById(R.id.profileEditPasswordNew1);
                    EditText newPassword2= rootViewGbl.findViewById(R.id.profileEditPasswordNew2);
                    if(currentPassword.getText().toString().equals("")){
                        errorMsg = context.getString(R.string.entercurrpasswd);
                    }else if(newPassword1.getText().toString().equals("")){
                        errorMsg = context.getString(R.string.enternewpasswd);
                    }else if(!newPassword1.getText().toString().equals(newPassword2.getText().toString())){
                        errorMsg = context.getString(R.string.pwdmismatch);
                    }else{
                        postParams.put("password_old", currentPassword.getText().toString());
                        postParams.put("password_new", newPassword1.getText().toString());
                    }
                }
                // On success, the new value is copied into the matching field of the profile
                // screen; a password change copies nothing. On failure, the server message, when
                // present, is shown through getLocalizedString, and the profile is reloaded unless
                // the error code is incorrect_password.
                final BaseActivity baseActivityObj = new BaseActivity();
                Response.Listener<String> successListener = new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("rmhogsfdg",response+"_");
                        try {
                            PreferenceStore prefUtil=new PreferenceStore(context);
                            JSONObject obj = new JSONObject(response);
                            String status= obj.getString("status");
                            String messg   = obj.getString("message");
                            String error_code   = obj.getString("error_code");
                            if(status.trim().equals("success")) {
                                Toast.makeText(context, context.getString(R.string.process_successful), Toast.LENGTH_LONG).show();
                                View container = ((Activity)context).getWindow().getDecorView().findViewById(android.R.id.content);
                                TextView propName = rootViewGbl.findViewById(R.id.profileEditReff);
                                EditText editText;
                                if(propName.getText().toString().equals("name")) {
                                    EditText nameEdit= rootViewGbl.findViewById(R.id.profileEditName);
                                    editText=container.findViewById(R.id.rgName);
                                    editText.setText(nameEdit.getText().toString());
                                }else if(propName.getText().toString().equals("gender")) {
                                    Spinner spinner= rootViewGbl.findViewById(R.id.single_spinnerforpop);
                                    editText=container.findViewById(R.id.rgGender);
                                    editText.setText(spinner.getSelectedItem().toString());
                                }else if(propName.getText().toString().equals("primary_mobile")) {
                                    EditText mobileEdit= rootViewGbl.findViewById(R.id.profileEditMobile);
                                    editText=container.findViewById(R.id.rgMobile);
                                    editText.setText(mobileEdit.getText().toString());
                                }
                            } else {
                                String toastMsg=context.getString(R.string.unabletoprocess_retry);
                                if(!messg.equals("")){
                                    toastMsg = taxiApplication.getLocalizedString(context, messg);
                                }
                                Toast.makeText(context, toastMsg, Toast.LENGTH_LONG).show();
                                if(!error_code.equals("incorrect_password")) {
                                    baseActivityObj.loadActivityData("reload", R.id.profile, null, context, null);
                                }
                            }
                        } catch (JSONException e) {
                            Toast.makeText(context, context.getString(R.string.unabletoprocess_retry), Toast.LENGTH_LONG).show();
                            baseActivityObj.loadActivityData("reload", R.id.profile, null, context, null);
                        }
                        taxiApplication.hideProgress(context);
                    }
                };
                Response.ErrorListener errorListener = new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("rmhogsfdg","222");
                        taxiApplication.hideProgress(context);
                        Toast.makeText(context, context.getString(R.string.unabletoprocess_retry), Toast.LENGTH_LONG).show();
                        baseActivityObj.loadActivityData("reload",R.id.profile,null,context, null);
                    }
                };
                // Validation errors stop here, before any request is sent. The dialog stays open
                // with the snackbar.
                if(!errorMsg.equals("")){
                    baseActivityObj.showSnackbar(rootViewGbl, "common_error", context, errorMsg,null);
                    return;
                }
                taxiApplication.showProgress(context, false);
                // The request is sent, and the dialog closes at the end of the method without
                // waiting. The listeners above update the profile screen when the reply arrives.
                ApiClient.sendRequest(null, context,"updateUserData", postParams, successListener, errorListener);
                break;
            case "notAddedEmergencyContact":
                // Accepting the emergency-contact reminder postpones it by one day, as the
                // negative handler does. It then finishes this screen and opens the profile screen
                // on the add-emergency-contact form.
                Date today = new Date();
                Calendar cal = Calendar.getInstance();
                cal.setTime(today);
                cal.add(Calendar.DATE, 1);
                int year = cal.get(Calendar.YEAR);
                int month = cal.get(Calendar.MONTH) + 1;
                int day = cal.get(Calendar.DAY_OF_MONTH);
                prefUtil.saveValue("showNotifAfter_emrgCntNotAdd", year + "/" + month + "/" + day);
                Intent nextIntent = new Intent(context, ProfileActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("fromActivity", R.id.current_trip);
                bundle.putString("requestFor", "addEmergencyContact");
                nextIntent.putExtras(bundle);
                startActivity(nextIntent);
                finish();
                break;
            case "getFaveLocationName_editName":
            case "getFaveLocationName_addnew":
                BaseActivity baseActivity = new BaseActivity();
                EditText se = rootViewGbl.findViewById(R.id.fav_location_nameId);
                String location_name = se.getText().toString().trim();
                errorMsg = "";
                if(location_name.equals("")) {
                    errorMsg = context.getString(R.string.enterlocation_name);
                }else{
                    // Names are keyed with spaces turned into underscores, so "Home Office" is
                    // checked as "Home_Office". Any existing entry under that key counts as a
                    // duplicate.
                    String location_key=location_name.replaceAll(" ","_");
                    String dupKm = FavlocationActivity.favNames.get(location_key);
                    if(dupKm!=null){
                        errorMsg = context.getString(R.string.duplicatelocation_name);
                    }
                }
                if(!errorMsg.equals("")) {
                    baseActivity.showSnackbar(rootViewGbl, "common_error", context, errorMsg,null);
                    return;
                }
                if(requestFor.equals("getFaveLocationName_addnew")) {
                    // maxFavLocationsCouldBeAdded must hold a whole number. With a limit of 5 and
                    // five places saved, a sixth is refused; below the limit, the location picker
                    // opens for the new place.
                    int limit =Integer.parseInt(prefUtil.getValue("maxFavLocationsCouldBeAdded"));
                    if (FavlocationActivity.favNames.size() >= limit) {
                        String msg = context.getString(R.string.already_added_max_favplz);
                        baseActivity.showSnackbar(rootViewGbl, "common_error", context, msg,null);
                        return;
                    } else {
                        openLocationPicker("newfavplace",context,rootViewGbl,location_name);
                    }
                }else{
                    // Renaming keeps the stored location and changes only its name.
                    // saveFavLocation persists it and restarts the favourites screen.
                    saveFavLocation(rootViewGbl,context);
                }
                break;
            case "showFavLocationsBK":
            case "showFavLocationsLP":
                EditText eClickeds = rootViewGbl.findViewById(R.id.favSelName);
                String selectedFavPlaceNamePopup = eClickeds.getText().toString().trim();
                errorMsg = "";
                if(selectedFavPlaceNamePopup.equals("")) {
                    errorMsg = context.getString(R.string.enterlocation_name);
                }else{
                    String selectedFavPlaceKey=selectedFavPlaceNamePopup.replaceAll(" ","_");
                    // The duplicate check uses the favourites known to the booking screen for the
                    // BK tag, and those known to the location picker for the LP tag.
                    Map<String, String> currentFavPlaces
                            =(requestFor.equals("showFavLocationsBK"))?
                            BookingActivity.favLocationIds:LocationPickerActivity.favLocations;
                    String dupKm = currentFavPlaces.get(selectedFavPlaceKey);
                    if(dupKm!=null){
                        errorMsg = context.getString(R.string.duplicatelocation_name);
                    }
                }
                if(!errorMsg.equals("")){
                    showSnackbar(rootViewGbl, "common_error", context, errorMsg,null);
                    return;
                }
                {
                    EditText favNameEdit = rootViewGbl.findViewById(R.id.favSelName);
                    // The typed name is stored together with the data the popup attached to the
                    // field as tags: the fav_location_fullname tag becomes the value's second
                    // part, and the fav_location_eachid tag becomes the key.
                    saveFavoriteLocation(selectedFavPlaceNamePopup, favNameEdit.getTag(R.id.fav_location_fullname).toString(), favNameEdit.getTag(R.id.fav_location_eachid).toString(), context);
                }
                break;
            case "errorOnTrackpageMoveToCurBkg":
                loadActivityData("reload",R.id.current_trip,null,context, null);
                break;
            case "saveBookingRequest":
                submitBooking(context);
                break;
            case "goBackToBookingPage":
            case "gpsNotWorkingPop":
                loadActivityData("reload",R.id.booking,null,context, null);
                break;
            case "showBkBookforOthers":
                EditText eClick = rootViewGbl.findViewById(R.id.bookForOtrMobile);
                // The number must be exactly 10 characters, matching the length filter on the
                // field. A wrong length also clears any follow-up number already set.
                if(eClick.getText().length()!=10){
                    String msg = context.getString(R.string.enter_valid_cust_mobile);
                    showSnackbar(rootViewGbl,"common_error",context,msg,null);
                    showFollowupNumber("");
                    return;
                }
                showFollowupNumber(eClick.getText().toString());
                break;
            case "noConnectionServer":
                // A server connection failure reloads the current screen with process shift_logout
                // instead of reload.
                loadActivityData("shift_logout", currentMenuId,null,context, null);
                break;
            case "makeCallToCC":
                dialNumber("local_callcenter",context);
                break;
            case "removeFollowupNo":
                showFollowupNumber("");
                break;
            case "addCustomerFollowup":
                Spinner spinner= rootViewGbl.findViewById(R.id.single_spinnerforpop);
                EditText txt= rootViewGbl.findViewById(R.id.custFollowupDescript);
                String custFollowupDescript = txt.getText().toString().trim();
                String custFollowupEng = spinner.getSelectedItem().toString();
                errorMsg="";
                // Position 0 of the reason spinner is the prompt, so it counts as no reason
                // chosen.
                if(spinner.getSelectedItemPosition() == 0){
                    errorMsg=context.getString(R.string.select_areason);
                }
                if(!errorMsg.equals("")){
                    showSnackbar(rootViewGbl, "common_error", context, errorMsg,null);
                    return;
                }
                View container = ((Activity)context).getWindow().getDecorView().findViewById(android.R.id.content);
                {
                    final View followupContainer = container;
                    successListener =new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            taxiApplication.hideProgress(context);
                            try {
                                JSONObject obj = new JSONObject(response);
                                String status= obj.getString("status");
                                String messg   = obj.getString("message");
                                obj.getString("error_code");
                                if(status.trim().equals("success")){
                                    String  msg = context.getString(R.string.complintregsuccesfuly_llgetbacksoon);
                                    if(messg.equals("already_registered")) {
                                        msg = context.getString(R.string.alreadycomplintregstd_formorecontactcc);
                                    }
                                    // defaultContainerId is the fromActivity value given to
                                    // showAlertDialog; it names the trip row whose follow-up link
                                    // and icon are updated. The returned data is kept on the link
                                    // as a tag.
                                    LinearLayout l = followupContainer.findViewById(defaultContainerId);
                                    TextView tx = l.findViewById(R.id.addFollowuplnkTxt);
                                    tx.setTag(R.id.addFollowupDetails,obj.getString("data"));
                                    ImageView im = l.findViewById(R.id.addViewFollowupIcon);
                                    Drawable d;
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                        d =context.getResources().getDrawable(R.drawable.ic_followup_done, context.getApplicationContext().getTheme());
                                    } else {
                                        d =context.getResources().getDrawable(R.drawable.ic_followup_done);
                                    }
                                    im.setImageDrawable(d);
                                    showSnackbar(followupContainer, "common_success", context, msg, null);

                                }else{
                                    String  toastMsg = taxiApplication.getLocalizedString(context,messg);
                                    showSnackbar(followupContainer, "common_error", context, toastMsg, null);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                String  msg = context.getString(R.string.unexptederrorretry);
                                showSnackbar(followupContainer, "common_error", context, msg, null);
                            }
                        }
                    };
                    errorListener = new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            taxiApplication.hideProgress(context);
                            Toast.makeText(context, context.getString(R.string.unabletoprocess_retry), Toast.LENGTH_LONG).show();
                        }
                    };

                    postParams = new HashMap<>();
                    postParams.put("bk_id", txt.getTag(R.id.booking_id).toString());
                    postParams.put("vehi_id", txt.getTag(R.id.vehicle_id).toString());
                    postParams.put("description", custFollowupDescript);
                    // In Tamil the spinner shows Tamil text. The English reason is taken from a
                    // comma-separated tag and the Tamil one from a pipe-separated tag, both
                    // indexed by position minus 1 because of the prompt at position 0; for
                    // example, position 3 picks element 2 of each.
                    if(languageCode.equals("ta")){
                        String [] tamileng= spinner.getTag(R.id.customerFollowupEngTxt).toString().split(",");
                        String [] tamilTam= spinner.getTag(R.id.customerFollowupTmlPropTxt).toString().split("\\|");
                        String ta_custFollowupEng= tamileng[spinner.getSelectedItemPosition()-1];
                        String ta_custFollowupTam=tamilTam[spinner.getSelectedItemPosition()-1];
                        postParams.put("reason", ta_custFollowupEng);
                        postParams.put("reason_thamizh", ta_custFollowupTam);
                    }else{
                        postParams.put("reason", custFollowupEng);
                    }
                }
                taxiApplication.showProgress(context, false);
                ApiClient.sendRequest(null, context, "saveCustomerFollowup", postParams, successListener, errorListener);
                break;
            case "addCustomerComplient":
                spinner= rootViewGbl.findViewById(R.id.single_spinnerforpop);
                txt= rootViewGbl.findViewById(R.id.custComplaintDescript);
                String custComplaintDescript = txt.getText().toString().trim();
                String custComplaintEng = spinner.getSelectedItem().toString();
                errorMsg="";
                if(spinner.getSelectedItemPosition() == 0){
                    errorMsg=context.getString(R.string.select_areason);
                }
                if(!errorMsg.equals("")){
                    showSnackbar(rootViewGbl, "common_error", context, errorMsg,null);
                    return;
                }
                container = ((Activity)context).getWindow().getDecorView().findViewById(android.R.id.content);
                {
                    final View complaintContainer = container;
                    successListener =new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            taxiApplication.hideProgress(context);
                            try {
                                JSONObject obj = new JSONObject(response);
                                String status= obj.getString("status");
                                String messg   = obj.getString("message");
                                obj.getString("error_code");
                                if(status.trim().equals("success")){
                                    String  msg = context.getString(R.string.complintregsuccesfuly_llgetbacksoon);
                                    if(messg.equals("already_registered")) {
                                        msg = context.getString(R.string.alreadycomplintregstd_formorecontactcc);
                                    }
                                    // Works like the follow-up reply, but updates the complaint
                                    // link and icon of the trip row.
                                    LinearLayout l = complaintContainer.findViewById(defaultContainerId);
                                    TextView tx = l.findViewById(R.id.addCompliantlnkTxt);
                                    tx.setTag(R.id.addCompliantDetails,obj.getString("data"));
                                    Log.d("FSDFSDFGFDG",obj.getString("data"));
                                    ImageView im = l.findViewById(R.id.addViewComplntIcon);
                                    Drawable d;
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                        d =context.getResources().getDrawable(R.drawable.ic_followup_done, context.getApplicationContext().getTheme());
                                    } else {
                                        d =context.getResources().getDrawable(R.drawable.ic_followup_done);
                                    }
                                    im.setImageDrawable(d);
                                    showSnackbar(complaintContainer, "common_success", context, msg, null);

                                }else{
                                    String  toastMsg = taxiApplication.getLocalizedString(context,messg);
                                    showSnackbar(complaintContainer, "common_error", context, toastMsg, null);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                String  msg = context.getString(R.string.unexptederrorretry);
                                showSnackbar(complaintContainer, "common_error", context, msg, null);
                            }
                        }
                    };
                    errorListener = new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            taxiApplication.hideProgress(context);
                            Toast.makeText(context, context.getString(R.string.unabletoprocess_retry), Toast.LENGTH_LONG).show();
                        }
                    };

                    postParams = new HashMap<>();
                    postParams.put("bk_id", txt.getTag(R.id.booking_id).toString());
                    postParams.put("vehi_id", txt.getTag(R.id.vehicle_id).toString());
                    postParams.put("description", custComplaintDescript);
                    // Uses the same language handling as follow-ups, with the complaint tags.
                    if(languageCode.equals("ta")){
                        String [] tamileng= spinner.getTag(R.id.customerComplientEngTxt).toString().split(",");
                        String [] tamilTam= spinner.getTag(R.id.customerComplientTmlPropTxt).toString().split("\\|");
                        String ta_custComplaintEng= tamileng[spinner.getSelectedItemPosition()-1];
                        String ta_custComplaintTam=tamilTam[spinner.getSelectedItemPosition()-1];
                        postParams.put("reason", ta_custComplaintEng);
                        postParams.put("reason_thamizh", ta_custComplaintTam);
                    }else{
                        postParams.put("reason", custComplaintEng);
                    }
                }
                taxiApplication.showProgress(context, false);

                ApiClient.sendRequest(null, context, "saveCustomerComplient", postParams, successListener, errorListener);
                break;
            case "clickedPanicButton":
                {
                    final View panicContainer = ((Activity)context).getWindow().getDecorView().findViewById(android.R.id.content);
                    final BaseActivity panicActivity = new BaseActivity();
                    successListener =new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            taxiApplication.hideProgress(context);
                            try {
                                JSONObject obj = new JSONObject(response);
                                String status= obj.getString("status");
                                String messg   = obj.getString("message");
                                if(status.trim().equals("success")){
                                    String  msg = context.getString(R.string.infosentsuccfly);
                                    panicActivity.showSnackbar(panicContainer, "common_success", context, msg, null);
                                    FancyButton panicButton = panicContainer.findViewById(R.id.pannic_button);
                                    // After a successful alert the panic button is hidden.
                                    panicButton.setVisibility(View.GONE);
                                }else{
                                    Log.d("messgmessg", messg);
                                    String  toastMsg = taxiApplication.getLocalizedString(context,messg);
                                    panicActivity.showSnackbar(panicContainer, "common_error", context, toastMsg, null);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                String  msg = context.getString(R.string.unexptederrorretry);
                                panicActivity.showSnackbar(panicContainer, "common_error", context, msg, null);
                            }
                        }
                    };
                    errorListener = new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            taxiApplication.hideProgress(context);
                            String  msg = context.getString(R.string.unexptederrorretry);
                            panicActivity.showSnackbar(panicContainer, "common_error", context, msg, null);
                        }
                    };
                    PreferenceStore panicPrefs = new PreferenceStore(context);
                    // comma separated list of the saved emergency contact numbers
                    Iterator contactNumbers = panicPrefs.getEmergencyContacts().keys();
                    String toMobiles = "";
                    while (contactNumbers.hasNext()) {
                        toMobiles = toMobiles + (String) contactNumbers.next() + ",";
                    }
                    // Spaces are removed from every number and the trailing comma is dropped, so
                    // keys "1 2" and "34" become "12,34". With no contacts saved, the list is
                    // empty.
                    toMobiles = toMobiles.replaceAll(" ", "").replaceAll(",$", "");
                    postParams = new HashMap<>();
                    String customerName = panicPrefs.getValue("name");
                    String customerMobile = panicPrefs.getValue("primary_mobile");
                    postParams.put("to_mobiles", toMobiles);
                    postParams.put("customer_name", customerName);
                    postParams.put("customer_mobile", customerMobile);
                    // The trip details come from tags on the panic view: booking id, uid, vehicle
                    // number and vehicle mobile. Each of these tags must be set.
                    TextView panicBookingView = rootViewGbl.findViewById(R.id.bookingIdForPanic);
                    postParams.put("bk_id", panicBookingView.getTag(R.id.bookingIdForPanic).toString());
                    postParams.put("bk_uid", panicBookingView.getTag(R.id.UIdForPanic).toString());
                    postParams.put("bk_veh_number", panicBookingView.getTag(R.id.vehNumberForPanic).toString());
                    postParams.put("bk_veh_mobile", panicBookingView.getTag(R.id.vehMobileForPanic).toString());
                    taxiApplication.showProgress(context, false);
                    ApiClient.sendRequest(null, context, "sendSmsOnPanic", postParams, successListener, errorListener);
                }
                break;
            case "modifyStareRating":
                {
                    final RatingBar ratingBar = rootViewGbl.findViewById(R.id.ratingBar);
                    float rating = ratingBar.getRating();
                    // The rating shown when the dialog opened is stored as a Float tag. A rating
                    // of 0 counts as no selection and an unchanged rating as no change; both keep
                    // the dialog open.
                    float previousRating = (Float) ratingBar.getTag(R.id.pre_value);
                    errorMsg="";
                    if(rating == 0.0F){
                        errorMsg=getString(R.string.no_selection_made);
                    }else if(rating == previousRating){
                        errorMsg=getString(R.string.no_changes_made);
                    }
                    if(!errorMsg.equals("")){
                        showSnackbar(rootViewGbl, "common_error", context, errorMsg,null);
                        return;
                    }
                    final View ratingContainer = ((Activity)context).getWindow().getDecorView().findViewById(android.R.id.content);
                    successListener =new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            taxiApplication.hideProgress(context);
                            try {
                                JSONObject obj = new JSONObject(response);
                                String status= obj.getString("status");
                                String messg   = obj.getString("message");
                                obj.getString("error_code");
                                if(status.trim().equals("success")){
                                    String  msg = context.getString(R.string.modification_successful);
                                    showSnackbar(ratingContainer, "common_success", context, msg, null);
                                    LinearLayout l = ratingContainer.findViewById(defaultContainerId);
                                    RatingBar shownRating = l.findViewById(R.id.ratingBarVu);
                                    // The new rating is copied to the read-only rating bar in the
                                    // trip row named by defaultContainerId.
                                    shownRating.setRating(ratingBar.getRating());
                                }else{
                                    String  toastMsg = taxiApplication.getLocalizedString(context,messg);
                                    showSnackbar(ratingContainer, "common_error", context, toastMsg, null);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                String  msg = context.getString(R.string.unexptederrorretry);
                                showSnackbar(ratingContainer, "common_error", context, msg, null);
                            }
                        }
                    };
                    errorListener = new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            taxiApplication.hideProgress(context);
                            Toast.makeText(context, context.getString(R.string.unabletoprocess_retry), Toast.LENGTH_LONG).show();
                        }
                    };
                    postParams = new HashMap<>();
                    postParams.put("bk_id", ratingBar.getTag(R.id.booking_id).toString());
                    postParams.put("rating", String.valueOf(rating));
                    taxiApplication.showProgress(context, false);
                    ApiClient.sendRequest(null, context, "saveCustomerRating", postParams, successListener, errorListener);
                }
                break;
            case "cancelTrip":
                spinner= rootViewGbl.findViewById(R.id.single_spinnerforpop);
                String cancelReasonEng = spinner.getSelectedItem().toString();
                String bookingId = spinner.getTag(R.id.bookingIdForCancel).toString();
                baseActivity = new BaseActivity();
                // A position below 1 means the prompt, or nothing, is selected.
                if(spinner.getSelectedItemPosition() < 1){
                    String noselection = context.getString(R.string.select_areason);
                    baseActivity.showSnackbar(rootViewGbl,"common_error",context,noselection,null);
                    return;
                }
                // ProcessResponseListener receives the server reply; only network errors are
                // handled here.
                ProcessResponseListener tryagainListnr=new ProcessResponseListener(this,taxiApplication,context);
                errorListener = new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        taxiApplication.hideProgress(context);
                        Toast.makeText(context, context.getString(R.string.unabletoprocess_retry), Toast.LENGTH_LONG).show();
                    }
                };
                postParams = new HashMap<>();
                postParams.put("bookid", bookingId);
                // For Tamil, the selected spinner text is the Tamil reason, and the English one
                // comes from the comma-separated tag at position minus 1.
                if(languageCode.equals("ta")){
                    String [] tamilEng= spinner.getTag(R.id.tripCancelResonEngTxt).toString().split(",");
                    String ta_cancelReason = tamilEng[spinner.getSelectedItemPosition()-1];
                    String ta_cancelReasonTam=cancelReasonEng;
                    postParams.put("reason", ta_cancelReason);
                    postParams.put("reason_thamizh",ta_cancelReasonTam);
                }else{
                    postParams.put("reason", cancelReasonEng);
                }
                taxiApplication.showProgress(context, false);
                ApiClient.sendRequest(null, context,"cancelTrip", postParams, tryagainListnr, errorListener);
                break;
            case "amountForAddToWallet":
                String walletMinAmount = prefUtil.getValue("wallet_min_amt");
                EditText wl_amt= rootViewGbl.findViewById(R.id.wlt_amntId);
                baseActivity = new BaseActivity();
                String wl_amount = wl_amt.getText().toString().trim();
                errorMsg="";
                // The amount must be plain digits and at least wallet_min_amt, which must hold a
                // whole number. With a minimum of 100, "50" is refused, and "12.5" fails the digit
                // check. A digit string too long for an int makes Integer.parseInt throw.
                if(wl_amount.equals("")|| !wl_amount.matches("[0-9]+")) {
                    errorMsg = context.getString(R.string.fill_amt_toaddinwallet);
                }else if(Integer.parseInt(wl_amount)<Integer.parseInt(walletMinAmount)){
                    errorMsg=context.getString(R.string.amt_entrd_should_b_100ormr,walletMinAmount+",");
                }
                if(!errorMsg.equals("")){
                    baseActivity.showSnackbar(rootViewGbl, "common_error", context, errorMsg,null);
                    return;
                }
                String pmtEmailId=prefUtil.getValue("email");
                String pmtPhoneNumber=prefUtil.getValue("primary_mobile");
                SharedPreferences sharedPref = prefUtil.getPreferences(context);
                int custId= sharedPref.getInt("yen_main",0);
                JSONObject obj = new JSONObject();
                try {
                    obj.put("contact", pmtPhoneNumber);
                    obj.put("email", pmtEmailId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                String datetimeOfReq = dateFormat.format(new Date());
                // Amount, customer id and request time are stored before checkout because
                // onPaymentSuccess reads the amount and id back to credit the wallet. These writes
                // use the prefs field, which onCreate creates.
                prefs.saveValue("upi_pmt_request_amount",wl_amount);
                prefs.saveValue("upi_pmt_request_custid",custId+"");
                prefs.saveValue("upi_pmt_request_time",datetimeOfReq);
                startWalletCheckout(wl_amount,obj);
                break;
        }
        // Only cases that break reach this point; the validation returns above leave the dialog
        // open.
        alertDialog.dismiss();
    }

    /**
     * Always uses the local terms, with the waiting-charge line for the popup's AC and day/night
     * choice in front. The popup's switches call it after updateTripFare.
     */
    public void showTermsOfCharges(Context context, View fareView, HashMap<Integer, String> tripFareTypeKeys) {

        PreferenceStore bookingLargeDataPref = new PreferenceStore(context);
        SharedPreferences bookingLargeDataSPref = bookingLargeDataPref.getPreferences(context);

        String termsOfChargesStr = bookingLargeDataSPref.getString("terms_local", "");
        TextView termsOfCharges = fareView.findViewById(R.id.termsofcharges);

        String freewaitTxt = buildWaitingChargeNote(context, termsOfChargesStr, fareView, tripFareTypeKeys);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            termsOfCharges.setText(Html.fromHtml(freewaitTxt, Html.FROM_HTML_MODE_COMPACT));
        } else {
            termsOfCharges.setText(Html.fromHtml(freewaitTxt));
        }
    }


    public boolean checkLocationPermission() {

        // Returns true only when fine location is already granted. Otherwise it starts the request
        // with code 111 and returns false; the user's answer arrives later in
        // onRequestPermissionsResult.
        boolean checkState = true;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION);
            requestLocationPermission();
            return false;
        }

        return checkState;
    }


    /**
     * Checks a pickup and drop against the branch areas through findBranchForLocation. The map
     * holds valid ("1" or "0"), error_msg, trip_type and branch. It is an error if either end is
     * outside India or both ends are outside every branch. Otherwise the branch is the pickup's
     * unless that is "0", and the trip is local only when both ends share a branch. For example:
     * "2" and "2" is local in branch 2, "2" and "0" is outer in 2, and "0" and "3" is outer in 3.
     */
    public Map<String, String> validateBooking(Context contextTo, LatLng latLngFrom, LatLng latLngTo) {

        Map<String, String> continueResut = new HashMap<>();
        String errorMsgtxt = "";
        String fromBranchId = "";
        String toBranchId = "";

        TaxiApplication bookingCommon = new TaxiApplication();

        continueResut.put("valid", "0");
        continueResut.put("error_msg", "");
        continueResut.put("trip_type", "");
        continueResut.put("branch", "");

        if (latLngFrom != null && latLngTo != null) {

            fromBranchId = findBranchForLocation(contextTo, latLngFrom);
            if (!fromBranchId.equals("-1")) {

                toBranchId = findBranchForLocation(contextTo, latLngTo);
                if ((toBranchId.equals("0") && fromBranchId.equals("0")) || toBranchId.equals("-1")) {

                    errorMsgtxt = contextTo.getString(R.string.noservie_area_canbookbycall);
                } else {
                    errorMsgtxt = "";
                }

            } else {
                errorMsgtxt = contextTo.getString(R.string.noservie_area_canbookbycall);

            }
        } else {

            // With a missing end, the pickup message takes priority, so two null ends give the
            // pickup message.
            String errorMsgPoint = latLngFrom == null ? contextTo.getString(R.string.select_pickup_place) : contextTo.getString(R.string.select_drop_place);

            errorMsgtxt = errorMsgPoint;
            continueResut.put("valid", "0");
        }

        if (errorMsgtxt.equals("")) {
            String actBranch = (!fromBranchId.equals("0")) ? fromBranchId : toBranchId;
            String tripType = (fromBranchId.equals(toBranchId)) ? "local" : "outer";

            continueResut.put("branch", actBranch);
            continueResut.put("trip_type", tripType);
            continueResut.put("valid", "1");

        } else {
            continueResut.put("error_msg", errorMsgtxt);
            continueResut.put("valid", "0");
        }
        return continueResut;
    }


    /**
     * Asks whether to drop the follow-up number and book for oneself. Yes reaches handleRequest
     * under removeFollowupNo, which clears the number; No just closes the dialog.
     */
    public void showRemoveFollowupDialog(View customView, Context viewContext) {
        Map<String, String> alertOptions = new HashMap<>();
        alertOptions.put("negative", viewContext.getString(R.string.no));
        alertOptions.put("positive", viewContext.getString(R.string.yes));

        View removeFrfDiagView = LayoutInflater.from(viewContext).inflate(R.layout.pop_empty, null);
        LinearLayout remFrfDiagContanr = (LinearLayout) removeFrfDiagView.findViewById(R.id.container_id);

        TextView diagMsgTxt = new TextView(viewContext);
        diagMsgTxt.setText(viewContext.getString(R.string.delete_followupand_continue_selfbooking));
        remFrfDiagContanr.setBackgroundColor(Color.TRANSPARENT);
        remFrfDiagContanr.addView(diagMsgTxt);

        showAlertDialog("removeFollowupNo", viewContext, viewContext.getString(R.string.bookforself), removeFrfDiagView, alertOptions, null, null, null);

    }

    /**
     * Straight-line distance in metres between two points, from Location.distanceTo; submitBooking
     * sends it as sl_distance.
     */
    public double distanceBetween(double srcLat, double srcLng, double destLat, double destLng) {

        Location locationA = new Location("locationA");
        locationA.setLatitude(srcLat);
        locationA.setLongitude(srcLng);

        Location locationB = new Location("locationA");
        locationB.setLatitude(destLat);
        locationB.setLongitude(destLng);
        double distanceBw = locationA.distanceTo(locationB);

        return distanceBw;
    }


    /**
     * Fills the tariff popup's spinners. The branch spinner is filled only while it has no
     * selection, so later calls leave it as it is. The model spinner and tripFareTypeKeys
     * (position to id) are rebuilt on each call: from tripFareStructure for outer, from three
     * fixed categories for local. The distance spinner lists 2 to 20 km in half-km steps for
     * local, and 20 to 2000 km in 10 km steps for outer, each after a prompt at position 0.
     */
    public void populateBookingSpinners(Context context, View fareView, View customView,
                                        HashMap<Integer, String> tripFareTypeKeys, String tripFareStructure) {

        RadioButton localTariff = (RadioButton) customView.findViewById(R.id.tariffStruct_local);
        RadioButton outerTariff = (RadioButton) customView.findViewById(R.id.tariffStruct_outer);

        TextView waitTimeTxtView = fareView.findViewById(R.id.freeTimeText);
        TextView distanceLable = fareView.findViewById(R.id.distnaceLable);
        LinearLayout filterLoutAc = fareView.findViewById(R.id.nitAcforlocal);

        Spinner vehiclesModelSpinner = fareView.findViewById(R.id.vehmodels_spinner);
        Spinner branchesSpiner = fareView.findViewById(R.id.branchesSpiner);
        Spinner distanceSpinner = fareView.findViewById(R.id.distance_spinner);

        boolean isTariffLocal = localTariff.isChecked();

        TextView termsOfChargesTxt = fareView.findViewById(R.id.termsofcharges);

        termsOfChargesTxt.setText("");

        PreferenceStore spinnerStoredPref = new PreferenceStore(context);

        // Branch ids are joined into the spinnerValueBasedIds tag in list order, so one spinner
        // position indexes both the names and the ids. updateTariffTerms, computeFare and
        // buildWaitingChargeNote split the tag that way. The branch holding the last known
        // location is preselected, so a last location must be available.
        if (branchesSpiner.getSelectedItemPosition() == -1) {

            List<String> branchesList = new ArrayList<String>();
            int branchIndexToSelect = -1;
            String storedBranchList = spinnerStoredPref.getValue("branch_data");

            LocationHelper locationHelper = new LocationHelper(context);
            Location currentSearchLocation = locationHelper.getLastLocation();
            LatLng currentSearchLatLng = new LatLng(currentSearchLocation.getLatitude(), currentSearchLocation.getLongitude());
            String spinSiteId = findBranchForLocation(context, currentSearchLatLng);
            int selectedSpinSiteId = Integer.parseInt(spinSiteId);

            String encodeBranchIds = "";
            try {
                JSONArray postDataArray = new JSONArray(storedBranchList);
                for (int i = 0; i < postDataArray.length(); i++) {
                    try {
                        String branchdataString = postDataArray.getString(i);
                        JSONObject dataObj = new JSONObject(branchdataString);
                        branchesList.add(dataObj.getString("name"));
                        encodeBranchIds = encodeBranchIds + dataObj.getString("id") + ",";
                        if (selectedSpinSiteId == Integer.parseInt(dataObj.getString("id"))) {
                            branchIndexToSelect = i;
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();

                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            ArrayAdapter<String> branchArrayDataAdapter = new ArrayAdapter<String>(context, R.layout.highlighted_spinner_style, branchesList);
            branchesSpiner.setAdapter(branchArrayDataAdapter);
            String finalVal = encodeBranchIds.replaceAll(",$", "");
            branchesSpiner.setTag(R.id.spinnerValueBasedIds, finalVal);
            if (branchIndexToSelect != -1) {
                branchesSpiner.setSelection(branchIndexToSelect);
            }
        }

        List<String> vehiclesList = new ArrayList<String>();
        vehiclesList.add(context.getString(R.string.select_sb));

        int distnceOrWaitingHrVisi = 0;
        String waittimeTxtValue = "";
        String distTxtValue = "";
        if (!isTariffLocal) {

            try {
                JSONObject jObject = new JSONObject(tripFareStructure);
                Iterator<?> keys = jObject.keys();

                int count = 0;
                while (keys.hasNext()) {

                    String key = (String) keys.next();

                    if (key.trim().equals("id")) {
                        continue;
                    }
                    // Counting starts at 1 because spinner position 0 is the "select" placeholder,
                    // so each map key equals a spinner position. The "id" entry is not a vehicle
                    // and takes no position; an entry that fails to parse is skipped and takes
                    // none either.
                    try {
                        String vehAc = jObject.getString(key);
                        JSONObject dataObJ = new JSONObject(vehAc);
                        vehiclesList.add(dataObJ.getString("name"));
                        count = count + 1;
                        tripFareTypeKeys.put(count, key);
                    } catch (JSONException e) {
                    }

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            waittimeTxtValue = context.getString(R.string.totalfreetime);
            distTxtValue = context.getString(R.string.distance_km_upnddown);

            distnceOrWaitingHrVisi = View.GONE;
        } else {

            vehiclesList.add(context.getString(R.string.omni));
            vehiclesList.add(context.getString(R.string.sedan));
            vehiclesList.add(context.getString(R.string.hatchback));

            // The local categories are listed as Omni, Sedan and Hatchback. This mapping gives
            // their ids by position: "1" for position 1, "3" for position 2 and "2" for position
            // 3.
            tripFareTypeKeys.put(1, "1");
            tripFareTypeKeys.put(2, "3");
            tripFareTypeKeys.put(3, "2");

            waittimeTxtValue = context.getString(R.string.freewaitingtime);
            distTxtValue = context.getString(R.string.distance);

            distnceOrWaitingHrVisi = View.VISIBLE;
        }
        filterLoutAc.setVisibility(distnceOrWaitingHrVisi);
        waitTimeTxtView.setText(waittimeTxtValue);
        distanceLable.setText(distTxtValue);

        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(context, R.layout.spinner_item, vehiclesList);
        vehiclesModelSpinner.setAdapter(arrayAdapter);

        List<String> distanceList = new ArrayList<String>();
        distanceList.add(context.getString(R.string.select_sb));

        if (isTariffLocal) {
            // Labels read like "2.5 - kms", and computeFare takes the text before the first space
            // as the distance. Local offers 37 choices (2.0 to 20.0) and outer offers 199 (20 to
            // 2000).
            for (float i = 2; i <= 20; i += 0.5) {
                distanceList.add(i + " - " + context.getString(R.string.kms));
            }
        } else {

            for (int i = 20; i <= 2000; i = i + 10) {
                distanceList.add(i + " - " + context.getString(R.string.kms));
            }
        }

        ArrayAdapter<String> distArrayAdapter = new ArrayAdapter<String>(context, R.layout.spinner_item, distanceList);
        distanceSpinner.setAdapter(distArrayAdapter);

    }

    /**
     * Checks a newly chosen pickup or drop and updates the booking screen. With both ends known it
     * applies validateBooking, storing the branch in trip_branch, and an outer trip gives the
     * move-to-outer message. With one end known it checks that point alone: outside India gives
     * no-service, outside every branch gives move-to-outer. On error the payment bar and fare
     * button are hidden; otherwise the snackbar and bottom error close and both are shown. The
     * text is also kept in lastBookingMessage.
     */
    public String processBookingLocation(Context context, LatLng latLng, String locationType) {

        Activity activity = (Activity) context;

        String typeErrrorMsg = "";

        DrawerLayout activityContainer = (DrawerLayout) activity.findViewById(R.id.activity_container);
        RelativeLayout paymentTypLout = (RelativeLayout) activity.findViewById(R.id.bookingBottomLayout);

        LinearLayout localTripExtraInputs = (LinearLayout) activity.findViewById(R.id.dropOrUpnddownFrLocal);
        LinearLayout outerTripExtraInputs = (LinearLayout) activity.findViewById(R.id.packageLoutSecndry);
        ImageView showTripFareBtn = (ImageView) activity.findViewById(R.id.showCurrentTripEstimate);

        BaseActivity bookingCommons = new BaseActivity();

        LatLng confirmToLatLng = null;
        LatLng confirmFromLatLng = null;

        // The point passed in fills exactly one end, chosen by locationType; the other end comes
        // from bookingParams.
        confirmFromLatLng = locationType.equals("from") ? latLng : confirmFromLatLng;
        confirmToLatLng = !locationType.equals("from") ? latLng : confirmToLatLng;

        if (locationType.equals("from")) {
            // Both "bk_to_latlng" and "bk_from_latlng" must exist in bookingParams, holding an
            // empty string when unset; a missing key makes get() return null here.
            if (!bookingParams.get("bk_to_latlng").equals("")) {
                String[] bookingToStrArray = bookingParams.get("bk_to_latlng").split(",");
                confirmToLatLng = new LatLng(Double.parseDouble(bookingToStrArray[0]), Double.parseDouble(bookingToStrArray[1]));
            }
        } else {
            if (!bookingParams.get("bk_from_latlng").equals("")) {
                String[] bookingFromStrArray = bookingParams.get("bk_from_latlng").split(",");
                confirmFromLatLng = new LatLng(Double.parseDouble(bookingFromStrArray[0]), Double.parseDouble(bookingFromStrArray[1]));
            }
        }

        if (confirmToLatLng != null && confirmFromLatLng != null) {
            Map<String, String> bookingValid = bookingCommons.validateBooking(context, confirmFromLatLng, confirmToLatLng);
            if (bookingValid.get("valid").equals("0")) {
                typeErrrorMsg = bookingValid.get("error_msg");
            } else {
                if (!bookingValid.get("branch").equals("")) {
                    bookingParams.put("trip_branch", bookingValid.get("branch"));
                }
                if (bookingValid.get("trip_type").equals("local")) {
                    typeErrrorMsg = "";
                } else {
                    typeErrrorMsg = context.getString(R.string.outer_selected_canbokas_outer);
                }
            }
        } else {

            String siteId = findBranchForLocation(context, latLng);
            if (siteId.equals("-1")) {
                typeErrrorMsg = context.getString(R.string.noservie_area_canbookbycall);
            } else {
                if (siteId.equals("0")) {
                    typeErrrorMsg = context.getString(R.string.outer_selected_canbokas_outer);
                } else {
                    typeErrrorMsg = "";
                }
            }
        }

        if (!typeErrrorMsg.equals("")) {
            String msgTitle = "";

            int sidImage = 0;
            String idData = "";
            // The kind of error is recognised by comparing the text with the resource strings, so
            // the two messages must stay distinct.
            if (typeErrrorMsg.equals(context.getString(R.string.noservie_area_canbookbycall))) {
                msgTitle = context.getString(R.string.make_call_to_cc);
                idData = "call_customercare";
                sidImage = R.drawable.ic_ph24_min;
                showBottomError(context, typeErrrorMsg, msgTitle, idData, sidImage, 0, false);
            } else if (typeErrrorMsg.equals(context.getString(R.string.outer_selected_canbokas_outer))) {
                msgTitle = context.getString(R.string.move_to_outer);
                idData = "move_to_outerbking";
                showBottomError(context, typeErrrorMsg, msgTitle, idData, sidImage, 0, false);
            } else {
                bookingCommons.showSnackbar(activityContainer, "common_error", context, typeErrrorMsg, null);
            }

            paymentTypLout.setVisibility(View.GONE);
            showTripFareBtn.setVisibility(View.GONE);
        } else {

            if (snackbar != null) {
                snackbar.dismiss();
            }
            View errorDiagClose = activity.findViewById(R.id.CustErBoxClsicn);
            closeBottomError(errorDiagClose);
            paymentTypLout.setVisibility(View.VISIBLE);
            showTripFareBtn.setVisibility(View.VISIBLE);

        }
        lastBookingMessage = typeErrrorMsg;
        return typeErrrorMsg;
    }


    // Returns the id of the branch whose boundary holds the point, "0" when none does, "-1" when outside India
    public String findBranchForLocation(Context context, LatLng latLngData) {
        // Branches are tried in stored branch_data order, and the first whose boundary_c holds the
        // point wins; an entry that fails to parse is skipped. The India check runs only when no
        // branch matched.
        String foundId = "0";
        TaxiApplication bookingCommon = new TaxiApplication();
        PreferenceStore spinnerStoredPref = new PreferenceStore(context);
        String storedBranchList = spinnerStoredPref.getValue("branch_data");
        try {
            JSONArray postDataArray = new JSONArray(storedBranchList);
            for (int i = 0; i < postDataArray.length(); i++) {
                try {
                    String branchdataString = postDataArray.getString(i);
                    JSONObject dataObj = new JSONObject(branchdataString);
                    boolean isInsideBoundr = bookingCommon.isInsideBoundary("boundary_c", latLngData, context, dataObj.getString("id"));
                    if (isInsideBoundr) {
                        foundId = dataObj.getString("id");
                        break;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (foundId.equals("0")) {
            boolean isInsideIndia = bookingCommon.isInsideBoundary("india", latLngData, context, "");
            if (!isInsideIndia) {
                foundId = "-1";
            }
        }

        return foundId;
    }


    /**
     * Builds a key/value list from a JSON object. A null object shows the empty card, with
     * viewOptions' empty_text when given. Otherwise each key becomes a row unless its last
     * character is "0". The label is the string resource named by the part before "__", or that
     * part itself. An empty or "null" value shows "-". A key's viewOptions value
     * custom_display-netbanking_data splits it into lines; other values render as HTML.
     */
    public View buildDetailView(final Context context, final JSONObject revealMessage, final Map viewOptions) {

        View rcView = getLayoutInflater().inflate(R.layout.rcv_empty_parent, null);
        final LinearLayout reciveMessageView = (LinearLayout) rcView.findViewById(R.id.data_container);

        if (revealMessage == null) {
            CardView msgCardVew = (CardView) rcView.findViewById(R.id.card_view);
            CardView emptyCardView = (CardView) rcView.findViewById(R.id.emptyDisplay);

            if (viewOptions != null) {
                if (viewOptions.get("empty_text") != null) {
                    TextView noDataNotifArea = (TextView) rcView.findViewById(R.id.empty_data_notifarea);
                    noDataNotifArea.setText(viewOptions.get("empty_text").toString());
                }
            }
            emptyCardView.setVisibility(View.VISIBLE);
            msgCardVew.setVisibility(View.GONE);
        } else {

            for (int i = 0; i < revealMessage.names().length(); i++) {
                try {
                    String msgKey = revealMessage.names().getString(i);
                    int checkRemMaxLen = msgKey.length() - 1;
                    // The last character works as a visibility flag: "amount__1" shows a row
                    // labelled from the amount resource, while "amount__0" is skipped.
                    String secureKeyValue = msgKey.substring(checkRemMaxLen);
                    String[] fieldsExploder = msgKey.split("__");
                    if (!secureKeyValue.equals("0")) {

                        String msgValue = revealMessage.get(revealMessage.names().getString(i)).toString();
                        LayoutInflater dynamicReceivedMsgInfltr = getLayoutInflater();
                        View rcvSingleListView = dynamicReceivedMsgInfltr.inflate(R.layout.rcv_empty_singleview_group, null);

                        TextView msgKeyLableTxt = (TextView) rcvSingleListView.findViewById(R.id.rowLabel);
                        TextView msgValueTxt = (TextView) rcvSingleListView.findViewById(R.id.rowValue);

                        int messageKeyCodeVal = getResources().getIdentifier(fieldsExploder[0], "string", getPackageName());
                        if (messageKeyCodeVal > 0) {

                            msgKeyLableTxt.setText(String.valueOf(context.getString(messageKeyCodeVal)));
                        } else {
                            msgKeyLableTxt.setText(fieldsExploder[0]);
                        }

                        if (msgValue.equals("") || msgValue.equals("null")) {
                            msgValue = "-";
                        }

                        boolean elementPreFormatted = false;
                        if (viewOptions != null) {
                            if (viewOptions.get(msgKey) != null) {
                                int customDisplayIndex = viewOptions.get(msgKey).toString().indexOf("custom_display");
                                if (customDisplayIndex != -1) {

                                    // The action name is whatever follows the last custom_display-
                                    // in the option.
                                    String[] commandParts = viewOptions.get(msgKey).toString().split("custom_display-");
                                    LinearLayout msgValueNestedLayout = (LinearLayout) rcvSingleListView.findViewById(R.id.rowValueGroup);
                                    msgValueNestedLayout.removeAllViews();
                                    msgValueNestedLayout.setOrientation(LinearLayout.VERTICAL);
                                    String customAction = commandParts[commandParts.length - 1];
                                    elementPreFormatted = true;
                                    switch (customAction) {

                                        case "netbanking_data":
                                            // Each "|"-separated part becomes its own line, with
                                            // spaces around the colon, so "Bank:X|Branch:Y" shows
                                            // two lines, "Bank  :  X" and "Branch  :  Y".
                                            String[] sepEachData = msgValue.split("\\|");
                                            for (int lp = 0; lp < sepEachData.length; lp++) {
                                                String[] eachData = sepEachData[lp].split(":");
                                                TextView eachValue = new TextView(context);
                                                eachValue.setText(sepEachData[lp].replace(":", "  :  "));
                                                eachValue.setTextSize(16);
                                                eachValue.setTextColor(getResources().getColor(R.color.textDgray));
                                                LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(
                                                        LinearLayout.LayoutParams.WRAP_CONTENT,
                                                        LinearLayout.LayoutParams.WRAP_CONTENT);
                                                lParams.setMargins(18, 10, 10, 10);
                                                eachValue.setLayoutParams(lParams);
                                                eachValue.setLayoutParams(lParams);
                                                msgValueNestedLayout.addView(eachValue);
                                            }
                                            break;

                                    }
                                }
                            }
                        }

                        if (elementPreFormatted == false) {
                            msgValueTxt.setText(Html.fromHtml(msgValue));
                        }

                        if (viewOptions != null) {
                            if (viewOptions.get(msgKey) != null) {

                                if (viewOptions.get(msgKey).toString().indexOf("click_to_edit") != -1) {

                                }
                                if (viewOptions.get(msgKey).toString().indexOf("unread_label") != -1) {

                                }

                            }
                        }

                        reciveMessageView.addView(rcvSingleListView);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }

        return rcView;
    }


    /**
     * Looks up a branch's phone number in branch_data: the booking contact when typeId is
     * "booking", and the complaint contact otherwise. The branch is the one holding the last known
     * location, or branch "1" when that point lies outside every branch or outside India. The
     * fallback number is returned when no branch entry matches or the data does not parse.
     */
    public String getCustomerCareNumber(Context context, String typeId) {

        String customerCare = "9000000001";

        PreferenceStore spinnerStoredPref = new PreferenceStore(context);
        String storedBranchList = spinnerStoredPref.getValue("branch_data");
        boolean isFromBookingCall = false;
        if (typeId.equals("booking")) {

            isFromBookingCall = true;
        }

        try {

            String fetchKey = isFromBookingCall ? "booking_contact_no" : "customer_compliant_cont_no";
            JSONArray postDataArray = new JSONArray(storedBranchList);

            LocationHelper locationHelper = new LocationHelper(context);
            Location currentSearchLocation = locationHelper.getLastLocation();
            LatLng currentSearchLatLng = new LatLng(currentSearchLocation.getLatitude(), currentSearchLocation.getLongitude());
            String spinSiteId = findBranchForLocation(context, currentSearchLatLng);
            if (spinSiteId.equals("0") || spinSiteId.equals("-1")) {
                spinSiteId = "1";
            }

            String locatedBranchId = "";

            // Ids are compared as text, so "1" matches only an id stored exactly as "1".
            for (int i = 0; i < postDataArray.length(); i++) {
                try {

                    String branchdataString = postDataArray.getString(i);
                    JSONObject dataObj = new JSONObject(branchdataString);
                    locatedBranchId = dataObj.getString("id");

                    if (locatedBranchId.equals(spinSiteId)) {
                        customerCare = dataObj.getString(fetchKey);
                        break;

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return customerCare;
    }


    /**
     * Replaces the placeholder pickup name with a street address by reverse-geocoding
     * bk_from_latlng, then resumes the step named by action. Success and failure both resume, so a
     * failed lookup only leaves the placeholder name in place. sentToOuterBooking opens the outer
     * screen, and onOnBkngValidPre continues to submitLocalBooking. The first result's
     * formatted_address is used, shortened by trimAddress; an empty result keeps the old name.
     */
    public void fetchFormattedAddress(String action, String bookingType, Context context, String schedule, String modelName, JSONObject fareSlab) {

        TaxiApplication bookingCommon = new TaxiApplication();
        Response.Listener successListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                bookingCommon.hideProgress(context);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    JSONArray resultsJSONArray = new JSONArray(jsonObject.getString("results"));
                    JSONObject fObj = resultsJSONArray.getJSONObject(0);
                    String fromPlace = fObj.getString("formatted_address");
                    fromPlace = bookingCommon.trimAddress(fromPlace);
                    if (!fromPlace.equals("")) {
                        bookingParams.put("bk_from_place", fromPlace);
                        Log.d("KEPT_hidden", "AAA");
                    }

                } catch (JSONException e) {

                }

                switch (action) {
                    case "sentToOuterBooking":
                        openBookLater(context);
                        break;
                    case "onOnBkngValidPre":
                        submitLocalBooking(bookingType, context, schedule, modelName, fareSlab);
                        break;
                }

            }

        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                bookingCommon.hideProgress(context);
                switch (action) {
                    case "sentToOuterBooking":
                        openBookLater(context);
                        break;
                    case "onOnBkngValidPre":
                        submitLocalBooking(bookingType, context, schedule, modelName, fareSlab);
                        break;
                }

            }
        };


        // The request address is built from TaxiApplication.mapsApiBase with the pickup's
        // "lat,lng" and English results; the posted parameter map is empty.
        String requestURL = TaxiApplication.mapsApiBase + "geocode/json?latlng=" + bookingParams.get("bk_from_latlng") + "&sensor=true&language=en&key=YOUR_GOOGLE_MAPS_API_KEY";
        HashMap bkparams = new HashMap();
        bookingCommon.showProgress(context, false);
        ApiClient.sendRequest(requestURL, context, "getAddressFromGoogle", bkparams, successListener, errorListener);

    }


    /**
     * ACTION_DIAL only opens the dialer with the number filled in, so no call permission is
     * needed. local_callcenter resolves to the branch booking number; any other value is dialled
     * as given.
     */
    public void dialNumber(String numberType, Context context) {
        String numberFinal;
        if (numberType.equals("local_callcenter")) {
            numberFinal = getCustomerCareNumber(context, "booking");
        } else {
            numberFinal = numberType;
        }
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", numberFinal, null));
        startActivity(intent);
    }

    /**
     * Opens the location picker for the given purpose, passing locName to prefill, and finishes
     * this screen.
     */
    public void openLocationPicker(String purpose, Context context, View view, String locName) {
        Intent intent2 = new Intent(context, LocationPickerActivity.class);
        Bundle b2 = new Bundle();
        b2.putInt("fromActivity", R.id.fav_location);
        b2.putString("requestFor", purpose);
        b2.putString("postData", "");
        b2.putString("locName", locName);
        intent2.putExtras(b2);
        startActivity(intent2);
        finish();
    }

    public void updateNotificationBadge() {
        // Unread counts of both notification tables, one row each
        String sql = "SELECT COUNT(id) FROM notification_trans WHERE readmsg = 0 OR readmsg IS NULL UNION ALL SELECT COUNT(id) FROM notification_info WHERE readmsg = 0 OR readmsg IS NULL";
        Cursor bCursor = dataStore.query(sql);
        // The query yields two rows in order, trans first and info second. Their sum is capped for
        // display, so 120 unread shows as "99+", and zero hides the badge.
        bCursor.moveToFirst();
        int notificationCount1 = bCursor.getInt(0);
        bCursor.moveToNext();
        int notificationCount = notificationCount1 + bCursor.getInt(0);
        bCursor.close();
        if(notificationCount > 0) {
            String viewNotificationCount = notificationCount > 99 ? "99+" : "" + notificationCount;
            notificationBadge.setText(viewNotificationCount);
            notificationBadge.setVisibility(View.VISIBLE);
        } else {
            notificationBadge.setText(String.valueOf(0));
            notificationBadge.setVisibility(View.GONE);
        }
    }

    /**
     * Decides how the booking preview gets its figures. With no drop point, or for a package, the
     * dialog opens at once with no distances. showFareEstimate then shows package figures only
     * when the package screen is in front, and the can't-show-tariff message otherwise. In every
     * other case the route distance is fetched first.
     */
    public void openTripPreview(Context context, String schedule, String modelName, String bookingType, JSONObject fareSlab) {
        final java.util.HashMap<String, String> newBookingParams = new java.util.HashMap<String, String>();
        newBookingParams.put("schadule", schedule);
        newBookingParams.put("prifModel", modelName);
        if(bookingParams.get("bk_to_latlng").equals("") || bookingType.equals("local_package")) {
            showFareEstimate(null, null, null, "trip_preview", context, newBookingParams, fareSlab);
        } else {
            fetchDistanceAndFare("trip_preview", context, newBookingParams);
        }
    }

    /**
     * Validates the booking form and starts the confirmation flow. It first resolves the chosen
     * model's display name: from all_vehicle_models for outer bookings, from a fixed id list for
     * local ones, and from idToLabel, together with the fare slab, for packages. Checks then run
     * in order, and the first failure is shown as a snackbar: pickup, drop, lastBookingMessage,
     * scheduled time, model name. A pickup still named "Map pointed location" is geocoded before
     * continuing.
     */
    public void submitBooking(String bookingType, String schedule, String tariffType, Context context, final String pickupTime) {
        final TaxiApplication tApp = new TaxiApplication();
        final BaseActivity b1 = new BaseActivity();
        final PreferenceStore prefS = new PreferenceStore(context);
        // An immediate booking passes the time check with 1. A scheduled one passes only when
        // compareTime returns 1 for the pickup time.
        int thisIsAScheduledBooking = schedule != "now" ? tApp.compareTime(pickupTime, "db", 24, "") : 1;
        String showMsg = "";
        boolean isValid=true;
        String tempCategorySel = bookingParams.get("tempCategorySel");
        String selPrifRfId = bookingParams.get("selPrifRfId");
        String indicatedPrifModelName = "";
        JSONObject fareSlab = null;
        if (!bookingType.equals("local_package")) {
            if(bookingType.equals("outer_booking")){
                JSONObject tempCatData, tempSelectedDataRef;
                try {
                    String availableModels = prefS.getPreferences(context).getString("all_vehicle_models", "");
                    tempCatData = new JSONObject(availableModels);
                    tempSelectedDataRef = new JSONObject(tempCatData.getString(tempCategorySel));
                    tempSelectedDataRef = new JSONObject(tempSelectedDataRef.getString(selPrifRfId));
                    indicatedPrifModelName = tempSelectedDataRef.getString("name");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }else {
                // Local model ids: "0" is any, "1" sedan, "2" hatchback and "4" omni. Any other id
                // leaves the name empty, which fails the model check below.
                switch (selPrifRfId) {
                    case "0":
                        indicatedPrifModelName = context.getString(R.string.any);
                        break;
                    case "1":
                        indicatedPrifModelName = context.getString(R.string.sedan);
                        break;
                    case "2":
                        indicatedPrifModelName = context.getString(R.string.hatchback);
                        break;
                    case "4":
                        indicatedPrifModelName = context.getString(R.string.omni);
                        break;
                }
            }
        }else{
            String tempSelTrpTypePos=bookingParams.get("tempTrftypeSel"), selPrifRfid=bookingParams.get("selPrifRfId");
            String[] latlngData = bookingParams.get("bk_from_latlng").split(",");
            // An empty pickup counts as branch "0", so a package booking without a pickup gets the
            // out-of-service message, though the pickup check below reports first.
            String branchId = bookingParams.get("bk_from_latlng").equals("") ? "0" : b1.findBranchForLocation(context, new LatLng(Double.parseDouble(latlngData[0]), Double.parseDouble(latlngData[1])));
            if(branchId.equals("0")){
                lastBookingMessage = context.getString(R.string.pickup_locis_outofservice);
            }else{
                lastBookingMessage = "";
            }
            ArrayList<Integer> mapKeys = new ArrayList<Integer>(idToLabel.keySet());
            String allModelsData = idToLabel.get(Integer.parseInt(tempSelTrpTypePos));
            try {
                JSONObject tempCatData = new JSONObject(allModelsData);
                JSONObject tempSelectedDataRef = new JSONObject(tempCatData.getString(selPrifRfid));
                fareSlab = tempSelectedDataRef;
                indicatedPrifModelName = tempSelectedDataRef.getString("cat_name_"+languageCode);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The outer screen is where that message sends the user, so it does not block an outer
        // booking.
        if(bookingType.equals("outer_booking")==true && lastBookingMessage.equals(context.getString(R.string.outer_selected_canbokas_outer))){
            lastBookingMessage = "";
        }
        long currentThreshold = Calendar.getInstance().getTimeInMillis();
        if (bookingType.equals("local_package")) {
            // A package booking has no drop place, so the pickup is reused as the drop
            bookingParams.put("bk_to_latlng", bookingParams.get("bk_from_latlng"));
            bookingParams.put("bk_to_place", bookingParams.get("bk_from_place"));
        }
        // For packages the drop was just copied from the pickup, so only the pickup check can stop
        // them here.
        if (bookingParams.get("bk_from_latlng").equals("")) {
            showMsg = context.getString(R.string.select_pickup_place);
            isValid = false;
        } else if (bookingParams.get("bk_to_latlng").equals("")) {
            // A missing drop shows no error. The flag is set and the screen's clear-drop control
            // is clicked, which hands control to that control's handler.
            bookingParams.put("triggeredOnBkingSubmit", "1");
            ImageView to = ((Activity)context).getWindow().getDecorView().findViewById(R.id.clearTo);
            to.performClick();
            return;
        } else if(lastBookingMessage.equals("")==false) {
            showMsg =  lastBookingMessage;
            isValid = false;
        } else if (thisIsAScheduledBooking != 1) {
            showMsg = context.getString(R.string.reqst_pickup_timeis_less);
            isValid = false;
        } else if (indicatedPrifModelName.equals("")) {
            showMsg = context.getString(R.string.select_preff_model);
            isValid = false;
            if(bookingType.equals("outer_booking")){
                ImageView selPrefModelEditText = (ImageView) ((Activity) context).getWindow().getDecorView().findViewById(R.id.selPrefModelOtrEdt);
                selPrefModelEditText.performClick();
            }
        }
        if(isValid==false){
            // Errors go to the snackbar of the screen's drawer container.
            b1.showSnackbar((DrawerLayout) ((Activity) context).getWindow().getDecorView().findViewById(android.R.id.content).findViewById(R.id.activity_container), "common_error", context, showMsg, null);
        }else if(bookingParams.get("bk_from_place").equals("Map pointed location")){
            fetchFormattedAddress("onOnBkngValidPre", bookingType, context, schedule, indicatedPrifModelName, fareSlab);
        }else{
            submitLocalBooking(bookingType, context, schedule, indicatedPrifModelName, fareSlab);
        }
    }

    /**
     * Overwrites mobile_uid with "X"; onCreate calls this on every screen start.
     */
    public void clearMobileUid(Context context){
        PreferenceStore prefS = new PreferenceStore(context);
        prefS.saveValue("mobile_uid","X");
    }


    /**
     * Reloads a screen's data, then opens that screen. It posts doCAReloadActions with the
     * customer id, the activity_name (empty for unlisted ids), process, the customerData entries,
     * and history filters or the booking prefetch time. On success it checks the app version,
     * saves settings and per-screen data, then restarts the current screen for id 0 or starts the
     * matching one with extraInfo as extras. A failed status shows the server message with a Retry
     * button that only closes the alert.
     */
    void loadActivityData(String process, final int currentActivityId, Map customerData, final Context context, final Map extraInfo) {
        // A null context, as passed from the navigation drawer and the period spinners, falls back
        // to this activity.
        final Context errorContextHolder = context != null ? context : this;
        final TaxiApplication tApp = new TaxiApplication();
        tApp.initialize();

        Response.Listener<String> listener;
        listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                tApp.hideProgress(errorContextHolder);
                PreferenceStore prefS = new PreferenceStore(errorContextHolder);
                try {
                    JSONObject mainJObj = new JSONObject(response);
                    String status = mainJObj.getString("status");
                    String message = mainJObj.getString("message"), errorCode = mainJObj.getString("error_code");
                    // An error_code of no_access logs the user out and opens the login screen.
                    if(mainJObj.has("general_settings")==true){
                        prefS.saveValue("general_settings", mainJObj.getString("general_settings"));
                    }
                    if(errorCode.equals("no_access")){
                        logout(errorContextHolder);
                    }
                    if (status.trim().equals("success")) {
                        // A successful reply must hold general_settings, yen_main and
                        // customer_data. A missing key lands in the catch, which shows a retry
                        // toast.
                        String generalSettings = mainJObj.getString("general_settings");
                        int customerId = Integer.parseInt(mainJObj.getString("yen_main"));
                        String customerData = mainJObj.getString("customer_data");
                        JSONObject generalSettingsRef = new JSONObject(generalSettings);
                        JSONObject customerDataRef = new JSONObject(customerData);
                        String appCurrentVersion = prefS.getValue("app_current_version"), forceUpdateStatus = prefS.getValue("force_update");
                        int versionResponse = checkAppVersion(appCurrentVersion, forceUpdateStatus, errorContextHolder);
                        // checkAppVersion returns 1 for an unlisted version, which only shows a
                        // toast. It returns 2 for an unlisted version with force_update set, which
                        // shows a dialog pointing to the store and stops here, so settings are not
                        // saved and no screen opens.
                        if (versionResponse == 1) {
                            Toast.makeText(errorContextHolder, "A new version found on the playstore. Keep your app updated!", Toast.LENGTH_LONG).show();
                        } else if (versionResponse == 2) {
                            // A forced update blocks the app until it is updated
                            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(errorContextHolder);
                            dialogBuilder.setTitle("New Version.");
                            dialogBuilder.setMessage("Kindly update your app from place store. Before use.");
                            dialogBuilder.setPositiveButton("Visit PlayStore", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    final String appPackageName = errorContextHolder.getPackageName();
                                    try {
                                        // The store app's URI is tried first; without a store app,
                                        // the store's web page opens instead.
                                        errorContextHolder.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                    } catch (ActivityNotFoundException anfe) {
                                        errorContextHolder.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                    }
                                }
                            });
                            dialogBuilder.show();
                            return;
                        }
                        // Customer data and general settings are saved before any screen starts,
                        // so the new screen reads fresh values.
                        prefS.saveCustomerSettings(new CustomerSettings(customerId, customerDataRef, generalSettingsRef));
                        Activity activity = (Activity) errorContextHolder;
                        // An id of 0 reloads the current activity
                        if (currentActivityId == 0) {
                            activity.finish();
                            activity.startActivity(activity.getIntent());
                        } else {
                            Class className = null;
                            switch (currentActivityId) {
                                case R.id.profile:
                                    prefS.saveValue("profileTemp", mainJObj.getString("activity_data"));
                                    className = ProfileActivity.class;
                                    break;
                                case R.id.trackvehicle:
                                    className = TrackVehicleActivity.class;
                                    break;
                                case R.id.booking_history:
                                    prefS.saveValue("historyTripsTemp", mainJObj.getString("activity_data"));
                                    className = TriphistoryActivity.class;
                                    break;
                                case R.id.fav_location:
                                    className = FavlocationActivity.class;
                                    break;
                                case R.id.about_us:
                                    prefS.saveValue("aboutUsTemp", mainJObj.getString("activity_data"));
                                    className = AboutusActivity.class;
                                    break;
                                case R.id.customer_reward:
                                    prefS.saveValue("rewardTemp", mainJObj.getString("activity_data"));
                                    className = RewardActivity.class;
                                    break;
                                case R.id.customer_wallet:
                                    prefS.saveValue("walletTemp", mainJObj.getString("activity_data"));
                                    className = WalletActivity.class;
                                    break;
                                case R.id.current_trip:
                                    prefS.saveValue("currentTripsTemp", mainJObj.getString("activity_data"));
                                    className = TripqueueActivity.class;
                                    break;
                                case R.id.notifications:
                                    className = NotificationActivity.class;
                                    break;
                                // The package screen is reloaded as the booking screen.
                                case R.id.booking_package:
                                case R.id.booking:
                                    // The booking reply must carry activity_data,
                                    // current_trips_cnt and lasttrip_cancldtime_by_capp; a missing
                                    // key ends in the retry toast.
                                    String activityData = mainJObj.getString("activity_data"), currentTripsCount = mainJObj.getString("current_trips_cnt");
                                    prefS.saveValue("lasttrip_cancldtime_by_capp", mainJObj.getString("lasttrip_cancldtime_by_capp"));
                                    // Coming from the main screen with running trips opens the trip queue instead
                                    if (Integer.parseInt(currentTripsCount) > 0 && extraInfo != null && extraInfo.get("fromMainActvty") != null && extraInfo.get("fromMainActvty").equals("yes")) {
                                        loadActivityData("reload", R.id.current_trip, null, errorContextHolder, null);
                                        return;
                                    }
                                    // An empty activity_data keeps the stored boundaries and
                                    // terms. Otherwise they are replaced and the fetch time is
                                    // recorded, and that time is posted back on the next booking
                                    // reload.
                                    if (activityData.equals("") == false) {
                                        JSONObject activityData2 = new JSONObject(activityData);
                                        JSONObject tempBoundaries = new JSONObject(activityData2.getString("boundary"));
                                        String boundaryA = tempBoundaries.getString("boundary_a"), boundaryB = tempBoundaries.getString("boundary_b"), boundaryC = tempBoundaries.getString("boundary_c"), boundaryHills = tempBoundaries.getString("boundary_hils");
                                        prefS.saveValue("boundary_a", boundaryA);
                                        prefS.saveValue("boundary_b", boundaryB);
                                        prefS.saveValue("boundary_c", boundaryC);
                                        prefS.saveValue("boundary_hills", boundaryHills);
                                        prefS.saveValue("terms_local", activityData2.getString("terms_local"));
                                        prefS.saveValue("terms_outer", activityData2.getString("terms_outer"));
                                        prefS.saveValue("boundary_terms_prefetchedtime", new SimpleDateFormat("yyyy/MM/dd HH:mm").format(new Date()));
                                    }
                                    className = BookingActivity.class;
                                    break;
                                case R.id.booking_outer:
                                    prefS.saveValue("lasttrip_cancldtime_by_capp", mainJObj.getString("lasttrip_cancldtime_by_capp"));
                                    className = BookingouterActivity.class;
                                    break;
                            }
                            if (className != null) {
                                // startActivityWithExtras empties extraInfo while copying it.
                                startActivityWithExtras(activity, className, extraInfo);
                            }
                        }
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(errorContextHolder);
                        builder.setMessage(message);
                        builder.setNegativeButton(errorContextHolder.getString(R.string.retry), null);
                        builder.create().show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(errorContextHolder, errorContextHolder.getString(R.string.unabletoprocess_retry), Toast.LENGTH_LONG).show();
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                tApp.hideProgress(errorContextHolder);
                Toast.makeText(errorContextHolder, errorContextHolder.getString(R.string.unabletoprocess_retry), Toast.LENGTH_LONG).show();
            }
        };
        Map params = new HashMap<String, String>();
        PreferenceStore prefS = new PreferenceStore(errorContextHolder);
        SharedPreferences sp_settingsData = prefS.getPreferences(errorContextHolder);
        // yen_main holds the customer id; 0 is sent when it is unset.
        params.put("customer_id", "" + sp_settingsData.getInt("yen_main", 0));
        //Additional values in the customerData object
        if (customerData != null) {
            Iterator it = customerData.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pairs = (Map.Entry) it.next();
                params.put("" + pairs.getKey(), "" + pairs.getValue());
                it.remove();
            }
        }
        String activityName = "";
        boolean filterRequiredPage = false;
        switch (currentActivityId) {
            case R.id.profile:
                activityName = "profile";
                break;
            case R.id.booking_history:
                activityName = "booking_history";
                filterRequiredPage = true; //Which page requires filters
                break;
            case R.id.current_trip:
                activityName = "current_trip";
                break;
            case R.id.customer_reward:
                activityName = "customer_reward";
                break;
            case R.id.about_us:
                activityName = "about_us";
                break;
            case R.id.booking_package:
            case R.id.booking:
                activityName = "booking";
                // Sends the time when boundaries and terms were last stored, or a fixed early
                // default when they never were.
                params.put("boundary_nd_terms_prefethedtime", sp_settingsData.getString("boundary_terms_prefetchedtime", "2000/01/01 00:00"));
                break;
            case R.id.customer_wallet:
                activityName = "customer_wallet";
                break;
        }
        params.put("activity_name", activityName);
        params.put("process", process);
        if (filterRequiredPage == true) {
            String selPeriodMonthPos = sp_settingsData.getString("sel_period_month_pos", ""), selPeriodYear = sp_settingsData.getString("sel_period_year", ""), selStatusPos = sp_settingsData.getString("sel_filter_status_hispg", "0");
            // The stored month is a zero-based spinner position and is sent one-based: position 2
            // goes as "3", and an empty position goes as empty. The status position indexes
            // bookingStatusFilters, and the default "0" gives all.
            params.put("filter_month", selPeriodMonthPos.equals("") == false ? String.valueOf(Integer.parseInt(selPeriodMonthPos) + 1) : selPeriodMonthPos);
            params.put("filter_year", selPeriodYear);
            params.put("filter_status", ("" + bookingStatusFilters[Integer.parseInt(selStatusPos)]));
        }
        tApp.showProgress(errorContextHolder, false);
        ApiClient.sendRequest(null, errorContextHolder, "doCAReloadActions", params, listener, errorListener);
    }

    /**
     * Renames a favourite under the key held in the eachid tag. The stored value keeps the part
     * after "!&!&!" from the field's fullname tag, with the typed text as its new first part. The
     * whole favourites object is written to my_fav_locations, and the favourites screen restarts
     * with a success message.
     */
    public void saveFavLocation(View view, Context context) {
        PreferenceStore prefS = new PreferenceStore(context);
        EditText favLocNameView = (EditText) view.findViewById(R.id.fav_location_nameId);
        String fullAddressId = favLocNameView.getTag(R.id.fav_location_eachid).toString();
        // The fullname tag must contain the separator, since element 1 is read.
        String origNames[] = favLocNameView.getTag(R.id.fav_location_fullname).toString().split("!&!&!");
        String newName = favLocNameView.getText() + "!&!&!" + origNames[1];
        try {
            FavlocationActivity.favLocations.put(fullAddressId, newName);
            prefS.saveValue("my_fav_locations", FavlocationActivity.favLocations.toString());
            Intent intent = new Intent(context, FavlocationActivity.class);
            Bundle b2 = new Bundle();
            b2.putInt("fromActivity", 0);
            b2.putString("snackbarType", "common_success");
            b2.putString("snackbarMessage", getString(R.string.fav_location_modifiedsucces));
            intent.putExtras(b2);
            startActivity(intent);
            finish();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the confirmed booking to the server. The save button is disabled first so a second tap
     * cannot resend it; it is re-enabled here only on a network error, and the reply listener also
     * receives the button. The request combines bookingParams, the page type from bookingPageName,
     * the estimates from showFareEstimate and a small JSON of extra data.
     */
    public void submitBooking(Context context) {
        TaxiApplication taxiApplication = new TaxiApplication();

        View view = ((Activity) context).getWindow().getDecorView().findViewById(android.R.id.content);
        final TextView pageName = view.findViewById(R.id.bookingPageName);
        final Button saveBooking = view.findViewById(R.id.saveBooking);
        TextView requestedDateTimeHdn = view.findViewById(R.id.bookingRequestedDateTimeHdn);
        saveBooking.setEnabled(false);

        String requestFor;
        String requestedDateTime = requestedDateTimeHdn.getText().toString();
        if (requestedDateTime.equals("")) requestFor = "now";
        else requestFor = "later";

        final PreferenceStore prefs = new PreferenceStore(context);

        // An immediate booking still sends a concrete time: now plus currentBookingDelayTime
        // minutes, which must be a whole number. A delay of 10 sends the moment ten minutes from
        // now.
        if (requestFor.equals("now")) {
            int delay = Integer.parseInt(prefs.getValue("currentBookingDelayTime"));
            long nowTime = Calendar.getInstance().getTimeInMillis();
            Date afterAdded = new Date(nowTime + (delay * 60 * 1000));
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            requestedDateTime = dateFormat.format(afterAdded);
        }

        Response.Listener bookingResponseListener = new BookingResponseListener(this, taxiApplication, context, saveBooking, prefs);

        Response.ErrorListener errorListener= new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                taxiApplication.hideProgress(context);
                saveBooking.setEnabled(true);
                Toast.makeText(context, context.getString(R.string.unabletoprocess_retry), Toast.LENGTH_LONG).show();
            }
        };

        PreferenceStore preferenceStore = new PreferenceStore(context);
        SharedPreferences settings = preferenceStore.getPreferences(context);
        int input = settings.getInt("yen_main",0);

        String primaryMobile = preferenceStore.getValue("primary_mobile");
        Map<String, String> params = new HashMap<String, String>();

        // The follow-up number set by booking for others wins; otherwise the customer's own mobile
        // is sent.
        params.put("followup_mobile", (!bookingParams.get("booking_followupnumber").equals("")) ? bookingParams.get("booking_followupnumber") : primaryMobile);
        params.put("requested_pickup_time", requestedDateTime);
        params.put("customers_id", String.valueOf(input));
        params.put("app_booking_fromplace_place", bookingParams.get("bk_from_place"));
        params.put("app_booking_fromplace_latlong", bookingParams.get("bk_from_latlng"));
        params.put("app_booking_toplace_place", bookingParams.get("bk_to_place"));
        params.put("app_booking_toplace_latlong", bookingParams.get("bk_to_latlng"));

        if (pageName.getText().toString().equals("local_booking")) {

            // Local bookings translate the screen's model choice into server ids: "0" sends a
            // model id, and the other listed values send a category id. Any other value sends
            // neither.
            switch (bookingParams.get("selPrifRfId")) {
                case "0": // Model prefer
                    params.put("vehiclemodel_id_preffered", "37");
                    break;
                case "1":
                    params.put("vehiclecategory_id_preffered", "3");
                    break;
                case "2":
                    params.put("vehiclecategory_id_preffered", "2");
                    break;
                case "4":
                    params.put("vehiclecategory_id_preffered", "1");
                    break;
            }

        } else {
            final String prifId;
            // Outer bookings send the choice as a model id, and package bookings send it as a
            // category id.
            if (!pageName.getText().toString().equals("local_package")) {

                prifId = bookingParams.get("selPrifRfId");
                params.put("vehiclemodel_id_preffered", prifId);

            } else { // Category Prefer

                prifId= bookingParams.get("selPrifRfId");
                params.put("vehiclecategory_id_preffered", prifId);
            }
        }

        String tariffType = "";

        // Packages send their tariff ids and no tariff_type. Other pages send local when
        // booking_tariftype is "local" or empty, and outer_package otherwise.
        if (pageName.getText().toString().equals("local_package")) {
            tariffType = "";
            params.put("tarifftype_id", bookingParams.get("tarifftype_id"));
            params.put("tariff_type_base", bookingParams.get("tariff_type_base"));

        } else {
            if (bookingParams.get("booking_tariftype").equals("local") || bookingParams.get("booking_tariftype").equals("")) tariffType = "local";
            else tariffType = "outer_package";
        }

        String[] bkFromLatlng = bookingParams.get("bk_from_latlng").split(",");
        String[] bkToLatlng = bookingParams.get("bk_to_latlng").split(",");
        final Double kms = distanceBetween(
                Double.valueOf(bkFromLatlng[0]),
                Double.valueOf(bkFromLatlng[1]),
                Double.valueOf(bkToLatlng[0]),
                Double.valueOf(bkToLatlng[1]));

        // getZoneCode returns comma-separated zone letters for pickup and drop, and the first two
        // are joined with "-"; for example, a return of "A,B" gives "A-B".
        String[] zoneLetter = taxiApplication.getZoneCode(bookingParams.get("bk_from_latlng"), bookingParams.get("bk_to_latlng"), context, false, bookingParams.get("trip_branch"), bookingParams.get("tempCategorySel")).split(",");
        String zoneCode = zoneLetter[0]+"-"+zoneLetter[1];

        String ac = "{";
        if(tariffType.equals("outer_package")){
            ac = "{\"ac\":true,";
        }
        // Built by concatenation. An outer_package trip 12345.6 m long with zones A-B gives
        // {"ac":true,"sl_distance":12345.6,"bd_on_booking":"A-B"}; other trips omit "ac".
        String additionalInfo = ac+"\"sl_distance\":"+kms+",\"bd_on_booking\":\""+zoneCode+"\"}";

        params.put("booking_schedule", requestFor);

        if (!tariffType.equals("")) params.put("tariff_type", tariffType);
        params.put("aprx_duration", ""+estimatedDuration);
        params.put("aprx_distance", ""+estimatedDistance);
        params.put("note_onbooking", "");
        params.put("no_of_passengers", "1");
        params.put("additional_info", additionalInfo);

        params.put("emergency", "No");
        params.put("additional_charge", "0");
        params.put("booking_mode", "customer_app");
        params.put("branches_id", bookingParams.get("trip_branch"));

        taxiApplication.showProgress(context, false);
        ApiClient.sendRequest(null, context, "tripBooking", params, bookingResponseListener, errorListener);
    }

    /**
     * Sends a freshly generated OTP to the number in the dialog's mobile field and keeps it in
     * sentOtp for isValidOtp. On success in mobile_number_change mode, the number field is locked
     * and the OTP field shown. In any mode, a success records the send time and reveals the open
     * dialog's neutral (resend) button. A failure status is shown in a snackbar through
     * getLocalizedString.
     */
    public void sendCustomerOtp(final View layout, final int fromActivity, final String mode, final Context context) {

        final TaxiApplication taxiApplication = new TaxiApplication();
        final BaseActivity bookingActivityClass = new BookingActivity();

        final EditText mobileNoTxt = (EditText) layout.findViewById(R.id.profileEditMobile);
        final EditText otpNoTxt = (EditText) layout.findViewById(R.id.profileEditOTP);

        Response.Listener<String> strReq = new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                taxiApplication.hideProgress(context);

                try {
                    JSONObject jObj = new JSONObject(response);
                    String status = jObj.getString("status");
                    String message = jObj.getString("message");

                    if (status.trim().equals("success")) {

                        if (mode.equals("mobile_number_change")) {
                            mobileNoTxt.setClickable(false);
                            mobileNoTxt.setFocusable(false);
                            otpNoTxt.setVisibility(View.VISIBLE);

                        }


                        otpSentTime = String.valueOf(new Date());
                        Toast.makeText(context, getString(R.string.otp_sent_successfully), Toast.LENGTH_SHORT).show();
                        alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setVisibility(View.VISIBLE);

                    } else {
                        Log.d("messgmessg", message);
                        String transMessage = taxiApplication.getLocalizedString(context, message);
                        bookingActivityClass.showSnackbar(layout, "common_error",context, transMessage, null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                    String errorMsg = context.getString(R.string.unexptederrorretry);
                    bookingActivityClass.showSnackbar(layout, "common_error",context, errorMsg, null);
                }
            }
        };


        Response.ErrorListener errorListener= new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                taxiApplication.hideProgress(context);
                Toast.makeText(context, context.getString(R.string.unabletoprocess_retry), Toast.LENGTH_LONG).show();
            }
        };

        Map<String, String> params = new HashMap<String, String>();
        params.put("mobile", mobileNoTxt.getText().toString());
        int randomPIN = taxiApplication.generateRandomId();
        params.put("otp", randomPIN+"");
        sentOtp = randomPIN;

        params.put("otpFor", "customer_mob_change");

        taxiApplication.showProgress(context,false);
        ApiClient.sendRequest(null, context, "regOrModfCustSendOTP", params, strReq, errorListener);
    }

    /**
     * Opens the outer booking screen with the current booking state. The requested time is copied
     * into bookingParams first, and then the whole map travels as a JSON string under postData.
     * all_vehicle_category is cleared and this screen finishes.
     */
    public void openBookLater(Context context) {
        View view = ((Activity) context).getWindow().getDecorView().findViewById(android.R.id.content);
        PreferenceStore preferenceStore = new PreferenceStore(context);
        preferenceStore.saveValue("all_vehicle_category","");
        Intent intent = new Intent(context, BookingouterActivity.class);

        Bundle bundle = new Bundle();
        bundle.putInt("fromActivity", R.id.booking);
        bundle.putString("requestFor", "book_later");
        TextView dateTimeDstVw = view.findViewById(R.id.bookingRequestedDateTimeHdn);
        bookingParams.put("request_pickup_time",dateTimeDstVw.getText().toString());
        bundle.putString("postData",new JSONObject(bookingParams).toString());


        intent.putExtras(bundle);
        context.startActivity(intent);

        finish();

    }

    /**
     * Goes to the outer booking screen, reverse-geocoding first when the pickup still has the
     * placeholder name.
     */
    public void routeToBooking(Context context) {
        if (bookingParams.get("bk_from_place").equals("Map pointed location")) {
            fetchFormattedAddress("sentToOuterBooking", "", context, "", "", null);
        } else {
            openBookLater(context);
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        TaxiApplication taxiApplication = new  TaxiApplication();
        // Logout and share are handled here. Any other item reloads its screen with a null
        // context, so loadActivityData uses this activity. The drawer closes in every case.
        if (id == R.id.logout) {
            logout(this);
        } else if (id == R.id.share) {

            String packageName = getPackageName();
            try {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_SUBJECT,  getString(R.string.app_name));
                String shareMessage= "\nLet me recommend you this application of ";
                shareMessage += getString(R.string.app_name)+" \n\n";
                shareMessage += "Android : https://play.google.com/store/apps/details?id="+packageName+" \n\n";
                shareMessage += "iPhone : https://apps.example/app/id0000000000";
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(Intent.createChooser(shareIntent, "Choose one"));
            } catch(Exception e) {
            }

        } else {
            loadActivityData("reload",id,null, null, null);
        }

        DrawerLayout drawer = findViewById(R.id.activity_container);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    // Inner Outer Package Booking
    public void openPackageBooking(final Context context, final String packageType) {
        final TaxiApplication taxiApplication = new  TaxiApplication();
        String branchId = bookingParams.get("trip_branch");

        if (branchId.equals("")) branchId = "0";

        // Detect Branch Here
        if (branchId.equals("0") && !bookingParams.get("bk_from_latlng").equals("")) {

            String[] fromLatLng = bookingParams.get("bk_from_latlng").split(",");
            if (fromLatLng.length == 2) {
                branchId = findBranchForLocation(context, new LatLng(Double.parseDouble(fromLatLng[0]), Double.parseDouble(fromLatLng[1])));
                bookingParams.put("trip_branch",branchId);
            }
        }
        // Integer.parseInt needs a numeric branch here. "-1" passes through unchanged and later
        // fails the positive-branch test.
        if (Integer.parseInt(branchId) == 0) {
            branchId = defaultBranchId+"";
        }


        final String branchIdStr = branchId;

        Response.Listener<String> strReq = new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                taxiApplication.hideProgress(context);

                try {
                    JSONObject jObj = new JSONObject(response);
                    String status = jObj.getString("status");
                    String message = jObj.getString("message");

                    if (status.equals("success")) {


                        View view = ((Activity) context).getWindow().getDecorView().findViewById(android.R.id.content);
                        PreferenceStore preferenceStore = new PreferenceStore(context);
                        preferenceStore.saveValue("all_vehicle_category", "");
                        bookingParams.put("outerTempModel","0");
                        bookingParams.put("selPrifRfId","0");
                        bookingParams.put("branchId",branchIdStr);
                        bookingParams.put("pkgtype",packageType);
                        Intent intent = new Intent(context, BookingpackageActivity.class);

                        Bundle bundle = new Bundle();
                        bundle.putInt("fromActivity", R.id.booking);
                        bundle.putString("requestFor", "book_later");
                        TextView dateTimeDstVw = view.findViewById(R.id.bookingRequestedDateTimeHdn);
                        bookingParams.put("request_pickup_time", dateTimeDstVw.getText().toString());
                        bundle.putString("postData", new JSONObject(bookingParams).toString());
                        bundle.putString("tariffData",jObj.getString("data"));

                        intent.putExtras(bundle);
                        context.startActivity(intent);

                        finish();
                    }

                } catch (JSONException e) {
                    Toast.makeText(context, context.getString(R.string.unabletoprocess_retry), Toast.LENGTH_LONG).show();

                    e.printStackTrace();
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                taxiApplication.hideProgress(context);
                Toast.makeText(context, context.getString(R.string.unabletoprocess_retry), Toast.LENGTH_LONG).show();
            }
        };

        Boolean canBooking = false;

        if (Integer.parseInt(branchIdStr) > 0 && !bookingParams.get("bk_from_latlng").equals("")) {
            String[] fromLatLng = bookingParams.get("bk_from_latlng").split(",");
            canBooking = taxiApplication.isInsideBoundary("boundary_a", new LatLng(Double.parseDouble(fromLatLng[0]), Double.parseDouble(fromLatLng[1])), context, branchIdStr);
        }
        if (canBooking) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("branchid", branchIdStr);
            params.put("pkgtype", packageType);
            taxiApplication.showProgress(context, false);
            ApiClient.sendRequest(null, context, "getPackageTariffs", params, strReq, errorListener);
        } else {
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            View loginlayout = layoutInflater.inflate(R.layout.pop_empty, null);
            LinearLayout popViewGroup = loginlayout.findViewById(R.id.container_id);
            TextView content = new TextView(context);
            content.setText(getString(R.string.pickup_locis_outof_local_service_callus));
            popViewGroup.addView(content);

            Map<String, String> buttons = new HashMap<String, String>();
            buttons.put("positive", getString(R.string.calltobook));
            buttons.put("negative", getString(R.string.cancel));
            showAlertDialog("makeCallToCC", context, getString(R.string.pickalocalservicelocation), loginlayout, buttons, null, null, null);
        }
    }

    /**
     * Records when a period filter changed. onCreate compares its date with today to reset the
     * filters on a new day.
     */
    public void saveFilterTimestamp() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        String dtString = sdf.format(new Date());
        prefs.saveValue("period_filter_selected_at", dtString);
    }

    /**
     * Refreshes the tariff popup's terms text. Local tariffs show terms_local with the
     * waiting-charge line in front. Outer tariffs fill the placeholders in terms_outer from
     * all_tariff_data for the selected branch and model, using the waiting rate and an extra-km
     * rate that a distance band may replace.
     */
    public void updateTariffTerms(Context context, View view, HashMap<Integer, String> vehicleModelsArray) {

        TextView termsofcharges =  view.findViewById(R.id.termsofcharges);
        RadioButton tariffStruct_local = (RadioButton)  view.findViewById(R.id.tariffStruct_local);

        String termsOfChargesText = "";

        PreferenceStore preferenceStore = new PreferenceStore(context);
        SharedPreferences settings = preferenceStore.getPreferences(context);

        boolean localTariff = tariffStruct_local.isChecked();

        String key = localTariff ? "terms_local" : "terms_outer";

        // get selected branch
        String selectedBranch ="";
        final Spinner branchesSpiner = (Spinner) view.findViewById(R.id.branchesSpiner);
        int branchSpinnerSelIndex = branchesSpiner.getSelectedItemPosition();
        // Branch ids come from the spinner's tag in the same order as its items, so the position
        // selects the id.
        String[] branchIds = branchesSpiner.getTag(R.id.spinnerValueBasedIds).toString().split(",");
        selectedBranch =  branchIds[branchSpinnerSelIndex];

        termsOfChargesText = settings.getString(key, "");

        if (!localTariff) {
            String jsonMapString = settings.getString("all_tariff_data", "");

            try {

                final Spinner vehModelselSpinner = (Spinner) view.findViewById(R.id.vehmodels_spinner);
                int selectedVehMId = vehModelselSpinner.getSelectedItemPosition();
                String selectedModelId = vehicleModelsArray.get(selectedVehMId);

                JSONObject JObject = new JSONObject(jsonMapString);
                JSONObject JObjectBr = new JSONObject(JObject.getString(selectedBranch));
                JSONObject JObjectVM = new JSONObject(JObjectBr.getString(selectedModelId));
                String packageType = "outer_package";
                JSONObject repJArray = new JSONObject(JObjectVM.getString(packageType));

                String dayac_additional_per_km = repJArray.getString("dayac_additional_per_km");
                String dayac_waiting_per_min = repJArray.getString("dayac_waiting_per_min");

                // The band structure arrives as escaped JSON text, so backslashes and surrounding
                // quotes are stripped before parsing. Under "all", each key names an inclusive km
                // range as "min_max". With a band "1_5" and the distance spinner at "3.5 - kms",
                // 3.5 falls in the band and its rate replaces the default. The prompt at position
                // 0 does not parse, which leaves the distance at 0.
                if (!repJArray.getString("kmbskmamt_struct").equals("null") && !repJArray.getString("kmbskmamt_struct").equals("")) {

                    String kmbskmamtStruct = repJArray.getString("kmbskmamt_struct");
                    kmbskmamtStruct = kmbskmamtStruct.replaceAll("\\\\", "");
                    kmbskmamtStruct = kmbskmamtStruct.replaceAll("^\"+|\"+$", "");

                    JSONObject kmbsdata = new JSONObject(kmbskmamtStruct);

                    if (kmbsdata.has("all")) {

                        final Spinner mySpinner=(Spinner) view.findViewById(R.id.distance_spinner); // return like 1.5 km

                        String selSpnDistance = mySpinner.getSelectedItem().toString();
                        String[] selDistanceArry = selSpnDistance.split(" ");
                        float selectedDistance = 0.0f;

                        try {
                            selectedDistance = Float.parseFloat(selDistanceArry[0]);
                        } catch (NumberFormatException ex){
                        }

                        JSONObject ara_km_data = new JSONObject(kmbsdata.getString("all"));

                        // The first matching band wins; bands are visited in the JSON object's key
                        // order.
                        for(int f=0; f < ara_km_data.names().length();f++) {
                            try {
                                String stringHeader = ara_km_data.names().getString(f); // return like 1_5
                                String perKmRate = ara_km_data.get(ara_km_data.names().getString(f)).toString();

                                String [] str = stringHeader.split("_");

                                if (selectedDistance >= Float.parseFloat(str[0]) && selectedDistance <= Float.parseFloat(str[1])) {
                                    dayac_additional_per_km = perKmRate; // update the additoional per km based on request distance
                                    break;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                termsOfChargesText = termsOfChargesText.replace("!!EXS_KM_CHARGE!!", dayac_additional_per_km);
                termsOfChargesText = termsOfChargesText.replace("!!WAITING_CHARGE!!", dayac_waiting_per_min);

            } catch(JSONException e) {
                e.printStackTrace();
            }

        } else {
            termsOfChargesText = buildWaitingChargeNote(context, termsOfChargesText, view, vehicleModelsArray);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            termsofcharges.setText(Html.fromHtml(termsOfChargesText, Html.FROM_HTML_MODE_COMPACT));
        } else {
            termsofcharges.setText(Html.fromHtml(termsOfChargesText));
        }
    }

    /**
     * view must be a child of the container that holds pageBottomErrorLayout, such as its close
     * icon.
     */
    public void closeBottomError(View view) {
        View parentView = (View) view.getParent();
        RelativeLayout pageBottomErrorLayout = (RelativeLayout) parentView.findViewById(R.id.pageBottomErrorLayout);
        pageBottomErrorLayout.setVisibility(View.GONE);
    }

    /**
     * Popup of booking extras: booking for someone else, and the tariff structure for pkgType.
     */
    public void showBookingAddsMenu(View view, final Context context, final String pkgType) {
        PopupMenu popup = new PopupMenu(context, view);
        popup.inflate(R.menu.booking_adds_menu);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.book_bookforothers:
                        showBookForOthersPopup(null, context);
                        return true;
                    case R.id.book_showtariffdata:
                        showTariffStructurePopup(context, pkgType);
                        return true;
                    default:
                        return false;
                }
            }
        });

        popup.show();
    }

    /**
     * Builds and shows every dialog in this class. buttons holds labels under positive, negative
     * and neutral, plus optional hide and disable strings naming buttons, e.g. "positive,neutral";
     * a missing entry becomes "null" through String.valueOf and is skipped. The dialog is not
     * cancelable unless dialogOptions sets cancelable to "yes"; it may also set show_keyboard and
     * a broadcast name. Each button press goes to a handler with the tag, and the handler decides
     * when to close.
     */
    public void showAlertDialog(final String tag, final Context context, String dialogTitle, final View layout, Map buttons, final View resetLayouts, Map dialogOptions, final Integer fromActivity) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        if (dialogOptions == null) {
            dialogOptions = new HashMap<>();
        }
        if (buttons == null) {
            buttons = new HashMap<>();
        }

        Boolean cancelable = false;
        if (dialogOptions.get("cancelable") != null && dialogOptions.get("cancelable").equals("yes"))
            cancelable = true;

        String broadCast = "";
        if (dialogOptions.get("broadcast") != null) {
            // The broadcast name is prefixed to form the action string that the handlers broadcast
            // on.
            broadCast = "in.ralrerix.satdriver.broadCastFor_" + dialogOptions.get("broadcast");
        }

        TextView customTitle = new TextView(context);
        customTitle.setText(dialogTitle);

        customTitle.setBackgroundColor(context.getResources().getColor(R.color.colorButtonNormal));
        customTitle.setPadding(25, 50, 10, 30);

        customTitle.setGravity(Gravity.CENTER);
        customTitle.setTextColor(context.getResources().getColor(R.color.textWhite));
        customTitle.setTextSize(16);

        builder.setCustomTitle(customTitle);

        final String finalBroadCast = broadCast;

        String positive = String.valueOf(buttons.get("positive"));
        String negative = String.valueOf(buttons.get("negative"));
        String neutral = String.valueOf(buttons.get("neutral"));
        String disable = String.valueOf(buttons.get("disable"));
        String hide = String.valueOf(buttons.get("hide"));

        // Labels are registered with null listeners. The real listeners are attached to the
        // buttons after show, which replaces the default click that would dismiss the dialog at
        // once.
        if (!positive.equals("") && positive != "null") {
            builder.setPositiveButton(positive, null);
        }
        if (!negative.equals("") &&  negative != "null") {
            builder.setNegativeButton(negative, null);
        }
        if (!neutral.equals("") && neutral != "null") {
            builder.setNeutralButton(neutral, null);
        }

        builder.setView(layout);

        try {
            //noinspection ConstantConditions
            alertDialog = builder.create();
            if(dialogOptions.get("show_keyboard") != null && dialogOptions.get("show_keyboard").equals("yes")) {
                alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            }
            alertDialog.setCancelable(cancelable);

            try {
                // The buttons exist only once show has run, which is why hiding, disabling and the
                // click listeners all come after this call.
                alertDialog.show();
            } catch(Exception e) {

            }
            // hide and disable match by substring, so "positive" anywhere in the string affects
            // the positive button.
            if (!hide.equals("") &&  hide != "null") { // hide the option

                if (hide.indexOf("positive") != -1) alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.GONE);
                if (hide.indexOf("negative") != -1) alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setVisibility(View.GONE);
                if (hide.indexOf("neutral") != -1) alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setVisibility(View.GONE);
            }

            if (!disable.equals("") &&  disable != "null") { // disable the option

                if (disable.indexOf("positive") != -1) alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                if (disable.indexOf("negative") != -1) alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(false);
                if (disable.indexOf("neutral") != -1) alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setEnabled(false);
            }

            Button btnPositive = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            btnPositive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    handleRequest(context, tag, view, layout, alertDialog,resetLayouts, fromActivity, finalBroadCast);
                }
            });

            Button btnNegative = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            btnNegative.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    handleNegativeAction(context, tag, view, layout, alertDialog,resetLayouts, fromActivity, finalBroadCast);
                }
            });

            Button btnNeutral = alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
            btnNeutral.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    handleNeutralAction(context, tag, view, layout, alertDialog,resetLayouts, fromActivity, finalBroadCast);
                }
            });

        } catch (Exception ignored) {

        }
    }

    /**
     * Asks for the mobile of the person being booked for. The field is prefilled with the current
     * follow-up number and limited to 10 characters, the exact length handleRequest requires.
     */
    public void showBookForOthersPopup(final View view,final Context context){
        Map btnLabels = new HashMap();
        btnLabels.put("negative", context.getString(R.string.cancel));
        btnLabels.put("positive", context.getString(R.string.confirm));
        View confContainer = LayoutInflater.from(context).inflate(R.layout.pop_empty, null);
        LinearLayout containerId = (LinearLayout) confContainer.findViewById(R.id.container_id);
        final EditText bookForOtrMobile = new EditText(context);
        bookForOtrMobile.setHint(context.getString(R.string.mobile_for_whom_you_book));
        bookForOtrMobile.setHintTextColor(ContextCompat.getColor(context,R.color.textLgray));
        bookForOtrMobile.setInputType(InputType.TYPE_CLASS_PHONE);
        bookForOtrMobile.setId(R.id.bookForOtrMobile);
        String existingBFO = bookingParams.get("booking_followupnumber");
        bookForOtrMobile.setText(existingBFO);
        InputFilter[] filterArray = new InputFilter[1];
        filterArray[0] = new InputFilter.LengthFilter(10);
        bookForOtrMobile.setFilters(filterArray);
        containerId.addView(bookForOtrMobile);
        showAlertDialog("showBkBookforOthers", context, context.getString(R.string.bookforothers), confContainer,
                btnLabels, null, null, null);



    }

    /**
     * Shows the bottom error bar with a message and one action button. The button's do_action tag
     * holds whatAction for its click handler. The close icon shows only when isErrorOBox is true.
     */
    public void showBottomError(final Context context,String msg,String btnMsg,String whatAction,int startDrawab,int endDrawab,boolean isErrorOBox){

        RelativeLayout pgBottomError = (RelativeLayout) ((Activity)context).findViewById(R.id.pageBottomErrorLayout);
        TextView bottomErrorText = (TextView) pgBottomError.findViewById(R.id.textInBottomError);
        Button bottomErrorButton = (Button) pgBottomError.findViewById(R.id.buttonInBottomError);
        ImageButton errorpopboxcls = (ImageButton) pgBottomError.findViewById(R.id.CustErBoxClsicn);
        bottomErrorText.setText(msg);
        bottomErrorButton.setText(btnMsg);
        pgBottomError.setVisibility(View.VISIBLE);
        bottomErrorButton.setCompoundDrawablesWithIntrinsicBounds(startDrawab,0,endDrawab,0);
        bottomErrorButton.setTag(R.id.do_action,whatAction);
        if(!isErrorOBox) {
            errorpopboxcls.setVisibility(View.GONE);

        }else {
            errorpopboxcls.setVisibility(View.VISIBLE);
        }


    }

    /**
     * Opens the checkout for a wallet top-up in INR. The amount is converted from rupees to paise
     * and rounded, so "150" becomes 15000. The result comes back through onPaymentSuccess or
     * onPaymentError.
     */
    public void startWalletCheckout(String amount,JSONObject prefill) {
        /**
         * Instantiate Checkout
         */
        final Activity activity = this;
        Checkout checkout = new Checkout();

        float finalAmount = Float.parseFloat(amount) * 100;
        int paiseAmount = Math.round(finalAmount);

        /**
         * Pass your payment options to the Razorpay Checkout as a JSONObject
         */
        try {
            JSONObject options = new JSONObject();

            options.put("name", getString(R.string.brandname));
            options.put("description", "Customer Wallet Amount");
            checkout.setImage(R.drawable.ic_icon);
            options.put("currency", "INR");
            options.put("amount", paiseAmount);
            options.put("prefill", prefill);

            checkout.open(activity, options);

        } catch(Exception e) {
            Log.e("Error on Checkout", e.toString());
        }
    }
    /**
     * Shows a snackbar on view: red for errors and the success colour for common_success.
     * configurations may override button_txt, bg_color and txt_color (colour ints as text), and
     * stay_till in seconds, 5 by default; a stay_till of 3 shows it for 3000 ms. It is stored in
     * BookingActivity2.snackbar so processBookingLocation can dismiss it.
     */
    public void showSnackbar(View view,String snackBarStatus,Context context,String snackBarMessage,Map configurations) {
        if (configurations == null) {
            configurations = new HashMap();
        }

        int BgColor = ContextCompat.getColor(context, R.color.error_red);
        if (snackBarStatus.equals("common_success")) {
            BgColor = ContextCompat.getColor(context, R.color.bg_color4);
        }
        int TxtColor = Color.WHITE;
        String snackButtonLabel = "X";
        int staytime = 5;

        if (configurations.get("button_txt") != null) {
            snackButtonLabel = String.valueOf(configurations.get("button_txt"));
        }
        if (configurations.get("bg_color") != null) {
            BgColor = Integer.parseInt(String.valueOf(configurations.get("bg_color")));
        }
        if (configurations.get("txt_color") != null) {
            TxtColor = Integer.parseInt(String.valueOf(configurations.get("txt_color")));
        }

        if (configurations.get("stay_till") != null) {
            staytime = Integer.parseInt(String.valueOf(configurations.get("stay_till")));
        }
        final Snackbar snackbar = Snackbar.make(view, snackBarMessage, Snackbar.LENGTH_LONG);

        // The action does no work of its own; tapping it just closes the snackbar, as action
        // clicks do.
        snackbar.setAction(snackButtonLabel, new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {

            }
        });

        BookingActivity2.snackbar = snackbar;
        View snackbarget = snackbar.getView();
        snackbarget.setBackgroundColor(BgColor); // Changing BG color
        TextView snackMsg = (TextView) snackbarget.findViewById(R.id.snackbar_text);
        snackMsg.setTextColor(TxtColor); // Changing message text color
        snackbar.setDuration(staytime * 1000);
        snackbar.show();

    }


    /**
     * Shows the tariff structure popup. tariffFare, which maps position to model or category id,
     * is shared by all its listeners. The trip-type group goes to VehicleCategoryCheckListener.
     * The AC switch and the day/night group recompute the fare and the terms. The model and branch
     * spinners recompute the fare, and the distance spinner shows "--" for its prompt. srouceKey
     * "booking_outer" preselects the outer tariff; any other value preselects local.
     */
    public void showTariffStructurePopup(final Context context,final String srouceKey) {
        final HashMap tariffFare = new HashMap();


        final SharedPreferences prefsTrf = new PreferenceStore(context).getPreferences(context);

        final View confContainer = LayoutInflater.from(context).inflate(R.layout.pop_tariff_structure, null);
        final RadioGroup tripTypeForTrf = (RadioGroup) confContainer.findViewById(R.id.tripTypeforTrf);
        final SwitchCompat dayNightBtn = (SwitchCompat) confContainer.findViewById(R.id.radio_ac);
        final RadioGroup timingRgroup = (RadioGroup) confContainer.findViewById(R.id.timingRgroup);
        final Map btnLabels = new HashMap();
        btnLabels.put("negative", context.getString(R.string.cancel));
        final Spinner tariffSpiner = (Spinner) confContainer.findViewById(R.id.vehmodels_spinner);
        final Spinner distanceSpiner = (Spinner) confContainer.findViewById(R.id.distance_spinner);
        final Spinner branchesSpiner = (Spinner) confContainer.findViewById(R.id.branchesSpiner);

        final TextView splDiscountNoteCmp = (TextView) confContainer.findViewById(R.id.splDiscountNote);


        VehicleCategoryCheckListener vehicleCategoryCheckListener = new VehicleCategoryCheckListener(this,splDiscountNoteCmp,prefsTrf, context, confContainer, tariffFare);
        tripTypeForTrf.setOnCheckedChangeListener(vehicleCategoryCheckListener);

        dayNightBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateTripFare(context, confContainer,tariffFare);
                showTermsOfCharges(context, confContainer,tariffFare);

            }
        });

        timingRgroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final RadioGroup radioGroup, int i) {
                updateTripFare(context, confContainer,tariffFare);
                showTermsOfCharges(context, confContainer,tariffFare);

            }
        });


        tariffSpiner.setOnItemSelectedListener(new TariffSelectionListener(this, tariffFare, confContainer, prefsTrf, context));



        branchesSpiner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long l) {
                updateTripFare(context, confContainer,tariffFare);


            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });


        distanceSpiner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long l) {
                if(pos == 0){
                    TextView freeHoursVal = (TextView) confContainer.findViewById(R.id.freeHoursVal);
                    TextView tripAmtVal = (TextView) confContainer.findViewById(R.id.tripAmtVal);
                    freeHoursVal.setText("--");
                    tripAmtVal.setText("--");
                }else {
                    updateTripFare(context, confContainer, tariffFare);
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });



        RadioButton tariffTypeSelect = (RadioButton) confContainer.findViewById(R.id.tariffStruct_local);

        if(srouceKey.equals("booking_outer")){
            tariffTypeSelect = (RadioButton) confContainer.findViewById(R.id.tariffStruct_outer);
        }

        // Checking the button fires the radio group's VehicleCategoryCheckListener for the
        // preselected tariff.
        tariffTypeSelect.setChecked(true);

        showAlertDialog("showBkBookforOthers", context, getString(R.string.ourtariffstructure), confContainer,
                btnLabels, null, null, null);
    }

    /**
     * Gets the route distance, then continues to fetchTariffs; a cached distanceInfo skips every
     * request. Otherwise getZoneCode classifies both ends. If both are in zone A, or for
     * outer_get_distdur, one pickup-to-drop request fills distanceInfo and both centre distances
     * are marked unknown. If neither end is in zone A, FareDistanceListener also gets
     * branch-to-pickup and drop-to-branch URLs. If exactly one is, DistanceFetchListener gets the
     * one missing leg, and the other side is marked unknown.
     */
    public void fetchDistanceAndFare(final String tariffType,final Context context, final HashMap<String, String> fareDetails){

        PreferenceStore myPrefs = new PreferenceStore(context);

        String tripBranch = bookingParams.get("trip_branch");

        String branchLatLng = myPrefs.getBranchSetting(tripBranch, "center_latlng");


        if(distanceInfo != null){
            fetchTariffs(context, tariffType, fareDetails);
        }else {


            final TaxiApplication taxiApplicationInstance = new TaxiApplication();

            final TextView bookingRequestedDateTimeHdn = (TextView) ((Activity)context).getWindow().getDecorView().findViewById(android.R.id.content).findViewById(R.id.bookingRequestedDateTimeHdn);

            String originLatLng = bookingParams.get("bk_from_latlng");
            String destinationLatLng = bookingParams.get("bk_to_latlng");
            String requestedDateTime = bookingRequestedDateTimeHdn.getText().toString();

            taxiApplicationInstance.showProgress(context, false);

            // "round_trip" must be present in bookingParams. A missing entry throws here.
            boolean isRoundTrip = bookingParams.get("round_trip").equals("yes");

            String zoneCode = taxiApplicationInstance.getZoneCode(bookingParams.get("bk_from_latlng"), bookingParams.get("bk_to_latlng"), context, isRoundTrip,bookingParams.get("trip_branch"),bookingParams.get("tempCategorySel"));

            String[] zoneParts = zoneCode.split(",");

            // distanceMatrixUrl is a template; its $$origins$$ and $$destinations$$ placeholders
            // are filled with "lat,lng" strings.
            String disMatUrl = distanceMatrixUrl.replace("$$origins$$", originLatLng).replace("$$destinations$$", destinationLatLng);
            if ((zoneParts[0].equals("A") && zoneParts[1].equals("A")) || tariffType.equals("outer_get_distdur")) {
                cachedValues = new String[]{"-1", "-1"};
                destinationDistance = cachedValues;
                ApiRequest apiRequestDist = new ApiRequest(context, disMatUrl, "", null, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        String logErrCode = "";
                        taxiApplicationInstance.hideProgress(context);
                        try {
                            JSONObject mainRes = new JSONObject(response);
                            // A lookup counts only with status ok and a non-empty distance.
                            // Otherwise a code naming the failed check is logged and the flow
                            // stops without a message.
                            if (mainRes.getString("status").equalsIgnoreCase("ok")) {
                                String[] distInfo = taxiApplicationInstance.parseDistanceMatrix(mainRes);
                                if (distInfo[0] != null && !distInfo[0].equals("")) {
                                    distanceInfo = distInfo;
                                    fetchTariffs(context, tariffType, fareDetails);
                                    return;
                                } else {
                                    logErrCode = "111";
                                }
                            } else {
                                logErrCode = "222";
                            }
                            Log.d("ErrorOnFetchDistance", logErrCode);
                        } catch (JSONException e) {
                            logErrCode = "333";
                            e.printStackTrace();
                            Log.d("ErrorOnFetchDistance", logErrCode);
                        }

                    }
                });

                ApiRequest.queue(context).add(apiRequestDist);


            } else {

                ApiRequest apiRequest;

                if (!zoneParts[0].equals("A") && !zoneParts[1].equals("A")) {
                    if (zoneParts[0].equals("A") || zoneParts[1].equals("A")) {
                        return;
                    }

                    String branchAOrigin = distanceMatrixUrl.replace("$$origins$$", branchLatLng).replace("$$destinations$$", originLatLng);
                    String bOriginABranch = distanceMatrixUrl.replace("$$origins$$", destinationLatLng).replace("$$destinations$$", branchLatLng);

                    apiRequest = new ApiRequest(context, disMatUrl, "", null, new FareDistanceListener(BaseActivity.this,taxiApplicationInstance, context, branchAOrigin, bOriginABranch, tariffType, fareDetails));

                } else {

                    // exactly one end lies in zone A
                    String[] unknownDistance = new String[]{"-1", "-1"};
                    String getDistForThisUrl;

                    // With the pickup in zone A, its centre distance is left unknown and the
                    // drop-to-branch leg is fetched. With the drop in zone A, the branch-to-pickup
                    // leg is fetched instead.
                    if(zoneParts[0].equals("A")){
                        cachedValues = unknownDistance;
                        getDistForThisUrl = distanceMatrixUrl.replace("$$origins$$", destinationLatLng).replace("$$destinations$$", branchLatLng);
                    }else {
                        getDistForThisUrl = distanceMatrixUrl.replace("$$origins$$", branchLatLng).replace("$$destinations$$", originLatLng);
                        destinationDistance = unknownDistance;
                    }

                    DistanceFetchListener distanceFetchListener = new DistanceFetchListener(BaseActivity.this,taxiApplicationInstance, context, getDistForThisUrl, zoneParts, tariffType, fareDetails);
                    apiRequest = new ApiRequest(context, disMatUrl, "", null, distanceFetchListener);
                }
                ApiRequest.queue(context).add(apiRequest);
            }


        }

    }

    /**
     * Fills the fare breakdown on the outer booking page itself rather than in a dialog, using
     * BookingFareCalculator's outer result. It follows the same rules as showFareEstimate: terms
     * chosen by the final tariff, optional rows shown only for positive amounts, and the discount
     * marked with "** ".
     */
    public void populateOuterFareDetails(String[] distanceSet,String[] centreToPickup,String[] centreToDrop,String action,Context context,HashMap<String, String> fareDetails){
        final TaxiApplication taxiApplicationInstance = new TaxiApplication();
        BookingFareCalculator fareInstance = new BookingFareCalculator();
        final TextView bookingRequestedDateTimeHdn = (TextView) ((Activity)context).getWindow().getDecorView().findViewById(android.R.id.content).findViewById(R.id.bookingRequestedDateTimeHdn);
        View rootBookingPge = ((Activity)context).getWindow().getDecorView().findViewById(android.R.id.content);
        String requestedDateTime =  bookingRequestedDateTimeHdn.getText().toString();

        HashMap<String,String> fareMap = fareInstance.calculateFare(context,rootBookingPge,distanceSet,centreToPickup,centreToDrop,bookingParams,"outer",requestedDateTime);
        Log.d("WRWERWERWERWERW","OUTER");


        final TextView distanceTxt = (TextView) rootBookingPge.findViewById(R.id.totalDistance_val);
        final TextView hrsTxt = (TextView) rootBookingPge.findViewById(R.id.allowedFreeHrs_val);
        final TextView  total_amount = (TextView ) rootBookingPge.findViewById(R.id.totalTripAmt_val);
        final TextView  tripMinAmt_val = (TextView ) rootBookingPge.findViewById(R.id.tripMinAmt_val);
        final TextView  tripMinAmt_detail = (TextView ) rootBookingPge.findViewById(R.id.tripMinAmt_detail);
        final TextView  tripDayadsAmt_val = (TextView ) rootBookingPge.findViewById(R.id.tripDayadsAmt_val);
        final TextView  tripDayadsAmt_detail = (TextView ) rootBookingPge.findViewById(R.id.tripDayadsAmt_detail);
        final TextView  tripBoundaryAmt_val = (TextView ) rootBookingPge.findViewById(R.id.tripBoundaryAmt_val);
        final TextView  returnChargeAmt_val = (TextView ) rootBookingPge.findViewById(R.id.returnChargeAmt_val);
        final TextView  returnChargeAmt_detail = (TextView ) rootBookingPge.findViewById(R.id.returnChargeAmt_detail);
        final TextView  waitingtimeAmt_val = (TextView ) rootBookingPge.findViewById(R.id.waitingtimeAmt_val);
        final TextView  waitingtimeAmt_detail = (TextView ) rootBookingPge.findViewById(R.id.waitingtimeAmt_detail);
        final TextView  cdropDiscountAmt_val = (TextView ) rootBookingPge.findViewById(R.id.cdropDiscountAmt_val);
        final TextView  offerDiscountAmt_val = (TextView ) rootBookingPge.findViewById(R.id.offerDiscountAmt_val);
        final TextView  cdropDiscountAmt_detail = (TextView ) rootBookingPge.findViewById(R.id.cdropDiscountAmt_detail);
        final TextView  tremsandconditions = (TextView ) rootBookingPge.findViewById(R.id.terms_andconditions);

        final TextView halt_ChargeAmt_Val = (TextView) rootBookingPge.findViewById(R.id.haltAmt_val);

        final TextView hills_ChargeAmt_Val = (TextView) rootBookingPge.findViewById(R.id.hillsAmt_val);

        final TextView specialDiscount = (TextView) rootBookingPge.findViewById(R.id.specialDiscntNote);

        final RadioButton checkForUD = (RadioButton) rootBookingPge.findViewById(R.id.trip_upanddown);


        String totalDistForOutStation = fareMap.get("total_km");

        String termsHtmlKey = "terms_outer";

        float totalTimeTaak = Float.parseFloat(fareMap.get("timeToBetaken"));

        String travelledType = fareMap.get("tariffTypeFinal");

        if(travelledType.equals("local")){
            termsHtmlKey = "terms_local";
        }

        SharedPreferences prefs = new PreferenceStore(context).getPreferences(context);
        String getText = prefs.getString(termsHtmlKey,"");
        // Non-local terms get the extra-km rate and the waiting rate, which is the stored
        // per-minute figure times 60.
        if(!travelledType.equals("local")){
            float waitingCharge = Float.parseFloat(fareMap.get("amt_prmin_adsus"));
            getText = getText.replace("!!EXS_KM_CHARGE!!",fareMap.get("amtPerExKmForOtr")).replace("!!WAITING_CHARGE!!",(waitingCharge * 60) + "");
        }
        tremsandconditions.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(getText, Html.FROM_HTML_MODE_COMPACT) : Html.fromHtml(getText));


        // For anything but an up-and-down trip, the second element of distanceSet is taken
        // off the time. The result is clamped at zero, e.g. 300 - 120 = 180, and 100 - 120 becomes
        // 0.
        if(!checkForUD.isChecked()){
            Log.d("uioueoiqeqweioe",totalTimeTaak + "__");
            totalTimeTaak -= Float.parseFloat(distanceSet[1]);

            if(totalTimeTaak < 0){
                totalTimeTaak = 0;
            }
        }


        float timeToBeTaken = totalTimeTaak;

        String allowedHrs = TaxiApplication.formatMinutes(Math.round(timeToBeTaken));
        hrsTxt.setText(allowedHrs);
        String keyCurrency = "in";
        distanceTxt.setText(taxiApplicationInstance.formatCurrency(totalDistForOutStation,keyCurrency,false,2) +" "+context.getString(R.string.km));

        String approTripamt = context.getString(R.string.approx);



        String finalTciketPrice = "";
        if(Float.parseFloat(fareMap.get("offerDiscount"))> 0){
            specialDiscount.setVisibility(View.VISIBLE);
            String specialText = context.getString(R.string.spl_discount_amount_note,taxiApplicationInstance.formatCurrency(fareMap.get("offerDiscount"),keyCurrency,true,2));
            specialDiscount.setText("** "+specialText );
            finalTciketPrice+= "** ";
        }else {
            specialDiscount.setVisibility(View.GONE);
        }


        finalTciketPrice += taxiApplicationInstance.formatCurrency(fareMap.get("total_amount"),keyCurrency,true,2)+" ("+approTripamt+")";

        total_amount.setText(finalTciketPrice);
        tripMinAmt_val.setText( taxiApplicationInstance.formatCurrency(fareMap.get("min_amt"), keyCurrency, true,2));
        tripMinAmt_detail.setText("( "+fareMap.get("min_km")+" "+context.getString(R.string.km)+" )");

        String totalkm ="";
        float cofRgpr = 0;
        // Only one extra-km row is shown: the night figures when any night kilometres exist, and
        // the day figures otherwise.
        if(Float.parseFloat(fareMap.get("ads_km_nit"))> 0) {
            String nitLbl = context.getString(R.string.km);
            totalkm = fareMap.get("ads_km_nit");
            String cnstAmount = fareMap.get("amt_pr_adskm_nit");
            cofRgpr = Float.parseFloat(totalkm) * Float.parseFloat(cnstAmount);
            tripDayadsAmt_detail.setText("( "+taxiApplicationInstance.formatCurrency(totalkm,keyCurrency,false,2)+" "+nitLbl+" * "+taxiApplicationInstance.formatCurrency(cnstAmount,keyCurrency,true,2)+" )");
        }else {
            String nitLbl = context.getString(R.string.km);
            totalkm = fareMap.get("ads_km_day");
            String cnstAmount = fareMap.get("amt_pr_adskm_day");
            cofRgpr = Float.parseFloat(totalkm) * Float.parseFloat(cnstAmount);
            tripDayadsAmt_detail.setText("( "+taxiApplicationInstance.formatCurrency(totalkm,keyCurrency,false,2)+" "+nitLbl+" * "+taxiApplicationInstance.formatCurrency(cnstAmount,keyCurrency,true,2)+" )");

        }
        tripDayadsAmt_val.setText(taxiApplicationInstance.formatCurrency(""+cofRgpr,keyCurrency,true,2));

        if(Double.parseDouble(fareMap.get("boundary_charge")) > 0){
            tripBoundaryAmt_val.setText(taxiApplicationInstance.formatCurrency(fareMap.get("boundary_charge"),keyCurrency,true,2));
            ((LinearLayout) tripBoundaryAmt_val.getParent()).setVisibility(View.VISIBLE);
        }else{

            ((LinearLayout) tripBoundaryAmt_val.getParent()).setVisibility(View.GONE);
        }

        float returncOfRgpr = 0;
        if(Float.parseFloat(fareMap.get("ads_km_empty"))> 0) {
            String emptyLbl = context.getString(R.string.km);
            totalkm = fareMap.get("ads_km_empty");
            String cnstAmount = fareMap.get("amt_pr_adskm_empty");
            returncOfRgpr = Float.parseFloat(totalkm) * Float.parseFloat(cnstAmount);
            returnChargeAmt_detail.setText("( "+taxiApplicationInstance.formatCurrency(totalkm,keyCurrency,false,2)+" "+emptyLbl+" * "+taxiApplicationInstance.formatCurrency(cnstAmount,keyCurrency,true,2)+" )");
            returnChargeAmt_val.setText(taxiApplicationInstance.formatCurrency(""+returncOfRgpr,keyCurrency,true,2));
            ((LinearLayout)returnChargeAmt_val.getParent().getParent()).setVisibility(View.VISIBLE);
        }else {
            ((LinearLayout)returnChargeAmt_val.getParent().getParent()).setVisibility(View.GONE);
        }

        if(Float.parseFloat(fareMap.get("adds_time_used"))> 0) {
            totalkm = fareMap.get("adds_time_used");
            String cnstAmount = fareMap.get("amt_prmin_adsus");
            returncOfRgpr = Float.parseFloat(totalkm) * Float.parseFloat(cnstAmount);
            waitingtimeAmt_detail.setText("( "+totalkm+" Min * "+ taxiApplicationInstance.formatCurrency(cnstAmount,keyCurrency,true,2)+" )");
            waitingtimeAmt_val.setText(taxiApplicationInstance.formatCurrency(""+returncOfRgpr,keyCurrency,true,2));
            ((LinearLayout)waitingtimeAmt_val.getParent().getParent()).setVisibility(View.VISIBLE);

        }else {
            ((LinearLayout)waitingtimeAmt_val.getParent().getParent()).setVisibility(View.GONE);
        }


        if(Float.parseFloat(fareMap.get("dropAtcDiscount")) > 0){

            cdropDiscountAmt_detail.setText(fareMap.get("dropAtcDiscountDesc"));
            cdropDiscountAmt_val.setText(taxiApplicationInstance.formatCurrency(fareMap.get("dropAtcDiscount"),keyCurrency,true,2));
            ((LinearLayout)cdropDiscountAmt_val.getParent().getParent()).setVisibility(View.VISIBLE);
        }else {
            ((LinearLayout)cdropDiscountAmt_val.getParent().getParent()).setVisibility(View.GONE);
        }
        if(Float.parseFloat(fareMap.get("offerDiscount")) > 0){

            offerDiscountAmt_val.setText(taxiApplicationInstance.formatCurrency(fareMap.get("offerDiscount"),keyCurrency,true,2));
            ((LinearLayout)offerDiscountAmt_val.getParent().getParent()).setVisibility(View.VISIBLE);
        }else {
            ((LinearLayout)offerDiscountAmt_val.getParent().getParent()).setVisibility(View.GONE);
        }
        LinearLayout hillsChargeAmtParent = (LinearLayout) rootBookingPge.findViewById(R.id.hillsChargeAmtParent);
        if(Float.parseFloat(fareMap.get("hillsCharg"))> 0) {
            Log.d("hillsCharghillsCharg",fareMap.get("hillsCharg")+"_");
            hills_ChargeAmt_Val.setText(taxiApplicationInstance.formatCurrency(fareMap.get("hillsCharg"),keyCurrency,true,2));
            hillsChargeAmtParent.setVisibility(View.VISIBLE);
        }else {
            hillsChargeAmtParent.setVisibility(View.GONE);
        }
        LinearLayout haltChargeAmtParent = (LinearLayout) rootBookingPge.findViewById(R.id.haltChargeAmtParent);
        if(Float.parseFloat(fareMap.get("haltCharg"))> 0) {
            Log.d("haltCharghaltCharg",fareMap.get("haltCharg")+"_");
            halt_ChargeAmt_Val.setText(taxiApplicationInstance.formatCurrency(fareMap.get("haltCharg"),keyCurrency,true,2));
            haltChargeAmtParent.setVisibility(View.VISIBLE);
        }else {
            haltChargeAmtParent.setVisibility(View.GONE);
        }

    }



    /**
     * Tells the user that a booking cannot be made within the given minutes of a cancellation, and
     * offers to call instead; the positive button reaches makeCallToCC.
     */
    public  void showCancelWindowDialog( int minutes, Context mContext)
    {
        View dailogContent =LayoutInflater.from(mContext).inflate(R.layout.pop_empty, null);
        LinearLayout container=dailogContent.findViewById(R.id.container_id);
        TextView tv=new TextView(mContext);
        tv.setText(mContext.getString(R.string.unabletobook_withinsmtimeofcncl,""+minutes));
        container.setBackgroundColor(Color.TRANSPARENT);
        container.addView(tv);

        String dialogTitle=getString(R.string.unabletobook);
        Map<String, String> buttonMap= new HashMap<String, String>( );

        buttonMap.put("negative", getString(R.string.close));


        buttonMap.put("positive", getString(R.string.calltobook));

        showAlertDialog("makeCallToCC",mContext,dialogTitle,dailogContent,buttonMap,null, null, null);

    }

    /**
     * Puts the local waiting charge in front of a terms text. The rate key combines day or nit
     * with ac or nothing, so night with AC reads nitac_waiting_per_min and day without AC reads
     * day_waiting_per_min. The tariff is found in all_tariff_data by the branch id at the branch
     * spinner's position and the model id for the model spinner's position. If any step fails to
     * parse, the text comes back unchanged.
     */
    public String buildWaitingChargeNote(Context mContext,String waitingMessage,View dailogContent,HashMap<Integer,String> models)
    {
        SwitchCompat acSwitch=dailogContent.findViewById(R.id.radio_ac);
        RadioButton nightOptn=dailogContent.findViewById(R.id.radio_nit);
        SharedPreferences pref= new PreferenceStore(mContext).getPreferences(mContext);


        String ac_selection=acSwitch.isChecked() ? "ac" :"";
        String nit_selection=nightOptn.isChecked() ? "nit" : "day";
        String marged_json_obj=pref.getString("all_tariff_data","");
        Spinner spnr=dailogContent.findViewById(R.id.vehmodels_spinner);
        Spinner branchesList=dailogContent.findViewById(R.id.branchesSpiner);


        int model =spnr.getSelectedItemPosition();
        int branch =branchesList.getSelectedItemPosition();
        String tariffModel=models.get(model);

        String branches_ids=branchesList.getTag(R.id.spinnerValueBasedIds).toString();
        String tempId=branches_ids.split(",")[branch];

        try {
            JSONObject tarif_models_by_branches = new JSONObject(marged_json_obj);
            JSONObject tariff=new JSONObject(tarif_models_by_branches.getString(tempId));
            JSONObject model_tariff_data=new JSONObject(tariff.getString(tariffModel));
            JSONObject modelTariff = new JSONObject(model_tariff_data.getString("local"));


            String waitngCharge=modelTariff.getString(nit_selection+ac_selection+"_waiting_per_min");

            waitingMessage="* Rs. "+waitngCharge+" / "+mContext.getString(R.string.minllbechargedaswaitcrgforexwt)+".<br/>"+waitingMessage;

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return  waitingMessage;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Each screen start resets the shared booking state, checks the location permission,
        // renews push topics when due, and resets the period filters on a new day.
        super.onCreate(savedInstanceState);





        // prefs must be set before setContentView and onStart, which both read it.
        prefs=new PreferenceStore(this);
        new TaxiApplication();
        typeface =Typeface.createFromAsset(getAssets(), "fonts/baamini.ttf");


        // Places and coordinates start empty; the methods that read them test for "" rather than
        // null.
        bookingParams.put("bk_from_latlng","");
        bookingParams.put("bk_to_latlng","");
        bookingParams.put("bk_from_place","");
        bookingParams.put("bk_to_place","");


        // Model, category and tariff-type selections start at "0"; submitBooking and the idToLabel
        // lookups read them.
        bookingParams.put("selPrifRfId","0");
        bookingParams.put("tempCategorySel","0");
        bookingParams.put("tempTrftypeSel","0");

        bookingParams.put("booking_schadule","now");
        bookingParams.put("booking_tariftype","");
        bookingParams.put("booking_followupnumber","");
        bookingParams.put("ac","no");
        bookingParams.put("round_trip","no");
        bookingParams.put("request_pickup_time","");

        bookingParams.put("trip_branch","0");

        bookingParams.put("outerTempModel","0");
        bookingParams.put("outerTempCatg","0");

        bookingParams.put("triggeredOnBkingSubmit","");

        bookingParams.put("tarifftype_id","");
        bookingParams.put("tariff_type_base","");


        final Button saveBkng=findViewById(R.id.saveBooking);
        final TextView dateTime=findViewById(R.id.bookingRequestedDateTime);





        // Starts the location request at once if permission is not yet granted.
        locationPermitted=checkLocationPermission();

        clearMobileUid(BaseActivity.this);



        // The booking_schadule "now", ac "no" and round_trip "no" entries below are the defaults.
        // bookingParams is static and shared by every screen built on this class, so each new
        // screen resets these keys and drops values left by an earlier booking.
        PreferenceStore prefs=new PreferenceStore(BaseActivity.this);
        SharedPreferences prefObj= prefs.getPreferences(BaseActivity.this);
        String topicSubsribedAt=prefObj.getString("base_topic_subscribedat","2000/01/01 00:00:00");

        String currentDateTimeObj= new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format( new Date());
        // Topic subscriptions are renewed when more than 2500 minutes lie between the stored time
        // and now; Math.abs makes the direction irrelevant.
        float minutesDifference=Float.valueOf(Math.abs(Float.parseFloat(TaxiApplication.
                getMinutesDifference(topicSubsribedAt,currentDateTimeObj,"DB"))));

        if (minutesDifference > 2500){
            int dbuid=prefObj.getInt("yen_main",0);
            // Subscribes to a per-customer topic and to a general one; logout unsubscribes from
            // both.
            FirebaseMessaging.getInstance()
                    .subscribeToTopic("SATcustomer_"+dbuid);
            FirebaseMessaging.getInstance()
                    .subscribeToTopic("SATcustomer");

            // update topicssubscribedat time stamp for future difference calucullation
            this.prefs.saveValue("base_topic_subscribedat",currentDateTimeObj);

        }



        dataStore=new CustomerDatabaseHelper(BaseActivity.this);


        String default_selected_at=prefObj.getString("period_filter_selected_at","2018/01/01 00:00:00");
        String selectedDateStr=new SimpleDateFormat("yyyy-MM-dd").format(new Date(default_selected_at));
        String currentDateStr=new SimpleDateFormat("yyyy-MM-dd").format(new Date());

        // Dates formatted as yyyy-MM-dd compare as strings in date order, so a positive result
        // means today is a later day than the last filter change. The filters then reset to the
        // current year and month.
        int dateDifference=currentDateStr.compareTo(selectedDateStr);

        //if today is later than the day of the last selection, reset the default values for the filter
        if (dateDifference>0){

            //update the default selection value
            this.prefs.saveValue("period_filter_selected_at",currentDateTimeObj);

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy");
            String curYear=simpleDateFormat.format(new Date());
            // The year position counts from the first year of the list built in
            // setupPeriodSpinners. The month position is Calendar.MONTH, which is zero-based.
            int datePostion=Integer.parseInt(curYear)-2018;
            prefs.saveValue("sel_period_year",curYear);
            prefs.saveValue("sel_period_year_pos",String.valueOf(datePostion));
            prefs.saveValue("sel_period_month_pos", ""+ Calendar.getInstance().get(Calendar.MONTH));


        }






    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.

        optionsMenu=menu;

        getMenuInflater().inflate(R.menu.toolbar_menu, menu);
        // The clear-all action appears only on the notifications screen.
        if ( currentMenuId!=R.id.notifications) {
            MenuItem clearAllnotifications = menu.findItem(R.id.clearAllnotifications);
            clearAllnotifications.setVisible(false);
        }

        return true;
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        TaxiApplication tx=new TaxiApplication();

        // Hides any progress indicator left by a request still running as the screen goes away.
        tx.hideProgress(BaseActivity.this);


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        String t=(String) item.getTitle();

        switch(id)
        {
            case R.id.call_to_cc:

                String callType="local_callcenter";

                dialNumber(callType,BaseActivity.this);
                break;

            case R.id.reload_tool:

                // Reloading the outer screen reloads the plain booking screen instead.
                int currentMenu=currentMenuId;
                if (currentMenu==R.id.booking_outer  ){


                    currentMenu=R.id.booking;
                }
                loadActivityData("reload",currentMenu,null,BaseActivity.this,null);

                break;

            case R.id.clearAllnotifications:


                // Empties the notification table for this screen's suffix, then reopens the
                // notifications screen from the application context, which needs
                // FLAG_ACTIVITY_NEW_TASK.
                dataStore.clearTable("notification_"+notificationSuffix);

                Class clazz= NotificationActivity.class;
                Intent in = new Intent().setClass(getApplicationContext(), clazz);
                in.putExtra("redirectTo","notification_"+notificationSuffix);
                in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);


                getApplicationContext().startActivity(in);
                finish();




                break;


        }







        return super.onOptionsItemSelected(item);
    }




    @Override
    protected void onPause() {
        super.onPause();

        // Leaving the screen stops the receiver, hides the progress indicator, and dismisses and
        // clears the shared dialog. Dismissing a dialog whose window is already detached throws
        // IllegalArgumentException, which is caught and ignored.
        TaxiApplication.deactivate();


        if (notificationReceiver!=null) {
            LocalBroadcastManager.getInstance(BaseActivity.this).unregisterReceiver(notificationReceiver);
        }

        TaxiApplication ap=new TaxiApplication();
        ap.hideProgress(BaseActivity.this);


        try{
            if (alertDialog != null) {
                alertDialog.dismiss();
                alertDialog = null;
            }
        } catch (IllegalArgumentException e) {

        }

    }


    /**
     * Shows the failure dialog with only a Close button. Its empty tag matches no handler case, so
     * Close just dismisses.
     */
    @Override
    public void onPaymentError(int i, String response) {

        Context context=getApplicationContext();
        new TaxiApplication();
        LayoutInflater inflater = LayoutInflater.from(BaseActivity.this) ;
        final   View dailogContent =inflater.inflate(R.layout.error_succes_img, null);


        String dialogTitle=context.getString(R.string.transactionfailedretryaftercheck);

        Map<String, String> buttonMap= new HashMap<String, String>( );
        buttonMap.put("negative", getString(R.string.close));

        ImageView imageSymbole = (ImageView)dailogContent.findViewById(R.id.dispImge);
        imageSymbole.setImageResource(R.drawable.something_wrong);

        showAlertDialog("",BaseActivity.this,dialogTitle,dailogContent,buttonMap,null, null, 0);

    }

    /**
     * Credits a successful payment to the wallet using the amount and customer id saved before
     * checkout. A "0" default for either means a value is missing, and the user gets an error
     * showing the care number and the transaction id. Otherwise saveCustWalletAddAmt is posted. A
     * status of "error", an unreadable reply or a network error shows the same error; any other
     * status shows success with the tag reloadPgOnNegative, so Close reloads the screen.
     */
    @Override
    public void onPaymentSuccess(String transaction_id) {


        LayoutInflater inflater = LayoutInflater.from(BaseActivity.this) ;
        final   View dailogContent =inflater.inflate(R.layout.error_succes_img, null);

        // The complaint contact number is shown in the error dialogs.
        final String custCareNum=getCustomerCareNumber(getApplicationContext(),"compliant");
        final TaxiApplication tx=new TaxiApplication();
        final BaseActivity host=this;
        SharedPreferences pref= new PreferenceStore(host).getPreferences(host);

        String amountToAdd=pref.getString("upi_pmt_request_amount","0");
        String customerId=pref.getString("upi_pmt_request_custid","0");

        Map<String, String> buttonMap= new HashMap<String, String>( );
        buttonMap.put("negative", getString(R.string.close));



        if (amountToAdd.equals("0") || customerId.equals("0")){

            ImageView imageSymbole = (ImageView)dailogContent.findViewById(R.id.dispImge);
            imageSymbole.setImageResource(R.drawable.something_wrong);

            showAlertDialog("",BaseActivity.this,getString(R.string.somethinwentwrongcontactccwithrefno,custCareNum,transaction_id),dailogContent,buttonMap,null, null, 0);

            return;
        }




        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {



                tx.hideProgress(host);

                String proceedStatus="error";

                try {

                    JSONObject obj = new JSONObject(response);
                    proceedStatus = obj.getString("status");


                }

                catch (JSONException e) {
                    e.printStackTrace();
                }


                if (proceedStatus.equals("error")){

                    ImageView imageSymbole = (ImageView)dailogContent.findViewById(R.id.dispImge);
                    imageSymbole.setImageResource(R.drawable.something_wrong);

                    showAlertDialog("",BaseActivity.this,host.getString(R.string.somethinwentwrongcontactccwithrefno,custCareNum,transaction_id),dailogContent,buttonMap,null, null, 0);

                }
                else{

                    ImageView imageSymbole = (ImageView)dailogContent.findViewById(R.id.dispImge);
                    imageSymbole.setImageResource(R.drawable.success);

                    showAlertDialog("reloadPgOnNegative",BaseActivity.this,host.getString(R.string.transaction_successful),dailogContent,buttonMap,null, null, 0);
                }


            }




        };

        Response.ErrorListener errorListener=new Response.ErrorListener(){


            @Override
            public void onErrorResponse(VolleyError error) {
                tx.hideProgress(host);

                ImageView imageSymbole = (ImageView)dailogContent.findViewById(R.id.dispImge);
                imageSymbole.setImageResource(R.drawable.something_wrong);
                showAlertDialog("",BaseActivity.this,host.getString(R.string.somethinwentwrongcontactccwithrefno,custCareNum,transaction_id),dailogContent,buttonMap,null, null, 0);
            }
        };


        Map<String, String> params = new HashMap<String, String>();
        params.put("customers_id",customerId);
        params.put("amount", amountToAdd);
        params.put("trans_id",transaction_id);


        tx.showProgress(BaseActivity.this,false);

        ApiClient.sendRequest(null,BaseActivity.this, "saveCustWalletAddAmt", params, listener,errorListener);



    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // An interrupted request arrives with empty arrays and counts as cancelled.
        if (grantResults.length == 0) return;
        // Granted requests: 333 needs nothing more, and 444 places the pending call only when a
        // number was stored in pendingCallNumber. Any other granted code falls through to the
        // restart at the end.
        if (grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED){
            if (requestCode==333){
                return;
            }
            if (requestCode==444){
                if (!pendingCallNumber.equals("")){
                    dialNumber(pendingCallNumber,BaseActivity.this);
                }
                return;
            }
        }
        else if (Build.VERSION.SDK_INT<Build.VERSION_CODES.M || shouldShowRequestPermissionRationale(permissions[0])){
            // Reached on a denial that may still be explained, or on any denial before Android M.
            // Only the location request shows the rationale, and the method stops. A permanent
            // denial skips this branch and restarts the screen.
            if (requestCode==111){
                showPermissionRationale();
            }
            return;
        }

        // in any other case reopen the current screen
        finish();
        startActivity(getIntent());
    }

    @Override
    protected void onResume() {
        super.onResume();

        ProgressBar progressBar=findViewById(R.id.progressbar);
        TaxiApplication.activate();

        // The running subclass's simple name decides currentMenuId; a subclass not listed keeps
        // the previous value.
        String activityName=getClass().getSimpleName();
        switch (activityName){
            case "FavlocationActivity":
                currentMenuId=R.id.fav_location;
                break;
            case "AboutusActivity":
                currentMenuId=R.id.about_us;
                break;
            case "TriphistoryActivity":
                currentMenuId=R.id.booking_history;
                break;
            case "BookingpackageActivity":
                currentMenuId=R.id.booking_package;
                break;
            case "RewardActivity":
                currentMenuId=R.id.customer_reward;
                break;
            case "TripqueueActivity":
                currentMenuId=R.id.current_trip;
                break;
            case "TrackVehicleActivity":
                currentMenuId=R.id.trackvehicle;
                break;
            case "BookingActivity":
                currentMenuId=R.id.booking;
                break;
            case "NotificationActivity":
                currentMenuId=R.id.notifications;
                break;
            case "BookingouterActivity":
                currentMenuId=R.id.booking_outer;
                break;
            case "WalletActivity":
                currentMenuId=R.id.customer_wallet;
                break;
            case "ProfileActivity":
                currentMenuId=R.id.profile;
                break;
        }

        // the outer and package booking screens highlight the booking entry of the drawer
        int checkedMenuId=currentMenuId;
        if (checkedMenuId==R.id.booking_outer || checkedMenuId==R.id.booking_package){
            checkedMenuId=R.id.booking;
        }
        NavigationView navigationView=findViewById(R.id.navigationView);
        navigationView.setCheckedItem(checkedMenuId);

        // This registration pairs with the unregister in onPause.
        LocalBroadcastManager.getInstance(BaseActivity.this).registerReceiver(notificationReceiver,
                new IntentFilter("in.ralrerix.satdriver.broadcaseToBase"));
    }

    @Override
    protected void onStart() {
        super.onStart();

        // A logged-out user is sent to the login screen; this screen is not finished.
        if (!prefs.isLoggedIn()){
            startActivity(new Intent(BaseActivity.this, LoginActivity.class));
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Shows a 12-hour time picker and writes the choice back to dtObj as "hh:mm AM" or "hh:mm PM".
     * If the current text has that form, it seeds the picker after conversion to 24-hour time;
     * otherwise the current time does. A picked 13:05 is written as "01:05 PM" and 00:30 as "12:30
     * AM".
     */
    public void pickTime(final TextView dtObj){


        String currentTime=dtObj.getText().toString();



        String[] splt=currentTime.split(" ");


        String hr="";String min="";

        if (splt.length>1){

            String[] hrmin=splt[0].split(":");
            int adj=0;
            if (splt[1].equals("PM")){
                adj=12;
            }
            // 12 AM is hour 0 and 12 PM is hour 12
            hr=String.valueOf(Integer.parseInt(hrmin[0]) % 12 + adj);
            min=hrmin[1];
        }
        else{
            Calendar mcurrentTime =Calendar.getInstance();
            hr=String.valueOf(mcurrentTime.get(Calendar.HOUR_OF_DAY));
            min= String.valueOf(mcurrentTime.get(Calendar.MINUTE));
        }

        pickerHour=hr;
        pickerMinute=min;


        TimePickerDialog mTimePicker;
        mTimePicker = new TimePickerDialog(BaseActivity.this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {


                Calendar dateTime =Calendar.getInstance();


                dateTime.set(Calendar.HOUR_OF_DAY, selectedHour);
                dateTime.set(Calendar.MINUTE, selectedMinute);

                String ap="";
                // AM_PM follows the hour just set, so hours 12 to 23 read as PM.
                if (dateTime.get(Calendar.AM_PM)==Calendar.AM){
                    ap="AM";
                }
                else if (dateTime.get(Calendar.AM_PM)==Calendar.PM){
                    ap="PM";

                }

                // Calendar.HOUR is 0 for both the midnight and the noon hour, and both are shown
                // as 12.
                String intpart="";
                if (dateTime.get(Calendar.HOUR) == 0)
                {
                    intpart="12";
                }
                else
                {
                    int x =dateTime.get(Calendar.HOUR);
                    intpart=""+x;
                }

                String minutes=String.valueOf(dateTime.get(Calendar.MINUTE));

                if (intpart.length()==1){
                    intpart="0"+intpart;
                }

                if (minutes.length()==1){
                    minutes="0"+minutes;
                }


                dtObj.setText(intpart+":"+minutes+" "+ap);

            }
        }, Integer.parseInt(pickerHour), Integer.parseInt(pickerMinute), false);
        mTimePicker.show();

    }




    /**
     * Logs out from any screen context. The customer id is read before the session is cleared
     * because it names the per-customer topic to unsubscribe from. The login screen starts from
     * the application context, hence FLAG_ACTIVITY_NEW_TASK; the calling screen stays open.
     */
    public void logout(Context ctx)
    {
        PreferenceStore prefs = new PreferenceStore(ctx);
        SharedPreferences shared=prefs.getPreferences(ctx);
        int dbuid=shared.getInt("yen_main",0);
        prefs.clearSession(ctx);
        prefs.setLoggedIn(false);



        Toast.makeText(ctx, "Logout successful..", Toast.LENGTH_LONG).show();


        FirebaseMessaging.getInstance()
                .unsubscribeFromTopic("SATcustomer");
        FirebaseMessaging.getInstance()
                .unsubscribeFromTopic("SATcustomer_"+dbuid);


        Class clazz=  LoginActivity.class;
        Intent in = new Intent().setClass(Activity.class.cast(ctx).getApplication(), clazz);
        in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Activity.class.cast(ctx).getApplication().startActivity(in);
    }

    /**
     * Whether otp, the typed OTP (digits only), is the one sendCustomerOtp sent (sentOtp) within 5
     * minutes of otpSentTime, when it was sent. An empty otp is treated as 0.
     */
    public boolean isValidOtp(String otp){
        TaxiApplication tx=new TaxiApplication();

        Date currentDate =new Date();
        String givenTime=otpSentTime;

        if(otp.equals("") ){ otp="0";}
        // The minute difference must be whole-number text, since Integer.parseInt reads it below.
        String timeDifference=tx.getMinutesDifference(givenTime, String.valueOf(currentDate),"DT");
        int st=Integer.parseInt(otp);

        //true within the last 5 mins, otherwise false
        return  (sentOtp==st && Integer.parseInt(timeDifference)<=5);
    }







    /**
     * Compares the installed version name with the comma-separated allowed list. It returns 0 when
     * the version is listed, 1 when it is not, and 2 when it is not listed and forcedUpdate is
     * "yes". With the list "a,b", an installed "c" and "yes", the result is 2. The installed
     * version is also saved as local_app_version.
     */
    public int checkAppVersion(String validVersions,String forcedUpdate,Context host){

        String allowedVersions[] = validVersions.split(",");
        TaxiApplication ax=new TaxiApplication();
        PackageInfo pInfo = null;
        int optedOption=0;

        try {
            pInfo = host.getPackageManager().getPackageInfo(host.getPackageName(), 0);
            String appVersion = pInfo.versionName;
            PreferenceStore prefStore=new PreferenceStore(host);

            prefStore.saveValue("local_app_version",appVersion);




            boolean checkpoint1=!ax.arrayContains(allowedVersions,appVersion);

            if (checkpoint1){

                optedOption=1;

                boolean checkpoint2=forcedUpdate.trim().equals("yes") ;

                if (checkpoint2){
                    optedOption=2;
                }
            }

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return optedOption;
    }








    /**
     * Inflates every subclass layout into the activity_content frame of the shared drawer layout,
     * so each screen gets the toolbar, drawer and notification badge. The title comes from the
     * class's simple name, and the site logo is shown when no title matches. The drawer header
     * shows the user's name and a language toggle whose tag holds the other language. Tapping the
     * toggle saves that language, resets the terms and category caches, and reloads the current
     * screen.
     */
    @Override
    public void setContentView(int layoutResID) {
        DrawerLayout baseView = (DrawerLayout) getLayoutInflater().inflate(R.layout.activity_base, null);
        FrameLayout contentFrame = (FrameLayout) baseView.findViewById(R.id.activity_content);
        getLayoutInflater().inflate(layoutResID, contentFrame, true);
        super.setContentView(baseView);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        final NavigationView navigationView = (NavigationView) findViewById(R.id.navigationView);
        navigationView.setNavigationItemSelectedListener(this);
        Menu menu = navigationView.getMenu();
        MenuItem menuItem = menu.getItem(0);
        menuItem.setChecked(true);

        // The badge is the notifications item's action view and must be set before
        // updateNotificationBadge runs, just below.
        notificationBadge = (TextView) menu.findItem(R.id.notifications).getActionView();
        notificationBadge.setGravity(Gravity.CENTER_VERTICAL);
        notificationBadge.setTypeface(null, Typeface.BOLD);
        notificationBadge.setTextColor(getResources().getColor(R.color.err_dark));
        notificationBadge.setCompoundDrawablesWithIntrinsicBounds(R.drawable.unread_msg_lbmin, 0, 0, 0);
        notificationBadge.setCompoundDrawablePadding(15);
        updateNotificationBadge();

        toolbar.inflateMenu(R.menu.toolbar_menu);
        setSupportActionBar(toolbar);
        String _actClassNm = this.getClass().getSimpleName();
        String titleTxt = "";
        switch (_actClassNm) {
            case "BookingActivity":
                titleTxt = getString(R.string.bookacab);
                break;
            case "BookingpackageActivity":
                titleTxt = getString(R.string.bookacab_pkg);
                break;
            case "TripqueueActivity":
                titleTxt = getString(R.string.current_trips);
                break;
            case "BookingouterActivity":
                titleTxt = getString(R.string.bookacab_otr);
                break;
            case "TriphistoryActivity":
                titleTxt = getString(R.string.trip_history);
                break;
            case "RewardActivity":
                titleTxt = getString(R.string.reward);
                break;
            case "NotificationActivity":
                titleTxt = getString(R.string.notifications);
                break;
            case "WalletActivity":
                titleTxt = getString(R.string.wallet);
                break;
            case "ProfileActivity":
                titleTxt = getString(R.string.profile);
                break;
            case "FavlocationActivity":
                titleTxt = getString(R.string.fav_location);
                break;
            case "AboutusActivity":
                titleTxt = getString(R.string.about_us);
                break;
        }
        if (!titleTxt.equals("")) {
            setTitle(Html.fromHtml(titleTxt));
        } else {
            toolbar.setLogo(R.drawable.site_logo);
        }

        String loginName = prefs.getValue("name");
        View headerView = navigationView.getHeaderView(0);
        TextView crUserNameTV = (TextView) headerView.findViewById(R.id.mainMenuLine1);
        crUserNameTV.setText(loginName);

        FancyButton crLanguagePickerView = (FancyButton) headerView.findViewById(R.id.languagePickeronHdr);
        String selected_app_language = prefs.getPreferences(this).getString("selected_app_language", "");
        if (selected_app_language.equals("ta")) {
            crLanguagePickerView.setText("English");
            crLanguagePickerView.setTag("en");
        } else {
            crLanguagePickerView.setText("தமிழ்");
            crLanguagePickerView.setTag("ta");
        }
        crLanguagePickerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The terms fetch time goes back to its early default and the cached category list
                // is emptied; an outer screen reloads as the booking screen.
                prefs.saveValue("selected_app_language", v.getTag().toString());
                prefs.saveValue("boundary_terms_prefetchedtime", "2000/01/01 00:00");
                prefs.saveValue("all_vehicle_category", "");
                int _centralbtn = currentMenuId;
                if(currentMenuId == R.id.booking_outer)
                    _centralbtn = R.id.booking;
                loadActivityData("reload", _centralbtn, null, BaseActivity.this, null);
            }
        });


        final DrawerLayout drawerLayout = baseView;
        ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
        drawerLayout.addDrawerListener(actionBarDrawerToggle);
        actionBarDrawerToggle.syncState();
    }

    /**
     * Makes sure the tariff settings and data are stored, fetching them once with
     * getTariffCalcPreData when either is empty, and then shows the fare. outer_get_distdur fills
     * the outer page through populateOuterFareDetails; any other action opens showFareEstimate
     * with no tariffDetail. distanceInfo is captured when the call starts, so the fare uses that
     * distance even if it changes in the meantime.
     */
    public void fetchTariffs(final Context context, final String action, final HashMap<String, String> extras) {
        final TaxiApplication app = new TaxiApplication();
        final String[] finalDistanceSet = distanceInfo;
        final PreferenceStore prefs = new PreferenceStore(context);
        SharedPreferences profilePreferences = prefs.getPreferences(context);
        String tarif_settings = profilePreferences.getString("all_tariff_settings", "");
        String tariff_data = profilePreferences.getString("all_tariff_data", "");


        if (tarif_settings.equals("") || tariff_data.equals("")) {
            Response.Listener<String> onSuccess = new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    app.hideProgress(context);
                    try {
                        PreferenceStore preferenceStore = new PreferenceStore(context);
                        JSONObject jsonObject = new JSONObject(response);
                        JSONObject tariffData = new JSONObject(jsonObject.getString("data"));
                        preferenceStore.saveValue("all_tariff_settings", tariffData.getString("tariff_settings"));
                        Log.d("IPIOPI", tariffData.getString("tarif_data") + "_");
                        preferenceStore.saveValue("all_tariff_data", tariffData.getString("tarif_data"));

                        if (action.equals("outer_get_distdur")) {
                            populateOuterFareDetails(finalDistanceSet, cachedValues, destinationDistance, action, context, extras);
                        } else {
                            showFareEstimate(finalDistanceSet, cachedValues, destinationDistance, action, context, extras, null);
                        }

                    } catch (JSONException e) {
                        Toast.makeText(context, context.getString(R.string.unabletoprocess_retry), Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                    }
                }
            };
            Response.ErrorListener onError = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    app.hideProgress(context);
                    Toast.makeText(context, context.getString(R.string.unabletoprocess_retry), Toast.LENGTH_LONG).show();
                }
            };

            Map<String, String> postData = new HashMap<>();
            postData.put("requestFor", "");

            app.showProgress(context, false);
            ApiClient.sendRequest(null, context, "getTariffCalcPreData", postData, onSuccess, onError);
        } else {
            if (action.equals("outer_get_distdur")) {
                populateOuterFareDetails(finalDistanceSet, cachedValues, destinationDistance, action, context, extras);
            } else {
                showFareEstimate(finalDistanceSet, cachedValues, destinationDistance, action, context, extras, null);
            }
        }
    }

    /**
     * Fills the year spinner from the loop's fixed first year up to the current year, and the
     * month spinner with names in the current language. Stored positions are restored; without
     * them, the latest year and the current month are selected and saved. Choosing a different
     * year or month records the change time and reloads the screen. A callback for the restored
     * selection finds it unchanged and reloads nothing.
     */
    public void setupPeriodSpinners(Spinner _year, Spinner _month, Context _context, int _activityId) {
        final Context context = _context;
        final int activityId = _activityId;
        SharedPreferences sharedPreferences = new PreferenceStore(context).getPreferences(_context);
        String previousYear = "0";
        ArrayList<String> yearRange = new ArrayList<String>();
        Calendar calendar = Calendar.getInstance();
        int mYear = calendar.get(Calendar.YEAR);
        for (int i = 2018; i <= mYear; i++) {
            yearRange.add(i + "");
            previousYear = i + "";
        }

        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, yearRange);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        _year.setAdapter(arrayAdapter);
        String selPeriodYearPos = sharedPreferences.getString("sel_period_year_pos", "");
        if (!selPeriodYearPos.equals("")) {
            _year.setSelection(Integer.parseInt(selPeriodYearPos), true);
        } else {
            int spinnerPosition = arrayAdapter.getPosition(previousYear);
            _year.setSelection(spinnerPosition, true);
            PreferenceStore prefs = new PreferenceStore(context);
            prefs.saveValue("sel_period_year", previousYear);
            prefs.saveValue("sel_period_year_pos", spinnerPosition + "");
        }

        Map<String, String[]> monthsData = new HashMap<>();
        String[] monthVal_En = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jly", "Aug", "Sep", "Oct", "Nov", "Dec"};
        String[] monthVal_Ta = {"ஜன", "பிப்", "மார்", "ஏப்", "மே", "ஜூன்", "ஜூலை", "ஆக", "செப்", "அக்", "நவ", "டிச"};
        monthsData.put("en", monthVal_En);
        monthsData.put("ta", monthVal_Ta);

        // languageCode must be "en" or "ta", the only keys in monthsData.
        String[] monthNames = monthsData.get(languageCode);

        ArrayAdapter<String> monthArrayAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, monthNames);
        monthArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        _month.setAdapter(monthArrayAdapter);
        String selPeriodMonthPos = sharedPreferences.getString("sel_period_month_pos", "");
        if (!selPeriodMonthPos.equals("")) {
            _month.setSelection(Integer.parseInt(selPeriodMonthPos), true);
        } else {
            PreferenceStore prefs = new PreferenceStore(context);
            calendar = Calendar.getInstance();
            int mMonth = calendar.get(Calendar.MONTH);
            int spinnerPosition = mMonth;
            _month.setSelection(spinnerPosition, true);
            prefs.saveValue("sel_period_month_pos", spinnerPosition + "");
        }

        _year.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                saveFilterTimestamp();
                String prevYrSelected = new  PreferenceStore(context).getPreferences(context).getString("sel_period_year", "");
                String item = parent.getItemAtPosition(position).toString();
                prefs.saveValue("sel_period_year", item);
                prefs.saveValue("sel_period_year_pos", position + "");
                if (!prevYrSelected.equals(item) && !item.equals("")) {
                    loadActivityData("reload", activityId, null, null, null);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        _month.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                saveFilterTimestamp();
                String prevMtSelected = new  PreferenceStore(context).getPreferences(context).getString("sel_period_month_pos", "");
                String item = parent.getItemAtPosition(position).toString();
                prefs.saveValue("sel_period_month_pos", position + "");
                if (!prevMtSelected.equals(position + "") && !item.equals("")) {
                    loadActivityData("reload", activityId, null, null, null);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    public void showFollowupNumber(String followupNumber) {
        bookingParams.put("booking_followupnumber", followupNumber);
        // Puts a space after every five characters for display, so "1234567890" shows as "12345
        // 67890 ". An empty number hides the row.
        this.followupNumberView.setText(followupNumber.replaceAll(".....", "$0 "));
        this.followupNumberLayout.setVisibility((followupNumber.equals("") ? View.GONE : View.VISIBLE));
    }

    /**
     * Recomputes the popup fare only when both a model and a distance are chosen, since position 0
     * is the prompt; otherwise both results show "--". The terms are refreshed in either case.
     */
    public void updateTripFare(final Context context, final View view, final HashMap<Integer, String> categoryIds) {
        Spinner vehicleCategories = (Spinner) view.findViewById(R.id.vehmodels_spinner);
        Spinner travelDistance = (Spinner) view.findViewById(R.id.distance_spinner);
        TextView freeHoursVal = (TextView) view.findViewById(R.id.freeHoursVal);
        TextView tripAmtVal = (TextView) view.findViewById(R.id.tripAmtVal);
        TextView splDiscountNote = (TextView) view.findViewById(R.id.splDiscountNote);

        int cycategoryIdPos = vehicleCategories.getSelectedItemPosition();
        int cydistancePos = travelDistance.getSelectedItemPosition();
        splDiscountNote.setVisibility(View.GONE);
        if (cycategoryIdPos != 0 && cydistancePos != 0) {
            SharedPreferences sharedPreferences = new PreferenceStore(context).getPreferences(context);
            computeFare(context, view, categoryIds, sharedPreferences.getString("all_tariff_data", ""));
        } else {
            freeHoursVal.setText("--");
            tripAmtVal.setText("--");
        }
        updateTariffTerms(context, view, categoryIds);
    }

    /**
     * Computes the popup's fare and free time from all_tariff_data[branch id][category id][local
     * or outer_package]. Local uses the day/nit and AC choice; outer always uses the dayac
     * figures. The fare is min_amt, plus (distance − min_km) × rate beyond the minimum, minus
     * flat_discount. For example, min_km 4, min_amt 100, rate 15, 10 km and discount 20 give 100 +
     * 6 × 15 − 20 = 170. Distance bands may replace the rate (all) and min_amt (up_and_down).
     */
    public void computeFare(final Context context, final View parentView, final HashMap<Integer, String> categoryIds, String tariff_data) {
        final TaxiApplication app = new TaxiApplication();
        if (tariff_data.equals("")) {
            SharedPreferences sharedPreferences = new PreferenceStore(context).getPreferences(context);
            tariff_data = sharedPreferences.getString("all_tariff_data", "");
        }

        boolean isTariffLocal = true;
        String tariffStruct = "local";
        isTariffLocal = ((RadioButton) parentView.findViewById(R.id.tariffStruct_local)).isChecked();
        tariffStruct = (isTariffLocal ? "local" : "outer_package");


        Spinner vehicleCategories = (Spinner) parentView.findViewById(R.id.vehmodels_spinner);
        Spinner boundaries = (Spinner) parentView.findViewById(R.id.branchesSpiner);
        Spinner travelDistance = (Spinner) parentView.findViewById(R.id.distance_spinner);
        TextView crFreeHoursVal = (TextView) parentView.findViewById(R.id.freeHoursVal);
        TextView crTripAmountVal = (TextView) parentView.findViewById(R.id.tripAmtVal);
        TextView splDiscountNote = (TextView) parentView.findViewById(R.id.splDiscountNote);

        int cyVechileCatPos = vehicleCategories.getSelectedItemPosition();
        int cyDistancePos = travelDistance.getSelectedItemPosition();
        int cyBoundaryPos = boundaries.getSelectedItemPosition();
        String cyCategoryId = categoryIds.get(cyVechileCatPos);
        // The distance is the text before the first space of the spinner item, e.g. 2.5 from "2.5
        // - kms".
        float cyDistanceVal = Float.parseFloat(travelDistance.getSelectedItem().toString().split(" ")[0]);
        String cyboundIdCode = boundaries.getTag(R.id.spinnerValueBasedIds).toString().split(",")[cyBoundaryPos];

        try {
            JSONObject allTariffData = new JSONObject(tariff_data);
            JSONObject tripTypes = new JSONObject(allTariffData.getString(cyboundIdCode));
            JSONObject tripSubTypes = new JSONObject(tripTypes.getString(cyCategoryId));
            JSONObject tariffDetails = new JSONObject(tripSubTypes.getString(tariffStruct));

            String acSign = "ac";
            String det_nit = "day";
            if (isTariffLocal) {
                SwitchCompat isAC = (SwitchCompat) parentView.findViewById(R.id.radio_ac);
                RadioButton isNightHours = (RadioButton) parentView.findViewById(R.id.radio_nit);
                acSign = (isAC.isChecked() ? "ac" : "");
                det_nit = (isNightHours.isChecked() ? "nit" : "day");
            }
            float min_km = Float.parseFloat(tariffDetails.getString((det_nit + acSign) + "_min_km"));
            float min_amt = Float.parseFloat(tariffDetails.getString((det_nit + acSign) + "_min_amt"));
            float chargePerKm = Float.parseFloat(tariffDetails.getString((det_nit + acSign) + "_additional_per_km"));

            if (!tariffDetails.getString("kmbskmamt_struct").equals("null") && !tariffDetails.getString("kmbskmamt_struct").equals("")) {
                String _kmbskmamt_struct = tariffDetails.getString("kmbskmamt_struct").replaceAll("\\\\", "").replaceAll("^\"+|\"+$", "");
                JSONObject kmbs_per_km = new JSONObject(_kmbskmamt_struct);
                if (kmbs_per_km.has("all")) {
                    JSONObject rangeVal = new JSONObject(kmbs_per_km.getString("all"));
                    for (int i = 0; i < rangeVal.names().length(); i++) {
                        try {
                            String name = rangeVal.names().getString(i);
                            String value = rangeVal.get(rangeVal.names().getString(i)).toString();
                            String[] numbers = name.split("_");
                            if (cyDistanceVal >= Float.parseFloat(numbers[0]) && cyDistanceVal <= Float.parseFloat(numbers[1])) {
                                chargePerKm = Float.parseFloat(value);
                                break;
                            }
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }

            if (!tariffDetails.getString("kmbsminamtbkup_struct").equals("null") && !tariffDetails.getString("kmbsminamtbkup_struct").equals("")) {
                String _kmbsmnamt_struct = tariffDetails.getString("kmbsminamtbkup_struct").replaceAll("\\\\", "").replaceAll("^\"+|\"+$", "");

                JSONObject kmbs_min_amt = new JSONObject(_kmbsmnamt_struct);
                if (kmbs_min_amt.has("up_and_down")) {
                    JSONObject rangeVal = new JSONObject(kmbs_min_amt.getString("up_and_down"));
                    for (int i = 0; i < rangeVal.names().length(); i++) {
                        try {
                            String name = rangeVal.names().getString(i);
                            String value = rangeVal.get(rangeVal.names().getString(i)).toString();
                            String[] numbers = name.split("_");
                            if (cyDistanceVal >= Float.parseFloat(numbers[0]) && cyDistanceVal <= Float.parseFloat(numbers[1])) {
                                min_amt = Float.parseFloat(value);
                                break;
                            }
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }

            float tripAmountVal = min_amt;
            if (cyDistanceVal > min_km) {
                tripAmountVal = min_amt + ((cyDistanceVal - min_km) * chargePerKm);
            }
            int flat_discount = Integer.parseInt(tariffDetails.getString("flat_discount"));
            tripAmountVal = tripAmountVal - flat_discount;

            JSONObject tariffSettings = app.getTariffSettings(context);

            //Calculating Trip Duration
            String freeHoursValTxt = "-- Hrs";

            String double_asterisk = "** ";
            if (flat_discount > 0) {
                splDiscountNote.setVisibility(View.VISIBLE);
                splDiscountNote.setText(double_asterisk + context.getString(R.string.spl_discount_amount_note, app.formatCurrency(String.valueOf(flat_discount), "in", true, 2)));
            } else {
                splDiscountNote.setVisibility(View.GONE);
                double_asterisk = "";
            }
            // Local trips show the configured free waiting minutes. Outer trips derive free hours
            // from tariff_hrly_extra_fare, whose keys are "min-max" km bands with hours as values.
            if (isTariffLocal) {
                freeHoursValTxt = tariffSettings.getString("freeWaitingTimeForLocal") + " Min";
            } else {
                String tariffHrlyExtraFare_Tx = tariffSettings.getString("tariff_hrly_extra_fare");
                JSONObject crTariffHrlyExtraFare = new JSONObject(tariffHrlyExtraFare_Tx);
                float tariffHrlyExtraFare = 0;
                // Keys are "min-max" km ranges; open-ended ranges add extra time beyond min + 5 km
                Iterator<String> keyList = crTariffHrlyExtraFare.keys();
                while (keyList.hasNext()) {
                    String currentKey = keyList.next();
                    try {
                        String[] tulpRange = currentKey.split("-");
                        // A band with no upper bound, or an upper bound of 500 or more, is
                        // open-ended. For example, band "300" worth 8 hours at 400 km gives 480 +
                        // 0.1 × (400 − 305) × 60 = 1050 minutes, shown as about 17.5 Hrs.
                        if ((tulpRange.length == 1) || Float.parseFloat(tulpRange[1]) >= 500) {
                            tulpRange = (tulpRange[0] + "-9999999").split("-");
                        }
                        String _crKMInMins = crTariffHrlyExtraFare.getString(currentKey);
                        if ((Float.parseFloat(String.valueOf(cyDistanceVal)) >= Float.parseFloat(tulpRange[0]) && Float.parseFloat(String.valueOf(cyDistanceVal)) <= Float.parseFloat(tulpRange[1]))
                                || (Float.parseFloat(String.valueOf(tulpRange[1])) > 999999 && Float.parseFloat(String.valueOf(cyDistanceVal)) > Float.parseFloat(tulpRange[0]))) {
                            tariffHrlyExtraFare = Float.parseFloat(_crKMInMins) * 60F;
                            if (Float.parseFloat(String.valueOf(tulpRange[1])) > 999999) {
                                if ((Float.parseFloat(String.valueOf(cyDistanceVal)) > Float.parseFloat(tulpRange[0]))) {
                                    tariffHrlyExtraFare += (Float.parseFloat(String.valueOf(cyDistanceVal)) - (Float.parseFloat(tulpRange[0]) + 5)) > 0 ? (Float.parseFloat("0.1") * (Float.parseFloat(String.valueOf(cyDistanceVal)) - (Float.parseFloat(tulpRange[0]) + 5))) * 60F : 0;
                                }
                            }
                            break;
                        }
                    } catch (JSONException ex) {
                        continue;
                    }
                }
                float freeHours = tariffHrlyExtraFare;
                freeHours = (freeHours / 60);
                freeHoursValTxt = (freeHours) + " Hrs";
            }
            String trp_amt = String.valueOf(tripAmountVal);
            crTripAmountVal.setText(double_asterisk + app.formatCurrency(trp_amt, "in", true, 2));
            crFreeHoursVal.setText(freeHoursValTxt);

        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }
}
