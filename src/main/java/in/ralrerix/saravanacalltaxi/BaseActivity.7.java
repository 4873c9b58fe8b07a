package in.ralrerix.saravanacalltaxi;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.navigation.NavigationView;
import com.razorpay.PaymentResultListener;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseActivity
extends BookingActivity2
implements NavigationView.OnNavigationItemSelectedListener,
PaymentResultListener {
    static AlertDialog alertDialog;
    static HashMap<String, String> bookingParams;
    static String[] cachedValues;
    static Map<Integer, String> idToLabel;

    static {
        BaseActivity.bookingParams = new HashMap();
        BaseActivity.idToLabel = new HashMap<Integer, String>();
        BaseActivity.cachedValues = new String[2];
    }

    int estimatedDuration;
    int estimatedDistance;
    private String currentTag;
    String[] bookingStatusFilters;
    int filterIndex;
    public static int currentMenuId;
    public static String activeBranchId = "0";
    public static String activeTariffId = "0";
    public boolean hasPendingChange;
    String defaultDateTime;
    public int defaultBranchId;
    PreferenceStore prefs;
    Typeface typeface;

    public BaseActivity() {
        this.bookingStatusFilters = new String[]{"all", "closed", "cancelled"};
        this.filterIndex = 0;
        this.defaultDateTime = "2000/01/01 00:00";
        this.defaultBranchId = 0;
    }

    public void submitBooking(Context context) {
        TaxiApplication taxiApplication = new TaxiApplication();

        View view = ((Activity) context).getWindow().getDecorView().findViewById(android.R.id.content);
        final TextView pageName = view.findViewById(in.ralrerix.saravanacalltaxi.R.id.bookingPageName);
        final Button saveBooking = view.findViewById(in.ralrerix.saravanacalltaxi.R.id.saveBooking);
        TextView requestedDateTimeHdn = view.findViewById(in.ralrerix.saravanacalltaxi.R.id.bookingRequestedDateTimeHdn);
        saveBooking.setEnabled(false);

        String requestFor;
        String requestedDateTime = requestedDateTimeHdn.getText().toString();
        if (requestedDateTime.equals("")) requestFor = "now";
        else requestFor = "later";

        final PreferenceStore prefs = new PreferenceStore(context);

        if (requestFor.equals("now")) {
            int delay = Integer.parseInt(prefs.getSetting("currentBookingDelayTime"));
            long nowTime = Calendar.getInstance().getTimeInMillis();
            Date afterAdded = new Date(nowTime + (delay * 60 * 1000));
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            requestedDateTime = dateFormat.format(afterAdded);
        }

        Response.Listener bookingResponseListener = new BookingResponseListener(this, taxiApplication, context, saveBooking, prefs);

        Response.ErrorListener errorListener= new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                taxiApplication.hideProgressDialog(context);
                Toast.makeText(context, context.getString(in.ralrerix.saravanacalltaxi.R.string.unabletoprocess_retry), Toast.LENGTH_LONG).show();
            }
        };

        PreferenceStore preferenceStore = new PreferenceStore(context);
        SharedPreferences settings = preferenceStore.getSharedPreferences(context);
        int input = settings.getInt("yen_main",0);

        String primaryMobile = preferenceStore.getUserData("primary_mobile");
        Map<String, String> params = new HashMap<String, String>();

        params.put("followup_mobile", (!bookingParams.get("booking_followupnumber").equals("")) ? bookingParams.get("booking_followupnumber") : primaryMobile);
        params.put("requested_pickup_time", requestedDateTime);
        params.put("customers_id", String.valueOf(input));
        params.put("app_booking_fromplace_place", bookingParams.get("bk_from_place"));
        params.put("app_booking_fromplace_latlong", bookingParams.get("bk_from_latlng"));
        params.put("app_booking_toplace_place", bookingParams.get("bk_to_place"));
        params.put("app_booking_toplace_latlong", bookingParams.get("bk_to_latlng"));

        if (pageName.getText().toString().equals("local_booking")) {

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
            if (!pageName.getText().toString().equals("local_package")) {

                prifId = bookingParams.get("selPrifRfId");
                params.put("vehiclemodel_id_preffered", prifId);

            } else { // Category Prefer

                prifId= bookingParams.get("selPrifRfId");
                params.put("vehiclecategory_id_preffered", prifId);
            }
        }

        String tariffType = "";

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

        String[] zoneLetter = taxiApplication.getZoneCode(bookingParams.get("bk_from_latlng"), bookingParams.get("bk_to_latlng"), context, false, bookingParams.get("trip_branch"), bookingParams.get("tempCategorySel")).split(",");
        String zoneCode = zoneLetter[0]+"-"+zoneLetter[1];

        String ac = "{";
        if(tariffType.equals("outer_package")){
            ac = "{\"ac\":true,";
        }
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

        taxiApplication.showProgressDialog(context, false);
        ApiClient.sendRequest(null, context, "tripBooking", params, bookingResponseListener, errorListener);
    }

    public void sendCustomerOtp(final View layout, final int fromActivity, final String mode, final Context context) {

        final TaxiApplication taxiApplication = new TaxiApplication();
        final BaseActivity bookingActivityClass = new BookingActivity();

        final EditText mobileNoTxt = (EditText) layout.findViewById(in.ralrerix.saravanacalltaxi.R.id.profileEditMobile);
        final EditText otpNoTxt = (EditText) layout.findViewById(in.ralrerix.saravanacalltaxi.R.id.profileEditOTP);

        Response.Listener<String> strReq = new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                taxiApplication.hideProgressDialog(context);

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


                        defaultDateTime = String.valueOf(new Date());
                        Toast.makeText(context, getString(in.ralrerix.saravanacalltaxi.R.string.otp_sent_successfully), Toast.LENGTH_SHORT).show();
                        alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setVisibility(View.VISIBLE);

                    } else {
                        Log.d("messgmessg", message);
                        String transMessage = taxiApplication.translateMessage(context, message);
                        bookingActivityClass.showSnackbar(layout, "common_error",context, transMessage, null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                    String errorMsg = context.getString(in.ralrerix.saravanacalltaxi.R.string.unexptederrorretry);
                    bookingActivityClass.showSnackbar(layout, "common_error",context, errorMsg, null);
                }
            }
        };


        Response.ErrorListener errorListener= new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                taxiApplication.hideProgressDialog(context);
                Toast.makeText(context, context.getString(in.ralrerix.saravanacalltaxi.R.string.unabletoprocess_retry), Toast.LENGTH_LONG).show();
            }
        };

        Map<String, String> params = new HashMap<String, String>();
        params.put("mobile", mobileNoTxt.getText().toString());
        int randomPIN = taxiApplication.generateRandomId();
        params.put("otp", randomPIN+"");
        filterIndex = randomPIN;

        params.put("otpFor", "customer_mob_change");

        taxiApplication.showProgressDialog(context,false);
        ApiClient.sendRequest(null, context, "regOrModfCustSendOTP", params, strReq, errorListener);
    }

    public void openBookLater(Context context) {
        View view = ((Activity) context).getWindow().getDecorView().findViewById(android.R.id.content);
        PreferenceStore preferenceStore = new PreferenceStore(context);
        preferenceStore.saveValue("all_vehicle_category","");
        Intent intent = new Intent(context, BookingouterActivity.class);

        Bundle bundle = new Bundle();
        bundle.putInt("fromActivity", in.ralrerix.saravanacalltaxi.R.id.booking);
        bundle.putString("requestFor", "book_later");
        TextView dateTimeDstVw = view.findViewById(in.ralrerix.saravanacalltaxi.R.id.bookingRequestedDateTimeHdn);
        bookingParams.put("request_pickup_time",dateTimeDstVw.getText().toString());
        bundle.putString("postData",new JSONObject(bookingParams).toString());


        intent.putExtras(bundle);
        context.startActivity(intent);

        finish();

    }

    public void routeToBooking(Context context) {
        if (bookingParams.get("bk_from_place").equals("Map pointed location")) {
            fetchFormattedAddress("sentToOuterBooking", "", context, "", "");
        } else {
            openBookLater(context);
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        TaxiApplication taxiApplication = new  TaxiApplication();
        if (id == in.ralrerix.saravanacalltaxi.R.id.logout) {
            logout(this);
        } else if (id == in.ralrerix.saravanacalltaxi.R.id.share) {

            String packageName = getPackageName();
            try {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_SUBJECT,  getString(in.ralrerix.saravanacalltaxi.R.string.app_name));
                String shareMessage= "\nLet me recommend you this application of ";
                shareMessage += getString(in.ralrerix.saravanacalltaxi.R.string.app_name)+" \n\n";
                shareMessage += "Android : https://play.google.com/store/apps/details?id="+packageName+" \n\n";
                shareMessage += "iPhone : https://apps.example/app/id0000000000";
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(Intent.createChooser(shareIntent, "Choose one"));
            } catch(Exception e) {
            }

        } else {
            loadActivityData("reload",id,null, null, null);
        }

        DrawerLayout drawer = findViewById(in.ralrerix.saravanacalltaxi.R.id.activity_container);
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
        if (Integer.parseInt(branchId) == 0) {
            branchId = defaultBranchId+"";
        }


        final String branchIdStr = branchId;

        Response.Listener<String> strReq = new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                taxiApplication.hideProgressDialog(context);

                try {
                    JSONObject jObj = new JSONObject(response);
                    String status = jObj.getString("status");
                    String message = jObj.getString("message");

                    if (status.equals("success")) {


                        View view = ((Activity) context).getWindow().getDecorView().findViewById(android.R.id.content);
                        PreferenceStore preferenceStore = new PreferenceStore(context);
                        preferenceStore.saveValue("all_vehicle_category", "");
                        bookingParams.put("outerTempModel","0");
                        bookingParams.put("branchId",branchIdStr);
                        bookingParams.put("pkgtype",packageType);
                        Intent intent = new Intent(context, BookingpackageActivity.class);

                        Bundle bundle = new Bundle();
                        bundle.putInt("fromActivity", in.ralrerix.saravanacalltaxi.R.id.booking);
                        bundle.putString("requestFor", "book_later");
                        TextView dateTimeDstVw = view.findViewById(in.ralrerix.saravanacalltaxi.R.id.bookingRequestedDateTimeHdn);
                        bookingParams.put("request_pickup_time", dateTimeDstVw.getText().toString());
                        bundle.putString("postData", new JSONObject(bookingParams).toString());
                        bundle.putString("tariffData",jObj.getString("data"));

                        intent.putExtras(bundle);
                        context.startActivity(intent);

                        finish();
                    }

                } catch (JSONException e) {
                    Toast.makeText(context, context.getString(in.ralrerix.saravanacalltaxi.R.string.unabletoprocess_retry), Toast.LENGTH_LONG).show();

                    e.printStackTrace();
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                taxiApplication.hideProgressDialog(context);
                Toast.makeText(context, context.getString(in.ralrerix.saravanacalltaxi.R.string.unabletoprocess_retry), Toast.LENGTH_LONG).show();
            }
        };

        Boolean canBooking = false;

        if (Integer.parseInt(branchIdStr) > 0) {
            String[] fromLatLng = bookingParams.get("bk_from_latlng").split(",");
            canBooking = taxiApplication.isInsideBoundary("boundary_a", new LatLng(Double.parseDouble(fromLatLng[0]), Double.parseDouble(fromLatLng[1])), context, branchIdStr);
        }
        if (canBooking) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("branchid", branchIdStr);
            params.put("pkgtype", packageType);
            taxiApplication.showProgressDialog(context, false);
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

    public void saveFilterTimestamp() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        String dtString = sdf.format(new Date());
        prefs.saveValue("period_filter_selected_at", dtString);
    }

    public void updateTariffTerms(Context context, View view, HashMap<Integer, String> vehicleModelsArray) {

        TextView termsofcharges =  view.findViewById(R.id.termsofcharges);
        RadioButton tariffStruct_local = (RadioButton)  view.findViewById(R.id.tariffStruct_local);

        String termsOfChargesText = "";

        PreferenceStore preferenceStore = new PreferenceStore(context);
        SharedPreferences settings = preferenceStore.getSharedPreferences(context);

        boolean localTariff = tariffStruct_local.isChecked();

        String key = localTariff ? "terms_local" : "terms_outer";

        // get selected branch
        String selectedBranch ="";
        final Spinner branchesSpiner = (Spinner) view.findViewById(R.id.branchesSpiner);
        int branchSpinnerSelIndex = branchesSpiner.getSelectedItemPosition();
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

    public void closeBottomError(View view) {
        View parentView = (View) view.getParent();
        RelativeLayout pageBottomErrorLayout = (RelativeLayout) parentView.findViewById(R.id.pageBottomErrorLayout);
        pageBottomErrorLayout.setVisibility(View.GONE);
    }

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
            broadCast = "in.ralrerix.satdriver.broadCastFor_" + dialogOptions.get("broadcast");
        }

        TextView customTitle = new TextView(context);
        customTitle.setText(dialogTitle);

        customTitle.setBackgroundColor(context.getResources().getColor(in.ralrerix.saravanacalltaxi.R.color.colorButtonNormal));
        customTitle.setPadding(25, 50, 10, 30);

        customTitle.setGravity(17);
        customTitle.setTextColor(context.getResources().getColor(in.ralrerix.saravanacalltaxi.R.color.textWhite));
        customTitle.setTextSize(16);

        builder.setCustomTitle(customTitle);

        final String finalBroadCast = broadCast;

        String positive = String.valueOf(buttons.get("positive"));
        String negative = String.valueOf(buttons.get("negative"));
        String neutral = String.valueOf(buttons.get("neutral"));
        String disable = String.valueOf(buttons.get("disable"));
        String hide = String.valueOf(buttons.get("hide"));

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
                alertDialog.show();
            } catch(Exception e) {

            }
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
}
