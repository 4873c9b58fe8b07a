package in.ralrerix.saravanacalltaxi;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import com.google.android.material.navigation.NavigationView;
import com.razorpay.PaymentResultListener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Booking screen base that builds the fare estimate and booking confirmation dialog. It shares
 * booking state with other screens through the static fields below.
 */
public class BaseActivity extends BookingActivity2 implements NavigationView.OnNavigationItemSelectedListener, PaymentResultListener {

    /**
     * Shared booking inputs keyed by name. The dialog reads tempTrftypeSel, selPrifRfId,
     * bk_from_place and bk_to_place from here, so these must be filled before it opens.
     */
    static HashMap<String,String> bookingValues = new HashMap();
    /**
     * Maps a tariff type id to a JSON string. That string is an object keyed by package id, and
     * each value is itself a JSON string holding one package's rates.
     */
    static Map<Integer,String> idToLabel=new HashMap<>();

    /**
     * Selected menu item. It picks the fare mode in showFareEstimate, and any id other than the
     * two package items means "local".
     */
    public static int currentMenuId=0;
    public static String activeBranchId="0";


   /**
    * Builds and shows the fare dialog. When calculationFor is "fare_estim", it shows a close-only
    * estimate. Any other value adds Modify and Confirm buttons and the pickup, drop and time
    * summary. fromLatlons may be null only for the local package mode. tariffDetail is read only
    * in that mode and must then be non-null.
    */
   private void showFareEstimate(String[] fromLatlons, String[] tolatlons, String[] wayPoints,String calculationFor, Context activity, HashMap<String, String> finalValues, JSONObject tariffDetail) {

        // Only fromLatlons is checked. tolatlons and wayPoints are passed on to the calculator
        // unchecked.
        boolean fareDataAvailable = (fromLatlons!=null)?true:false;

        PreferenceStore pref= new PreferenceStore(activity);
        SharedPreferences settings = pref.getPreferences(activity);
        String lang=settings.getString("selected_app_language", "");

        TaxiApplication app = new TaxiApplication();
        String dialogType="";


        LayoutInflater inflater = LayoutInflater.from(activity);
        View formElementView = inflater.inflate(R.layout.pop_trip_fare_estim, null);
        // The context must be an Activity, or this cast throws. The requested date and time are
        // read from a hidden view on that screen.
        View activityView = ((Activity) activity).getWindow().getDecorView().findViewById(android.R.id.content);

        String allowedTimeVal="",allowedKmVal="",packageAmtval="",amtPerExKmVal="",amtPerExHrVal="";


        String requestedDateTime = ((TextView) activityView.findViewById(R.id.bookingRequestedDateTimeHdn)).getText().toString();


       final LinearLayout tripBookingConfirmation = (LinearLayout) formElementView.findViewById(R.id.tripBookingConfirmation);
       final LinearLayout tripEstimateParent = (LinearLayout) formElementView.findViewById(R.id.tripEstimateParent);

       Map<String, String> buttons = new HashMap<>();
        Map<String, String> proprties = new HashMap<>();


        proprties.put("cancelable", "yes");
        String dialogTitle=activity.getString(R.string.current_trip_estim);
        // calculationFor must be non-null, because equals is called on it.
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
        switch (currentMenuId)
        {
            case R.id.booking_outer:
                FareCalculatedFor="outer_package";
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
       // mode needs fromLatlons, and without it only the "can't show tariff" message is shown.
       if(!fareDataAvailable && !FareCalculatedFor.equals("local_package"))
        {
            ((TextView) formElementView.findViewById(R.id.cant_show_tariffdata)).setVisibility(View.VISIBLE);
            tripEstimateParent.setVisibility(View.GONE);
        }
        else
        {
            BookingFareCalculator bfc = new BookingFareCalculator();
            HashMap<String, String> tripRequestArrays = new HashMap<>();

            // The local package path fills zero or neutral values for every key read after the
            // mode split. Without them, the later Float.parseFloat calls on offerDiscount,
            // ads_km_empty, hillsCharg and haltCharg would get null and throw.
            if (FareCalculatedFor.equals("local_package"))
            {
                tripRequestArrays.put("tariffTypeFinal","local_package");
                tripRequestArrays.put("offerDiscount","0");
                tripRequestArrays.put("total_amount","0");
                // A non-empty trip_period keeps the period row visible for packages.
                tripRequestArrays.put("trip_period","day");
                tripRequestArrays.put("ads_km_empty","0");
                tripRequestArrays.put("amt_pr_adskm_empty","0");
                tripRequestArrays.put("hillsCharg","0");
                tripRequestArrays.put("haltCharg","0");

               String selTariffTypeid=bookingValues.get("tempTrftypeSel");
                String packageIdForTariffTypeid=bookingValues.get("selPrifRfId");

                // Only JSONException is caught. A missing or non-numeric tempTrftypeSel still
                // throws NumberFormatException out of this method.
                try {
                    String packageData=idToLabel.get(Integer.parseInt(selTariffTypeid));
                    JSONObject packageGroup=new JSONObject(packageData);
                    JSONObject packageObj=new JSONObject(packageGroup.getString(packageIdForTariffTypeid ));

                    amtPerExKmVal=""+packageObj.getString("day_additional_per_km");
                    tripRequestArrays.put("amtPerExKmForOtr",""+amtPerExKmVal);
                    String waitingMinVal =packageObj.getString("day_waiting_per_min");

                    // An empty waiting value counts as 0. The value is divided by 60 here and
                    // multiplied by 60 again before it goes into the terms text. For example,
                    // "120" is stored as 2.0 and shown as 120.0.
                    float amtPrMinForAdskm=Float.parseFloat((waitingMinVal.equals(""))?"0":waitingMinVal)/60;
                    tripRequestArrays.put("amt_prmin_adsus",""+amtPrMinForAdskm);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            else
            {
                // The returned map must hold every key read below: tariffTypeFinal, total_km,
                // preff_model, total_duration or timeToBetaken, start_time, end_time, min_amt,
                // min_km, trip_period, the day, night and empty km rates, boundary_charge,
                // adds_time_used, amt_prmin_adsus, drop and offer discounts, and the hills and
                // halt charges.
                tripRequestArrays = bfc.calculateFare(activity, formElementView, fromLatlons, tolatlons, wayPoints,bookingValues,FareCalculatedFor,requestedDateTime);

              // A trip requested as local that the calculator reclassifies as an outer package
              // goes to the book-later flow instead. No dialog is shown in that case.
              if(FareCalculatedFor.equals("local") && tripRequestArrays.get("tariffTypeFinal").equals("outer_package"))
                {
                    openBookLater(activity);
                    return;
                }


             if (FareCalculatedFor.equals("outer_package") && !tripRequestArrays.get("tariffTypeFinal").equals("local"))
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

                // The local package map has no total_km or preff_model, so this row is filled only
                // for the other modes.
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
                            float totalDuration=Float.parseFloat(tripRequestArrays.get("total_duration"));

                            totalDuration_val.setText(TaxiApplication.formatMinutes( Math.round(totalDuration) ));

                            totalDuration_title.setText(activity.getString(R.string.duration));
                        }
                        else
                        {
                            String actualTimeToBeTaken=tripRequestArrays.get("timeToBetaken");
                            // fromLatlons[1] is used as free time in minutes and subtracted from
                            // the estimate. For example, timeToBetaken 150 with a free time of
                            // "30" shows 120 minutes. fromLatlons is non-null here, because only
                            // local packages get past the check without it.
                            Float freeTimeVal=Float.parseFloat(fromLatlons[1]);
                            totalDuration_val.setText(TaxiApplication.formatMinutes(Math.round( Float.parseFloat(actualTimeToBeTaken)-freeTimeVal ) ));

                            totalDuration_title.setText(activity.getString(R.string.allowdfreehrs));
                        }
                        detailedTariffLayout.setVisibility(View.VISIBLE);
                    }
                    else if (FareCalculatedFor.equals("local_package"))
                    {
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

                            // An empty allowed_traveltime is shown as 0 minutes. A missing key
                            // stops the block at that point, and the rows not yet filled keep
                            // their layout defaults.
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
                        float appxTimeToBetaken=Float.parseFloat(tripRequestArrays.get("timeToBetaken"));
                        // A round trip shows the full estimated time. A one-way trip subtracts the
                        // free time held in fromLatlons[1].
                        if (!((RadioButton) activityView.findViewById(R.id.trip_upanddown)).isChecked())
                        {
                            float freeTimeVal=Float.parseFloat(fromLatlons[1]);
                            appxTimeToBetaken=appxTimeToBetaken-freeTimeVal;
                        }
                        totalDuration_val.setText(TaxiApplication.formatMinutes( Math.round(appxTimeToBetaken) ));

                        totalDuration_title.setText(activity.getString(R.string.allowdfreehrs));

                        // Outer trips start with the tariff breakdown collapsed. The link below
                        // toggles it open and closed.
                        detailedTariffLayout.setVisibility(View.GONE);
                        final TextView toggleLink=toggleMoreLnk;
                        toggleLink.setVisibility(View.VISIBLE);
                        nearMoreEmpty.setVisibility(View.GONE);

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

                    String redyToUseTerms="";
                    // Only the local tariff uses terms_local. Local packages and outer trips share
                    // terms_outer. A missing preference gives empty terms.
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


                    // Placeholder substitution applies only to non-local tariffs. Their maps must
                    // carry amt_prmin_adsus and amtPerExKmForOtr, or parseFloat and replace fail
                    // on null.
                    if (!tripRequestArrays.get("tariffTypeFinal").equals("local"))
                    {
                        float floatAmtprMinForAdskm = Float.parseFloat(tripRequestArrays.get("amt_prmin_adsus"));

                        floatAmtprMinForAdskm=floatAmtprMinForAdskm*60; // per minute to per hour

                        redyToUseTerms=redyToUseTerms.replace("!!EXS_KM_CHARGE!!", tripRequestArrays.get("amtPerExKmForOtr"));
                        redyToUseTerms=redyToUseTerms.replace("!!WAITING_CHARGE!!", floatAmtprMinForAdskm+"");
                    }


                    Spanned termsAndCondition ;
                    // The flags overload of Html.fromHtml exists only from API 24. Older devices
                    // use the single-argument form.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        termsAndCondition = Html.fromHtml(redyToUseTerms,   Html.FROM_HTML_MODE_COMPACT);
                    }
                    else
                    {
                        termsAndCondition = Html.fromHtml(redyToUseTerms);
                    }

                    terms_andconditions.setText(termsAndCondition);

                    String totalTripAmt=tripRequestArrays.get("total_amount");
                    String approxTxt=activity.getString(R.string.approx);
                    String specialNotePrefix="";
                    // A positive offer discount adds a "** " prefix to the total, which ties it to
                    // the note shown below.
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

                        // An empty trip period hides the whole row through its parent layout.
                        if(!tripRequestArrays.get("trip_period").equals("") ){

                            tripPeriod_val.setText(tripRequestArrays.get("trip_period"));
                        }
                        else
                        {
                            LinearLayout prnt= (LinearLayout) tripPeriod_val.getParent();
                            prnt.setVisibility(View.GONE);
                        }

                // Local package maps lack start_time, min_amt, the day and night km keys and the
                // other breakdown keys. This block must stay skipped for them, or parseFloat would
                // get null.
                if (!tripRequestArrays.get("tariffTypeFinal").equals("local_package"))
                {
                    tripStartTime_val.setText(tripRequestArrays.get("start_time"));
                    tripEndTime_val.setText(tripRequestArrays.get("end_time"));

                    tripMinAmt_val.setText(app.formatCurrency(tripRequestArrays.get("min_amt"),"in",true,2));
                    tripMinAmt_detail.setText("( "+ tripRequestArrays.get("min_km")+" "+activity.getString(R.string.km)+" )");

                    // A trip within a single period shows one extra-km row, and the night row is
                    // hidden. Night km are used when positive, otherwise day km. For example, 12
                    // km * 15 gives 180.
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

                    if (Double.parseDouble(tripRequestArrays.get("boundary_charge"))>0 )
                    {
                        tripBoundaryAmt_val.setText(app.formatCurrency(tripRequestArrays.get("boundary_charge"),"in",true,2));

                    }
                    else
                    {
                        LinearLayout par= (LinearLayout) tripBoundaryAmt_val.getParent();
                        par.setVisibility(View.GONE);
                    }
                    if (Float.parseFloat(tripRequestArrays.get("adds_time_used"))>0 )
                    {
                        Float adsTimeUsed=Float.parseFloat(tripRequestArrays.get("adds_time_used"));
                        Float amt_pr_adsTime= Float.parseFloat(tripRequestArrays.get("amt_prmin_adsus"));
                        // The waiting charge is minutes used times the per-minute rate. For
                        // example, 30 * 2.0 gives 60.0.
                        adsTimeUsed=adsTimeUsed * amt_pr_adsTime;

                        waitingtimeAmt_det.setText("( "+ tripRequestArrays.get("adds_time_used")+" Min * "+app.formatCurrency(tripRequestArrays.get("amt_prmin_adsus"),"in",true,2) +" )");
                        waitingtimeAmt_val.setText(app.formatCurrency(""+adsTimeUsed,"in",true,2));
                    }
                    else
                    {
                        // The hidden row is two levels above the value view. A change to the
                        // layout nesting breaks this cast or hides the wrong view.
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


                // This runs for every mode. For local packages the preset offerDiscount of "0"
                // hides the row.
                LinearLayout prnt;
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

                // The return charge is empty km times the rate per km. For example, 40 km * 10
                // gives 400. The local package preset of zero hides the row.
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


        // A plain estimate has no booking summary section.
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

            String bk_to_place=bookingValues.get("bk_to_place");

            // bk_to_place must be non-null. An empty drop place is shown as "--".
            if(bk_to_place.equals(""))
            {
                bk_to_place="--";
            }

            // finalValues must hold "schadule". Any value other than "now" parses the hidden date
            // text with Date(String), which throws IllegalArgumentException on text it can't
            // parse.
            if (!finalValues.get("schadule").equals("now"))
            {
                SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, hh:mm a");
                reqPickupTimeVal.setText(dateFormat.format(new Date(requestedDateTime)));
            }
            else
            {
                reqPickupTimeVal.setText(activity.getString(R.string.now));
            }

            String bk_from_place=bookingValues.get("bk_from_place");
            // Place values may hold extra fields after the "!&!&!" separator, and only the first
            // segment is shown. A value without the separator is shown whole.
            String[] pickUpName=bk_from_place.split("!&!&!");
            String[] dropName=bk_to_place.split("!&!&!");

            fromPlaceVal.setText(pickUpName[0]);
            toPlaceVal.setText(dropName[0]);

            prefModel_val.setText(finalValues.get("prifModel"));

            if (FareCalculatedFor.equals("local_package"))
            {
                try {
                    // The package name key ends with the saved app language, so a language value X
                    // reads ttyp_name_X. A missing key leaves the name empty.
                    packageName=tariffDetail.getString("ttyp_name_"+lang);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                prefPackageVal.setText(packageName);
            }
        }

        // dialogType is "showAproxFare" for the estimate and "saveBookingRequest" for
        // confirmation. The dialog can be cancelled in both cases.
        showAlertDialog(dialogType, activity, dialogTitle, formElementView, buttons, null, proprties, null);
    }
    
}
