/*
 * Computes a taxi fare quote from the route's distance and duration, the branch tariff JSON kept
 * in SharedPreferences, and a comma-separated zone code, and returns display strings in a map.
 * calculateFare drives everything: it picks the start and end times, asks getTariffType whether
 * the trip is "local" or "outer_package", and gets zone-B/C surcharges from
 * calculateBoundaryCharge, which also writes its breakdown into a TextView. It then splits the
 * kilometres into day/night and AC buckets, takes off the minimum kilometres, and adds per-km,
 * waiting, hills and halt charges before applying discounts. calculateFare sets the shared context
 * field before calling calculateBoundaryCharge, which reads it, and it also writes
 * "booking_tariftype" back into the caller's bookData.
 */
package in.ralrerix.saravanacalltaxi;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookingFareCalculator {
	/**
	 * Set by calculateFare on each call and read by calculateBoundaryCharge, so
	 * calculateBoundaryCharge needs a prior calculateFare call (or an assigned context) before it
	 * can build its PreferenceStore.
	 */
	Context context;
	/**
	 * dis_amt holds one-way kilometres at [0] and minutes at [1]; contr_dis3_dt[0] and
	 * contr_dis4_dt[0] are distances used by the boundary charge for the start and end points.
	 * ctxt must be an Activity, because its window is looked up below. The returned map carries
	 * amounts and counts as strings, with each step's parts, for display.
	 */
	public HashMap<String, String> calculateFare(Context ctxt,View view,String[] dis_amt,String[] contr_dis3_dt,String[] contr_dis4_dt,HashMap<String, String> bookData,String fromPg,String returnDateFinal)
	{
		TaxiApplication application_obj = new TaxiApplication();
		boolean isRoundTrip = bookData.get("round_trip").equals("yes");
		String zoneClacss = application_obj.getZoneCode( bookData.get("bk_from_latlng"), bookData.get("bk_to_latlng"), ctxt, isRoundTrip,bookData.get("trip_branch"),bookData.get("tempCategorySel"));
		
		context = ctxt;
		float total_km = Float.parseFloat(dis_amt[0]);
		float total_minutes = Float.parseFloat(dis_amt[1]);
		
  		String startingDateTime = "";
  		String empty_km = "0.0";
  		String is_ac = ""; // "ac" or ""
  		float day_km = 0, dayac_km = 0, nit_km = 0, nitac_km = 0;
  		
  		PreferenceStore preferenceStore_earnings = new PreferenceStore(context);
  		SharedPreferences sp = preferenceStore_earnings.getPreferences(context);
    	
    	Calendar cal = Calendar.getInstance();
    	long values=cal.getTimeInMillis();
    	
    	// A round trip is priced as two legs, so 12 km and 30 min become 24 km and 60 min before
    	// any tariff lookup.
    	if(isRoundTrip)
    	{
    		total_km = total_km * 2;
    		total_minutes = total_minutes * 2;
    	}
    	
    	Log.d("ueriowqueriouwqeioruq_2", total_km+"_");
    	if(bookData.get("ac").equals("yes")){
    		is_ac = "ac"; // ac
    	}
  	  	String tariff_hrly_extra_fare = "";
  		JSONObject jsonObject = application_obj.getTariffSettings(context);
  		String freeWaitingTimeForLocal = "";
  		try {
  			// only checked to be a number
  	  		Integer.parseInt(jsonObject.getString("local_package_min_per_km"));
  	  		tariff_hrly_extra_fare = jsonObject.getString("tariff_hrly_extra_fare");
  	  		freeWaitingTimeForLocal = jsonObject.getString("freeWaitingTimeForLocal");
  	    } catch (JSONException e) {
  	    	e.printStackTrace();
  	    }
    	
    	// A scheduled booking, or an outer-page booking with a return date, starts at
    	// returnDateFinal. Otherwise the start is now plus the stored booking delay in minutes,
    	// for example "15" adds 900000 ms.
    	if((fromPg.equals("outer") && !returnDateFinal.equals("")) || !bookData.get("booking_schadule").equals("now")){
    		startingDateTime = returnDateFinal;
    	}else{
    		String bk_delay = preferenceStore_earnings.getValue("currentBookingDelayTime");
    		
        	int delayTime = Integer.parseInt(bk_delay) * 60 * 1000;
        	Date atm1 = new Date(values+delayTime);
    		
    		SimpleDateFormat d2 = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    		startingDateTime = d2.format(atm1);
    	}
    	
		SimpleDateFormat d2 = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		Date atm1 = new Date(startingDateTime);
		
		long st = atm1.getTime();
		
		Date atm2 = null;
		View view_base = ((Activity)context).getWindow().getDecorView().findViewById(android.R.id.content);
		if( fromPg.equals("outer") ){
			TextView br_ret_dte_tme   = (TextView) view_base.findViewById(R.id.bookingReturnDateTimeHdn);
			RadioButton trip_upanddown = (RadioButton) view_base.findViewById(R.id.trip_upanddown);
			
			// When the up-and-down radio is checked and a return time is set, the trip duration
			// becomes the time from start to return, e.g. 10:00 to 18:30 gives 510 minutes,
			// replacing the route duration.
			if(trip_upanddown.isChecked() && !br_ret_dte_tme.getText().toString().equals("")){
				String returnDtae = br_ret_dte_tme.getText().toString();
				atm2 = new Date(returnDtae);
				
				long et = atm2.getTime();
				long diff_ret_dropdate = (et - st) / (60 * 1000);
				total_minutes = diff_ret_dropdate;
			}else{
				// The end time is the start plus the rounded trip minutes. It is used below to
				// find the shift the trip ends in.
				long tt_value = st+(Math.round(total_minutes)*60*1000);
				atm2 = new Date(tt_value);
			}
			
		}else{
			long tt_value = st+(Math.round(total_minutes)*60*1000);
			atm2 = new Date(tt_value);
		}
		String time_ends = d2.format(atm2);
		
		// getTariffType needs the zone code to have at least three comma-separated parts.
		String tariffTypeFinal = getTariffType(zoneClacss,total_km,fromPg,context);
		
		Map<String, String> mp1 = new HashMap<String, String>();
		mp1.put("br_id", bookData.get( "trip_branch" ));
		mp1.put("cntr_to_START_dist", contr_dis3_dt[0]);
		mp1.put("cntr_to_END_dist", contr_dis4_dt[0]);
		mp1.put("tariffTypeFinal", tariffTypeFinal);
		
		Double boundaryCharge =  calculateBoundaryCharge (zoneClacss,view, null,mp1);
		
		// Writes the chosen tariff type back into the caller's booking map.
		bookData.put( "booking_tariftype" , tariffTypeFinal );
		
		String startShift = application_obj.getShiftType(startingDateTime,context);
    	String endShift = application_obj.getShiftType(time_ends,context);
    	
    	// A one-way outer_package trip also charges the empty return leg: empty_km equals the trip
    	// km, so 100 km makes is_total_km 200 further down.
    	if(!isRoundTrip)
    	{
    		if(tariffTypeFinal.equals("outer_package"))
    			empty_km = String.valueOf(total_km);
    	}
    	
    	String res = "";
    	if( tariffTypeFinal.equals("local") )
    	{ 
    		// If Starting Time & End time Shift is Same 
    		if(startShift.equals(endShift))
    		{
    			if(startShift.equals("day")){
	    			if(is_ac.equals("ac"))
	    				dayac_km = total_km;
	    			else
	    				day_km = total_km;
	    			res = "Day Time";
    			}else if(startShift.equals("nit")){
    				if(is_ac.equals("ac"))
	    				nitac_km = total_km;
	    			else
	    				nit_km = total_km;
    				res = "Night Time";
    			}
    		}
    		else
    		{
    			// If Starting Time & Ending Time have Different Shifts
    			String nitShift = "";
  		  	
  		  		try {
  		  			nitShift = jsonObject.getString("nit_shift_timing");
  				} catch (JSONException e) {
  					e.printStackTrace();
  				}
  		  	
  		  		// nit_shift_timing is split on "-". Part [0] is the time the night begins and part
  		  		// [1] the time it ends, and both are placed into date patterns below.
  		  		String split[] = nitShift.split("-");
  		  		String day_firstStartTime =  split[0]; // After this is Nit Considered
  		  		String night_endTime  =  split[1]; // Before this time is Nit Considered
  		  		
  		  		// Minutes driven in the day shift
  		  		long firstDiff;
    			// In both branches firstDiff ends up as the minutes spent in the day shift.
    			// Starting at night, it runs from the night-end time on the end date until the
    			// trip end. Starting in the day, it runs from the start until the night-start time
    			// on the start date.
    			if(startShift.equals("nit"))
    			{
    				// The boundary time is placed into the pattern, so formatting the trip's date
    				// gives that date at the boundary time.
    				SimpleDateFormat sdfs = new SimpleDateFormat("yyyy/MM/dd "+night_endTime);
    				Date ndate =  new Date ( time_ends );
    				String strfrate = sdfs.format(ndate);
    				
    				Date to = new Date(strfrate);
    				Date from = new Date(time_ends);
        			
    				firstDiff= (from.getTime() - to.getTime()) /(60 * 1000);
    				res = "Night + Day";
    			}
    			else
    			{
    				SimpleDateFormat sdfs = new SimpleDateFormat("yyyy/MM/dd "+day_firstStartTime);
    				Date ndate =  new Date ( startingDateTime );
    				String strfrate = sdfs.format(ndate);
    				
    				Date to = new Date(strfrate);
    				Date from = new Date(startingDateTime);
        			
    				firstDiff= (to.getTime() - from.getTime()) /(60 * 1000);
    				res = "Day + Night";
    			}
    			
    			// Kilometres are split in proportion to time: with 120 total minutes, firstDiff 30
    			// and 40 km, the day part is 30/120 of 40 = 10 km and the night part 30 km.
    			float day_part_km = Float.valueOf(firstDiff/total_minutes * 100)/100 * total_km;
    			float nit_part_km = total_km - day_part_km;
    			if(is_ac.equals("ac")){
    				dayac_km = day_part_km;
    				nitac_km = nit_part_km;
    			}else{
    				day_km = day_part_km;
    				nit_km = nit_part_km;
    			}
    		}
    	}
    	else // Outer Fare Calculation
    	{
				// Outer trips are not split by shift. All kilometres go to the day bucket, or to
				// day-AC when AC was chosen.
				if(is_ac.equals("ac"))
					dayac_km = total_km;
				else
					day_km = total_km;
    	}
    	
    	// km_map holds the chargeable kilometres per bucket and is reduced by the minimum km
    	// below. ads_map starts at zero and records only the buckets that end up charged.
    	Map<String, Float> km_map    = new HashMap<String, Float>();
    	Map<String, Float> ads_map   = new HashMap<String, Float>();
    	km_map.put("empty", Float.parseFloat(empty_km));
    	km_map.put("dayac", dayac_km);
    	km_map.put("day", day_km);
    	km_map.put("nitac", nitac_km);
    	km_map.put("nit", nit_km);
    	
    	ads_map.put("empty_km", 0f);ads_map.put("empty_amt", 0f);
    	ads_map.put("dayac_km", 0f);ads_map.put("dayac_amt", 0f);
    	ads_map.put("day_km", 0f);ads_map.put("day_amt", 0f);
    	ads_map.put("nitac_km", 0f);ads_map.put("nitac_amt", 0f);
    	ads_map.put("nit_km", 0f);ads_map.put("nit_amt", 0f);
    	
    	float is_total_km = total_km + Float.parseFloat(empty_km);
    	String s_min = total_minutes + "";
    	// For a one-way trip that carries an empty return leg, the duration is doubled and
    	// rounded, e.g. 95.4 minutes becomes "191".
    	if(Float.parseFloat( empty_km ) > 0 && (!isRoundTrip)){
    		s_min = (Math.round( Float.parseFloat(s_min)+Float.parseFloat(s_min)) )+"";
    	}
    	
    	float timeToBetaken=0;
    	String waiting_min;
		
    	// Only outer_package trips have waiting time: the trip minutes beyond the allowed time for
    	// the distance slab in tariff_hrly_extra_fare.
    	if(tariffTypeFinal.equals("outer_package"))
		{
    		JSONObject jsnStruct = null;
    		try {
				jsnStruct =  new JSONObject(tariff_hrly_extra_fare);
			} catch (JSONException e) {
				e.printStackTrace();
			}
    		    Iterator<String> keys = jsnStruct.keys();
    		    int is_tot_km = Math.round(is_total_km);
    		    while( keys.hasNext() ) {

    		        String key = keys.next();
    		        // Keys are "from-to" km ranges. A key with no upper bound, or with an upper
    		        // bound of 500 or more, is treated as open-ended with an upper bound of
    		        // 9999999.
    		        String[] split = key.split("-");
    		        if(split.length == 1 || (Float.parseFloat(split[1])>=500) )
                	     split = (split[0]+"-9999999").split("-");
    		        
    		        String rate;
    		        try
    		        {
                		 rate = jsnStruct.getString(key);
    		        }
    		        catch(JSONException e){
    		        	continue;
    		        }
    		        
        		    // A slab matches when the rounded total km is within its inclusive range, or
        		    // when it is open-ended and the km is above its lower bound. The first match
        		    // in key order wins.
        		    if( ((Float.parseFloat(String.valueOf(is_tot_km)) >=  Float.parseFloat(split[0])) && (Float.parseFloat(String.valueOf(is_tot_km)) <=  Float.parseFloat(split[1])) ) ||
    		    		 ((Float.parseFloat(String.valueOf(split[1])) > 999999) && (Float.parseFloat(String.valueOf(is_tot_km)) > Float.parseFloat(split[0]) ))
    		 			)
    		   	{
    		    		    // The slab value is in hours, so 10 becomes 600 allowed minutes.
    		    		    timeToBetaken = Float.parseFloat(rate)*60;
						
						// Above an open-ended slab's lower bound plus 5 km, each extra km allows 6
						// more minutes. With slab "400", value 10 and 420 km: tx = 15, so 600 + 90
						// = 690 minutes.
						if( Float.parseFloat(String.valueOf(split[1])) > 999999 && (Float.parseFloat(String.valueOf(is_tot_km)) > Float.parseFloat(split[0]))){
    		    			
    		        		float tx = Float.parseFloat(String.valueOf(is_tot_km))-(Float.parseFloat(split[0])+5f);
    		    			float od1 = (tx>0)? Float.parseFloat("0.1")*tx*60 : 0; 
    		    					timeToBetaken += od1;
    		        		}
    		    		break;
    		   	}
    		}
    		
    	 Log.d("uiqwpreeioqrw", timeToBetaken+"__");
    		// Only minutes beyond the allowed time count as waiting: 750 trip minutes against 690
    		// allowed gives 60.
    		if(Float.parseFloat(s_min) > timeToBetaken)
    		{
    			waiting_min = (Float.parseFloat(s_min) - timeToBetaken) + "";
    		}else{
    			waiting_min = "0";
    		}
    	} else {
    		waiting_min = "0";
    	}
    	float ads_min = Float.parseFloat(waiting_min);
    	
    	String used_km_type = "";
    	// Chooses the bucket whose minimum km and minimum amount apply. For local trips it prefers
    	// a non-empty bucket of the starting shift, AC first, then the other shift. Outer trips
    	// use day or day-AC.
    	if ( tariffTypeFinal.equals("local") )
    	{
    			if(startShift.equals("day"))
    			{
    				if(dayac_km>0){
		    			used_km_type = "dayac";
    				}else if(day_km>0){
		    			used_km_type = "day";
    				}else if(nitac_km>0){
		    			used_km_type = "nitac";
    				}else{
    					used_km_type = "nit";
    				}
    			}
    			else
    			{
    				if(nitac_km>0){
		    			used_km_type = "nitac";
    				}else if(nit_km>0){
		    			used_km_type = "nit";
    				}else if(dayac_km>0){
		    			used_km_type = "dayac";
    				}else{
    					used_km_type = "day";
    				}
    			}
    	} else if(is_ac.equals("ac")) {
    		used_km_type = "dayac";
    	} else {
    		used_km_type = "day";
    	}
    	
    	Log.d("fromPgfromPg", fromPg+"__");
    	
    	String catgeoryIds = "";
		String  catgeoryId = "";
    	// On the local page the category id comes from a stored JSON array of ids, indexed by the
    	// selected position. If parsing fails the id falls back to "2".
    	if( fromPg.equals("local") )
		 {
			  //Array of Hidden IDs
			  catgeoryIds = preferenceStore_earnings.getValue("localCategoryIds");
			  String hf_selPrifRfId = bookData.get("selPrifRfId" );
			 
			  try {
				JSONArray jsonArrayListOfIds = new JSONArray(catgeoryIds);
				catgeoryId = jsonArrayListOfIds.get(Integer.parseInt(hf_selPrifRfId)) + "";
				Log.d("catIdcatId", catgeoryId);
			} catch (JSONException e) {
				e.printStackTrace();
				catgeoryId = "2";
			}
			 
		 }else{
			 catgeoryId  = bookData.get("tempCategorySel" );
		 }
		 
		String allTariffData_str = sp.getString("all_tariff_data", "");

		Log.d("rweqrueiotarif_data",allTariffData_str);
		 String str_y = "";
		JSONObject jsonObjForRoot = null;
		String modelName = context.getString(R.string.any);
		try {
		// all_tariff_data is nested by branch id and then category id. If any level is missing,
		// str_y stays empty, Y_jsonObj stays null and every amount below stays zero.
		jsonObjForRoot = new JSONObject(allTariffData_str);
		allTariffData_str = jsonObjForRoot.getString(bookData.get("trip_branch"));
		jsonObjForRoot = new JSONObject(allTariffData_str);
		str_y = jsonObjForRoot.getString(catgeoryId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
    	JSONObject Y_jsonObj = null;
    	try {
    		Y_jsonObj = new JSONObject( str_y );
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	
    	String dayAdditionalPerKm = "0";
    	String amt_waiting_rate = "0";
    	String adds_time_used = "0";

  		float min_km = 0,min_amt = 0,ttl_amount = 0;
  		float offerDiscount = 0,offerDiscountRate=0;
  		String offerDiscountType = "flat";
  		float hillsCharg = 0;
  		float haltCharg = 0;
  		float totalAmount = 0;
    	if( Y_jsonObj!=null )
    	{
    			JSONObject j1 = null;
				try {
					// j1 is the tariff entry for this tariff type inside the category.
					String strTrip = Y_jsonObj.getString(tariffTypeFinal);
					j1 = new JSONObject(strTrip);
					String offerDis = j1.getString("flat_discount");
					offerDiscountType = j1.getString("discount_type");
					// flat_discount can be "0" or empty (no discount), a plain number, or a JSON
					// object of "from_to" km slabs. A slab's value is used when the total km falls
					// inside its inclusive range.
					if(offerDis.equals("0") || offerDis.equals(""))
					{
						offerDiscountRate = 0;
					}else if(offerDis.matches("^\\d*\\.?\\d+|\\d+\\.?\\d*$"))
					{
						offerDiscountRate = Float.parseFloat(offerDis);
					} else {
						// Discount rate by km slab ("from_to")
						JSONObject offer = null;
						try {
							offer = new JSONObject(offerDis);
						
						for(int i=0;i<offer.names().length();i++)	
						{
							try {
								String name = offer.names().getString(i);
								String value = offer.getString(name);
								
								String[] arrylwer = name.split("_");

								if( ( (is_total_km >=  Float.parseFloat(arrylwer[0])) && (is_total_km <=  Float.parseFloat(arrylwer[1])) ) )
						    	{
									
									offerDiscountRate = Float.parseFloat(value);
									break;
						    	}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
					}
					offerDiscount = offerDiscountRate;
					// A non-zero preference id replaces the default "any" model name with the
					// category name, in Tamil unless the app language is "en".
					if(!bookData.get("selPrifRfId").equals("0"))
					{
						modelName =  j1.getString((sp.getString("selected_app_language", "en").equals("en"))?"category_name":"category_name_ta");
					}
					dayAdditionalPerKm = j1.getString("day_additional_per_km"); 
				} catch (JSONException e1) {
					e1.printStackTrace();
					dayAdditionalPerKm = "0";
				}
    			if( j1!=null )
    			{
	    			// Get Minimum KM For (1st Category Scheme)
	    			try {
	    				// Keys are built from the bucket name, e.g. "nitac_min_km".
	    				min_km = Float.parseFloat( j1.getString(used_km_type+"_min_km") );
					} catch (JSONException e) {
						e.printStackTrace();
					}
	    			
	    			// Get Minimum Amount For (1st Category Scheme)
	    			try {
	    				ttl_amount = Float.parseFloat(  j1.getString(used_km_type+"_min_amt") );
	    				// kmbsminamtbkup_struct can replace the minimum amount using km slabs,
	    				// which are kept separately for round trips ("up_and_down") and one-way
	    				// trips ("drop_only").
	    				String kmbsminamtbkup_struct = j1.getString("kmbsminamtbkup_struct");
	    				if( !(kmbsminamtbkup_struct.equals("null")) &&  !j1.getString("kmbsminamtbkup_struct").equals("") ){
	    					// Backslashes and surrounding quotes are stripped so that an escaped,
	    					// quoted JSON string can be parsed as an object.
	    					String strFinalJs = j1.getString("kmbsminamtbkup_struct").replaceAll("\\\\", "").replaceAll("^\"+|\"+$", "");
	    					jsonObjForRoot = new JSONObject( strFinalJs );
	    					String tripCatgeory = (isRoundTrip)?"up_and_down":"drop_only";
	    					//Round Trip : up_and_down , oneway: drop_only
	    					if(jsonObjForRoot.has(tripCatgeory)){
	    						jsonObjForRoot = new JSONObject(jsonObjForRoot.getString(tripCatgeory) );
	    						
	    						for(int i=0;i<jsonObjForRoot.names().length();i++){
	    							try {
	    								
	    								String name = jsonObjForRoot.names().getString(i);
	    								String value = jsonObjForRoot.get(jsonObjForRoot.names().getString(i)).toString();
	    								
	    								String[] arrylwer = name.split("_");
	    								if(((is_total_km>=Float.parseFloat( arrylwer[0] )) && 
	    										(is_total_km <=Float.parseFloat( arrylwer[1])) )){
	    									
	    									ttl_amount = Float.parseFloat( value );
	    									break;
	    								}
	    							} catch (JSONException e) {
	    								e.printStackTrace();
	    							}
	    						}
	    					}
		    			}
	    				// min_amt records the minimum amount after any slab override. ttl_amount
	    				// then grows by the per-km charges.
	    				min_amt = ttl_amount;
					} catch (JSONException e) {
						e.printStackTrace();
					}
	    			
	    			float amt_per_min_ads_waiting_temp = 0;
	    			try {
	    			amt_per_min_ads_waiting_temp = Float.parseFloat( j1.getString(used_km_type+"_waiting_per_min") );
	    			} catch (JSONException e) {
	    				e.printStackTrace();
	    			}
	    			
	    			// Deduct the minimum km from the used shift first, then from the others
	    			float balance_min_km;
	    			// The minimum km is taken from the chosen bucket first. With 5 km in "day" and
	    			// min_km 8, "day" drops to 0 and 3 km remain to be taken from the other
	    			// buckets.
	    			if( km_map.get(used_km_type)>=min_km  ) {
	    				km_map.put( used_km_type , km_map.get(used_km_type) - min_km );
	    				balance_min_km = 0;
	    			} else {
	    				balance_min_km = min_km - km_map.get(used_km_type);
	    				km_map.put( used_km_type , 0f );
	    			}
	    			
	    			if(balance_min_km>0 ){
	    				// Remaining minimum km are taken from the other buckets in HashMap
	    				// iteration order, which Java does not define, so which bucket absorbs
	    				// them is not fixed.
	    				for (String key : km_map.keySet()) {
	    					if(!key.equals(used_km_type))
	    					{
	    						if(balance_min_km>0)
	    						{
	    							if(km_map.get( key )>= balance_min_km ){
			    							 km_map.put( key , km_map.get( key )- balance_min_km );
			    							balance_min_km = 0;
			    						} else {
			    							 balance_min_km = balance_min_km - (km_map.get(key));
			    							 km_map.put( key , 0f );
			    						}
	    						}
	    					}
	    				}
	    			}
	    			
	    			// Per km rate by total km slab
	    			float km_slab_rate = 0;
	    			try {
	    				// A km slab rate from the "all" entry of kmbskmamt_struct, when positive,
	    				// is used as the per-km rate for every bucket in place of the per-bucket
	    				// rates.
	    				String kmbskmamt_struct = j1.getString("kmbskmamt_struct");
		    			if( !(kmbskmamt_struct.equals("null") || j1.getString("kmbskmamt_struct").equals("")) ) {
	    					String strFinalJs = j1.getString("kmbskmamt_struct").replaceAll("\\\\", "").replaceAll("^\"+|\"+$", "");
	    					jsonObjForRoot = new JSONObject( strFinalJs );
	    					String tripCatgeory = "all";
	    					if(jsonObjForRoot.has(tripCatgeory)){
	    						jsonObjForRoot = new JSONObject(jsonObjForRoot.getString(tripCatgeory) );
	    						
	    						for(int i=0;i<jsonObjForRoot.names().length();i++){
	    							try {
	    								
	    								String name = jsonObjForRoot.names().getString(i);
	    								String value = jsonObjForRoot.get(jsonObjForRoot.names().getString(i)).toString();
	    								
	    								String[] arrylwer = name.split("_");
	    								if(((is_total_km>=Float.parseFloat( arrylwer[0] )) && 
	    										(is_total_km <=Float.parseFloat( arrylwer[1])) )){
	    									
	    									km_slab_rate = Float.parseFloat(value);
	    									break;
	    								}
	    							} catch (JSONException e) {
	    								e.printStackTrace();
	    							}
	    						}
	    					}
		    			}
	    			} catch (JSONException e) {
	    				e.printStackTrace();
	    				km_slab_rate = 0;
	    			}
	    			
	    			for (String key1 : km_map.keySet()) {
	    				// Ads Per KM Rate for All points
	    				float amt_ads = km_slab_rate;
	    				if(!(amt_ads>0)){
		    				try {
		    	    			// Without a slab rate each bucket uses its own
		    	    			// "<bucket>_additional_per_km" rate. The empty-leg bucket uses the
		    	    			// day rate.
		    	    			amt_ads = Float.parseFloat(  j1.getString((key1.equals("empty"))?"day"+"_additional_per_km":key1+"_additional_per_km") );
		    				} catch (JSONException e) {
		    					e.printStackTrace();
		    					amt_ads = 0;
		    				}
	    				}
	    				
	    				// Only kilometres left after the minimum are charged; e.g. 12 km at 14
	    				// adds 168. Buckets with nothing left stay at zero in ads_map.
	    				if( km_map.get( key1) > 0)
	    				{
	    					ttl_amount = ttl_amount +( km_map.get( key1) * amt_ads);
	    					ads_map.put(key1+"_km", km_map.get( key1 ));
	    					ads_map.put(key1+"_amt", amt_ads);
	    				}
	    			}
	    			
	    			// Calculate Waiting Charges
	    			float waiting_amount = 0;
	    			if(ads_min>0){
		    			// For outer trips the configured waiting rate is divided by 60 before it
		    			// is multiplied by the waiting minutes.
		    			if(!tariffTypeFinal.equals("local") ){
		    				amt_per_min_ads_waiting_temp = amt_per_min_ads_waiting_temp / 60;
		    			}
		    			if(tariffTypeFinal.equals("local")) {
		    				int km_frCharges = Integer.parseInt( freeWaitingTimeForLocal );
		    				if(ads_min>km_frCharges ){
		    					ads_min = ads_min - km_frCharges;
		    					waiting_amount = ads_min * amt_per_min_ads_waiting_temp;
		    					amt_waiting_rate = amt_per_min_ads_waiting_temp+"";
		    					adds_time_used = ads_min+"";
		    				} else {
		    					adds_time_used = "0";
		    					amt_waiting_rate = "0";
		    					waiting_amount = 0;
		    				}
		    			} else {
		    				waiting_amount = ads_min * amt_per_min_ads_waiting_temp;
		    				amt_waiting_rate = amt_per_min_ads_waiting_temp+"";
		    				adds_time_used = ads_min+"";
		    			}
	    			} else {
	    				// With no waiting minutes, the rate is still reported, converted the same
	    				// way, so it can be shown.
	    				amt_waiting_rate = "" + (!tariffTypeFinal.equals("local") ? amt_per_min_ads_waiting_temp / 60 : amt_per_min_ads_waiting_temp);
	    				waiting_amount = 0;
	    				adds_time_used = "0";
	    			}
	    			
	    			// Turns the boundary charge returned by calculateBoundaryCharge into a float
	    			// to add it to the total.
	    			float boundary_amt = Float.parseFloat( (boundaryCharge+"").equals("")||(boundaryCharge+"")==null?"0":(boundaryCharge+"") );
	    			
	    			if(!tariffTypeFinal.equals("local")) {
	    				// Hills charge when the drop point lies inside a hills boundary
	    				String boundary_hills = sp.getString("boundary_hills", "");
	    				try {
	    					JSONObject hillsObj = new JSONObject(boundary_hills);
	    					Iterator<String> hillKeys = hillsObj.keys();
	    					while (hillKeys.hasNext()) {
	    						String hillKey = hillKeys.next();
	    						if (hillKey.trim().equals("id"))
	    							continue;
	    						try {
	    							JSONObject hill = new JSONObject(hillsObj.getString(hillKey));
	    							if (!(Float.parseFloat(hill.getString("amount")) > 0))
	    								continue;
	    							String[] dropLatLng = bookData.get("bk_to_latlng").split(",");
	    							LatLng dropPoint = new LatLng(Double.parseDouble(dropLatLng[0]), Double.parseDouble(dropLatLng[1]));
	    							String path = hill.getString("path");
	    							if (application_obj.isInsidePath(dropPoint, null, path, "")) {
	    								hillsCharg = Float.parseFloat(hill.getString("amount"));
	    								break;
	    							}
	    						} catch (JSONException e) {
	    						}
	    					}
	    				} catch (JSONException e) {
	    					e.printStackTrace();
	    					hillsCharg = 0;
	    				}
	    				
	    				// Halt charge for trips longer than 24 hours
	    				if (Float.parseFloat(s_min) > 1440) {
	    					String haltChargeStr = preferenceStore_earnings.getBranchSetting(bookData.get("trip_branch"), "haltChargePer24hrs");
	    					haltCharg = Float.parseFloat(haltChargeStr.equals("") ? "0" : haltChargeStr);
	    					float extra_min = Float.parseFloat(s_min) - 1440;
	    					if (extra_min > 720) {
	    						float half_days = extra_min / 720;
	    						if (half_days >= 1) {
	    							haltCharg = (float) (haltCharg + Math.floor(half_days) * (haltCharg / 2));
	    						}
	    					}
	    				}
	    			}
	    			
	    			// The total is rounded to a whole amount. A missing tariff entry leaves it at
	    			// zero.
	    			totalAmount = Math.round( waiting_amount + ttl_amount + Float.parseFloat("0") + boundary_amt + hillsCharg + haltCharg );
    			}
    	}
    	
    	String dropAtcDiscountDesc = "";
    	float dropAtcDiscount = 0;
    	if(!isRoundTrip){
    		// For a one-way trip, a "d" zone at either end (in any case) earns a per-km discount
    		// from the branch's discountOnCDrop setting.
    		String[] spt = zoneClacss.split(",");
    		if(spt[0].equalsIgnoreCase("d") || spt[1].equalsIgnoreCase("d"))
    		{
    			float drop_at_c_discount = 0;
    			try {
    	    		String drop_at_c_discountstr = preferenceStore_earnings.getBranchSetting(bookData.get( "trip_branch" ),"discountOnCDrop");
    	    		drop_at_c_discount = Float.parseFloat(drop_at_c_discountstr.equals("")?"0":drop_at_c_discountstr);
    	    	}catch(NumberFormatException e){}
    			
    			// Only kilometres beyond the minimum are discounted: 50 km with min_km 10 at a
    			// rate of 2 gives 40 × 2 = 80.
    			float cd = Math.max(0, is_total_km - min_km);
    			dropAtcDiscount = (Math.round(cd) * drop_at_c_discount);
    			String farestr = application_obj.formatCurrency(drop_at_c_discount+"","in",true,2);
    			dropAtcDiscountDesc =  "( "+Math.round(cd)+" "+context.getString(R.string.km)+" * "+farestr+" )";
    		}
    	}

    	float finalAmount = totalAmount - dropAtcDiscount;

    	// A discount type other than "flat" is a percentage of the amount left after the drop
    	// discount: 10 on 1234 gives round(123.4) = 123. A flat type subtracts the rate as it is.
    	if( offerDiscountRate > 0)
    	{
    		if(!offerDiscountType.equals("flat"))
    		{
    			offerDiscount = Math.round(offerDiscountRate/100*finalAmount);
    		}else{
    			offerDiscount = offerDiscountRate;
    		}
    		finalAmount = finalAmount -offerDiscount;
    	}
    	
		if(	is_ac.equals("ac")){
			modelName += " - AC";
		}
	    
	    SimpleDateFormat sff = new SimpleDateFormat("MMM dd, hh:mm a");
	    
	    // Start and end are shown in a short "MMM dd, hh:mm a" form; atm2 reflects the return time
	    // when that was used.
	    String fst_date = sff.format(atm1);
		String las_date = sff.format(atm2);
    	
		HashMap<String, String> return_DATA = new HashMap<String, String>();
		return_DATA.put("preff_model",modelName);
		return_DATA.put("total_amount",finalAmount+"");
		return_DATA.put("total_km",is_total_km+"");
		return_DATA.put("total_duration",s_min+"");
		return_DATA.put("trip_period",res);
		return_DATA.put("start_time",fst_date);
		return_DATA.put("end_time",las_date);
		return_DATA.put("min_km",min_km+"");
		return_DATA.put("min_amt",min_amt+"");
		// The bucket keys get the AC suffix, so an AC trip reports its dayac and nitac figures
		// under the day and night keys.
		return_DATA.put("ads_km_day",ads_map.get("day"+is_ac+"_km")+"");
		return_DATA.put("amt_pr_adskm_day",ads_map.get("day"+is_ac+"_amt")+"");
		return_DATA.put("ads_km_nit",ads_map.get("nit"+is_ac+"_km")+"");
		return_DATA.put("amt_pr_adskm_nit",ads_map.get("nit"+is_ac+"_amt")+"");
		return_DATA.put("ads_km_empty",ads_map.get("empty"+"_km")+"");
		return_DATA.put("amt_pr_adskm_empty",ads_map.get("empty"+"_amt")+"");
		return_DATA.put("boundary_charge",boundaryCharge+"");
		return_DATA.put("adds_time_used",adds_time_used+"");
		return_DATA.put("timeToBetaken",timeToBetaken+"");
		return_DATA.put("amt_prmin_adsus",amt_waiting_rate+"");
		return_DATA.put("tariffTypeFinal",tariffTypeFinal+"");
		return_DATA.put("amtPerExKmForOtr",dayAdditionalPerKm+"");
		return_DATA.put("hillsCharg",hillsCharg+"");
		return_DATA.put("haltCharg",haltCharg+"");
		return_DATA.put("dropAtcDiscount",dropAtcDiscount+"");
		return_DATA.put("offerDiscount",offerDiscount+"");
		return_DATA.put("offerDiscountRate",offerDiscountRate+"");
		return_DATA.put("dropAtcDiscountDesc",dropAtcDiscountDesc);
		
		return return_DATA;
	}
	
	/**
	 * Adds a surcharge for each end of the trip whose zone is B or C, using the centre distances
	 * in mp1, and shows the breakdown in the fstboundrycharg view. It reads the context field that
	 * calculateFare sets.
	 */
	public Double calculateBoundaryCharge(String zoneClacss, View view ,JSONObject jsonObjForRoot,Map<String, String> mp1)
	{
		
		PreferenceStore preferenceStore = new PreferenceStore(context);
		
		String tariffType = mp1.get( "tariffTypeFinal" ).toString();
		Log.d("rweqriowqeur",  tariffType+"_");
		Double boundaryCharge = 0D;

		TextView s_boundrycharg   = (TextView) view.findViewById(R.id.fstboundrycharg);
		String s = "";
		// Only zone codes containing B or C can produce a charge. Part [0] of the code is tested
		// for the start point and part [1] for the end point.
		if(zoneClacss.toLowerCase().contains("b")|| zoneClacss.toLowerCase().contains("c"))
		{
			String[] spt = zoneClacss.split(",");

			// "minKm|chargeBelow,chargeAbove"
			String res = preferenceStore.getBranchSetting(mp1.get( "br_id" ).toString(),"b_boundaryCharge");
			String c_km_ref_chargestr = preferenceStore.getBranchSetting(mp1.get( "br_id" ).toString(),"c_boundaryKmCharge");
			Double c_km_ref_charge= Double.valueOf(c_km_ref_chargestr.equals("")?"0":c_km_ref_chargestr);
			
			if( spt[0].equals("B") || spt[0].equals("C") )
			{
					double start_c_km = Double.parseDouble(mp1.get("cntr_to_START_dist").toString());
					
					if(spt[0].equals("B"))
					{
						// b_boundaryCharge is read as "minKm|below,above". For "5|50,100", a point
						// 3 km from the centre adds 50 and one 7 km away adds 100.
						String[] ress = res.split("\\|");
						String[] spt2 = ress[1].split(",");
						
						double minKm = Double.valueOf(ress[0]);
						boundaryCharge = boundaryCharge+ (start_c_km<minKm?Double.parseDouble(spt2[0]):(Double.parseDouble(spt2[1])));

						s = (start_c_km<minKm)?spt2[0]:spt2[1];
					}
					else if(tariffType.equals("local"))
					{
						// For local trips a C point costs distance times c_boundaryKmCharge, and
						// any positive amount under 100 is raised to 100: 4 km at 20 gives 80,
						// charged as 100.
						Double res_cost = start_c_km * c_km_ref_charge;
						if(res_cost>0 && res_cost<100)
							res_cost = Double.parseDouble("100");
						
						boundaryCharge = boundaryCharge+res_cost;
						s = "("+start_c_km+" * "+c_km_ref_charge+" = "+res_cost+")";
					}
			}
			
			if((spt[1].equals("B") || spt[1].equals("C")) )
			{
				double end_c_km = Double.parseDouble(mp1.get("cntr_to_END_dist").toString());
				if(spt[1].equals("B"))
				{

					String[] ress = res.split("\\|");
					String[] spt2 = ress[1].split(",");
					
					double minKm = Double.valueOf(ress[0]);
					boundaryCharge = boundaryCharge+ (end_c_km<minKm?Double.parseDouble(spt2[0]):(Double.parseDouble(spt2[1])));
					// When both ends are charged, the breakdown text joins the two parts with " +
					// " for B.
					s = s.equals("")?(end_c_km<minKm?spt2[0]:spt2[1]):s+" + "+(end_c_km<minKm?spt2[0]:spt2[1]);
					
				}
				else if(tariffType.equals("local"))
				{
					
					Log.d("wquriwoerpruwieoqr", end_c_km+ "__");
					Double res_cost = end_c_km * c_km_ref_charge;

					if(res_cost>0 && res_cost<100)
						res_cost = Double.parseDouble("100");
					
					boundaryCharge = boundaryCharge+res_cost;
					s = (s.equals("")? "("+end_c_km+" * "+c_km_ref_charge+" = "+res_cost+")"  : s+" ("+end_c_km+" * "+c_km_ref_charge+" = "+res_cost+")" );
				}
			}
		}
		
		// The view is always updated, so the text is cleared when no boundary charge applies.
		s_boundrycharg.setText(s);
		
		return boundaryCharge;
	}
	
	
	/**
	 * Chooses "outer_package" or "local" from the three-part zone label and the trip km. The
	 * setting strictLocalKm is the limit at or below which a trip stays local.
	 */
	public String getTariffType(String zoneLabel, float total_km,String fromPg,Context ctx){
		String[] splitLbl = zoneLabel.split(",");
		String s_contr="", a_contr="", b_contr="";
		TaxiApplication application_obj = new TaxiApplication();
		s_contr=splitLbl[0];
		b_contr=splitLbl[1];
		a_contr=splitLbl[2];
		
		boolean lclKmChck = false;
		JSONObject jsnObj = application_obj.getTariffSettings(ctx);
		int allwLocKm = 0;
		try {
			allwLocKm = Integer.parseInt(jsnObj.getString("strictLocalKm"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
			
		// If strictLocalKm cannot be read the limit stays 0, so only a 0 km trip is forced to
		// local.
		if(total_km<=allwLocKm)
			lclKmChck = true;
		Log.d("requriouweior_k",a_contr +"_" );
		// Outer pricing needs both a qualifying zone pattern (third part D or C, or A,A,B, or
		// first two parts B) and more km than the limit. For "A,A,B" with a limit of 25, 30 km is
		// outer_package and 20 km is local.
		String res = ((a_contr.equals("D")||a_contr.equals("C")||(s_contr.equals("A") && b_contr.equals("A") && a_contr.equals("B") )||(s_contr.equals("B") && b_contr.equals("B") ))
				&& !lclKmChck)?"outer_package":"local";
				return res;
	}
}
