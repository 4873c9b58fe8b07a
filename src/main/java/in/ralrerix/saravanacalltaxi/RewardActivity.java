/*
 * Shows the customer's reward points from JSON cached in preferences, lets the user pick reward
 * items by checkbox and sends the picked item ids to the server. populateRewards runs once from
 * onCreate and fills the balance, an item table and a history table. Each checkbox click keeps
 * three views in step: the comma-separated id list, the selected-points total and the remaining
 * balance. The two show methods switch between the item and history tables. submitRewardRequest
 * posts the id list and leaves the reply to RewardRequestListener.
 */
package in.ralrerix.saravanacalltaxi;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RewardActivity extends BaseActivity {
    /**
     * Expects the stored text to be an object whose "data" field is itself a JSON string holding
     * "pointasofnow", an "itemlist" string and a "rcvdrwds" string, and each list is parsed
     * separately. Any missing key or bad JSON throws JSONException, which is only printed. Rows
     * added before the failure stay, and later ones are skipped. With the empty default the first
     * parse fails and nothing is filled.
     */
    private void populateRewards() {
        TaxiApplication taxiApplication = new TaxiApplication();
        PreferenceStore preferenceStore = new PreferenceStore(this);
        SharedPreferences taxiPreferences = preferenceStore.getPreferences(this);
        String rewardTemp = taxiPreferences.getString("rewardTemp", "");
        TextView currentBalance = (TextView) findViewById(R.id.current_balance);
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(rewardTemp);
            JSONObject data = new JSONObject(jsonObject.getString("data"));
            JSONArray items = new JSONArray(data.getString("itemlist"));
            currentBalance.setText(taxiApplication.formatCurrency(data.getString("pointasofnow"), "in", false, 0));
            TableLayout table = (TableLayout) findViewById(R.id.rewardItemsList);
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                // Both tables reuse a six-column row layout. Here only the name and points columns
                // and the checkbox are shown, and the other four columns are hidden.
                View tr = getLayoutInflater().inflate(R.layout.table_row_col6, null);
                TextView col1 = (TextView) tr.findViewById(R.id.col_01);
                TextView col2 = (TextView) tr.findViewById(R.id.col_02);
                TextView col3 = (TextView) tr.findViewById(R.id.col_03);
                TextView col4 = (TextView) tr.findViewById(R.id.col_04);
                TextView col5 = (TextView) tr.findViewById(R.id.col_05);
                TextView col6 = (TextView) tr.findViewById(R.id.col_06);
                CheckBox checkBox = (CheckBox) tr.findViewById(R.id.checkbox_ofrow);
                col1.setText(item.getString("name"));
                col2.setText(taxiApplication.formatCurrency(item.getString("points"), "in", false, 0));
                // The item id and its points are stored on the checkbox as view tags, so the click
                // handler reads them from the clicked view without looking up the row.
                checkBox.setTag(R.id.rowTId, item.getString("id"));
                checkBox.setTag(R.id.rewardpoint, item.getString("points"));
                checkBox.setVisibility(View.VISIBLE);
                col3.setVisibility(View.GONE);
                col4.setVisibility(View.GONE);
                col5.setVisibility(View.GONE);
                col6.setVisibility(View.GONE);
                checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String selectedId = String.valueOf(v.getTag(R.id.rowTId));
                        Float rewardAmt = Float.valueOf(String.valueOf(v.getTag(R.id.rewardpoint)));
                        EditText rewdselids = (EditText) findViewById(R.id.rewdselectedids);
                        String selectedIds = String.valueOf(rewdselids.getText());
                        TextView currentBalance = (TextView) findViewById(R.id.current_balance);
                        TextView selectedPoints = (TextView) findViewById(R.id.selectedpoints);
                        TextView balancePoints = (TextView) findViewById(R.id.blnspoints);
                        // Totals are read back from the displayed text with commas stripped, so
                        // the formatted text must parse as a float. The on-screen values are the
                        // only record of the running selection.
                        String currentBalanceString = String.valueOf(currentBalance.getText()).replaceAll(",", "");
                        String selectedPtsString = String.valueOf(selectedPoints.getText()).replaceAll(",", "");
                        Float currentBalanceFlt = Float.valueOf(currentBalanceString);
                        Float selectedPtsFlt = Float.valueOf(selectedPtsString);
                        CheckBox clickedBox = (CheckBox) v;
                        String newSelectedIds = "";
                        if (clickedBox.isChecked()) {
                            Float newSelectedPtsFlt = rewardAmt + selectedPtsFlt;
                            // Example: a balance of 500, 200 already selected and an item worth
                            // 350 give 550, which is above 500. The box is unchecked again and the
                            // ids and total stay as they were, and the updates below rewrite the
                            // same values.
                            if (newSelectedPtsFlt > currentBalanceFlt) {
                                Toast.makeText(RewardActivity.this, "Insufficient points..", Toast.LENGTH_LONG).show();
                                clickedBox.setChecked(false);
                                newSelectedIds = selectedIds;
                            } else {
                                if (!selectedIds.equals("")) {
                                    newSelectedIds = selectedIds + "," + selectedId;
                                } else {
                                    newSelectedIds = selectedId;
                                }
                                selectedPtsFlt = newSelectedPtsFlt;
                            }
                        } else {
                            // Unchecking wraps the list in commas so only a whole id matches.
                            // Removing 7 from "3,7,9" turns ",3,7,9," into ",3,9,", and trimming
                            // the first and last character leaves "3,9". Removing the only id "7"
                            // leaves ",", which trims to an empty list.
                            selectedPtsFlt = selectedPtsFlt - rewardAmt;
                            String replaceStr = ",";
                            newSelectedIds = "," + selectedIds + ",";
                            newSelectedIds = newSelectedIds.replace(replaceStr + selectedId + replaceStr, ",");
                            newSelectedIds = newSelectedIds.replaceAll("^.|.$", "");
                        }
                        selectedPtsString = String.valueOf(selectedPtsFlt);
                        rewdselids.setText(newSelectedIds);
                        selectedPoints.setText(taxiApplication.formatCurrency(selectedPtsString, "in", false, 0));
                        // The remaining balance is the loaded balance minus the selection: 500
                        // minus 200 shows 300. Clicks never change the balance text itself.
                        Float balancePointsFlt = currentBalanceFlt - selectedPtsFlt;
                        balancePoints.setText(taxiApplication.formatCurrency(String.valueOf(balancePointsFlt), "in", false, 0));
                        TableRow balnspntstr = (TableRow) findViewById(R.id.blnspntstr);
                        TableRow selectedpntstr = (TableRow) findViewById(R.id.selectedpntstr);
                        // The selected and balance summary rows are visible only while the
                        // selected total is above zero.
                        if (selectedPtsFlt > 0) {
                            balnspntstr.setVisibility(View.VISIBLE);
                            selectedpntstr.setVisibility(View.VISIBLE);
                        } else {
                            balnspntstr.setVisibility(View.GONE);
                            selectedpntstr.setVisibility(View.GONE);
                        }
                    }
                });
                table.addView(tr);
            }
            // History rows show the item name, points and received-at text and hide the last three
            // columns. No click handler is attached to them.
            JSONArray rewardHistories = new JSONArray(data.getString("rcvdrwds"));
            TableLayout histTable = (TableLayout) findViewById(R.id.rewardhistory);
            for (int i = 0; i < rewardHistories.length(); i++) {
                JSONObject item = rewardHistories.getJSONObject(i);
                View tr = getLayoutInflater().inflate(R.layout.table_row_col6, null);
                TextView col1 = (TextView) tr.findViewById(R.id.col_01);
                TextView col2 = (TextView) tr.findViewById(R.id.col_02);
                TextView col3 = (TextView) tr.findViewById(R.id.col_03);
                TextView col4 = (TextView) tr.findViewById(R.id.col_04);
                TextView col5 = (TextView) tr.findViewById(R.id.col_05);
                TextView col6 = (TextView) tr.findViewById(R.id.col_06);
                col1.setText(item.getString("itemname"));
                col2.setText(taxiApplication.formatCurrency(item.getString("points"), "in", false, 0));
                col3.setText(item.getString("receivedat"));
                col4.setVisibility(View.GONE);
                col5.setVisibility(View.GONE);
                col6.setVisibility(View.GONE);
                histTable.addView(tr);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reward);
        // Rows are built right after the layout is set, because populateRewards looks up its
        // tables and balance view by id in this layout.
        populateRewards();
    }

    /**
     * Switches to the history tab. It hides the item table, gives the history button the light
     * grey colour and the item button the normal colour, and hides the selection summary rows,
     * which belong only to the item list.
     */
    public void showRewardHistory(View view) {
        TableLayout rewardHistory = (TableLayout) findViewById(R.id.rewardhistory);
        TableLayout rewardItems = (TableLayout) findViewById(R.id.rewardItemsList);
        rewardHistory.setVisibility(View.VISIBLE);
        rewardItems.setVisibility(View.GONE);
        Button linkBtn = (Button) findViewById(R.id.rwdpghstrybtn);
        Button grpBtn = (Button) findViewById(R.id.rwdpgitmlstbtn);
        linkBtn.setBackgroundColor(getResources().getColor(R.color.textLgray));
        grpBtn.setBackgroundColor(getResources().getColor(R.color.colorButtonNormal));
        TableRow balnspntstr = (TableRow) findViewById(R.id.blnspntstr);
        TableRow selectedpntstr = (TableRow) findViewById(R.id.selectedpntstr);
        balnspntstr.setVisibility(View.GONE);
        selectedpntstr.setVisibility(View.GONE);
    }

    /**
     * Switches back to the item list and swaps the two button colours. The summary rows reappear
     * only if the displayed selected total is above zero, so a selection made earlier survives the
     * tab switch.
     */
    public void showRewardItmLst(View view) {
        TableLayout rewardHistory = (TableLayout) findViewById(R.id.rewardhistory);
        TableLayout rewardItems = (TableLayout) findViewById(R.id.rewardItemsList);
        rewardHistory.setVisibility(View.GONE);
        rewardItems.setVisibility(View.VISIBLE);
        Button linkBtn = (Button) findViewById(R.id.rwdpghstrybtn);
        Button grpBtn = (Button) findViewById(R.id.rwdpgitmlstbtn);
        linkBtn.setBackgroundColor(getResources().getColor(R.color.colorButtonNormal));
        grpBtn.setBackgroundColor(getResources().getColor(R.color.textLgray));
        TableRow balnspntstr = (TableRow) findViewById(R.id.blnspntstr);
        TableRow selectedpntstr = (TableRow) findViewById(R.id.selectedpntstr);
        TextView selectedPoints = (TextView) findViewById(R.id.selectedpoints);
        Float selectedPointsflt = Float.valueOf(String.valueOf(selectedPoints.getText()).replaceAll(",", ""));
        if (selectedPointsflt > 0) {
            balnspntstr.setVisibility(View.VISIBLE);
            selectedpntstr.setVisibility(View.VISIBLE);
        } else {
            balnspntstr.setVisibility(View.GONE);
            selectedpntstr.setVisibility(View.GONE);
        }
    }

    /**
     * Rejects an empty selection by checking the displayed points total rather than the id list,
     * and shows the error in a snackbar on the drawer layout.
     */
    public void submitRewardRequest(View view) {
        String errorTxt = "";
        EditText rewdselids = (EditText) findViewById(R.id.rewdselectedids);
        String selectedIds = String.valueOf(rewdselids.getText());
        TextView selectedPoints = (TextView) findViewById(R.id.selectedpoints);
        Float selectedPointsFlt = Float.valueOf(String.valueOf(selectedPoints.getText()).replaceAll(",", ""));
        if (selectedPointsFlt <= 0) {
            errorTxt = getString(R.string.select_a_item);
        }
        if (!errorTxt.equals("")) {
            BaseActivity baseActivity = new BaseActivity();
            DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.activity_container);
            baseActivity.showSnackbar(drawerLayout, "common_error", RewardActivity.this, errorTxt, null);
        } else {
            TaxiApplication taxiApplication = new TaxiApplication();
            // The listener receives this activity both as the reward screen to reload and as the
            // dialog context.
            RewardRequestListener rewardRequestListener = new RewardRequestListener(RewardActivity.this, taxiApplication, RewardActivity.this);
            SharedPreferences sharedPreferences = new PreferenceStore(RewardActivity.this).getPreferences(RewardActivity.this);
            // The customer id comes from the int preference "yen_main", with a default of 0. It is
            // sent as text together with the comma-separated item ids.
            int customerID = sharedPreferences.getInt("yen_main", 0);
            Map<String, String> postData = new HashMap<>();
            postData.put("customer_id", "" + customerID);
            postData.put("item_ids", selectedIds);
            // Progress is shown before the request is queued, and RewardRequestListener hides it
            // when the response arrives.
            taxiApplication.showProgress(RewardActivity.this, false);
            String url = TaxiApplication.serverUrl;
            ApiRequest request = new ApiRequest(RewardActivity.this, url, "saveRewardRequest", postData, rewardRequestListener);
            ApiRequest.queue(RewardActivity.this).add(request);
        }
    }
}
