/*
 * Supplies the date and date-time picker dialogs, language setup and shared date formats used by
 * the booking screens. onCreate fills the static format maps, asks the server for general settings
 * while no office contact number is stored, and applies the saved app language, offering a chooser
 * when none is saved. showDateTimePicker seeds a dialog from a hidden "yyyy/MM/dd HH:mm" field and
 * keeps selectedDateTime in step with both pickers. Its positive button calls applyPickedTime,
 * which checks the limits, fills the visible and hidden fields and acts on the trigger name by
 * submitting a booking, editing one on the server or refetching distance and fare. showDatePicker
 * works the same way for a single date held in pickedDate and hands the choice to
 * updateDateOfBirth.
 */
package in.ralrerix.saravanacalltaxi;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.material.snackbar.Snackbar;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class BookingActivity2 extends AppCompatActivity {
    static Snackbar snackbar;
    /**
     * Static, so every instance shares them. The keys DB, DT, IN and US are put by onCreate, and
     * the maps stay empty until some instance's onCreate has run. Each put replaces the entry, so
     * a repeated creation rebuilds the same formatters.
     */
    public static Map<String, String> dateFormatPatterns = new HashMap<>();
    public static Map<String, DateFormat> dateFormats = new HashMap<>();
    public static com.google.android.gms.maps.GoogleMap map;
    /**
     * Working values for the open picker dialog, shared between its listeners. pickedDate holds
     * "MMM dd, yyyy" text for showDatePicker. selectedDateTime holds "yyyy/MM/dd HH:mm" text for
     * showDateTimePicker and applyPickedTime, where an empty value means there is nothing to
     * apply.
     */
    String pickedDate, selectedDateTime;
    static String googleApiKey = "YOUR_GOOGLE_API_KEY";
    /**
     * Built once when the class loads, so it captures mapsApiBase and googleApiKey as they are at
     * that moment; the $$origins$$ and $$destinations$$ markers sit where the coordinates belong.
     */
    static String distanceMatrixUrl = TaxiApplication.mapsApiBase + "distancematrix/json?units=imperial&origins=$$origins$$&destinations=$$destinations$$&key="+googleApiKey;
	/**
	 * Set at the end of onCreate from the saved language preference, falling back to "en".
	 */
	String languageCode = "en";

	/**
	 * An empty argument means use the saved preference. When none is saved either, a chooser
	 * dialog is shown. Each of its buttons saves "ta" or "en", closes the dialog and restarts this
	 * activity with its own intent so that resources reload in that language.
	 */
	private void applyLanguage(String languageToLoad) {
        PreferenceStore preferenceStore = new PreferenceStore(this);
        if (languageToLoad.equals("")) {
            languageToLoad = preferenceStore.getPreferences(this).getString("selected_app_language","");
            if (languageToLoad.equals("")) {
                BaseActivity baseActivity = new BaseActivity();
                LayoutInflater inflater = LayoutInflater.from(this);
                View mView = inflater.inflate(R.layout.pop_lng_chose, null);
                LinearLayout alertLayout = mView.findViewById(R.id.container_id);
                Button shift_button_ta = alertLayout.findViewById(R.id.lngChisn_ta);
                Button shift_button_en = alertLayout.findViewById(R.id.lngChisn_en);

                shift_button_ta.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        preferenceStore.saveValue("selected_app_language","ta");
                        BaseActivity.alertDialog.dismiss();
                        finish();
                        Intent intent = getIntent();
                        startActivity(intent);
                    }
                });
                shift_button_en.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        preferenceStore.saveValue("selected_app_language","en");
                        BaseActivity.alertDialog.dismiss();
                        finish();
                        Intent intent = getIntent();
                        startActivity(intent);
                    }
                });
                baseActivity.showAlertDialog("choseLanguage",this,"",mView,null,null,null,null);
                // The chooser does not wait for an answer, so English is applied and saved at
                // once; a button press later overwrites the value and restarts the screen.
                languageToLoad = "en";
                preferenceStore.saveValue("selected_app_language","en");
            }
        }
        // The country is always IN; only the language part varies.
        Locale locale = new Locale(languageToLoad,"IN");
        Resources resources = getResources();
        Configuration config = resources.getConfiguration();
        DisplayMetrics dm = resources.getDisplayMetrics();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            config.setLocale(locale);
        } else {
            config.locale = locale;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            this.getApplicationContext().createConfigurationContext(config);
        }
        // Changes this Resources object in place, so strings looked up after the call, such as
        // those in the toasts and dialogs here, use the chosen language.
        resources.updateConfiguration(config,dm);
    }

    /**
     * Acts only when the profile menu is current and the receiving view is the rgDob field, so
     * showDatePicker can call it for any date field without effect elsewhere. The picked "MMM dd,
     * yyyy" text is rewritten as "yyyy/MM/dd" and posted as date_of_birth through updateUserData.
     */
    public void updateDateOfBirth(String datePicked,Context context,View dayOfBirth,long minDate,long maxDate){
        TaxiApplication taxiApplication = new TaxiApplication();
        BaseActivity baseActivity = new BaseActivity();
        String cliedDob = "";
        if (BaseActivity.currentMenuId == R.id.profile&&dayOfBirth.getId()==R.id.rgDob){
           Log.d("spinPikdDate",datePicked+"__");
            SimpleDateFormat sdfDOB = new SimpleDateFormat("yyyy/MM/dd");
            cliedDob = sdfDOB.format(new Date(datePicked));
            Response.Listener<String> successListener = new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Log.d("rmhogsfdg",response+"_");
                    try {
                        PreferenceStore sharedpreferences = new PreferenceStore(context);
                        JSONObject responseJson = new JSONObject(response);
                        if(responseJson.getString("status").trim().equals("success")){
                            Toast.makeText(context, context.getString(R.string.process_successful), Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(context, context.getString(R.string.unabletoprocess_retry), Toast.LENGTH_LONG).show();
                            // On a non-success status the profile screen data is reloaded, as it
                            // also is in the catch and error paths.
                            baseActivity.loadActivityData("reload",R.id.profile,null,context,null);
                        }
                    } catch (JSONException e) {
                        Toast.makeText(context, context.getString(R.string.unabletoprocess_retry), Toast.LENGTH_LONG).show();
                        baseActivity.loadActivityData("reload",R.id.profile,null,context,null);
                    }
                    // Reached after both the success branch and a JSON failure, so the progress
                    // shown before the request is hidden in each of these paths.
                    taxiApplication.hideProgress(context);
                }
            };
            Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.d("rmhogsfdg","222");
                    taxiApplication.hideProgress(context);
                    Toast.makeText(context, context.getString(R.string.unabletoprocess_retry), Toast.LENGTH_LONG).show();
                    baseActivity.loadActivityData("reload",R.id.profile,null,context,null);
                }
            };
            Map<String, String> params = new HashMap<String, String>();
            params.put("date_of_birth", cliedDob);
            // Shown before sending; each listener hides it again.
            taxiApplication.showProgress(context,false);
            ApiClient.sendRequest(null, context, "updateUserData", params, successListener, errorListener);
        }

    }

    /**
     * Runs when the picker's positive button is pressed, using selectedDateTime as the candidate,
     * and does nothing if that is empty. A time outside minDate or maxDate (0 means no limit)
     * shows an error snackbar inside the picker and leaves the dialog open. A valid time fills the
     * fields, performs the action for triggerBy and then closes the dialog.
     */
    public void applyPickedTime(final String triggerBy, final Context context, final long minDate, final long maxDate, final String testFormat, final TextView receiverHdn, final TextView receiverText, View pickerLayout, Dialog dialog, View CurrentBooking){
        final TaxiApplication taxiApplication = new TaxiApplication();
        final BaseActivity baseActivity = new BaseActivity();
        DrawerLayout drawerLayout = findViewById(R.id.activity_container);
        HashMap<String,String> testFormatPattern = new HashMap<>();
        testFormatPattern.put("a","MMM dd, hh:mm a");
        testFormatPattern.put("b", "yyyy MMM dd, hh:mm a");
        // Only the keys "a" and "b" have patterns. With "a", a pickup at 14:05 shows as the month
        // abbreviation, the day and "02:05 PM"; "b" adds the year in front.
        String dateTimeFormatFinal1 = testFormatPattern.get(testFormat);

        SimpleDateFormat dateTimeFormat = new SimpleDateFormat(dateTimeFormatFinal1);
        if(!selectedDateTime.equals("")){
            Date dateTimeDt = new Date(selectedDateTime);
            String dateTimefail = "";
            if(minDate>0 && dateTimeDt.getTime() < minDate){
                dateTimefail = context.getString(R.string.selectedtimeislessthanallowed);
            }
            // Checked after the lower limit. If both checks fail, which needs minDate above
            // maxDate, the upper-limit message is the one shown.
            if(maxDate>0 && dateTimeDt.getTime() > maxDate){
                dateTimefail = context.getString(R.string.selectedtimeismorethanallowed);
            }
            boolean isHdnTextSet = true ;
            switch (triggerBy){
                // This trigger changes an existing booking on the server, so the form fields are
                // left as they are.
                case "selectPickupTime_editRPT":
                    isHdnTextSet = false;
                    break;
            }
            if (dateTimefail.equals("")){
                if(isHdnTextSet){
                    receiverText.setText(dateTimeFormat.format(dateTimeDt));
                    receiverHdn.setText(selectedDateTime);
                }
                switch (triggerBy){
                    case "selectPickupTime_local":
                        // A local booking for later is submitted right away with the chosen time.
                        baseActivity.submitBooking("local_booking","later","local",this,selectedDateTime);
                        break;
                    case "selectPickupTime_editRPT":
                        Map<String, String> params = new HashMap<String, String>();
                        Response.Listener<String> successListener = new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                taxiApplication.hideProgress(context);
                                try {
                                    JSONObject responseJson = new JSONObject(response);
                                    if(responseJson.getString("status").trim().equals("success")){
                                        baseActivity.showSnackbar(drawerLayout,"common_success", context,context.getString(R.string.process_successful),null);
                                        // Tells the trip queue page that the booking changed.
                                        new TaxiApplication().sendBroadcast("editedBookingDataSucc",null,context,"broadCastToTripQueuePg");
                                    } else {
                                        baseActivity.showSnackbar(drawerLayout,"common_error", context,context.getString(R.string.unabletoprocess_retry),null);
                                    }
                                } catch (JSONException e) {
                                    baseActivity.showSnackbar(drawerLayout,"common_error", context,context.getString(R.string.unabletoprocess_retry),null);
                                }

                            }
                        };
                        Response.ErrorListener errorListener = new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                taxiApplication.hideProgress(context);
                                baseActivity.showSnackbar(drawerLayout,"common_error", context,context.getString(R.string.unabletoprocess_retry),null);
                            }
                        };
                        // The booking id comes from the R.id.booking_id tag on the booking view;
                        // without that tag, toString throws a NullPointerException.
                        params.put("id", CurrentBooking.getTag(R.id.booking_id).toString());
                        params.put("requested_pickup_time", selectedDateTime);
                        taxiApplication.showProgress(context, false);
                        ApiClient.sendRequest(null,context, "editBookingDataIfOpen", params, successListener, errorListener);
                        break;
                    case "selectPickupTime_outer":
                        TextView bookingReturnDateTimeHdn = findViewById(R.id.bookingReturnDateTimeHdn);
                        TextView bookingReturnDateTime = findViewById(R.id.bookingReturnDateTime);
                        RadioButton trip_upanddown = findViewById(R.id.trip_upanddown);
                        // Only for a round trip whose return time is already set: the return is
                        // pushed forward if it would now fall too soon after the new pickup.
                        if (trip_upanddown.isChecked() && !bookingReturnDateTimeHdn.getText().equals("")){
                            // Earliest return: pickup time plus twice distanceInfo[1] minutes
                            Date dPickupTime= new Date(selectedDateTime);
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTime(dPickupTime);
                            // distanceInfo[1] must parse as a float, or parseFloat throws;
                            // before a distance is fetched it counts as 0.
                            int minuteToAdd = Math.round(BaseActivity.tripMinutes()*2);
                            calendar.add(Calendar.MINUTE,Integer.parseInt(String.valueOf(minuteToAdd)));
                            Date currentreturnDat= new Date(bookingReturnDateTimeHdn.getText().toString());
                            long calculatedTime = calendar.getTime().getTime();
                            // Example: with a trip time of 45 minutes, minuteToAdd is 90. For a
                            // pickup at 10:00 the earliest return is 11:30, so a stored return at
                            // 11:00 becomes 11:30, while one at 12:00 stays.
                            if (currentreturnDat.getTime()<calculatedTime){
                                bookingReturnDateTime.setText(dateTimeFormat.format(calculatedTime));
                                // The hidden field keeps the 24-hour "yyyy/MM/dd HH:mm" form that
                                // showDateTimePicker reads back as its seed.
                                bookingReturnDateTimeHdn.setText(new SimpleDateFormat("yyyy/MM/dd HH:mm").format(calculatedTime));
                            }
                        }
                        // A new pickup time can change the fare, so distance and fare are fetched
                        // again; a changed return time does the same below.
                        baseActivity.fetchDistanceAndFare("outer_get_distdur",context,null);
                        break;
                    case "selectReturnTime_outer":
                        baseActivity.fetchDistanceAndFare("outer_get_distdur",context,null);
                        break;
                }
                dialog.dismiss();
                // Cleared once used; showDateTimePicker seeds it again when the next picker opens.
                selectedDateTime = "";
            } else {
                Log.d("errTxterrTxt",dateTimefail);
                // Anchored on the picker layout so that the message appears over the still-open
                // dialog.
                baseActivity.showSnackbar(pickerLayout,"common_error", context,dateTimefail,null);
            }
        }
    }

	/**
	 * Seeds the calendar from the receiver's "MMM dd, yyyy" text. Text under six characters, or a
	 * known placeholder, is replaced by today, moved to minDate or maxDate when today falls
	 * outside them. That seed also goes into pickedDate, so Pick applies it unchanged. A real date
	 * already in the field leaves pickedDate empty, so Pick does nothing until the user changes
	 * the date.
	 */
	public void showDatePicker(final Context context, final TextView receiverTextView, final long minDate, final long maxDate) {
        pickedDate = "";
        final TaxiApplication taxiApplication = new TaxiApplication();
        String clndCtrlDate = receiverTextView.getText().toString();
        clndCtrlDate= clndCtrlDate.length()<6 ? "":clndCtrlDate;
        if(clndCtrlDate.equals("")||clndCtrlDate.equals("00/00/0000")||clndCtrlDate.equals("00-00-0000")||clndCtrlDate.equals("Mon DD, YYYY")){
            // Locale.ENGLISH fixes the month abbreviations to English whatever the device
            // language. The abbreviation is split back out below and looked up in getMonthNumbers.
            SimpleDateFormat sdfDOB = new SimpleDateFormat("MMM dd, yyyy", Locale.ENGLISH);
            Date currentDate = new Date();
            long cTime= currentDate.getTime();
            if (minDate>cTime){
                clndCtrlDate = sdfDOB.format(minDate) ;
            } else if(maxDate>0 && maxDate<cTime) {
                clndCtrlDate = sdfDOB.format(maxDate) ;
            } else {
                clndCtrlDate = sdfDOB.format(currentDate) ;
            }
            pickedDate = clndCtrlDate;
        }
        String year="",month="",day="";
        // The text splits on ", " into month-and-day and year, then on a space into month name and
        // day, so a leading "Mar 05" gives month "Mar" and day "05". If the text lacks a space or
        // a comma, year, month and day stay empty, and the parseInt calls below throw a
        // NumberFormatException.
        if(clndCtrlDate.contains(" ")&&clndCtrlDate.contains(",")){
            String[] ctrldtSplt= clndCtrlDate.split(", ");
            String[] yymmdd = ctrldtSplt[0].split(" ");
            Map<String, String> monthes = taxiApplication.getMonthNumbers();
            year = ctrldtSplt[1];
            day = yymmdd[1];
            month = monthes.get(yymmdd[0]);
        }
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogLayout = inflater.inflate(R.layout.datepicker_spinner, null);
        LinearLayout timePickerLot = dialogLayout.findViewById(R.id.timePickerLot);
        timePickerLot.setVisibility(View.GONE);

        final AlertDialog.Builder builderSingle = new AlertDialog.Builder(context);
        builderSingle.setTitle(clndCtrlDate);
        builderSingle.setView(dialogLayout);
        builderSingle.setNegativeButton(context.getString(R.string.drawer_close), null);
        // Writes the chosen text back and passes it to updateDateOfBirth, which acts only for the
        // profile birth date field.
        builderSingle.setPositiveButton(context.getString(R.string.pick), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInt, int which) {
                if(!pickedDate.equals("")){
                    receiverTextView.setText(pickedDate);
                    updateDateOfBirth(pickedDate,context,receiverTextView,minDate,maxDate);
                    pickedDate = "";
                }
            }
        });
        final AlertDialog dialog1 = builderSingle.create();
        dialog1.show();
        DatePicker datePicker = dialogLayout.findViewById(R.id.dpDate);
        // DatePicker months run from 0, hence the minus one; the listener adds it back when
        // building the text.
        datePicker.init(Integer.parseInt(year), (Integer.parseInt(month)-1), Integer.parseInt(day), new DatePicker.OnDateChangedListener(){
            @Override
            public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                pickedDate = taxiApplication.getMonthNames()[monthOfYear+1]+" "+dayOfMonth+", "+year;
                dialog1.setTitle(pickedDate);
            }
        });
        // The limits are set after init; 0 for either one leaves that side open.
        if(minDate>0){
            datePicker.setMinDate(minDate);
        }
        if(maxDate>0){
            datePicker.setMaxDate(maxDate);
        }
    }

    /**
     * Seeds from the hidden receiver in "yyyy/MM/dd HH:mm" form. When that is empty, it uses now,
     * moved into the limits, and shows the seed in the testFormat pattern as the title. options
     * must hold positive_label; negative_label is optional and falls back to the close string.
     * Both pickers rewrite selectedDateTime and the title as they change, and applyPickedTime
     * reads the result.
     */
    public void showDateTimePicker(final String triggerBy, final Context context, final TextView receiverText, final TextView receiverHdn, final long minDate, final long maxDate, final String testFormat, Map<String, String> options, final View currentBooking ) {
        HashMap<String,String> testFormatPattern = new HashMap<>();
        testFormatPattern.put("a","MMM dd, hh:mm a");
        testFormatPattern.put("b", "yyyy MMM dd, hh:mm a");
        String posText = options.get("positive_label");
        String neText = context.getString(R.string.drawer_close);
        neText = options.get("negative_label")==null?neText:options.get("negative_label");
        BaseActivity baseActivity = new BaseActivity();
        final String dateTimeFormatFinal = testFormatPattern.get(testFormat);
        selectedDateTime = "";
        TaxiApplication taxiApplication = new TaxiApplication();
        String clndCtrlDate = receiverHdn.getText().toString();
        if(clndCtrlDate.equals("")){
            SimpleDateFormat sdfDOB = new SimpleDateFormat("yyyy/MM/dd HH:mm");
            Date currentDate = new Date();
            long cTime= currentDate.getTime();
            if (minDate>cTime){
                // the first whole minute not before minDate, so the seed itself is allowed
                clndCtrlDate = sdfDOB.format(minDate + 59999) ;
            } else if(maxDate>0 && maxDate<cTime) {
                clndCtrlDate = sdfDOB.format(maxDate) ;
            } else {
                clndCtrlDate = sdfDOB.format(currentDate) ;
            }
        } else {
            // Dashes are turned into slashes so that the text parses as a Date and splits on "/"
            // below.
            clndCtrlDate = clndCtrlDate.replace("-","/");
        }
        selectedDateTime = clndCtrlDate;
        final SimpleDateFormat dateTimeFormat = new SimpleDateFormat(dateTimeFormatFinal);
        final String finalDateTime1 = dateTimeFormat.format(new Date(clndCtrlDate));

        // For a seed ending in " 14:05", splitedDateTime[1] is "14:05". Its hour and minute seed
        // the time picker, and the date part gives year, month and day in that order.
        String[] splitedDateTime = clndCtrlDate.split(" ");
        String[] splitedDate = splitedDateTime[0].split(Pattern.quote("/"));
        String day = splitedDate[2];
        String month = splitedDate[1];
        String year = splitedDate[0];

        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogLayout = inflater.inflate(R.layout.datepicker_spinner, null);
        final AlertDialog.Builder builderSingle = new AlertDialog.Builder(context);
        builderSingle.setTitle(finalDateTime1);
        builderSingle.setView(dialogLayout);
        builderSingle.setNegativeButton(neText, null);
        builderSingle.setPositiveButton(posText, null);
        final AlertDialog dialog1 = builderSingle.create();
        dialog1.show();
        // Setting the click handler on the shown dialog's button replaces the builder's
        // auto-dismiss, so a time that fails the limits keeps the dialog open. getButton only
        // returns the button after show().
        dialog1.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applyPickedTime(triggerBy,context,minDate,maxDate,testFormat,receiverHdn,receiverText,dialogLayout,dialog1,currentBooking);
            }
        });

        DatePicker datePicker = dialogLayout.findViewById(R.id.dpDate);
        datePicker.init(Integer.parseInt(year), (Integer.parseInt(month)-1), Integer.parseInt(day), new DatePicker.OnDateChangedListener(){
            @Override
            public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                String[] splitedDateTime = selectedDateTime.split(" ");
                // Month and day go in without zero padding; the time part is carried over from the
                // previous value.
                selectedDateTime = year+"/"+(monthOfYear+1)+"/"+dayOfMonth+" "+splitedDateTime[1];
                Date tmpDate = new Date(selectedDateTime);
                dialog1.setTitle(dateTimeFormat.format(tmpDate));
            }
        });

        if(minDate>0){
            datePicker.setMinDate(minDate);
        }
        if(maxDate>0){
            datePicker.setMaxDate(maxDate);
        }
        // A seed outside the limits (a booked time before minDate) moves the shown date without
        // a change callback, so the selection takes the date that the picker shows.
        selectedDateTime = String.format(Locale.US, "%04d/%02d/%02d", datePicker.getYear(), datePicker.getMonth() + 1, datePicker.getDayOfMonth()) + " " + splitedDateTime[1];

        TimePicker timePicker = dialogLayout.findViewById(R.id.dpTime);
        String[] splitedTimeFormat = splitedDateTime[1].split(Pattern.quote(":"));
        timePicker.setCurrentHour(Integer.valueOf(splitedTimeFormat[0]));
        timePicker.setCurrentMinute(Integer.valueOf(splitedTimeFormat[1]));
        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker timePicker, int hrs, int minuts) {
                // Pads single digits, so hour 9 and minute 5 give "09:05", which then replaces the
                // time part.
                String dto_hour = String.valueOf((hrs < 10)? "0"+hrs:hrs);
                String dto_minute = String.valueOf((minuts < 10)? "0"+minuts:minuts);
                String[] splitedDateTime = selectedDateTime.split(" ");
                selectedDateTime = splitedDateTime[0]+" "+dto_hour+":"+dto_minute;
                Date tmpDate = new Date(selectedDateTime);
                dialog1.setTitle(dateTimeFormat.format(tmpDate));
            }
        });
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // The title and full-screen flags are requested first, since a window feature must be
        // requested before any content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dateFormatPatterns.put("DB", "yyyy/MM/dd HH:mm:ss");
        dateFormatPatterns.put("DT", "E MMM dd HH:mm:ss Z yyyy");
        dateFormatPatterns.put("IN", "dd/MM/yyyy HH:mm:ss");
        dateFormatPatterns.put("US", "MM/dd/yyyy HH:mm:ss");
        dateFormats.put("DB", new SimpleDateFormat(dateFormatPatterns.get("DB")));
        dateFormats.put("DT", new SimpleDateFormat(dateFormatPatterns.get("DT")));
        dateFormats.put("IN", new SimpleDateFormat(dateFormatPatterns.get("IN")));
        dateFormats.put("US", new SimpleDateFormat(dateFormatPatterns.get("US")));
        PreferenceStore preferenceStore = new PreferenceStore(this);
        final String officeContactNumber = preferenceStore.getValue("officeContactNumber");
        SharedPreferences sharedPreferences = preferenceStore.getPreferences(this);
        // Settings are requested only while no office contact number is stored, so the request
        // repeats on each creation until one is. With no error listener, a failed request shows
        // nothing.
        if (officeContactNumber.equals("")){
            Response.Listener<String> successListener = new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        JSONObject responseJson = new JSONObject(response);
                        if(responseJson.getString("status").trim().equals("success")){
                            if(responseJson.has("general_settings")){
                                // Stores the general_settings text as returned. A missing key or a
                                // non-success status leaves the store unchanged, and a JSON error
                                // is ignored.
                                preferenceStore.saveValue("general_settings",responseJson.getString("general_settings"));
                                Log.d("BASESettingsRetrived",preferenceStore.getValue("officeContactNumber"));
                            }
                        }
                    } catch (JSONException e) {
                    }
                }
            };
            ApiClient.sendRequest(null,this, "initialGetSettings", new HashMap<String, String>(), successListener, null);
        }

        applyLanguage("");
        // Read after applyLanguage, so on a first run it picks up the "en" just saved.
        languageCode = sharedPreferences.getString("selected_app_language","en");
	}

	@Override
	protected void onResume() {
		super.onResume();
        ProgressBar progressbar = findViewById(R.id.progressbar);
        // Only acts when the runtime class is named MainActivity, which here can only be a
        // subclass. It then reloads the booking screen data, marked as coming from it.
        if(this.getClass().getSimpleName().trim().equals("MainActivity")) {
            BaseActivity baseActivity = new BaseActivity();
            HashMap<String, String> formParams = new HashMap<String, String>();
            formParams.put("fromMainActvty", "yes");
            baseActivity.loadActivityData("reload",R.id.booking,null,this,formParams);
        }
	}
}
