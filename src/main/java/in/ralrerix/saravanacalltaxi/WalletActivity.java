/*
 * Shows the customer's wallet from JSON cached in preferences under "walletTemp": its "data" array
 * becomes table rows and its "other" object supplies the bonus details. loadTransactions runs from
 * onCreate and stores those bonus details as a tag on the add-balance button. addAmount passes
 * that button to showAmountDialog, which reads the tag to decide on the bonus line. So the wallet
 * screen must be loaded before addAmount can show a bonus. Each row keeps its own JSON as a view
 * tag, and one click listener per row reads it back to build a detail dialog.
 */
package in.ralrerix.saravanacalltaxi;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WalletActivity extends BaseActivity {
    /**
     * v carries the walletBonusAmtDtl tag set in loadTransactions; without it (no wallet data
     * cached) the dialog shows no bonus line.
     */
    public void addAmount(View v) {
        this.showAmountDialog("add_balancein_wallet", "", "", this, v);
    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wallet);
		this.loadTransactions();
	}

    public void  showAmountDialog(String url, String notes, String action, Context context, View v) {
        LayoutInflater popIn = LayoutInflater.from(context);
        View popInView = popIn.inflate(R.layout.pop_empty, null);
        LinearLayout container = (LinearLayout)popInView.findViewById(R.id.container_id);


        String nextBtnText = context.getString(R.string.next);
        View view2;
        view2 = (LayoutInflater.from(context)).inflate(R.layout.element_edittext_name, null);

        // The layout's generic single field is reused here and given the wallet amount id in place
        // of its layout id.
        EditText editText =  view2.findViewById(R.id.singleEditElement);
        editText.setHint(context.getString(R.string.amt_to_addinwallet));
        editText.setId(R.id.wlt_amntId);


        // showing exact amount to be loaded with Values to be displayed
        String[] customerWalletAmt = String.valueOf(v.getTag(R.id.walletBonusAmtDtl)).split(";");

        TextView walletBonusTxtView = view2.findViewById(R.id.labelBelow);
        walletBonusTxtView.setVisibility(View.GONE);

        // The tag must be "percent;amount", for example "10;500", which shows the line with "10%"
        // and 500 formatted as currency; a missing tag becomes the text "null", which splits into
        // one part and so adds no line.
        if (customerWalletAmt.length == 2) {
            // A percent of 0 keeps the line hidden even when the tag is well formed.
            if (Integer.parseInt(customerWalletAmt[0]) > 0) {
                walletBonusTxtView.setVisibility(View.VISIBLE);
                PreferenceStore prt = new PreferenceStore(context);
                TaxiApplication mm = new TaxiApplication();
                String name = prt.getValue("name");
                String amount = mm.formatCurrency(customerWalletAmt[1],"in",true,0);
                String text = context.getString(R.string.cust_will_recv_bons_on_walt,
                        name,
                        customerWalletAmt[0]+"%",
                        amount );
                walletBonusTxtView.setText(text);
                walletBonusTxtView.setTextColor(getResources().getColor(R.color.purpl));
            }
        }
        // A number keypad is requested, and the length filter caps the entry at 7 characters, so
        // at most 9999999.
        editText.setRawInputType(InputType.TYPE_CLASS_NUMBER);
        editText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(7)});
        container.addView(view2);
        // The map holds the two button labels under "negative" and "positive".
        Map<String, String> addAmountBtnMap = new HashMap<String, String>();
        addAmountBtnMap.put("negative", context.getString(R.string.cancel));
        addAmountBtnMap.put("positive", nextBtnText);
        showAlertDialog("amountForAddToWallet", context, context.getString(R.string.amount), popInView, addAmountBtnMap, null,null, null);
    }
    /*********************************************************************************
     * Load transactions
     * *******************************************************************************/
    public void loadTransactions() {
        TaxiApplication mm = new TaxiApplication();
        PreferenceStore prt = new PreferenceStore(this);
        SharedPreferences tempSP = prt.getPreferences(this);
        // With no cached wallet the default "" fails JSON parsing, so the catch below leaves the
        // table empty and the balance view unchanged.
        String response = tempSP.getString("walletTemp", "");
        try {
            JSONObject jObject = new JSONObject(response);
            JSONArray jArray  = new JSONArray(jObject.getString("data"));
            jObject = new JSONObject(jObject.getString("other"));
            ((Button) findViewById(R.id.addWalletAmtBut)).setTag(R.id.walletBonusAmtDtl, jObject.getString("customer_wallet_bonus_amt"));
            TableLayout tbll = (TableLayout) findViewById(R.id.listTableId);
            // This stays "0" when the data array is empty.
            String latestAmount="0";
            for (int i = 0; i < jArray.length(); i++) {
                JSONObject JSONData = jArray.getJSONObject(i);
                View view2 = getLayoutInflater().inflate(R.layout.table_row_col6, null);
                TextView col1 = (TextView) view2.findViewById(R.id.col_01);
                TextView col2 = (TextView) view2.findViewById(R.id.col_02);
                TextView col3 = (TextView) view2.findViewById(R.id.col_03);
                TextView col4 = (TextView) view2.findViewById(R.id.col_04);
                TextView col5 = (TextView) view2.findViewById(R.id.col_05);
                TextView col6 = (TextView) view2.findViewById(R.id.col_06);
                String parb = "#f1f6fe";
                TableRow mView = (TableRow) view2.findViewById(R.id.tbl_rowpar);
                // Rows 0, 2, 4 and so on get the light tint, which alternates the shading.
                if (i % 2 == 0) {
                    mView.setBackgroundColor(Color.parseColor(parb));
                }
                // Any type other than "credit" counts as a debit, so the amount goes in the fifth
                // column and the fourth shows "-".
                if(JSONData.getString("trans_type__2").equals("credit")) {
                    col4.setText(JSONData.getString("amount__2"));
                    col5.setText("-");
                } else {
                    String amount = JSONData.getString("amount__2");
                    col4.setText("-");
                    col5.setText(amount);
                }
                col1.setText(JSONData.getString("time__1"));
                col6.setText(JSONData.getString("curntbalance__1"));

                // The six-column row layout is shared, so two columns are hidden to leave time,
                // credit, debit and balance.
                col2.setVisibility(View.GONE);
                col3.setVisibility(View.GONE);
                // The amount columns are right-aligned.
                col4.setGravity(Gravity.RIGHT);
                col5.setGravity(Gravity.RIGHT);
                col6.setGravity(Gravity.RIGHT);
                // Storing the row's JSON on its view lets the listener read the data from the
                // clicked view instead of from the loop variable.
                view2.setTag(R.id.walletRowData, JSONData);


                view2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        LayoutInflater popIn = LayoutInflater.from(WalletActivity.this);
                        View popInView = popIn.inflate(R.layout.empty_layout, null);
                        LinearLayout container = (LinearLayout)popInView.findViewById(R.id.emptylayout);
                        String detailTxt = WalletActivity.this.getString(R.string.transaction_detail);
                        JSONObject jA = (JSONObject) view.getTag(R.id.walletRowData);
                        boolean isSet = false;
                        if (jA != null) {
                            View v = buildDetailView(WalletActivity.this, jA, null);
                            container.addView(v);
                            Map<String, String> map = new HashMap();
                            map.put("negative", WalletActivity.this.getString(R.string.close));
                            // Only a "negative" entry is given, so the dialog offers just the
                            // close button.
                            showAlertDialog("closeOnPositive", WalletActivity.this, detailTxt , popInView, map, null, null, 0);
                            isSet = true;
                        }
                        if (!isSet) {
                            View v = buildDetailView(WalletActivity.this, null, null);
                            container.addView(v);
                        }
                     }
                });
                tbll.addView(view2);
                // The first row holds the latest balance
                if (i == 0) {
                    latestAmount = JSONData.getString("curntbalance__1");
                }
            }

            TextView cabt = (TextView) findViewById(R.id.current_balance);
            cabt.setText(latestAmount);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


}
