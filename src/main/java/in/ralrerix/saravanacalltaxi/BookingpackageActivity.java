/*
 * Runs a package booking screen in which a branch spinner and a local/drop spinner decide which
 * tariffs are loaded, and the tariffs are drawn as expandable groups: one header per tariff type,
 * each holding a checkable row per vehicle category. onCreate rebuilds the screen from the extras
 * postData and tariffData, draws the tariffs through showTariffs and copies postData into the
 * shared bookingParams map. Changing either spinner calls fetchPackageTariffs, which posts to
 * getPackageTariffs and redraws through showTariffs. Ticking a row writes the chosen category and
 * tariff type into bookingParams; onSaveClicked checks them before calling submitBooking, and
 * openLocationPicker packs the same state back into extras.
 */
package in.ralrerix.saravanacalltaxi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookingpackageActivity extends BaseActivity {
    // UI references.
    AutoCompleteTextView fromPlaceInput;
    /**
     * Shows the pickup time to the user, either formatted by timeFormat or the "now" string.
     */
    TextView requestedTimeView;
    /**
     * Holds the raw pickup time string, with empty meaning an immediate booking; onSaveClicked and
     * openLocationPicker read this view, not requestedTimeView.
     */
    TextView requestedTimeValueView;
    Spinner branchSpinner;
    Spinner packageTypeSpinner;
    /**
     * Tag of the ticked category row, in the form "trftypckbx_<id>", or "" when no row is ticked;
     * the row click handler looks up the previous row by this tag to untick it.
     */
    String selectedTariffTag="";
    /**
     * The one dropdown that is open, together with its arrow in expandedArrow; opening another
     * header first collapses this pair, so the click handler keeps at most one group expanded.
     */
    LinearLayout expandedDropdown=null;
    ImageView expandedArrow=null;
    /**
     * Header label that carries the tick icon; the tick is removed from it before being drawn on
     * the newly chosen header.
     */
    TextView selectedTariffText=null;
    /**
     * Formats a pickup time as, for example, "Mar 05, 02:30 PM".
     */
    SimpleDateFormat timeFormat = new SimpleDateFormat("MMM dd, hh:mm a");
    /**
     * Parallel to the spinner's name list, so spinner position i maps to the branch id at
     * branchIds.get(i).
     */
    ArrayList<String> branchIds = new ArrayList<>();   // for API id tracking
    /**
     * Parallel to the package spinner labels: position 0 is "local" and position 1 is "drop".
     */
    ArrayList<String> packageTypeKeys = new ArrayList<>();
    /**
     * Set to 1 just before the first selection is applied; the listener clears it and ignores that
     * one call, so the listener acts only on user changes.
     */
    int branchSpinnerInit = 0;
    int packageTypeSpinnerInit = 0;
    /**
     * JSON text of the tariffs last drawn, passed on by openLocationPicker so a rebuilt screen can
     * draw them without a request.
     */
    String tariffData ="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bookingpackage);
        fromPlaceInput = (AutoCompleteTextView) findViewById(R.id.fromplace_name);
        requestedTimeView = (TextView) findViewById(R.id.bookingRequestedDateTime);
        requestedTimeValueView = (TextView) findViewById(R.id.bookingRequestedDateTimeHdn);
        branchSpinner = (Spinner) findViewById(R.id.brancheslist);
        packageTypeSpinner = (Spinner) findViewById(R.id.packagetypelist);
        followupNumberView = (TextView) findViewById(R.id.bookingFollowup);
        followupNumberLayout = (LinearLayout) findViewById(R.id.followupLayout);
        // Without extras none of the screen is set up: no tariffs, fields or spinner adapters.
        Bundle tmpbundle = getIntent().getExtras();
        String l_tripBranchId = "0";
        String tmpSelPkgTrf = "";
        if(tmpbundle!=null) {
            try {
                // A missing key makes getString throw, which skips the rest of this block,
                // including showTariffs and the copy loop, and leaves the defaults above in place.
                JSONObject postData = new JSONObject(tmpbundle.getString("postData"));
                l_tripBranchId = postData.getString("branchId");
                tmpSelPkgTrf = postData.getString("pkgtype");
                activeTariffTypeId = postData.getString("tempTrftypeSel");
                activeCategoryId = postData.getString("selPrifRfId");
                bookingParams.put("tarifftype_id", ""+activeTariffTypeId);

                // Needs activeTariffTypeId and activeCategoryId set first, because showTariffs uses
                // them to pre-select a row and expand its header.
                showTariffs(tmpbundle.getString("tariffData"), BookingpackageActivity.this);
                Iterator<String> iterator = postData.keys();
                while(iterator.hasNext()) {
                    String temp_key = iterator.next();
                    try {
                        // Every key except "id" is copied into bookingParams as a string. A key
                        // whose value cannot be read as a string is skipped.
                        if (temp_key.trim().equals("id")) continue;
                        String l_ttem = postData.getString(temp_key);
                        bookingParams.put(temp_key, l_ttem);
                    } catch (JSONException e) {
                        continue;
                    }
                }
            } catch (JSONException e) {e.printStackTrace();}
            // Runs after the copy loop so that request_pickup_time and bk_from_place from postData
            // are already in bookingParams.
            populateBookingFields();
            distanceInfo = null;
            // branch_data is read as a JSON array whose items are objects, or strings holding
            // objects, each with "name" and "id".
            String branchData = new PreferenceStore(this).getValue("branch_data");
            JSONArray jsonArray = null;
            try{
                jsonArray = new JSONArray(branchData);
                ArrayList<String> names = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    try {
                        // getString followed by new JSONObject accepts an item stored either as an
                        // object or as a string of JSON.
                        String cur_object = jsonArray.getString(i);
                        JSONObject json = new JSONObject(cur_object);
                        names.add(json.getString("name"));
                        branchIds.add(json.getString("id"));    // follow same order
                    } catch (JSONException e) { e.printStackTrace(); }
                }
                ArrayAdapter<String> branchAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, names);
                branchAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                branchSpinner.setAdapter(branchAdapter);
                // To prevent first blind call to create the popup first time
                branchSpinnerInit = 1;
                // The adapter position of the restored branch id selects the branch that was in
                // use before the screen was rebuilt.
                branchSpinner.setSelection(branchIds.indexOf(l_tripBranchId));

                branchSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // Called When Branch Change
                        if(branchSpinnerInit ==1){
                            branchSpinnerInit = 0;
                            return;
                        }
                        fetchPackageTariffs(BookingpackageActivity.this);
                    }
                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                        // Another interface callback
                    }
                });
            }catch (JSONException e) {e.printStackTrace();}
            // Pkg Trf Type
            ArrayList<String> pkgTrfNme = new ArrayList<>();
            pkgTrfNme.add(getString(R.string.localpackage));
            pkgTrfNme.add(getString(R.string.droppackage));
            // Keys are added in the same order as the labels, so the spinner position indexes this
            // list directly.
            packageTypeKeys.add("local");
            packageTypeKeys.add("drop");
            ArrayAdapter<String> pkgTrfAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, pkgTrfNme);
            pkgTrfAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            packageTypeSpinner.setAdapter(pkgTrfAdapter);
            packageTypeSpinnerInit = 1;
            // tmpSelPkgTrf comes from postData's "pkgtype", so "drop" restores position 1.
            packageTypeSpinner.setSelection(packageTypeKeys.indexOf(tmpSelPkgTrf));
            packageTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Called When Package Change
                    if(packageTypeSpinnerInit ==1){
                        packageTypeSpinnerInit = 0;
                        return;
                    }
                    fetchPackageTariffs(BookingpackageActivity.this);
                }
                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    // Another interface callback
                }
            });
        }
    }
    /**
     * Reads both spinner positions, maps them through branchIds and packageTypeKeys, and posts the
     * branch and package type; a successful reply clears the current choice and redraws the tariff
     * list.
     */
    private void fetchPackageTariffs(final Context ctx){
        int selectedIndex = branchSpinner.getSelectedItemPosition();
        int selectedIndexPkg = packageTypeSpinner.getSelectedItemPosition();
        final String selectedPackageValue = packageTypeKeys.get(selectedIndexPkg);
        // Branch ids must be numeric strings, because they are parsed to int here.
        int selected_branch_id = Integer.parseInt(branchIds.get(selectedIndex));
        // This instance is used only to show and hide the progress indicator around the request.
        final TaxiApplication app = new TaxiApplication();
        // Error Response return
        Response.ErrorListener onPostError = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Hides the progress indicator on both the error path and the success path, so it
                // never stays on after a reply.
                app.hideProgress(ctx);
                Toast.makeText(ctx, ctx.getString(R.string.unabletoprocess_retry), Toast.LENGTH_LONG).show();
            }
        };
        // Success Load Response return
        Response.Listener<String> onPostSuccess = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                app.hideProgress(ctx);
                try {
                    JSONObject respObj = new JSONObject(response);
                    String status = respObj.getString("status");
                    // A reply without "message" throws here and ends in the retry toast even when
                    // status is success.
                    String respMessage = respObj.getString("message");  // Not Required
                    if(status.equals("success")){
                        String respData = respObj.getString("data");
                        // The new list starts with no row ticked and no package chosen.
                        selectedTariffTag = "";
                        activeTariffTypeId = "0";
                        activeCategoryId = "0";
                        bookingParams.put("selPrifRfId", "0");
                        showTariffs(respData, ctx);
                    }else{
                        Toast.makeText(ctx, ctx.getString(R.string.unabletoprocess_retry), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    Toast.makeText(ctx, ctx.getString(R.string.unabletoprocess_retry), Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }
        };
        // Set your dynamic array of key-value pairs
        Map<String, String> postData = new HashMap<>();
        // For example, branch "3" with the drop package sends branchid=3 and pkgtype=drop.
        postData.put("branchid",""+selected_branch_id);
        postData.put("pkgtype",""+selectedPackageValue);
        app.showProgress(ctx, false);
        String endpoint = "getPackageTariffs";
        ApiClient.sendRequest(null, ctx, endpoint, postData, onPostSuccess, onPostError);
    }
    // show tariff from JSON Array
    private void showTariffs(String tariffDataTmp, Context ctx){
        // Kept so openLocationPicker can forward exactly what is on screen, whether it came from
        // the extras or from a fetch.
        tariffData = tariffDataTmp;
        SharedPreferences sharedPreferences = new PreferenceStore(BookingpackageActivity.this).getPreferences(BookingpackageActivity.this);
        // The language code picks the localized fields, for example "ttyp_name_en" and
        // "cat_name_en" when nothing is stored.
        String selected_app_language = sharedPreferences.getString("selected_app_language","en");
        final TaxiApplication app = new TaxiApplication();
        final View rootview = ((Activity)ctx).getWindow().getDecorView().findViewById(android.R.id.content);
        final LinearLayout containerLayout = rootview.findViewById(R.id.fav_location_locslo);
        // Each call rebuilds the whole list, so headers and rows from an earlier call do not
        // remain.
        containerLayout.removeAllViews(); // clear old items

        try {
            final JSONArray filteredTariff = new JSONArray(tariffDataTmp);
            // Maps a tariff type id to a JSON object text keyed by vehicle category id, for
            // example 5 -> {"2":{...},"4":{...}}, which groups the flat array by tariff type.
            Map<Integer, String> preparedTariff = new HashMap<>();
            int rowId =0;
            String l_hrs = ctx.getString(R.string.hrs);
            String l_kms = ctx.getString(R.string.kms);
            for (int trf_index = 0; trf_index < filteredTariff.length(); trf_index++) {
                JSONObject cur_trf_obj = filteredTariff.getJSONObject(trf_index);
                if(!preparedTariff.containsKey(Integer.parseInt(cur_trf_obj.getString("ttype_id")))){
                    // The first entry of a type is stored by string concatenation as
                    // {"<category>":<entry>}, which embeds the entry as a JSON object; a header
                    // row is drawn only on this first sighting.
                    preparedTariff.put(Integer.parseInt(cur_trf_obj.getString("ttype_id")), "{\""+cur_trf_obj.getString("vehiclecategory_id")+"\":"+cur_trf_obj+"}");
                    String l_min_km = cur_trf_obj.getString("day_min_km");
                    // allowed_traveltime is in minutes and integer division drops the remainder,
                    // so 150 becomes "2".
                    String l_min_hrs = String.valueOf((Integer.parseInt(cur_trf_obj.getString("allowed_traveltime")) / 60));

                    View row = LayoutInflater.from(ctx).inflate(R.layout.rcv_fav_locations, null);
                    TextView locationNameTV = (TextView) row.findViewById(R.id.dispLocText);
                    ImageView locatedIco = (ImageView) row.findViewById(R.id.locIcon);
                    ImageView expandCtrl = (ImageView) row.findViewById(R.id.rowSubMenu);
                    TextView dragDownTitle = (TextView) row.findViewById(R.id.dragDownTitle);
                    LinearLayout dropdown = (LinearLayout) row.findViewById(R.id.dropdown_parlot);
                    LinearLayout dropdownMain = (LinearLayout) row.findViewById(R.id.dragDownContnr);
                    LinearLayout mainLocation = (LinearLayout) row.findViewById(R.id.fav_loc_main);
                    RelativeLayout tariffType = (RelativeLayout) row.findViewById(R.id.relLayoutToPlaced);
                    // The "trftypemain_" tag lets the row click handler find this header, and the
                    // "pkgrow_" tag below lets the second loop find the container for its category
                    // rows.
                    tariffType.setTag("trftypemain_" + cur_trf_obj.getString("ttype_id"));
                    tariffType.setOnClickListener(
                            new View.OnClickListener() {
                                @Override public void onClick(View v) {
                                    // The header's parent row holds both the header and its
                                    // dropdown, so the dropdown is looked up from the parent and
                                    // the arrow from the header itself.
                                    LinearLayout parent = (LinearLayout) v.getParent();
                                    // Find dropdown and arrow
                                    LinearLayout dropdown = parent.findViewById(R.id.dropdown_parlot);
                                    ImageView arrow = v.findViewById(R.id.rowSubMenu);

                                    // An open dropdown is closed and forgotten; a closed one is
                                    // opened, the previously open one is collapsed, and the new
                                    // pair is remembered.
                                    if (dropdown.getVisibility() == View.VISIBLE) {
                                        dropdown.setVisibility(View.GONE);
                                        arrow.animate().rotation(0f).start();
                                        expandedDropdown = null;
                                        expandedArrow = null;
                                    } else {
                                        dropdown.setVisibility(View.VISIBLE);
                                        if (expandedDropdown != null) {
                                            expandedDropdown.setVisibility(View.GONE);
                                            expandedArrow.animate().rotation(0f).start();
                                        }
                                        expandedDropdown = dropdown;
                                        expandedArrow = arrow;
                                        arrow.animate().rotation(180f).start();
                                    }
                                }
                            });
                    dropdownMain.setTag("pkgrow_"+cur_trf_obj.getString("ttype_id"));
                    dragDownTitle.setText(l_min_hrs+" "+l_hrs+" - "+l_min_km+" "+l_kms);
                    locationNameTV.setText(cur_trf_obj.getString("ttyp_name_"+selected_app_language));
                    // Rows alternate between two ring icons: even rows get v_ring and odd rows get
                    // m_ring.
                    int tn_locationicon = (rowId % 2 == 0) ? R.drawable.v_ring : R.drawable.m_ring;
                    // From API 21 the drawables are resolved with the app theme; older versions
                    // use the one-argument overload.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        Drawable icon1 = ctx.getResources().getDrawable(tn_locationicon, ctx.getApplicationContext().getTheme());
                        locatedIco.setImageDrawable(icon1);
                        Drawable icon2 = ctx.getResources().getDrawable(R.drawable.ic_dropdown_arrow, ctx.getApplicationContext().getTheme());
                        expandCtrl.setImageDrawable(icon2);
                    }else{
                        Drawable icon1 = ctx.getResources().getDrawable(tn_locationicon);
                        locatedIco.setImageDrawable(icon1);
                        Drawable icon2 = ctx.getResources().getDrawable(R.drawable.ic_dropdown_arrow);
                        expandCtrl.setImageDrawable(icon2);
                    }
                    // The header of the restored tariff type gets the tick and starts expanded,
                    // with its arrow turned.
                    if(activeTariffTypeId.equals(cur_trf_obj.getString("ttype_id"))){
                        Drawable icon3 = getResources().getDrawable(R.drawable.ic_done_tick);
                        // setCompoundDrawables draws using the drawable's bounds, so without these
                        // bounds the tick would not show.
                        icon3.setBounds(0, 0, 50, 50);  // set size manually
                        locationNameTV.setCompoundDrawables(null, null, icon3, null); // left, top, right, bottom
                        selectedTariffText = locationNameTV;
                        expandCtrl.animate().rotation(180f).start();
                        dropdown.setVisibility(View.VISIBLE);
                        expandedDropdown = dropdown;
                        expandedArrow = expandCtrl;
                    }
                    // Add row in parent Layout
                    containerLayout.addView(row);
                    rowId++;
                }else{
                    // Add New TriffCat
                    JSONObject stacarr = new JSONObject(preparedTariff.get(Integer.parseInt(cur_trf_obj.getString("ttype_id"))));
                    // The merged entry is stored as a string value rather than a nested object;
                    // the second loop turns both forms back into a JSONObject.
                    stacarr.put(cur_trf_obj.getString("vehiclecategory_id"), String.valueOf(cur_trf_obj));
                    preparedTariff.put(Integer.parseInt(cur_trf_obj.getString("ttype_id")), String.valueOf(stacarr));
                }
            }
            // idToLable prepare
            idToLabel = preparedTariff;
            for (Integer key : preparedTariff.keySet()) {
                JSONObject jsonObject = new JSONObject(preparedTariff.get(key));
                LinearLayout mainLocationTMP = null;
                // Each group's category rows go into the dropdown tagged "pkgrow_<type id>" inside
                // the header row drawn above.
                mainLocationTMP = (LinearLayout) containerLayout.findViewWithTag("pkgrow_"+key);
                for (int j = 0; j < jsonObject.names().length(); j++) {
                    // A broken entry is skipped, the remaining ones are still shown
                    try {
                        // toString gives JSON text whether the value is a nested object or a
                        // string, so new JSONObject works for both.
                        String trfObj = jsonObject.get(jsonObject.names().getString(j)).toString();
                        JSONObject trfData = new JSONObject(trfObj);
                        View newRow = LayoutInflater.from(ctx).inflate(R.layout.rcv_package_group, null);
                        LinearLayout dynamicCheckbox = (LinearLayout) newRow.findViewById(R.id.maingroup);
                        TextView r1_left = (TextView) newRow.findViewById(R.id.r1_left);
                        TextView r1_right = (TextView) newRow.findViewById(R.id.r1_right);
                        TextView r2_left = (TextView) newRow.findViewById(R.id.r2_left);
                        TextView r2_right = (TextView) newRow.findViewById(R.id.r2_right);

                        // The restored choice is ticked only when both the category and the tariff
                        // type match.
                        if(trfData.getString("vehiclecategory_id").equals(activeCategoryId)){
                            if(trfData.getString("ttype_id").equals(activeTariffTypeId)){
                                CheckBox checkBox = (CheckBox) newRow.findViewById(R.id.rowcheckbox);
                                checkBox.setChecked(true);
                                selectedTariffTag = "trftypckbx_"+trfData.getString("id");
                            }
                        }
                        // The click handler reads the tariff and category data from these tags, so
                        // nothing else has to be looked up when a row is chosen.
                        dynamicCheckbox.setTag("trftypckbx_"+trfData.getString("id"));
                        dynamicCheckbox.setTag(R.id.tariffTypeId, trfData.getString("ttype_id"));
                        dynamicCheckbox.setTag(R.id.tariffTypeBsNme, trfData.getString("trip_type"));
                        dynamicCheckbox.setTag(R.id.tisCatId, trfData.getString("vehiclecategory_id"));
                        dynamicCheckbox.setTag(R.id.tisCatName, trfData.getString("cat_name_"+selected_app_language));
                        // Amounts are formatted with the "in" locale argument and zero decimals.
                        String l_day_res_min_amt = app.formatCurrency(trfData.getString("day_min_amt"),"in", true,0);
                        String l_day_addnl_km_amt = app.formatCurrency(trfData.getString("day_additional_per_km"),"in", true,0);
                        String l_day_addni_hr_amt = app.formatCurrency(trfData.getString("day_waiting_per_min"),"in", true,0);

                        dynamicCheckbox.setOnClickListener( new View.OnClickListener(){
                            public void onClick(View v){
                                CheckBox checkbox = (CheckBox) v.findViewById(R.id.rowcheckbox);
                                // Clicking the row that is already ticked does nothing, so a
                                // choice can be changed but not cleared.
                                if(!selectedTariffTag.equals(v.getTag())){
                                    if(!selectedTariffTag.equals("")){
                                        // findViewWithTag also finds rows inside collapsed (GONE)
                                        // dropdowns, so a ticked row in another group is unticked
                                        // as well.
                                        LinearLayout overlyDrpTicked = (LinearLayout) containerLayout.findViewWithTag(selectedTariffTag);
                                        CheckBox checkoldbox = (CheckBox) overlyDrpTicked.findViewById(R.id.rowcheckbox);   // Uncheck Previous One
                                        checkoldbox.setChecked(false);
                                    }
                                    selectedTariffTag = v.getTag().toString();
                                    checkbox.setChecked(true);
                                    // Store the selection into the booking data
                                    bookingParams.put("selPrifRfId", v.getTag(R.id.tisCatId)+"");
                                    bookingParams.put("tempTrftypeSel", v.getTag(R.id.tariffTypeId)+"");
                                    bookingParams.put("tarifftype_id", v.getTag(R.id.tariffTypeId)+"");
                                    bookingParams.put("tariff_type_base", v.getTag(R.id.tariffTypeBsNme)+"");
                                    // Mark main trf name as changed
                                    RelativeLayout tariffTypeLayout = (RelativeLayout) rootview.findViewWithTag("trftypemain_" + v.getTag(R.id.tariffTypeId));
                                    if (selectedTariffText != null) {
                                        // Remove tick mark
                                        selectedTariffText.setCompoundDrawables(null, null, null, null);
                                    }
                                    TextView locationNameTV = (TextView) tariffTypeLayout.findViewById(R.id.dispLocText);
                                    Drawable icon3 = getResources().getDrawable(R.drawable.ic_done_tick);
                                    icon3.setBounds(0, 0, 50, 50);  // set size manually
                                    // Select It
                                    locationNameTV.setCompoundDrawables(null, null, icon3, null); // left, top, right, bottom
                                    selectedTariffText = locationNameTV;
                                }
                            }});
                        r1_left.setText(trfData.getString("cat_name_"+selected_app_language));
                        // Row one shows the category name and the minimum day amount; row two
                        // shows the extra per-km amount and the amount from day_waiting_per_min.
                        r1_right.setText(l_day_res_min_amt);
                        r2_left.setText(ctx.getString(R.string.amtperexkm,l_day_addnl_km_amt));
                        r2_right.setText(ctx.getString(R.string.amtperexhr,l_day_addni_hr_amt));
                        mainLocationTMP.addView(newRow);
                    } catch (JSONException e) { e.printStackTrace(); }
                }
            }
        }catch (JSONException e) { e.printStackTrace(); }
    }
    /**
     * Fills the time and from-place fields from bookingParams. Both request_pickup_time and
     * bk_from_place must be present.
     */
    private void populateBookingFields(){
        // An empty time means an immediate booking: the label shows "now" and the hidden value
        // stays empty.
        if(bookingParams.get("request_pickup_time").equals("")){
            requestedTimeView.setText(getString(R.string.now));
            requestedTimeValueView.setText("");
        }else{
            // The stored string is parsed with the legacy Date(String) constructor, so it must be
            // in a format that constructor accepts.
            Date pickupDate = new Date(bookingParams.get("request_pickup_time"));
            requestedTimeView.setText(timeFormat.format(pickupDate));
            requestedTimeValueView.setText(bookingParams.get("request_pickup_time"));
        }
        Log.d("uwiorequrpowe", bookingParams.get("bk_from_place") + "___");
        // Only the first part of the stored place is shown
        String[] fromPlaceParts = bookingParams.get("bk_from_place").split("!&!&!");
        fromPlaceInput.setText(fromPlaceParts[0]);
    }
    public void deleteFollowupNo(View view){
        showRemoveFollowupDialog(view, BookingpackageActivity.this);
    }
    public void editSelPlace(View view){
        // Only the editTo view asks for "toPlace"; every other caller asks for "fromPlace".
        String editorType = (view.getId() == R.id.editTo) ? "toPlace" : "fromPlace";
        openLocationPicker(editorType);
    }
    @Override
    public void onBackPressed(){
        // Back does not call super, so the screen stays open; the confirmation dialog with yes and
        // no buttons is handled under the "goBackToBookingPage" key.
        View contentView = LayoutInflater.from(BookingpackageActivity.this).inflate(R.layout.pop_empty, null);
        LinearLayout tmpContainer = (LinearLayout) contentView.findViewById(R.id.container_id);
        final TextView backToHomeTxt = new TextView(BookingpackageActivity.this);
        backToHomeTxt.setText(getString(R.string.wanna_quit_fromcurrentpage));
        tmpContainer.addView(backToHomeTxt);
        Map<String, String> preparedButton = new HashMap<>();
        preparedButton.put("positive",getString(R.string.yes));
        preparedButton.put("negative",getString(R.string.no));
        showAlertDialog("goBackToBookingPage",BookingpackageActivity.this, getString(R.string.backtohome), contentView, preparedButton, null, null, null);
    }
    public void onSaveClicked(View view){
        BaseActivity cls_baseactivity = new BaseActivity();
        String errorMsg = "";
        // Validation
        if(!(bookingParams.get("selPrifRfId").equals("")) && !(bookingParams.get("selPrifRfId").equals("0"))){

        }else{
            errorMsg = getString(R.string.select_rntlpkg);
        }

        if (!errorMsg.equals("")) {
            // Show an error message
            final View rootview = BookingpackageActivity.this.getWindow().getDecorView().findViewById(android.R.id.content);
            // The snackbar is anchored to activity_container, which must be a DrawerLayout for
            // this cast to succeed.
            cls_baseactivity.showSnackbar((DrawerLayout) rootview.findViewById(R.id.activity_container),"common_error", BookingpackageActivity.this, errorMsg, null);
            return;
        }

        String bookingFor = "";
        bookingFor = "later";
        // An empty hidden time value means an immediate booking; any other value books for later
        // at that time.
        if(requestedTimeValueView.getText().toString().equals("")){
            bookingFor = "now";
        }

        String reqPickupTime = requestedTimeValueView.getText().toString();

        int selectedIndex = branchSpinner.getSelectedItemPosition();
        String selected_branch_id = branchIds.get(selectedIndex);

        PreferenceStore prefs = new PreferenceStore(BookingpackageActivity.this);
        // The trip's destination is set to the selected branch's stored centre coordinates, with
        // the place label "Center".
        String selectedBranchCenter = prefs.getBranchSetting(selected_branch_id, "center_latlng");

        bookingParams.put("trip_branch", selected_branch_id);
        bookingParams.put("bk_to_latlng", selectedBranchCenter);
        bookingParams.put("bk_to_place", "Center");

        String packageType = "local";

        // The booking uses bookingParams as filled by onCreate, the row click handler and the
        // lines above.
        cls_baseactivity.submitBooking("local_package",bookingFor, packageType,BookingpackageActivity.this, reqPickupTime);
    }
    public void pickPickupTime(View view){
        PreferenceStore prefs = new PreferenceStore(BookingpackageActivity.this);
        String l_lstrvrMntr = prefs.getValue("laterBookingCanBeDoneFrom_outer");
        String lstrvr_lmtd = prefs.getValue("laterBookingCanBeDoneTill");
        // Both preferences must be integer strings: the first is a number of minutes, the second a
        // number of days.
        int laterBookingCanBeDoneFrom = Integer.parseInt(l_lstrvrMntr);
        int laterBookingCanBeDoneTill = Integer.parseInt(lstrvr_lmtd);
        Calendar laterBookingLimitTo = Calendar.getInstance();
        laterBookingLimitTo.add(Calendar.DATE, laterBookingCanBeDoneTill);
        Calendar laterBookingLimitFrom = Calendar.getInstance();
        // With 30 and 7, the earliest pickup is 30 minutes from now and the latest is 7 days from
        // now.
        laterBookingLimitFrom.add(Calendar.MINUTE, laterBookingCanBeDoneFrom);

        HashMap<String, String> pickerAttrMap = new HashMap<>();
        pickerAttrMap.put("positive_label","Pick");

        // The limits are passed as epoch milliseconds, and the picker writes into both the display
        // and hidden time views.
        showDateTimePicker("selectPickupTime_package", BookingpackageActivity.this, requestedTimeView, requestedTimeValueView, laterBookingLimitFrom.getTime().getTime(), laterBookingLimitTo.getTime().getTime(),"a", pickerAttrMap, null);
    }
    public void showAdditionalDataPop(View view){
        showBookingAddsMenu(view, BookingpackageActivity.this, "booking_package");
    }

    public void showBookForOthersPop(View view){
        showBookForOthersPopup(view, BookingpackageActivity.this);
    }
    /**
     * Sends a snapshot of the screen to the picker: bookingParams with the current pickup time as
     * postData, plus the tariff JSON. These are the same keys onCreate reads. finish() then closes
     * this screen.
     */
    public void openLocationPicker(String pickerReqFor) {
        // Open the location picker activity
        Intent locationPickerIntent = new Intent(BookingpackageActivity.this, LocationPickerActivity.class);
        // fromActivity tells the picker which screen sent it, and requestFor tells it which place
        // to edit.
        Bundle bundle = new Bundle();
        bundle.putInt("fromActivity", R.id.booking_package);
        bundle.putString("requestFor", pickerReqFor);

        TextView requestedTimeHdn = (TextView) findViewById(R.id.bookingRequestedDateTimeHdn);
        // Writes the current hidden time into bookingParams so the rebuilt screen shows the same
        // pickup time.
        bookingParams.put("request_pickup_time", requestedTimeHdn.getText().toString());
        bundle.putString("postData", new JSONObject(bookingParams).toString());
        bundle.putString("tariffData", tariffData);
        int selectedIndex = branchSpinner.getSelectedItemPosition();
        int selectedIndexPkg = packageTypeSpinner.getSelectedItemPosition();
        // The branch and package type keys are sent as extra keys in addition to those inside
        // postData.
        bundle.putString("serviceBrnjId", ""+branchIds.get(selectedIndex));  // Needed to recreate spinner
        bundle.putString("packgTrfType", ""+packageTypeKeys.get(selectedIndexPkg));  // Needed to recreate spinner

        locationPickerIntent.putExtras(bundle);
        startActivity(locationPickerIntent);
        finish();
    }
}
