/*
 * Shows the user's saved favourite places as a list and lets each one be deleted, renamed or used
 * to start a booking. loadFavLocations reads the stored JSON object from PreferenceStore and fills
 * the static favLocations and favNames. It then inflates one row per key, putting the key and the
 * full stored text on the row's views as tags. The row popup menu in showRowMenu reads those tags
 * back. It then calls removeLocation, which writes the edited object under "my_fav_locations" and
 * reloads the list, or calls showLocationDialog, or starts a booking screen with the place as
 * pickup or drop.
 */
package in.ralrerix.saravanacalltaxi;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.maps.model.LatLng;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FavlocationActivity extends BaseActivity {
    DrawerLayout drawerLayout;
    /**
     * Replaced on every loadFavLocations call, so removeLocation depends on a load having run
     * first; keys are favourite ids and values the full stored text, and a key named "id" is not
     * treated as a place.
     */
    static JSONObject favLocations;
    /**
     * Count of rows drawn by the last load, excluding the "id" key; it picks the alternating row
     * icon and decides whether the empty view is shown.
     */
    int locationCount = 0;
    /**
     * Rebuilt on each load with every display name as a key (spaces turned into underscores) and
     * "1" as the value, so it holds one entry per distinct name.
     */
    static HashMap<String, String> favNames = new HashMap<String, String>();
    /**
     * Opens the name dialog in add mode with empty text, so the positive button keeps the "next"
     * label and no id or full-text tags are set on the input.
     */
    public void addNewFavPlace(View view){
        showLocationDialog("add_new", "", "",FavlocationActivity.this);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favlocation);
        drawerLayout = (DrawerLayout) findViewById(R.id.activity_container);
        // The list is drawn before any snackbar passed in the launching intent's extras is shown.
        loadFavLocations(FavlocationActivity.this);
        Bundle bundle = getIntent().getExtras();
        if(bundle != null){
            if(bundle.getString("snackbarMessage") != null){
                // A bare BaseActivity is used only to call showSnackbar; this activity is passed
                // as the context and drawerLayout as the anchor.
                BaseActivity baseActivity = new BaseActivity();
                baseActivity.showSnackbar(drawerLayout, bundle.getString("snackbarType"), FavlocationActivity.this, bundle.getString("snackbarMessage"), null);
            }
        }
    }

    /**
     * The view passed in must carry the fav_location_eachid tag, as the row menu button does.
     * Nothing changes until the user confirms; Cancel only closes the dialog.
     */
    public void removeLocation(View view){
        final PreferenceStore preferenceStore = new PreferenceStore(this);
        final BaseActivity baseActivity = new BaseActivity();
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(getString(R.string.delete_confirmation));
        alertDialog.setMessage(getString(R.string.confirm_delete_fav_location));
        alertDialog.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Removing the key from the in-memory object, then saving its whole string form,
                // replaces the stored list; if the key is absent the object is left unchanged.
                favLocations.remove(String.valueOf(view.getTag(R.id.fav_location_eachid)));
                String favLocationsStr = favLocations.toString();
                preferenceStore.saveValue("my_fav_locations", favLocationsStr);
                // Reloading rebuilds the rows, counters and favNames from the stored value, so the
                // deleted place disappears from all of them.
                loadFavLocations(FavlocationActivity.this);
                baseActivity.showSnackbar(drawerLayout, "common_success", FavlocationActivity.this, getString(R.string.fav_location_removedsucces), null);
            }
        });
        alertDialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        alertDialog.show();
    }

    /**
     * Builds the dialog body from the pop_empty container plus one name field and hands it to
     * showAlertDialog, where dialogFor selects how the answer is handled. With non-empty
     * locationText (edit mode) the field is pre-filled with the display name, the button becomes
     * "save", and the coordinates and full text are attached to the field as tags.
     */
    public void showLocationDialog(String mode, String locationText, String locationCoord, Context context){
        String dlgTitle = context.getString(R.string.fav_location_name);
        View dlgViewEmpty = LayoutInflater.from(context).inflate(R.layout.pop_empty, null);
        LinearLayout dlgContainer = (LinearLayout) dlgViewEmpty.findViewById(R.id.container_id);
        String dlgButtonPosText = context.getString(R.string.next);
        EditText addNewELementET;
        View dlgEditElement = LayoutInflater.from(context).inflate(R.layout.element_edittext_name, null);
        addNewELementET = (EditText) dlgEditElement.findViewById(R.id.singleEditElement);
        TextView labelView_atBottom = (TextView) dlgEditElement.findViewById(R.id.labelBelow);
        labelView_atBottom.setVisibility(View.VISIBLE);
        addNewELementET.setHint(context.getString(R.string.fav_location_name));
        // The fixed id lets the dialog's handler find this field inside dlgViewEmpty.
        addNewELementET.setId(R.id.fav_location_nameId);
        if(!locationText.equals("")){
            // the display name is the part before the first "!&!&!" separator
            String[] favLocationData = locationText.split("!&!&!");
            addNewELementET.setText(favLocationData[0]);
            dlgButtonPosText = context.getString(R.string.save);
            addNewELementET.setTag(R.id.fav_location_eachid, locationCoord);
            addNewELementET.setTag(R.id.fav_location_fullname, locationText);
        }
        dlgContainer.addView(dlgEditElement);
        String dialogFor = "";
        // Any mode other than "add_new", such as "edit_name" from the row menu, selects the rename
        // handling.
        if(mode == "add_new") {
            dialogFor = "getFaveLocationName_addnew";
        }else{
            dialogFor = "getFaveLocationName_editName";
        }
        Map<String, String> dialogBtns = new HashMap<String, String>();
        dialogBtns.put("negative", context.getString(R.string.cancel));
        dialogBtns.put("positive", dlgButtonPosText);
        showAlertDialog(dialogFor, context, dlgTitle, dlgViewEmpty, dialogBtns, null, null, null);
    }
    /**
     * The context must be an Activity whose content holds fav_location_locslo and
     * fav_location_isempty. Rows are added in the order the JSON keys iterate, and a value that
     * cannot be read as a string is skipped without being shown.
     */
    public void loadFavLocations(Context context){
        PreferenceStore preferenceStore = new PreferenceStore(context);
        View favouriteLayout = ((Activity)context).getWindow().getDecorView().findViewById(android.R.id.content);
        LinearLayout favouriteLocations = (LinearLayout) favouriteLayout.findViewById(R.id.fav_location_locslo);
        LinearLayout favouriteEmpty = (LinearLayout) favouriteLayout.findViewById(R.id.fav_location_isempty);
        // Clearing first keeps a reload from adding a second copy of every row.
        if(favouriteLocations.getChildCount() > 0){
            favouriteLocations.removeAllViews();
        }
        favLocations = preferenceStore.getFavoriteLocations();
        locationCount = 0;
        favNames = new HashMap<String, String>();
        if(favLocations != null && favLocations.length() > 0){
            Iterator<String> favIds = favLocations.keys();
            while (favIds.hasNext()){
                String favId = favIds.next();
                try {
                    // The "id" key is skipped before counting, so it affects neither the icons nor
                    // the empty check.
                    if(favId.trim().equals("id")){
                        continue;
                    }
                    locationCount += 1;
                    String favLocation = favLocations.getString(favId);
                    LayoutInflater inflater = LayoutInflater.from(context);
                    View favLayout = inflater.inflate(R.layout.rcv_fav_locations, null);
                    TextView favLocationName = (TextView) favLayout.findViewById(R.id.dispLocText);
                    ImageView favLocationIc = (ImageView) favLayout.findViewById(R.id.locIcon);
                    ImageView subMenuImgBtn = (ImageView) favLayout.findViewById(R.id.rowSubMenu);
                    subMenuImgBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showRowMenu(v, context);
                        }
                    });
                    Drawable img;
                    // Odd counts get m_dot and even counts v_dot, so the first row gets m_dot, the
                    // second v_dot, the third m_dot again.
                    int favLocationIcon = ((locationCount % 2) == 0) ? R.drawable.v_dot : R.drawable.m_dot;
                    // From Lollipop on, the theme-aware getDrawable overload is used; older
                    // versions use the single-argument form.
                    img = ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? context.getResources().getDrawable(favLocationIcon, context.getApplicationContext().getTheme() ) : context.getResources().getDrawable(favLocationIcon);
                    favLocationIc.setImageDrawable(img);
                    String[] favLocationData = favLocation.split("!&!&!");
                    // For example, "Home Town!&!&!..." gives the name "Home Town", which is stored
                    // in favNames as "Home_Town".
                    String favShortName = favLocationData[0].replaceAll(" ", "_");
                    favNames.put(favShortName, "1");
                    favLocationName.setText(favLocationData[0]);
                    favLocationName.setTag(R.id.fav_location_eachid, favId);
                    subMenuImgBtn.setTag(R.id.fav_location_eachid, favId);
                    // The menu button carries both tags because showRowMenu reads them from the
                    // clicked button, not from the row.
                    subMenuImgBtn.setTag(R.id.fav_location_fullname, favLocation);
                    favouriteLocations.addView(favLayout);
                }catch (JSONException je){

                }
            }
        }
        // Only the visible state is set here, and the message is filled with the stored "name"
        // value followed by a comma.
        if(locationCount == 0){
            favouriteEmpty.setVisibility(View.VISIBLE);
            TextView emptyText = (TextView) favouriteEmpty.findViewById(R.id.emptyViewTxt);
            emptyText.setText(context.getString(R.string.your_fav_location_isempty_plxfill, preferenceStore.getValue("name")+","));
        }
    }

    /**
     * The view is the row's menu button. Its tags are read only when an item is clicked, so they
     * reflect the most recent load.
     */
    public void showRowMenu(View view,Context context){
        PopupMenu subPopUpmenu = new PopupMenu(context, view);
        subPopUpmenu.inflate(R.menu.fav_location_row_menu);
        subPopUpmenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                Log.d("viewOPOP",view +"_");
                String fullText = view.getTag(R.id.fav_location_fullname).toString();
                String favId = view.getTag(R.id.fav_location_eachid).toString();
                JSONObject postData = new JSONObject();
                switch (item.getItemId()) {
                    case R.id.fav_delete:
                        // The same button view is passed on, and its fav_location_eachid tag names
                        // the key to delete.
                        removeLocation(view);
                        break;
                    case R.id.fav_editname:
                        showLocationDialog("edit_name", fullText, favId, context);
                        break;
                    case R.id.fav_bookasfromplace:
                    // Both booking entries share the intent and bundle setup below; they differ
                    // only in target screen and postData keys.
                    case R.id.fav_bookastoplace:
                        TaxiApplication taxiApplication = new TaxiApplication();
                        Intent bookingIntent = new Intent(context, BookingActivity.class);
                        if(item.getItemId() == R.id.fav_bookastoplace) {
                            // destinations outside the service boundary go to the outstation booking screen
                            String[] favCoordinates = favId.split(",");
                            boolean isInsideLocation = taxiApplication.isInsideBoundary("boundary_a", new LatLng(Double.parseDouble(favCoordinates[0]), Double.parseDouble(favCoordinates[1])), context,"");
                            if (!isInsideLocation) {
                                bookingIntent = new Intent(context, BookingouterActivity.class);
                            }
                        }
                        Bundle bundleSend = new Bundle();
                        bundleSend.putInt("fromActivity", R.id.fav_location);
                        // requestFor is "booking_with_from" for both the pickup and the drop
                        // choice.
                        bundleSend.putString("requestFor","booking_with_from");
                        try {
                            switch (item.getItemId()) {
                                case R.id.fav_bookasfromplace:
                                    postData.put("bk_from_latlng", favId);
                                    postData.put("bk_from_place", fullText);
                                    break;
                                case R.id.fav_bookastoplace:
                                    postData.put("bk_to_latlng", favId);
                                    postData.put("bk_to_place", fullText);
                                    break;
                            }
                        }catch (JSONException jsonException){
                            jsonException.printStackTrace();
                        }
                        // postData carries only the pair matching the chosen item: bk_from_* for
                        // pickup, bk_to_* for drop, each with the id as the position and the full
                        // stored text as the place.
                        bundleSend.putString("postData", postData.toString());
                        bookingIntent.putExtras(bundleSend);
                        startActivity(bookingIntent);
                        // Finishing this screen removes it from the back stack once the booking
                        // screen starts.
                        finish();
                        break;
                }
                // Returning true marks every item as handled, including ones the switch does not
                // match.
                return true;
            }
        });
        subPopUpmenu.show();
    }
}
