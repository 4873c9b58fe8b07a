package in.ralrerix.saravanacalltaxi;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import com.android.volley.Response;
import com.android.volley.toolbox.Volley;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.razorpay.Checkout;
import com.razorpay.PaymentResultListener;

import java.util.HashMap;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Booking screen helpers: pop-ups, bottom error bar, snackbars, wallet checkout, and the distance
 * and fare lookups that fill the outer fare breakdown.
 */
public class BaseActivity extends BookingActivity2
        implements NavigationView.OnNavigationItemSelectedListener,
        PaymentResultListener     {
    Menu optionsMenu;

    /**
     * Static, so the booking entries are shared by every instance and kept across activity
     * recreation.
     */
    static HashMap<String,String> bookingValues = new HashMap<String, String>();

    /**
     * Two-element leg results. {"-1","-1"} marks a leg whose distance is unknown.
     */
    static String[] cachedValues = new String[2];
    static String[] destinationDistance = new String[2];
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
        // Prefills the number entered last time. With no stored entry the field starts empty.
        String existingBFO = bookingValues.get("booking_followupnumber");
        bookForOtrMobile.setText(existingBFO);
        InputFilter[] filterArray = new InputFilter[1];
        // Limits the entry to 10 characters.
        filterArray[0] = new InputFilter.LengthFilter(10);
        bookForOtrMobile.setFilters(filterArray);
        containerId.addView(bookForOtrMobile);
        showAlertDialog("showBkBookforOthers", context, context.getString(R.string.bookforothers), confContainer,
                btnLabels, null, null, null);



    }

    /**
     * The context must be an Activity whose layout contains pageBottomErrorLayout.
     */
    public void showBottomError(final Context context,String msg,String btnMsg,String whatAction,int startDrawab,int endDrawab,boolean isErrorOBox){

        RelativeLayout pgBottomError = (RelativeLayout) ((Activity)context).findViewById(R.id.pageBottomErrorLayout);
        TextView bottomErrorText = (TextView) pgBottomError.findViewById(R.id.textInBottomError);
        Button bottomErrorButton = (Button) pgBottomError.findViewById(R.id.buttonInBottomError);
        ImageButton errorpopboxcls = (ImageButton) pgBottomError.findViewById(R.id.CustErBoxClsicn);
        bottomErrorText.setText(msg);
        bottomErrorButton.setText(btnMsg);
        pgBottomError.setVisibility(View.VISIBLE);
        // Drawables are resource ids, and 0 leaves that side without a drawable.
        bottomErrorButton.setCompoundDrawablesWithIntrinsicBounds(startDrawab,0,endDrawab,0);
        // The action name is stored on the button so its click handler can tell what to do.
        bottomErrorButton.setTag(R.id.do_action,whatAction);
        // The close icon is shown only when the bar is used as an error box.
        if(!isErrorOBox) {
            errorpopboxcls.setVisibility(View.GONE);

        }else {
            errorpopboxcls.setVisibility(View.VISIBLE);
        }


    }

    public void startWalletCheckout(String amount,JSONObject prefill) {
        /**
         * Instantiate Checkout
         */
        final Activity activity = this;
        Checkout checkout = new Checkout();

        // Checkout expects the amount in paise, so the rupee string is scaled by 100 and rounded,
        // e.g. "249.50" gives 24950. This parse runs before the try, so a null or non-numeric
        // amount throws out of this method instead of being logged.
        float finalAmount = Float.parseFloat(amount) * 100;
        int paiseAmount = Math.round(finalAmount);

        /**
         * Pass your payment options to the Razorpay Checkout as a JSONObject
         */
        try {
            JSONObject options = new JSONObject();

            options.put("name", getString(R.string.brandname));
            options.put("description", "Customer Wallet Amount");
            // The logo goes on the Checkout object itself, not in the options JSON.
            checkout.setImage(R.drawable.ic_icon);
            options.put("currency", "INR");
            options.put("amount", paiseAmount);
            options.put("prefill", prefill);

            // Failures while building options or opening Checkout are only logged. The payment
            // outcome comes back through the PaymentResultListener callbacks this class
            // implements.
            checkout.open(activity, options);

        } catch(Exception e) {
            Log.e("Error on Checkout", e.toString());
        }
    }
    public void showSnackbar(View view,String snackBarStatus,Context context,String snackBarMessage,Map configurations) {
        // A null configuration map is treated as empty, so the defaults below apply.
        if (configurations == null) {
            configurations = new HashMap();
        }

        int BgColor = ContextCompat.getColor(context, R.color.error_red);
        // Only "common_success" gets the success colour; every other status, including unknown
        // ones, stays red. The status must not be null.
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
            // Colours are passed as decimal ARGB ints, e.g. "-65536" for opaque red (0xFFFF0000).
            BgColor = Integer.parseInt(String.valueOf(configurations.get("bg_color")));
        }
        if (configurations.get("txt_color") != null) {
            TxtColor = Integer.parseInt(String.valueOf(configurations.get("txt_color")));
        }

        if (configurations.get("stay_till") != null) {
            // stay_till is in seconds; the default 5 becomes 5000 ms below and replaces
            // LENGTH_LONG.
            staytime = Integer.parseInt(String.valueOf(configurations.get("stay_till")));
        }
        final Snackbar snackbar = Snackbar.make(view, snackBarMessage, Snackbar.LENGTH_LONG);

        // Clicking a Snackbar action dismisses the bar, so the empty handler turns the label into
        // a close button.
        snackbar.setAction(snackButtonLabel, new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {

            }
        });

        // The snackbar created most recently replaces the earlier reference on every call.
        currentSnackbar = snackbar;
        View snackbarget = snackbar.getView();
        snackbarget.setBackgroundColor(BgColor); // Changing BG color
        TextView snackMsg = (TextView) snackbarget.findViewById(R.id.snackbar_text);
        snackMsg.setTextColor(TxtColor); // Changing message text color
        snackbar.setDuration(staytime * 1000);
        snackbar.show();

    }


    /**
     * Null means no distance has been fetched yet. Once set, fetchDistanceAndFare skips the
     * network and goes straight to fetchTariffs.
     */
    static String[] distanceInfo;

    public void showTariffStructurePopup(final Context context,final String srouceKey) {
        // This one map is shared by every listener below, so each fare update reads the latest
        // values set by the others.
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
                // Position 0 is treated as "no distance chosen". The fields show "--" instead of a
                // computed fare.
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

        // Only "booking_outer" opens on the outer tariff. Any other key opens on local, and a null
        // key throws.
        if(srouceKey.equals("booking_outer")){
            tariffTypeSelect = (RadioButton) confContainer.findViewById(R.id.tariffStruct_outer);
        }

        // The listeners are attached before this check, so checking the button fires
        // VehicleCategoryCheckListener and fills the popup on first display. If the order were
        // reversed, the popup would open without that first update.
        tariffTypeSelect.setChecked(true);

        showAlertDialog("showBkBookforOthers", context, getString(R.string.ourtariffstructure), confContainer,
                btnLabels, null, null, null);
    }

    public void fetchDistanceAndFare(final String tariffType,final Context context, final HashMap<String, String> fareDetails){

        PreferenceStore myPrefs = new PreferenceStore(context);

        String tripBranch = bookingValues.get("trip_branch");

        String branchLatLng = myPrefs.getBranchValue(tripBranch, "center_latlng");


        // A cached distance is reused whatever the current from/to points are, until distanceInfo
        // is set back to null.
        if(distanceInfo != null){
            fetchTariffs(context, tariffType, fareDetails);
        }else {


            final TaxiApplication taxiApplicationInstance = new TaxiApplication();

            // The context must be an Activity whose content view holds
            // bookingRequestedDateTimeHdn, or the cast or the lookup fails.
            final TextView bookingRequestedDateTimeHdn = (TextView) ((Activity)context).getWindow().getDecorView().findViewById(android.R.id.content).findViewById(R.id.bookingRequestedDateTimeHdn);

            String originLatLng = bookingValues.get("bk_from_latlng");
            String destinationLatLng = bookingValues.get("bk_to_latlng");
            String requestedDateTime = bookingRequestedDateTimeHdn.getText().toString();

            taxiApplicationInstance.showProgress(context, false);

            // "round_trip" must be present in bookingValues. A missing entry throws here.
            boolean isRoundTrip = bookingValues.get("round_trip").equals("yes");

            String zoneCode = taxiApplicationInstance.getZoneCode(bookingValues.get("bk_from_latlng"), bookingValues.get("bk_to_latlng"), context, isRoundTrip,bookingValues.get("trip_branch"),bookingValues.get("tempCategorySel"));

            // The zone code must have at least two comma-separated parts, one for each end, or the
            // index below throws.
            String[] zoneParts = zoneCode.split(",");

            // The matrix URL template has $$origins$$ and $$destinations$$ placeholders that are
            // replaced with "lat,lng" strings.
            String disMatUrl = distanceMatrixUrl.replace("$$origins$$", originLatLng).replace("$$destinations$$", destinationLatLng);
            // When both ends are in zone A, or the caller asks only for distance and duration, a
            // single origin-to-destination lookup is enough. Both leg arrays are first reset to
            // {"-1","-1"}, which marks their distance as unknown.
            if ((zoneParts[0].equals("A") && zoneParts[1].equals("A")) || tariffType.equals("outer_get_distdur")) {
                cachedValues = new String[]{"-1", "-1"};
                destinationDistance = cachedValues;
                ApiRequest apiRequestDist = new ApiRequest(context, disMatUrl, "", null, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        String logErrCode = "";
                        // The progress shown above is hidden on every response, including ones
                        // that fail to parse.
                        taxiApplicationInstance.hideProgress(context);
                        try {
                            JSONObject mainRes = new JSONObject(response);
                            if (mainRes.getString("status").equalsIgnoreCase("ok")) {
                                String[] distInfo = taxiApplicationInstance.parseDistanceMatrix(mainRes);
                                // An empty first element means the matrix gave no usable distance.
                                // Only a non-empty one is cached in distanceInfo, so a failed
                                // lookup is retried on the next call.
                                if (distInfo[0] != null && !distInfo[0].equals("")) {
                                    distanceInfo = distInfo;
                                    fetchTariffs(context, tariffType, fareDetails);
                                    return;
                                } else {
                                    // Error codes: 111 means an empty distance, 222 means the
                                    // status is not "ok", and 333 means the JSON could not be
                                    // parsed. In all three cases fetchTariffs is not called.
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

                Volley.newRequestQueue(context).add(apiRequestDist);


            } else {

                ApiRequest apiRequest;

                // Neither end is in zone A. The main request measures origin to destination, and
                // the listener also gets the branch-to-origin and destination-to-branch URLs for
                // the two extra legs.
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

                    // Only the leg that touches zone A is marked unknown with {"-1","-1"}. The
                    // other leg, between the branch centre and the end outside A, is fetched by
                    // DistanceFetchListener after the main request.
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
                Volley.newRequestQueue(context).add(apiRequest);
            }


        }

    }

    public void populateOuterFareDetails(String[] totalDistanceInKm,String[] customerDuration,String[] xtraDistance,String showTermsElseWhere,Context context,HashMap<String, String> fareDetails){
        final TaxiApplication taxiApplicationInstance = new TaxiApplication();
        BookingFareCalculator fareInstance = new BookingFareCalculator();
        final TextView bookingRequestedDateTimeHdn = (TextView) ((Activity)context).getWindow().getDecorView().findViewById(android.R.id.content).findViewById(R.id.bookingRequestedDateTimeHdn);
        View rootBookingPge = ((Activity)context).getWindow().getDecorView().findViewById(android.R.id.content);
        String requestedDateTime =  bookingRequestedDateTimeHdn.getText().toString();

        // Every key read below must be present in fareMap as a numeric string. A missing or blank
        // value makes the parse calls throw.
        HashMap<String,String> fareMap = fareInstance.calculateFare(context,rootBookingPge,totalDistanceInKm,customerDuration,xtraDistance,bookingValues,"outer",requestedDateTime);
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
        if(!travelledType.equals("local")){
            float waitingCharge = Float.parseFloat(fareMap.get("amt_prmin_adsus"));
            // The rate per minute is shown per hour. For example, 2.5 becomes "150.0", because
            // float concatenation keeps the ".0".
            getText = getText.replace("!!EXS_KM_CHARGE!!",fareMap.get("amtPerExKmForOtr")).replace("!!WAITING_CHARGE!!",(waitingCharge * 60) + "");
        }
        // The flagged fromHtml exists from Android N on; older devices use the single-argument
        // form.
        tremsandconditions.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(getText, Html.FROM_HTML_MODE_COMPACT) : Html.fromHtml(getText));


        // For anything but an up-and-down trip, the second element of totalDistanceInKm is taken
        // off the time. The result is clamped at zero, e.g. 300 - 120 = 180, and 100 - 120 becomes
        // 0.
        if(!checkForUD.isChecked()){
            Log.d("uioueoiqeqweioe",totalTimeTaak + "__");
            totalTimeTaak -= Float.parseFloat(totalDistanceInKm[1]);

            if(totalTimeTaak < 0){
                totalTimeTaak = 0;
            }
        }


        float timeToBeTaken = totalTimeTaak;

        // Minutes are rounded before formatting, e.g. 180.6 is shown as 181.
        String allowedHrs = TaxiApplication.formatMinutes(Math.round(timeToBeTaken));
        hrsTxt.setText(allowedHrs);
        String keyCurrency = "in";
        distanceTxt.setText(taxiApplicationInstance.formatCurrency(totalDistForOutStation,keyCurrency,false,2) +" "+context.getString(R.string.km));

        String approTripamt = context.getString(R.string.approx);



        String finalTciketPrice = "";
        // The "** " prefix on the total points to the special-discount note shown above it.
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
        // Night extra km take priority whenever they are positive. Otherwise the day km and rate
        // are shown, e.g. 12 km * 15 = 180.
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

        // The boundary row is hidden when the charge is zero. Its value view's direct parent must
        // be a LinearLayout.
        if(Double.parseDouble(fareMap.get("boundary_charge")) > 0){
            tripBoundaryAmt_val.setText(taxiApplicationInstance.formatCurrency(fareMap.get("boundary_charge"),keyCurrency,true,2));
            ((LinearLayout) tripBoundaryAmt_val.getParent()).setVisibility(View.VISIBLE);
        }else{

            ((LinearLayout) tripBoundaryAmt_val.getParent()).setVisibility(View.GONE);
        }

        float returncOfRgpr = 0;
        // The rows below are toggled through the value view's grandparent, which must be a
        // LinearLayout or the cast throws.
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

        // Waiting charge is the minutes used times the rate per minute, e.g. 20 * 2.5 = 50.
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
        if(Float.parseFloat(fareMap.get("hillsCharg"))> 0) {
            Log.d("hillsCharghillsCharg",fareMap.get("hillsCharg")+"_");
            hills_ChargeAmt_Val.setText(taxiApplicationInstance.formatCurrency(fareMap.get("hillsCharg"),keyCurrency,true,2));
            hillsChargeAmtParent.setVisibility(View.VISIBLE);
        }else {
            haltChargeAmtParent.setVisibility(View.GONE);
        }

    }

}
