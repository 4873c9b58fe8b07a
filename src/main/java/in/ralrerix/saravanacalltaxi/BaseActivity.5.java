package in.ralrerix.saravanacalltaxi;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.navigation.NavigationView;
import com.razorpay.PaymentResultListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseActivity extends BookingActivity2
        implements NavigationView.OnNavigationItemSelectedListener, PaymentResultListener {

    /**
     * These fields are static, so every instance, including ones created with new, shares the same
     * booking cache and last message.
     */
    static HashMap<String, String> bookingCache = new HashMap<>();
    static String lastBookingMessage = "";
    public static String activeBranchId = "0";
    public String notificationSuffix;
    private String pendingTripType;
    int estimatedDistance;
    int estimatedDuration;
    LinearLayout emptyStateLayout;
    String[] filterLabels = new String[]{"All", "Completed", "Cancelled"};
    private String currentTag;
    TextView titleView;
    String filterText = "";
    String defaultDateTime = "2000/01/01 00:00";
    int filterIndex = 0;

    /**
     * The "terms_local" template from preferences is combined with the current view state and
     * rendered as HTML.
     */
    public void showTermsOfCharges(Context context, View cache, HashMap<Integer, String> tripFareTypeKeys) {

        PreferenceStore bookingLargeDataPref = new PreferenceStore(context);
        SharedPreferences bookingLargeDataSPref = bookingLargeDataPref.getPreferences(context);

        String termsOfChargesStr = bookingLargeDataSPref.getString("terms_local", "");
        TextView termsOfCharges = (TextView) cache.findViewById(R.id.termsofcharges);

        String freewaitTxt = buildWaitingChargeNote(context, termsOfChargesStr, cache, tripFareTypeKeys);
        // The flags overload of fromHtml exists only from API 24. Older devices use the
        // one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            termsOfCharges.setText(Html.fromHtml(freewaitTxt, Html.FROM_HTML_MODE_COMPACT));
        } else {
            termsOfCharges.setText(Html.fromHtml(freewaitTxt));
        }
    }


    public boolean checkLocationPermission() {

        boolean checkState = true;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // The method returns false while the request is pending, so the caller has to act
            // again after the permission result.
            ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION);
            requestLocationPermission();
            return false;
        }

        return checkState;
    }


    public Map<String, String> validateBooking(Context contextTo, LatLng latLngFrom, LatLng latLngTo) {

        Map<String, String> continueResut = new HashMap<>();
        String errorMsgtxt = "";
        String fromBranchId = "";
        String toBranchId = "";

        TaxiApplication bookingCommon = new TaxiApplication();

        // All four keys are always present, so callers can call equals on any get() result without
        // a null check; processBookingLocation relies on this.
        continueResut.put("valid", "0");
        continueResut.put("error_msg", "");
        continueResut.put("trip_type", "");
        continueResut.put("branch", "");

        if (latLngFrom != null && latLngTo != null) {

            fromBranchId = findBranchForLocation(contextTo, latLngFrom);
            if (!fromBranchId.equals("-1")) {

                toBranchId = findBranchForLocation(contextTo, latLngTo);
                String bothBranchesCheck = toBranchId;
                // A trip needs at least one end inside a branch, and the drop must not be outside
                // India. A pickup of "-1" was already rejected above.
                if ((bothBranchesCheck.equals("0") && fromBranchId.equals("0")) || bothBranchesCheck.equals("-1")) {

                    errorMsgtxt = contextTo.getString(R.string.noservie_area_canbookbycall);
                } else {
                    errorMsgtxt = "";
                }

            } else {
                errorMsgtxt = contextTo.getString(R.string.noservie_area_canbookbycall);

            }
        } else {

            // When both points are missing, the pickup message wins.
            String errorMsgPoint = latLngFrom == null ? contextTo.getString(R.string.select_pickup_place) : contextTo.getString(R.string.select_drop_place);

            errorMsgtxt = errorMsgPoint;
            continueResut.put("valid", "0");
        }

        if (errorMsgtxt.equals("")) {
            // The pickup's branch is used when it has one, otherwise the drop's. For example, from
            // "0" and to "3" gives branch "3" with trip type "outer".
            String actBranch = (!fromBranchId.equals("0")) ? fromBranchId : toBranchId;
            // Both ends at "0" cannot reach here, so "local" means both ends lie in the same real
            // branch.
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


    public void showRemoveFollowupDialog(View customView, Context viewContext) {
        Map<String, String> alertOptions = new HashMap<>();
        alertOptions.put("negative", viewContext.getString(R.string.no));
        alertOptions.put("positive", viewContext.getString(R.string.yes));

        // The dialog body is inflated without a parent, and a plain text message is added to the
        // transparent container.
        View removeFrfDiagView = LayoutInflater.from(viewContext).inflate(R.layout.pop_empty, null);
        LinearLayout remFrfDiagContanr = (LinearLayout) removeFrfDiagView.findViewById(R.id.container_id);

        TextView diagMsgTxt = new TextView(viewContext);
        diagMsgTxt.setText(viewContext.getString(R.string.delete_followupand_continue_selfbooking));
        remFrfDiagContanr.setBackgroundColor(Color.TRANSPARENT);
        remFrfDiagContanr.addView(diagMsgTxt);

        showAlertDialog("removeFollowupNo", viewContext, viewContext.getString(R.string.bookforself), removeFrfDiagView, alertOptions, null, null, null);

    }

    /**
     * The result is in metres, from Location.distanceTo. The provider names do not affect it.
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


    public void populateBookingSpinners(Context context, View cache, View customView,
                                        HashMap<Integer, String> tripFareTypeKeys, String tripFareStructure) {

        RadioButton localTariff = (RadioButton) customView.findViewById(R.id.tariffStruct_local);
        RadioButton outerTariff = (RadioButton) customView.findViewById(R.id.tariffStruct_outer);

        TextView waitTimeTxtView = (TextView) cache.findViewById(R.id.freeTimeText);
        TextView distanceLable = (TextView) cache.findViewById(R.id.distnaceLable);
        LinearLayout filterLoutAc = (LinearLayout) cache.findViewById(R.id.nitAcforlocal);

        Spinner vehiclesModelSpinner = (Spinner) cache.findViewById(R.id.vehmodels_spinner);
        Spinner branchesSpiner = (Spinner) cache.findViewById(R.id.branchesSpiner);
        Spinner distanceSpinner = (Spinner) cache.findViewById(R.id.distance_spinner);

        boolean isTariffLocal = localTariff.isChecked();

        TextView termsOfChargesTxt = (TextView) cache.findViewById(R.id.termsofcharges);

        // Old terms text is cleared whenever the spinners are rebuilt.
        termsOfChargesTxt.setText("");

        PreferenceStore spinnerStoredPref = new PreferenceStore(context);

        // The branch spinner is filled only while it has no selection, which is -1 before any
        // adapter is set. Later calls leave it as it is.
        if (branchesSpiner.getSelectedItemPosition() == -1) {

            List<String> branchesList = new ArrayList<String>();
            int branchIndexToSelect = -1;
            String storedBranchList = spinnerStoredPref.getString("branch_data");

            LocationHelper locationHelper = new LocationHelper(context);
            Location currentSearchLocation = locationHelper.getLastLocation();
            // A last known location is required, since it is read without a null check.
            LatLng currentSearchLatLng = new LatLng(currentSearchLocation.getLatitude(), currentSearchLocation.getLongitude());
            String spinSiteId = findBranchForLocation(context, currentSearchLatLng);
            // "0" and "-1" parse to ints that are compared against branch ids, so a location
            // outside every branch usually selects nothing.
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
                        // Branch ids must be numeric strings. A NumberFormatException is not
                        // caught by the JSONException handler.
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
            // The trailing comma is dropped, so ids "1","3" give the tag "1,3", in the same order
            // as the names in the spinner.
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
                    // and takes no position.
                    count = count + 1;

                    // an entry that fails to parse is skipped, the count still advances
                    try {
                        String vehAc = jObject.getString(key);
                        JSONObject dataObJ = new JSONObject(vehAc);
                        vehiclesList.add(dataObJ.getString("name"));
                        tripFareTypeKeys.put(count, key);
                    } catch (JSONException e) {
                    }

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            waittimeTxtValue = context.getString(R.string.totalfreetime);
            distTxtValue = context.getString(R.string.distance_km_upnddown);

            // Outer trips hide the extra inputs that only apply to local trips.
            distnceOrWaitingHrVisi = View.GONE;
        } else {

            vehiclesList.add(context.getString(R.string.omni));
            vehiclesList.add(context.getString(R.string.sedan));
            vehiclesList.add(context.getString(R.string.hatchback));

            // These positions must follow the order of the adds above: omni maps to "1", sedan to
            // "3", hatchback to "2". The caller's map is filled in place and is not cleared here.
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
            // A step of 0.5 is exact in float, so this gives 37 entries, "2.0" through "20.0",
            // each followed by the kms string.
            for (float i = 2; i <= 20; i += 0.5) {
                distanceList.add(i + " - " + context.getString(R.string.kms));
            }
        } else {

            // Outer distances run from 20 to 2000 in steps of 10, which is 199 entries after the
            // placeholder.
            for (int i = 20; i <= 2000; i = i + 10) {
                distanceList.add(i + " - " + context.getString(R.string.kms));
            }
        }

        ArrayAdapter<String> distArrayAdapter = new ArrayAdapter<String>(context, R.layout.spinner_item, distanceList);
        distanceSpinner.setAdapter(distArrayAdapter);

    }

    public String processBookingLocation(Context context, LatLng latLng, String address) {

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

        // The point passed in fills exactly one end, chosen by address; the other end comes from
        // bookingCache.
        confirmFromLatLng = address.equals("from") ? latLng : confirmFromLatLng;
        confirmToLatLng = !address.equals("from") ? latLng : confirmToLatLng;

        if (address.equals("from")) {
            // Both "bk_to_latlng" and "bk_from_latlng" must exist in bookingCache, holding an
            // empty string when unset; a missing key makes get() return null here.
            if (!bookingCache.get("bk_to_latlng").equals("")) {
                String[] bookingFromStrArray = bookingCache.get("bk_to_latlng").split(",");
                // The cached value must be "lat,lng" with dot decimals, e.g. "13.05,80.25".
                confirmToLatLng = new LatLng(Double.parseDouble(bookingFromStrArray[0]), Double.parseDouble(bookingFromStrArray[1]));
            }
        } else {
            if (!bookingCache.get("bk_from_latlng").equals("")) {
                String[] bookingFromStrArray = bookingCache.get("bk_from_latlng").split(",");
                confirmFromLatLng = new LatLng(Double.parseDouble(bookingFromStrArray[0]), Double.parseDouble(bookingFromStrArray[1]));
            }
        }

        // With both ends known, the full pair is validated. Otherwise only the given point is
        // checked: "-1" means no service and "0" suggests an outer booking.
        if (confirmToLatLng != null && confirmFromLatLng != null) {
            Map<String, String> bookingValid = bookingCommons.validateBooking(context, confirmFromLatLng, confirmToLatLng);
            if (bookingValid.get("valid").equals("0")) {
                typeErrrorMsg = bookingValid.get("error_msg");
            } else {
                if (!bookingValid.get("branch").equals("")) {
                    // trip_branch changes only on a valid pair with a non-empty branch, so an
                    // earlier value survives otherwise.
                    bookingCache.put("trip_branch", bookingValid.get("branch"));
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
            // The message kind is chosen by comparing its text with the resource strings, so these
            // three strings must stay distinct.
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
                snackbar.q();
            }
            View errorDiagClose = activity.findViewById(R.id.CustErBoxClsicn);
            closeBottomError(errorDiagClose);
            paymentTypLout.setVisibility(View.VISIBLE);
            showTripFareBtn.setVisibility(View.VISIBLE);

        }
        // This holds the last result; an empty string means the location was accepted.
        lastBookingMessage = typeErrrorMsg;
        return typeErrrorMsg;
    }


    // Returns the id of the branch whose boundary holds the point, "0" when none does, "-1" when outside India
    public String findBranchForLocation(Context context, LatLng latLngData) {
        String foundId = "0";
        TaxiApplication bookingCommon = new TaxiApplication();
        PreferenceStore spinnerStoredPref = new PreferenceStore(context);
        String storedBranchList = spinnerStoredPref.getString("branch_data");
        try {
            JSONArray postDataArray = new JSONArray(storedBranchList);
            for (int i = 0; i < postDataArray.length(); i++) {
                try {
                    String branchdataString = postDataArray.getString(i);
                    JSONObject dataObj = new JSONObject(branchdataString);
                    // The first branch whose boundary contains the point wins, so array order
                    // settles overlapping boundaries.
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

        // The India check runs only when no branch matched, so a point inside a branch is never
        // "-1". Unreadable branch data also ends here.
        if (foundId.equals("0")) {
            boolean isInsideIndia = bookingCommon.isInsideBoundary("india", latLngData, context, "");
            if (!isInsideIndia) {
                foundId = "-1";
            }
        }

        return foundId;
    }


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

            // The object must have at least one key, because names() returns null for an empty
            // object.
            for (int i = 0; i < revealMessage.names().length(); i++) {
                try {
                    String msgKey = revealMessage.names().getString(i);
                    // Only the last character of the key decides visibility. "fare__1" is shown
                    // and "fare__0" is hidden. Keys must be non-empty, or substring(-1) throws.
                    int checkRemMaxLen = msgKey.length() - 1;
                    String secureKeyValue = msgKey.substring(checkRemMaxLen);
                    String[] fieldsExploder = msgKey.split("__");
                    if (!secureKeyValue.equals("0")) {

                        String msgValue = revealMessage.get(revealMessage.names().getString(i)).toString();
                        LayoutInflater dynamicReceivedMsgInfltr = getLayoutInflater();
                        View rcvSingleListView = dynamicReceivedMsgInfltr.inflate(R.layout.rcv_empty_singleview_group, null);

                        TextView msgKeyLableTxt = (TextView) rcvSingleListView.findViewById(R.id.rowLabel);
                        TextView msgValueTxt = (TextView) rcvSingleListView.findViewById(R.id.rowValue);

                        // The text before the first "__" is looked up as a string resource name.
                        // If no resource matches, the raw text is used as the label.
                        int messageKeyCodeVal = getResources().getIdentifier(fieldsExploder[0], "string", getPackageName());
                        if (messageKeyCodeVal > 0) {

                            msgKeyLableTxt.setText(String.valueOf(context.getString(messageKeyCodeVal)));
                        } else {
                            msgKeyLableTxt.setText(fieldsExploder[0]);
                        }

                        // A JSON null prints as "null", so it shows as "-" like an empty value.
                        if (msgValue.equals("") || msgValue.equals("null")) {
                            msgValue = "-";
                        }

                        boolean elementPreFormatted = false;
                        if (viewOptions != null) {
                            if (viewOptions.get(msgKey) != null) {
                                int customDisplayIndex = viewOptions.get(msgKey).toString().indexOf("custom_display");
                                if (customDisplayIndex != -1) {

                                    // An option such as "x custom_display-netbanking_data" gives
                                    // the action "netbanking_data", the text after the last
                                    // separator.
                                    String[] commandParts = viewOptions.get(msgKey).toString().split("custom_display-");
                                    LinearLayout msgValueNestedLayout = (LinearLayout) rcvSingleListView.findViewById(R.id.rowValueGroup);
                                    msgValueNestedLayout.removeAllViews();
                                    msgValueNestedLayout.setOrientation(LinearLayout.VERTICAL);
                                    String customAction = commandParts[commandParts.length - 1];
                                    // The row counts as formatted once the option is matched, so
                                    // an action with no case below leaves the value area empty.
                                    elementPreFormatted = true;
                                    switch (customAction) {

                                        case "netbanking_data":
                                            // A value like "A:1|B:2" becomes two lines, "A  :  1"
                                            // and "B  :  2". The pipe is escaped because split
                                            // takes a regex.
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
                                                // Margins are raw pixels, not dp.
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


    public String getCustomerCareNumber(Context context, String typeId) {

        String customerCare = "9000000001";

        PreferenceStore spinnerStoredPref = new PreferenceStore(context);
        String storedBranchList = spinnerStoredPref.getString("branch_data");
        boolean isFromBookingCall = false;
        if (typeId.equals("booking")) {

            isFromBookingCall = true;
        }

        try {

            // A booking call reads the booking number; any other typeId reads the complaint
            // number.
            String fetchKey = isFromBookingCall ? "booking_contact_no" : "customer_compliant_cont_no";
            JSONArray postDataArray = new JSONArray(storedBranchList);

            LocationHelper locationHelper = new LocationHelper(context);
            // A last known location is required here as well. A failure to parse the branch list
            // keeps the default number.
            Location currentSearchLocation = locationHelper.getLastLocation();
            LatLng currentSearchLatLng = new LatLng(currentSearchLocation.getLatitude(), currentSearchLocation.getLongitude());
            String spinSiteId = findBranchForLocation(context, currentSearchLatLng);
            // A location outside every branch falls back to branch "1". If that id is absent, the
            // default number is returned.
            if (spinSiteId.equals("0") || spinSiteId.equals("-1")) {
                spinSiteId = "1";
            }

            String locatedBranchId = "";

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


    public void fetchFormattedAddress(String action, String extra, Context context, String currentTrackEst, String tram) {

        TaxiApplication bookingCommon = new TaxiApplication();
        Response.Listener successListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                bookingCommon.hideProgress(context);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    JSONArray resultsJSONArray = new JSONArray(jsonObject.getString("results"));
                    // An empty results array throws here. The throw is caught above, and
                    // bk_from_place keeps its earlier value.
                    JSONObject fObj = resultsJSONArray.getJSONObject(0);
                    String fromPlace = fObj.getString("formatted_address");
                    fromPlace = bookingCommon.trimAddress(fromPlace);
                    // An address that trims to empty does not overwrite the cached place.
                    if (!fromPlace.equals("")) {
                        bookingCache.put("bk_from_place", fromPlace);
                        Log.d("KEPT_hidden", "AAA");
                    }

                } catch (JSONException e) {

                }

                // Success and error both go on with the same action, so the booking flow continues
                // even when geocoding fails. Only the cached place name differs.
                switch (action) {
                    case "sentToOuterBooking":
                        openBookLater(context);
                        break;
                    case "onOnBkngValidPre":
                        continueBooking(extra, context, currentTrackEst, tram, null);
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
                        continueBooking(extra, context, currentTrackEst, tram, null);
                        break;
                }

            }
        };


        // The pickup coordinates are read from the cache as "lat,lng" when the request is built.
        String requestURL = "https://maps.googleapis.com/maps/api/geocode/json?latlng=" + bookingCache.get("bk_from_latlng") + "&sensor=true&language=en&key=YOUR_GOOGLE_MAPS_API_KEY";
        HashMap bkparams = new HashMap();
        // The progress indicator appears before the request, and both listeners hide it.
        bookingCommon.showProgress(context, false);
        ApiClient.request(requestURL, context, "getAddressFromGoogle", bkparams, successListener, errorListener);

    }

}
