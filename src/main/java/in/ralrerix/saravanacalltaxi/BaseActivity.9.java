package in.ralrerix.saravanacalltaxi;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.messaging.FirebaseMessaging;
import com.razorpay.PaymentResultListener;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

public  class BaseActivity extends BookingActivity2 implements NavigationView.OnNavigationItemSelectedListener,
        PaymentResultListener
{


    PreferenceStore prefs;
    public CustomerDatabaseHelper dataStore;

    public String notificationSuffix;

    TextView titleView;
    Typeface typeface;

    public boolean hasPendingChange;

    String[] filterLabels= {"All","Completed", "Cancelled"};
    String filterText="";
    int filterIndex=0;
    String defaultDateTime = "2000/01/01 00:00";
    public int selectedItem = 0;


    private BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context mContext, Intent intent) {
            String bCReqType=intent.getStringExtra("bCRequest");
            switch (bCReqType){
                case "newNotificationReceived":

                    updateNotificationBadge();
                    break;
            }

        }
    };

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

        // "makeCallToCC" is the action handed to the dialog along with the "negative" and
        // "positive" button labels.
        showAlertDialog("makeCallToCC",mContext,dialogTitle,dailogContent,buttonMap,null, null, null);

    }

    static androidx.appcompat.app.h_2 alertDialog;

    /**
     * The HTML line "* Rs. <charge> / ..." followed by <br/> is prepended to waitingMessage. If
     * any tariff key is missing or the JSON does not parse, waitingMessage is returned unchanged.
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

        // The spinner's tag holds branch ids comma-separated in spinner order. For example, a tag
        // of "4,7,9" with position 1 selects branch "7".
        String branches_ids=branchesList.getTag(R.id.spinnerValueBasedIds).toString();
        String tempId=branches_ids.split(",")[branch];

        try {
            JSONObject tarif_models_by_branches = new JSONObject(marged_json_obj);
            JSONObject tariff=new JSONObject(tarif_models_by_branches.getString(tempId));
            JSONObject model_tariff_data=new JSONObject(tariff.getString(tariffModel));
            JSONObject modelTariff = new JSONObject(model_tariff_data.getString("local"));


            // The key is the night/day part plus the optional "ac" part. For example,
            // "nitac_waiting_per_min" for night with AC, or "day_waiting_per_min" for day without.
            String waitngCharge=modelTariff.getString(nit_selection+ac_selection+"_waiting_per_min");

            waitingMessage="* Rs. "+waitngCharge+" / "+mContext.getString(R.string.minllbechargedaswaitcrgforexwt)+".<br/>"+waitingMessage;

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return  waitingMessage;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);





        prefs=new PreferenceStore(this);
        new TaxiApplication();
        typeface =Typeface.createFromAsset(getAssets(), "fonts/baamini.ttf");


        bookingDefaults.put("bk_from_latlng","");
        bookingDefaults.put("bk_to_latlng","");
        bookingDefaults.put("bk_from_place","");
        bookingDefaults.put("bk_to_place","");


        bookingDefaults.put("selPrifRfId","0");
        bookingDefaults.put("tempCategorySel","0");
        bookingDefaults.put("tempTrftypeSel","0");

        bookingDefaults.put("booking_schadule","now");
        bookingDefaults.put("booking_tariftype","");
        bookingDefaults.put("booking_followupnumber","");
        bookingDefaults.put("ac","no");
        bookingDefaults.put("round_trip","no");
        bookingDefaults.put("request_pickup_time","");

        bookingDefaults.put("trip_branch","0");

        bookingDefaults.put("outerTempModel","0");
        bookingDefaults.put("outerTempCatg","0");

        bookingDefaults.put("triggeredOnBkingSubmit","");

        bookingDefaults.put("tarifftype_id","");
        bookingDefaults.put("tariff_type_base","");


        final Button saveBkng=findViewById(R.id.saveBooking);
        final TextView dateTime=findViewById(R.id.bookingRequestedDateTime);





        hasPendingChange=checkLocationPermission();

        clearMobileUid(BaseActivity.this);



        // The booking_schadule "now", ac "no" and round_trip "no" entries below are the defaults.
        // bookingDefaults is static and shared by every screen built on this class, so each new
        // screen resets these keys and drops values left by an earlier booking.
        PreferenceStore prefs=new PreferenceStore(BaseActivity.this);
        SharedPreferences prefObj= prefs.getPreferences(BaseActivity.this);
        // The fallback of 2000/01/01 is far enough in the past that the first run always exceeds
        // the 2500-minute gap below.
        String topicSubsribedAt=prefObj.getString("base_topic_subscribedat","2000/01/01 00:00:00");

        String currentDateTimeObj= new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format( new Date());
        float minutesDifference=Float.valueOf(Math.abs(Float.parseFloat(TaxiApplication.
                getMinutesDifference(topicSubsribedAt,currentDateTimeObj,"DB"))));

        // 2500 minutes is about 41.7 hours. The topic calls for "SATcustomer_<yen_main>" and
        // "SATcustomer" are repeated only once that much time has passed since the stored
        // timestamp.
        if (minutesDifference > 2500){
            int dbuid=prefObj.getInt("yen_main",0);
            FirebaseMessaging.f()
                    .C("SATcustomer_"+dbuid);
            FirebaseMessaging.f()
                    .C("SATcustomer");

            // update topicssubscribedat time stamp for future difference calucullation
            this.prefs.saveValue("base_topic_subscribedat",currentDateTimeObj);

        }



        dataStore=new CustomerDatabaseHelper(BaseActivity.this);


        String default_selected_at=prefObj.getString("period_filter_selected_at","2018/01/01 00:00:00");
        String todaysDateStr=new SimpleDateFormat("yyyy-MM-dd").format(new Date(default_selected_at));
        String currentDateStr=new SimpleDateFormat("yyyy-MM-dd").format(new Date());

        // Both strings are yyyy-MM-dd, so comparing them as text gives the same order as comparing
        // the dates. A positive result means today is a later calendar day than the stored
        // selection.
        int dateDifference=currentDateStr.compareTo(todaysDateStr);

        //if today is later than the day of the last selection, reset the default values for the filter
        if (dateDifference>0){

            //update the default selection value
            this.prefs.saveValue("period_filter_selected_at",currentDateTimeObj);

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy");
            String curYear=simpleDateFormat.format(new Date());
            // The year list starts at 2018, so 2018 is position 0 and each later year adds one.
            int datePostion=Integer.parseInt(curYear)-2018;
            prefs.saveValue("sel_period_year",curYear);
            prefs.saveValue("sel_period_year_pos",String.valueOf(datePostion));
            // Calendar.MONTH is zero-based, so January is stored as "0".
            prefs.saveValue("sel_period_month_pos", ""+ Calendar.getInstance().get(Calendar.MONTH));


        }






    }

    Menu optionsMenu;
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.

        optionsMenu=menu;

        getMenuInflater().inflate(R.menu.toolbar_menu, menu);
        // currentMenuId is static and set in onResume from the screen's class name. The clear-all
        // item therefore shows only while the notifications screen is current.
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

        tx.hideProgress(BaseActivity.this);


    }

    public static int currentMenuId =0;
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

                int currentMenu=currentMenuId;
                // The outer booking screen is reloaded as the plain booking screen.
                if (currentMenu==R.id.booking_outer  ){


                    currentMenu=R.id.booking;
                }
                loadActivityData("reload",currentMenu,null,BaseActivity.this,null);

                break;

            case R.id.clearAllnotifications:


                // Empties the stored notifications for this suffix, then reopens the list so it
                // shows empty. FLAG_ACTIVITY_NEW_TASK is needed because the start goes through the
                // application context, not an activity.
                dataStore.clearTable("notification_"+notificationSuffix);

                Class clazz= NotificationActivity.class;
                Intent in = new Intent().setClass(getApplicationContext(), clazz);
                in.putExtra("redirectTo","notification_"+notificationSuffix);
                in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);


                getApplicationContext().startActivity(in);




                break;


        }







        return super.onOptionsItemSelected(item);
    }




    @Override
    protected void onPause() {
        super.onPause();

        TaxiApplication.deactivate();


        // This undoes the registration made in onResume, so the receiver runs only while the
        // screen is in the foreground.
        if (notificationReceiver!=null) {
            LocalBroadcastManager.getInstance(BaseActivity.this).unregisterReceiver(notificationReceiver);
        }

        TaxiApplication ap=new TaxiApplication();
        ap.hideProgress(BaseActivity.this);


        try{
            // alertDialog is static, so it is dismissed and cleared here to keep it from outliving
            // this activity. An IllegalArgumentException from dismiss is ignored so that onPause
            // still completes.
            if (alertDialog != null) {
                alertDialog.dismiss();
                alertDialog = null;
            }
        } catch (IllegalArgumentException e) {

        }

    }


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

    @Override
    public void onPaymentSuccess(String transaction_id) {


        LayoutInflater inflater = LayoutInflater.from(BaseActivity.this) ;
        final   View dailogContent =inflater.inflate(R.layout.error_succes_img, null);

        final String custCareNum=getCustomerCareNumber(getApplicationContext(),"compliant");
        final TaxiApplication tx=new TaxiApplication();
        final BaseActivity host=this;
        SharedPreferences pref= new PreferenceStore(host).getPreferences(host);

        // The amount and customer id are read from preferences. The default "0" means no pending
        // wallet top-up was recorded, so the server call is skipped and the customer is shown the
        // transaction id to quote to customer care.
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

                // If the response is not JSON or has no status, the value stays "error" and the
                // failure dialog is shown.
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

                    // "reloadPgOnNegative" is passed only on success, so closing this dialog is
                    // the one path tied to a page reload.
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


        // The progress indicator shown here is hidden in both the success and the error listener.
        tx.showProgress(BaseActivity.this,false);

        ApiClient.sendRequest(null,BaseActivity.this, "saveCustWalletAddAmt", params, listener,errorListener);



    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Granted requests: 333 needs nothing more, and 444 places the pending call only when a
        // number was stored in filterText. Any other granted code falls through to the restart at
        // the end.
        if (grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED){
            if (requestCode==333){
                return;
            }
            if (requestCode==444){
                if (!filterText.equals("")){
                    dialNumber(filterText,BaseActivity.this);
                }
                return;
            }
        }
        else if (Build.VERSION.SDK_INT<Build.VERSION_CODES.M || shouldShowRequestPermissionRationale(permissions[0])){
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

        // The menu id is chosen by the runtime class's simple name, so renaming a subclass stops
        // it from matching. An unmatched name keeps the static value left by the previous screen.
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
            case "TrrackVehicleActivity":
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

        // Only broadcasts on this action carrying bCRequest "newNotificationReceived" update the
        // badge.
        LocalBroadcastManager.getInstance(BaseActivity.this).registerReceiver(notificationReceiver,
                new IntentFilter("in.ralrerix.satdriver.broadcaseToBase"));
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The login screen is started on top of this one. This activity is not finished.
        if (!prefs.isLoggedIn()){
            startActivity(new Intent(BaseActivity.this, LoginActivity.class));
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private String pendingTripType;
    private String currentTag;
    /**
     * The text is expected as "hh:mm AM" or "hh:mm PM". Anything without a space opens the picker
     * at the current time instead. For example, "01:15 PM" opens at hour 13, minute 15.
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

        // The hour and minute are kept as strings in these fields and parsed back to ints when the
        // picker is built.
        currentTag=hr;
        pendingTripType=min;


        TimePickerDialog mTimePicker;
        mTimePicker = new TimePickerDialog(BaseActivity.this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {


                Calendar dateTime =Calendar.getInstance();


                dateTime.set(Calendar.HOUR_OF_DAY, selectedHour);
                dateTime.set(Calendar.MINUTE, selectedMinute);

                String ap="";
                if (dateTime.get(Calendar.AM_PM)==Calendar.AM){
                    ap="AM";
                }
                else if (dateTime.get(Calendar.AM_PM)==Calendar.PM){
                    ap="PM";

                }

                // The output is a 12-hour clock with both parts padded to two digits. For example,
                // 13:05 becomes "01:05 PM" and 00:07 becomes "12:07 AM".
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
        }, Integer.parseInt(currentTag), Integer.parseInt(pendingTripType), false);
        mTimePicker.show();

    }


    static HashMap<String,String> bookingDefaults =new HashMap<>();


    /**
     * ctx must be an Activity, because it is cast to reach the application that starts the login
     * screen.
     */
    public void logout(Context ctx)
    {
        PreferenceStore prefs = new PreferenceStore(ctx);
        prefs.clearSession(ctx);
        prefs.setLoggedIn(false);

        SharedPreferences shared=prefs.getPreferences(ctx);
        int dbuid=shared.getInt("yen_main",0);


        Toast.makeText(ctx, "Logout successful..", Toast.LENGTH_LONG).show();


        // The topic calls here use the same two names used in onCreate: the shared one and the one
        // suffixed with yen_main.
        FirebaseMessaging.f()
                .F("SATcustomer");
        FirebaseMessaging.f()
                .F("SATcustomer_"+dbuid);


        Class clazz=  LoginActivity.class;
        Intent in = new Intent().setClass(Activity.class.cast(ctx).getApplication(), clazz);
        in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Activity.class.cast(ctx).getApplication().startActivity(in);
    }

    /**
     * An empty max_mins is treated as 0. The elapsed minutes are measured from defaultDateTime.
     */
    public boolean isWithinCancelWindow(String max_mins){
        TaxiApplication tx=new TaxiApplication();

        Date currentDate =new Date();
        String givenTime=defaultDateTime;

        if(max_mins.equals("") ){ max_mins="0";}
        String timeDifference=tx.getMinutesDifference(givenTime, String.valueOf(currentDate),"DT");
        int st=Integer.parseInt(max_mins);

        //true within the last 5 mins, otherwise false
        return  (filterIndex==st && Integer.parseInt(timeDifference)<=5);
    }

    static String[] cachedValues;
    static String[] distanceInfo=new String[2];






    /**
     * Returns 0 when the installed version name is listed in the comma-separated validVersions, 1
     * when it is not, and 2 when it is not and forcedUpdate is "yes" after trimming. The "yes"
     * check is case-sensitive. For example, with "1.2,1.3" and version "1.1", the result is 1, or
     * 2 if forcedUpdate is "yes". If the package lookup fails, the result stays 0.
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

            // The installed version name is stored before the comparison, so it is saved whatever
            // the result.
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







}
