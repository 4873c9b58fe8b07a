package in.ralrerix.saravanacalltaxi;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import com.google.android.material.navigation.NavigationView;
import com.razorpay.PaymentResultListener;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import mehdi.sakout.fancybuttons.FancyButton;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen base that also takes navigation drawer selections and Razorpay payment results. It routes
 * popup confirmations through handleRequest.
 */
public class BaseActivity
        extends BookingActivity2
    implements NavigationView.OnNavigationItemSelectedListener, PaymentResultListener {

    /**
     * Static, so every instance of this class shares the same map.
     */
    static HashMap<String, String> sharedValues = new HashMap<>();
    static String[] pairValues = new String[2];
    static String[] otherPairValues = new String[2];
    static Map<Integer, String> idNames = new HashMap<>();
    TextView notificationBadge;
    /**
     * Filter keys used for the trip status list.
     */
    String[] tripStatusFilters = {"all", "closed", "cancelled"};
    String defaultDateTime="2000/01/01 00:00";
    PreferenceStore prefs;
    public int defaultBranchId=0;
    /**
     * Static so the current menu survives across instances. The no-connection logout uses it.
     */
    public static int currentMenuId =0;

    /**
     * Runs the positive action of a popup, chosen by requestFor. Each case either fails validation
     * and returns early, which leaves the popup open for correction, or starts a request or
     * navigation and breaks to the dismiss at the end. A requestFor with no matching case only
     * dismisses the popup.
     */
    private void handleRequest(final Context context, final String requestFor, View popupView, final View rootViewGbl,
                               final AlertDialog alertDialog, final View popedUpmenuItem,final Integer defaultContainerId,final String displayMessage) {
        // The "|success" broadcast (e.g. "cancelTrip|success") is sent before any case runs. It
        // goes out whatever the validation or server outcome turns out to be.
        if(!displayMessage.equals("")){
            TaxiApplication tx1=new TaxiApplication();
            String sendrequestFor=requestFor+"|success";
            tx1.sendBroadcast(sendrequestFor, null, context,displayMessage);
        }
        final TaxiApplication taxiApplication =new TaxiApplication();
        final PreferenceStore prefUtil=new PreferenceStore(context);
        switch (requestFor) {
            case "editUserData":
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
                    EditText mobileNumEdit= rootViewGbl.findViewById(R.id.profileEditMobile);
                    EditText otpEdit= rootViewGbl.findViewById(R.id.profileEditOTP);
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
                            otpValue=otpValue.replaceAll("[^0-9]","");
                            // a complete OTP submits the dialog
                            if(otpValue.length()==5) {
                                Button positive=alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                                positive.performClick();
                            }
                        }
                    });
                    // A hidden OTP field means this is the first step, which requests an OTP for
                    // the new number. A visible one means the typed OTP is checked and the number
                    // is saved.
                    if(otpEdit.getVisibility()==View.GONE){
                        // The number must be exactly 10 characters; 9 or 11 gives the
                        // invalid-mobile error.
                        if(mobileNumEdit.getText().toString().length()==10) {
                            int waitMinutes=TaxiApplication.waitMinutes;
                            // A non-empty "minPeriodsBetweenOTPs" config value overrides the
                            // default wait. It must be an integer, or parseInt throws
                            // NumberFormatException.
                            String Waittime=prefUtil.getConfigValue("minPeriodsBetweenOTPs");
                            if(!Waittime.equals("")){
                                waitMinutes= Integer.parseInt(Waittime);
                            }
                            Date currentDate=new Date();
                            String minDifferece=TaxiApplication.getSecondsDifference(defaultDateTime,currentDate+"",true);
                            // The OTP is sent only when the difference is strictly greater than
                            // the wait. A difference equal to the wait is still treated as too
                            // soon.
                            if(Integer.parseInt(minDifferece)>waitMinutes) {
                                sendCustomerOtp(rootViewGbl,0,"mobile_number_change",context);
                            }else{
                                Toast.makeText(context, context.getString(R.string.already_send_otp_retryafter_sometime), Toast.LENGTH_LONG).show();
                            }
                            // Returns without dismissing, so the user stays in the popup to type
                            // the OTP once it arrives.
                            return;
                        }else{
                            errorMsg = context.getString(R.string.entervalidmobile);
                        }
                    }else{
                        boolean validOtp=isWithinCancelWindow(otpEdit.getText().toString());
                        if(!validOtp){
                            errorMsg = context.getString(R.string.invalid_otp);
                        }else{
                            // The new mobile number is posted only after the OTP check passes. A
                            // failed check posts nothing and shows invalid_otp.
                            postParams.put("primary_mobile", mobileNumEdit.getText().toString());
                        }
                    }
                }else if(propName.getText().toString().equals("gender")) {
                    Spinner genderSpinner= rootViewGbl.findViewById(R.id.single_spinnerforpop);
                    // Gender is taken straight from the spinner with no check.
                    postParams.put("gender", genderSpinner.getSelectedItem().toString());
                }else if(propName.getText().toString().equals("password")) {
                    EditText currentPassword= rootViewGbl.findViewById(R.id.profileEditPasswordOld);
                    EditText newPassword1= rootViewGbl.findViewById(R.id.profileEditPasswordNew1);
                    EditText newPassword2= rootViewGbl.findViewById(R.id.profileEditPasswordNew2);
                    // Checks run in order: current password present, new password present, then
                    // both new entries equal. Only the first failure is reported. An empty second
                    // entry is caught by the mismatch check.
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
                final BaseActivity baseActivityObj = new BaseActivity();
                Response.Listener<String> successListener = new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("rmhogsfdg",response+"_");
                        try {
                            PreferenceStore prefUtil=new PreferenceStore(context);
                            JSONObject obj = new JSONObject(response);
                            // "status", "message" and "error_code" must all be present. A missing
                            // key throws JSONException, which shows the retry toast and reloads
                            // the profile.
                            String status= obj.getString("status");
                            String messg   = obj.getString("message");
                            String error_code   = obj.getString("error_code");
                            if(status.trim().equals("success")) {
                                Toast.makeText(context, context.getString(R.string.process_successful), Toast.LENGTH_LONG).show();
                                View container = ((Activity)context).getWindow().getDecorView().findViewById(android.R.id.content);
                                TextView propName = rootViewGbl.findViewById(R.id.profileEditReff);
                                EditText editText;
                                // On success the edited value is copied into the matching field on
                                // the profile screen behind the popup. A password change has no
                                // visible field to update.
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
                                // A wrong current password keeps the profile screen as it is so
                                // the user can retry. Any other server failure reloads the
                                // profile.
                                if(!error_code.equals("incorrect_password")) {
                                    baseActivityObj.loadActivityData("reload", R.id.profile, null, context, null);
                                }
                            }
                        } catch (JSONException e) {
                            Toast.makeText(context, context.getString(R.string.unabletoprocess_retry), Toast.LENGTH_LONG).show();
                            baseActivityObj.loadActivityData("reload", R.id.profile, null, context, null);
                        }
                        // Runs after both the success path and the parse-failure path, so the
                        // progress indicator is always cleared.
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
                // Any validation error stops here, before the progress spinner and the request, so
                // nothing is sent.
                if(!errorMsg.equals("")){
                    baseActivityObj.showSnackbar(rootViewGbl, "common_error", context, errorMsg,null);
                    return;
                }
                taxiApplication.showProgress(context, false);
                ApiClient.sendRequest(null, context,"updateUserData", postParams, successListener, errorListener);
                break;
            case "notAddedEmergencyContact":
                Date today = new Date();
                Calendar cal = Calendar.getInstance();
                cal.setTime(today);
                // Calendar.add rolls over month and year ends, so the day after the last day of a
                // month is the 1st of the next month.
                cal.add(Calendar.DATE, 1);
                int year = cal.get(Calendar.YEAR);
                // Calendar.MONTH is zero-based, hence +1.
                int month = cal.get(Calendar.MONTH) + 1;
                int day = cal.get(Calendar.DAY_OF_MONTH);
                // Snoozes the missing-emergency-contact notice until tomorrow. The value is stored
                // as year/month/day with no zero padding, so March 5 is stored with month "3" and
                // day "5".
                prefUtil.setValue("showNotifAfter_emrgCntNotAdd", year + "/" + month + "/" + day);
                Intent nextIntent = new Intent(context, ProfileActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("fromActivity", R.id.current_trip);
                bundle.putString("requestFor", "addEmergencyContact");
                nextIntent.putExtras(bundle);
                startActivity(nextIntent);
                // Finishes this screen after handing over to the profile screen. fromActivity
                // tells the profile screen it was opened from the current trip.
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
                    // Names are keyed with spaces turned into underscores. So "Home Office" is a
                    // duplicate of an existing "Home_Office".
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
                // Only adding a new place is limited by count; renaming keeps the count unchanged.
                if(requestFor.equals("getFaveLocationName_addnew")) {
                    // "maxFavLocationsCouldBeAdded" must be an integer. Adding is refused once the
                    // saved count reaches the limit: with a limit of 5, the sixth place is
                    // rejected.
                    int limit =Integer.parseInt(prefUtil.getConfigValue("maxFavLocationsCouldBeAdded"));
                    if (FavlocationActivity.favNames.size() >= limit) {
                        String msg = context.getString(R.string.already_added_max_favplz);
                        baseActivity.showSnackbar(rootViewGbl, "common_error", context, msg,null);
                        return;
                    } else {
                        openLocationPicker("newfavplace",context,rootViewGbl,location_name);
                    }
                }else{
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
                    // The BK variant checks duplicates against the booking screen's favourites,
                    // the LP variant against the location picker's.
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
                    EditText se12 = rootViewGbl.findViewById(R.id.favSelName);
                    // The full address and place id are read from tags on the name field. Both
                    // tags must be set when the popup is built, or toString on a missing tag
                    // throws.
                    saveFavoriteLocation(selectedFavPlaceNamePopup, se12.getTag(R.id.fav_location_fullname).toString(), se12.getTag(R.id.fav_location_eachid).toString(), context);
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
                // The other person's mobile must be exactly 10 characters. On failure any
                // follow-up number already shown is cleared.
                if(eClick.getText().length()!=10){
                    String msg = context.getString(R.string.enter_valid_cust_mobile);
                    showSnackbar(rootViewGbl,"common_error",context,msg,null);
                    showFollowupNumber("");
                    return;
                }
                showFollowupNumber(eClick.getText().toString());
                break;
            case "noConnectionServer":
                // A lost server connection logs out of the shift from whichever menu screen is
                // current.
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
                // Position 0 is the spinner's prompt entry, not a real reason, so it counts as no
                // selection.
                if(spinner.getSelectedItemPosition() == 0){
                    errorMsg=context.getString(R.string.select_areason);
                }
                if(!errorMsg.equals("")){
                    showSnackbar(rootViewGbl, "common_error", context, errorMsg,null);
                    return;
                }
                View container = ((Activity)context).getWindow().getDecorView().findViewById(android.R.id.content);
                {
                    final View container12 = container;
                    successListener =new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            taxiApplication.hideProgress(context);
                            try {
                                JSONObject obj = new JSONObject(response);
                                String status= obj.getString("status");
                                String messg   = obj.getString("message");
                                // The value is not used. The call still requires the key, so a
                                // response without "error_code" goes to the catch block.
                                obj.getString("error_code");
                                if(status.trim().equals("success")){
                                    String  msg = context.getString(R.string.complintregsuccesfuly_llgetbacksoon);
                                    if(messg.equals("already_registered")) {
                                        msg = context.getString(R.string.alreadycomplintregstd_formorecontactcc);
                                    }
                                    // defaultContainerId names the row on the underlying screen.
                                    // The returned "data" is stored on that row's link, and its
                                    // icon is swapped to show a follow-up now exists.
                                    LinearLayout l = container12.findViewById(defaultContainerId);
                                    TextView tx = l.findViewById(R.id.addFollowuplnkTxt);
                                    tx.setTag(R.id.addFollowupDetails,obj.getString("data"));
                                    ImageView im = l.findViewById(R.id.addViewFollowupIcon);
                                    Drawable d;
                                    // The theme-aware getDrawable overload exists only from API 21
                                    // (LOLLIPOP). Older devices use the single-argument form.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                        d =context.getResources().getDrawable(2131165379, context.getApplicationContext().getTheme());
                                    } else {
                                        d =context.getResources().getDrawable(2131165379);
                                    }
                                    im.setImageDrawable(d);
                                    showSnackbar(container12, "common_success", context, msg, null);

                                }else{
                                    String  toastMsg = taxiApplication.getLocalizedString(context,messg);
                                    showSnackbar(container12, "common_error", context, toastMsg, null);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                String  msg = context.getString(R.string.unexptederrorretry);
                                showSnackbar(container12, "common_error", context, msg, null);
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
                    // Booking and vehicle ids come from tags on the description field. Those tags
                    // must be set before the popup opens.
                    postParams.put("bk_id", txt.getTag(R.id.booking_id).toString());
                    postParams.put("vehi_id", txt.getTag(R.id.vehicle_id).toString());
                    postParams.put("description", custFollowupDescript);
                    // With Tamil shown, the spinner items are Tamil. The English reasons come from
                    // a comma-separated tag and the Tamil ones from a pipe-separated tag. Both are
                    // indexed by position minus one to skip the prompt, so spinner position 2
                    // reads index 1. Both lists must line up with the spinner items after the
                    // prompt.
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
                // Same rule as the follow-up form: position 0 is the prompt.
                if(spinner.getSelectedItemPosition() == 0){
                    errorMsg=context.getString(R.string.select_areason);
                }
                if(!errorMsg.equals("")){
                    showSnackbar(rootViewGbl, "common_error", context, errorMsg,null);
                    return;
                }
                container = ((Activity)context).getWindow().getDecorView().findViewById(android.R.id.content);
                {
                    final View container1 = container;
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
                                    // Marks the complaint row on the underlying screen: the
                                    // returned data goes on the link tag and the icon is replaced.
                                    LinearLayout l = container1.findViewById(defaultContainerId);
                                    TextView tx = l.findViewById(R.id.addCompliantlnkTxt);
                                    tx.setTag(R.id.addCompliantDetails,obj.getString("data"));
                                    Log.d("FSDFSDFGFDG",obj.getString("data"));
                                    ImageView im = l.findViewById(R.id.addViewComplntIcon);
                                    Drawable d;
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                        d =context.getResources().getDrawable(2131165379, context.getApplicationContext().getTheme());
                                    } else {
                                        d =context.getResources().getDrawable(2131165379);
                                    }
                                    im.setImageDrawable(d);
                                    showSnackbar(container1, "common_success", context, msg, null);

                                }else{
                                    String  toastMsg = taxiApplication.getLocalizedString(context,messg);
                                    showSnackbar(container1, "common_error", context, toastMsg, null);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                String  msg = context.getString(R.string.unexptederrorretry);
                                showSnackbar(container1, "common_error", context, msg, null);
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
                    // Same Tamil handling as the follow-up: comma-separated English and
                    // pipe-separated Tamil tags, indexed by position minus one.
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
                                    // Hidden only after the server confirms, so a failed send
                                    // leaves the button available to press again.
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
                    // Keys of the emergency contact object are joined with commas. Spaces are then
                    // removed and the final comma dropped, so "111 22,333," becomes "11122,333".
                    // With no contacts saved, to_mobiles is an empty string.
                    toMobiles = toMobiles.replaceAll(" ", "").replaceAll(",$", "");
                    postParams = new HashMap<>();
                    String customerName = panicPrefs.getUserValue("name");
                    String customerMobile = panicPrefs.getUserValue("primary_mobile");
                    postParams.put("to_mobiles", toMobiles);
                    postParams.put("customer_name", customerName);
                    postParams.put("customer_mobile", customerMobile);
                    TextView panicBookingView = rootViewGbl.findViewById(R.id.bookingIdForPanic);
                    // Booking id, UID, vehicle number and vehicle mobile are read from tags on the
                    // panic view. All four must be set or toString throws.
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
                    // The previous rating is stored as a Float tag. A missing tag or a different
                    // type makes this line throw.
                    float previousRating = (Float) ratingBar.getTag(R.id.pre_value);
                    errorMsg="";
                    // A zero rating means no star was chosen. A rating equal to the stored one
                    // means nothing changed, so neither is sent.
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
                                    // The rating bar is read again when the response arrives, and
                                    // that value is copied into the rating shown on the underlying
                                    // row.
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
                    // Sent as a float string, e.g. 4 stars becomes "4.0".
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
                // Position 0 is the prompt, so anything below 1 means no reason was picked.
                if(spinner.getSelectedItemPosition() < 1){
                    String noselection = context.getString(R.string.select_areason);
                    baseActivity.showSnackbar(rootViewGbl,"common_error",context,noselection,null);
                    return;
                }
                // A successful cancel response is handled by ProcessResponseListener; only network
                // errors are handled here.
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
                // In Tamil the displayed spinner text is sent as reason_thamizh. The English
                // reason comes from the comma-separated tag at position minus one.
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
                String walletMinAmount = prefUtil.getConfigValue("wallet_min_amt");
                EditText wl_amt= rootViewGbl.findViewById(R.id.wlt_amntId);
                baseActivity = new BaseActivity();
                String wl_amount = wl_amt.getText().toString().trim();
                errorMsg="";
                // Only plain digits pass, so "100.50", "-5" or "1 00" get the fill-amount error.
                if(wl_amount.equals("")|| !wl_amount.matches("[0-9]+")) {
                    errorMsg = context.getString(R.string.fill_amt_toaddinwallet);
                }else if(Integer.parseInt(wl_amount)<Integer.parseInt(walletMinAmount)){
                    errorMsg=context.getString(R.string.amt_entrd_should_b_100ormr,walletMinAmount+",");
                }
                if(!errorMsg.equals("")){
                    baseActivity.showSnackbar(rootViewGbl, "common_error", context, errorMsg,null);
                    return;
                }
                String pmtEmailId=prefUtil.getUserValue("email");
                String pmtPhoneNumber=prefUtil.getUserValue("primary_mobile");
                SharedPreferences sharedPref = prefUtil.getPreferences(context);
                // The customer id is stored under "yen_main" and defaults to 0 when absent.
                int custId= sharedPref.getInt("yen_main",0);
                // Contact and email go to the checkout as prefill. If building the object fails,
                // the fields are just left out and checkout still starts.
                JSONObject obj = new JSONObject();
                try {
                    obj.put("contact", pmtPhoneNumber);
                    obj.put("email", pmtEmailId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The request time is kept as yyyy/MM/dd HH:mm:ss in the device's default time
                // zone.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                String datetimeOfReq = dateFormat.format(new Date());
                // Amount, customer id and request time are saved before checkout starts. They are
                // stored before any payment result can come back.
                prefs.saveValue("upi_pmt_request_amount",wl_amount);
                prefs.saveValue("upi_pmt_request_custid",custId+"");
                prefs.saveValue("upi_pmt_request_time",datetimeOfReq);
                startWalletCheckout(wl_amount,obj);
                break;
        }
        // Reached only through a break. Every validation failure returns before this, so the popup
        // stays on screen with its snackbar error.
        alertDialog.dismiss();
    }
}
