/*
 * Shows about-us, contact and terms-and-conditions content parsed from a JSON string kept in
 * preferences under "aboutUsTemp". onCreate binds the views and then calls loadAboutUs to fill
 * them. Text containing the marker "###split_for_less###" yields a short version (the text before
 * the marker plus "...") and a full version (the marker removed), both rendered as HTML. Contact
 * keys missing from the JSON hide their rows. Comma-separated phone lists become one inflated row
 * each, and branches become inflated blocks appended to a parent layout. The three toggle methods
 * swap between the short and full views of a section.
 */
package in.ralrerix.saravanacalltaxi;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

public class AboutusActivity extends BaseActivity {

    /**
     * Each section has a short view and a full view. The toggles decide which one to show by
     * checking whether the full view is GONE, so the starting state comes from the layout.
     */
    TextView aboutUsLessText;
    TextView aboutUsMoreText;
    
    TextView termsLessText;
    TextView termsMoreText;

    TextView addressMoreText;
    TextView addressLessText;

    TextView websiteText;
    TextView emailText;
    
    TextView aboutUsToggle;
    TextView termsToggle;
    TextView contactToggle;

    /**
     * Rows that are hidden when their key is absent. The landline and mobile rows also receive one
     * child per number.
     */
    LinearLayout landlineLayout;
    LinearLayout mobileLayout;
    LinearLayout emailLayout;
    LinearLayout websiteLayout;
    LinearLayout contactMoreLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Must come before the findViewById calls, which would otherwise return null.
        setContentView(R.layout.activity_aboutus);

        aboutUsLessText = (TextView)findViewById(R.id.about_us_content_less);
        aboutUsMoreText = (TextView)findViewById(R.id.about_us_content_more);
        
        termsLessText = (TextView)findViewById(R.id.termsndconditions_less);
        termsMoreText = (TextView)findViewById(R.id.termsndconditions_more);

        addressLessText = (TextView)findViewById(R.id.mailAddress_less);
        addressMoreText = (TextView)findViewById(R.id.mailAddress_more);

        websiteText = (TextView)findViewById(R.id.websiteUrl);
        emailText = (TextView)findViewById(R.id.emailId);
        
        aboutUsToggle = (TextView)findViewById(R.id.about_us_morelesstoggle);
        termsToggle = (TextView)findViewById(R.id.termsndconditions_morelesstoggle);
        contactToggle = (TextView)findViewById(R.id.contactus_morelesstoggle);

        landlineLayout = (LinearLayout)findViewById(R.id.rowLandlinePhone);
        emailLayout = (LinearLayout)findViewById(R.id.rowEmail);
        websiteLayout = (LinearLayout)findViewById(R.id.rowWebsite);
        mobileLayout = (LinearLayout)findViewById(R.id.rowMobilePhone);

        contactMoreLayout = (LinearLayout)findViewById(R.id.contactUsMore1);

        // Runs after all fields are bound, because it writes into them.
        loadAboutUs();
    }

    private void loadAboutUs(){

        PreferenceStore pStore = new PreferenceStore(this);

        SharedPreferences prefs =
                pStore.getPreferences(this);

        // If the key is missing, the empty default makes the JSONObject constructor throw. The
        // catch at the end swallows this, so every section stays unfilled.
        String aboutUsJsonString = prefs.getString("aboutUsTemp","");
        JSONObject jsonObject;
        // A JSONException anywhere outside the per-branch try stops the rest of this method. Views
        // filled earlier keep their content; for example, a missing "terms_nd_conditions" leaves
        // only the terms views empty.
        try {
            jsonObject = new JSONObject(aboutUsJsonString);
            String aboutUs = jsonObject.getString("about_us");
            // The marker has no regex metacharacters, so it is split literally. Without a marker,
            // element 0 is the whole text and "..." is still appended. Only the part before the
            // first marker is used.
            String[] aboutUsSplit = aboutUs.split("###split_for_less###");
            
            int sdk = android.os.Build.VERSION.SDK_INT;
            // FROM_HTML_MODE_COMPACT requires the two-argument fromHtml from API 24. Older
            // releases use the one-argument form.
            if(sdk >= Build.VERSION_CODES.N) {
                aboutUsLessText.setText(Html.fromHtml(aboutUsSplit[0] + "...", Html.FROM_HTML_MODE_COMPACT));
            }else{
                aboutUsLessText.setText(Html.fromHtml(aboutUsSplit[0] + "..."));
            }
            
            // Removing the marker keeps the short text a prefix of the full text.
            String aboutUsMore = aboutUs.replace("###split_for_less###","");
            
            if(sdk >= Build.VERSION_CODES.N) {
                aboutUsMoreText.setText(Html.fromHtml(aboutUsMore, Html.FROM_HTML_MODE_COMPACT));
            }else {
                aboutUsMoreText.setText(Html.fromHtml(aboutUsMore));
            }


            String contactUs = jsonObject.getString("contact_us");
            // getString coerces a nested object to its JSON text, so contact_us parses whether it
            // is stored as an object or as a string of JSON.
            JSONObject contactUsObj = new JSONObject(contactUs);

            if(contactUsObj.has("address")){

                String contactAddress = contactUsObj.getString("address");

                String[] contactAddressSplit = contactAddress.split("###split_for_less###");

                String contactAddressMore = contactAddress.replace("###split_for_less###","");

                if(sdk >= Build.VERSION_CODES.N) {
                    addressLessText.setText(Html.fromHtml(contactAddressSplit[0] + "...", Html.FROM_HTML_MODE_COMPACT));
                }else{
                    addressLessText.setText(Html.fromHtml(contactAddressSplit[0] + "..."));
                }

                if(sdk >= Build.VERSION_CODES.N) {
                    addressMoreText.setText(Html.fromHtml(contactAddressMore, Html.FROM_HTML_MODE_COMPACT));
                }else{
                    addressMoreText.setText(Html.fromHtml(contactAddressMore));
                }
            }else{
                // Only the short address is hidden. The full address view stays empty, and the
                // contact toggle can still show it.
                addressLessText.setVisibility(View.GONE);
            }

            if(contactUsObj.has("branches")){
                String branches = contactUsObj.getString("branches");

                JSONObject branchesObj = new JSONObject(branches);

                // Each key of the branches object is one branch. names() is called only inside the
                // loop, so an empty object skips it entirely.
                for(int i=0;i < branchesObj.length();i++){
                    // A failing branch is logged and skipped
                    try{

                        // Each value is re-parsed from its text, so a branch may be a nested
                        // object or a JSON string.
                        String branch = branchesObj.get(branchesObj.names().getString(i)).toString();

                        JSONObject branchObj = new JSONObject(branch);

                        // Inflated with no parent, so the XML root's layout params are not
                        // applied. The indent of 50 is in raw pixels, not dp.
                        View branchesView = LayoutInflater.from(this).inflate(R.layout.rcv_branches_address, null);
                        branchesView.setPadding(50,0,0,0);
                        LinearLayout cntrRcvView = (LinearLayout)branchesView.findViewById(R.id.container_id);

                        TextView branchAddress = (TextView)cntrRcvView.findViewById(R.id.mailAddressBranch);

                        LinearLayout branchPhone  = (LinearLayout)cntrRcvView.findViewById(R.id.rowMobilePhoneBranch);

                        if (sdk >= Build.VERSION_CODES.N) {
                            branchAddress.setText(Html.fromHtml(branchObj.getString("address"), Html.FROM_HTML_MODE_COMPACT));
                        }else{
                            branchAddress.setText(Html.fromHtml(branchObj.getString("address")));
                        }


                        // "landline" is required for every branch. If it is missing, the inner
                        // catch skips the branch, and because the branch view is added only at the
                        // end, none of it appears.
                        String[] phoneNumbers = branchObj.getString("landline").split(",");

                        // The split keeps surrounding spaces, so "111, 222" gives "111" and "
                        // 222". An empty value still produces one empty row.
                        for (String phone : phoneNumbers){
                            View addressView = LayoutInflater.from(this).inflate(R.layout.row_address_element, null);

                            TextView addrsElmText = addressView.findViewById(R.id.row_text);
                            addrsElmText.setText(phone);

                            ImageView imageView = (ImageView)addressView.findViewById(R.id.row_preimg);

                            // The theme-aware getDrawable overload exists from API 21. Older
                            // devices fall back to the one-argument form.
                            if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                imageView.setImageDrawable(getResources().getDrawable(R.drawable.phone_round_gray, getApplicationContext().getTheme()));
                            }
                            else {
                                imageView.setImageDrawable(getResources().getDrawable(R.drawable.phone_round_gray));
                            }

                            branchPhone.addView(addressView);
                        }

                        // Looked up on every pass. Branch blocks stack in loop order under this
                        // parent.
                        LinearLayout brhsLayout = (LinearLayout)findViewById(R.id.branchesAddressParent);

                        brhsLayout.addView(branchesView);

                    } catch (JSONException je) {
                        je.printStackTrace();
                    }
                }

            }

            if(contactUsObj.has("landline")){

                // Same row building as for branches, but added to the main landline row.
                String[] phoneNumbers = contactUsObj.getString("landline").split(",");

                for (String phone : phoneNumbers){
                    View addressView = LayoutInflater.from(this).inflate(R.layout.row_address_element, null);

                    TextView addrsElmText = addressView.findViewById(R.id.row_text);
                    addrsElmText.setText(phone);

                    ImageView imageView = (ImageView)addressView.findViewById(R.id.row_preimg);
                    
                    if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        imageView.setImageDrawable(getResources().getDrawable(R.drawable.phone_round_gray, getApplicationContext().getTheme()));
                    }
                    else {
                        imageView.setImageDrawable(getResources().getDrawable(R.drawable.phone_round_gray));
                    }
                    
                    landlineLayout.addView(addressView);
                }
            }else{
                landlineLayout.setVisibility(View.GONE);
            }

            if(contactUsObj.has("email")){
                // Email and website are set as plain text, not HTML.
                emailText.setText(contactUsObj.getString("email"));
            }else{
                emailLayout.setVisibility(View.GONE);
            }

            if(contactUsObj.has("website")){
                websiteText.setText(contactUsObj.getString("website"));
            }else{
                websiteLayout.setVisibility(View.GONE);
            }

            if(contactUsObj.has("mobile")){
                // Built like the landline rows, but with the mobile icon.
                String[] phoneNumbers = contactUsObj.getString("mobile").split(",");

                for (String phone : phoneNumbers){
                    View addressView = LayoutInflater.from(this).inflate(R.layout.row_address_element, null);

                    TextView addrsElmText = addressView.findViewById(R.id.row_text);

                    ImageView imageView = (ImageView)addressView.findViewById(R.id.row_preimg);
                    
                    imageView.setImageDrawable(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                            ? getResources().getDrawable(R.drawable.mobile_round_gray, getApplicationContext().getTheme())
                            : getResources().getDrawable(R.drawable.mobile_round_gray));
                    
                    addrsElmText.setText(phone);

                    mobileLayout.addView(addressView);
                }
            }else{
                mobileLayout.setVisibility(View.GONE);
            }
            
            // Read last, so a missing key here still leaves the about and contact sections filled.
            String termsNcond = jsonObject.getString("terms_nd_conditions");

            String[] termsNcondSplit = termsNcond.split("###split_for_less###");
            
            if(sdk >= Build.VERSION_CODES.N) {
                termsLessText.setText(Html.fromHtml(termsNcondSplit[0] + "...", Html.FROM_HTML_MODE_COMPACT));
            }else{
                termsLessText.setText(Html.fromHtml(termsNcondSplit[0] + "..."));
            }
            
            String termsNcondMore = termsNcond.replace("###split_for_less###","");
            
            if(sdk >= Build.VERSION_CODES.N) {
                termsMoreText.setText(Html.fromHtml(termsNcondMore, Html.FROM_HTML_MODE_COMPACT));
            }else {
                termsMoreText.setText(Html.fromHtml(termsNcondMore));
            }
            
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Each call flips both views of the section and the toggle label together. The View parameter
     * matches the click-handler signature.
     */
    public void toggleAboutUsMrLs(View view){
        if(aboutUsMoreText.getVisibility() == View.GONE) {
            aboutUsMoreText.setVisibility(View.VISIBLE);
            aboutUsLessText.setVisibility(View.GONE);
            aboutUsToggle.setText(getString(R.string.showless));
        }
        else {
            aboutUsMoreText.setVisibility(View.GONE);
            aboutUsLessText.setVisibility(View.VISIBLE);
            aboutUsToggle.setText(getString(R.string.showmore));
        }
    }

    /**
     * The extra contact rows in contactMoreLayout appear and disappear together with the full
     * address.
     */
    public void toggleContactusMrLs(View view){
        if(addressMoreText.getVisibility() == View.GONE) {
            addressMoreText.setVisibility(View.VISIBLE);
            contactMoreLayout.setVisibility(View.VISIBLE);
            addressLessText.setVisibility(View.GONE);
            contactToggle.setText(getString(R.string.showless));
        }
        else {
            addressMoreText.setVisibility(View.GONE);
            contactMoreLayout.setVisibility(View.GONE);
            addressLessText.setVisibility(View.VISIBLE);
            contactToggle.setText(getString(R.string.showmore));
        }
    }

    /**
     * Works the same way as the about-us toggle, for the terms section.
     */
    public void toggleTrmsndContsMrLs(View view){
        if(termsMoreText.getVisibility() == View.GONE) {
            termsMoreText.setVisibility(View.VISIBLE);
            termsLessText.setVisibility(View.GONE);
            termsToggle.setText(getString(R.string.showless));
        }
        else {
            termsMoreText.setVisibility(View.GONE);
            termsLessText.setVisibility(View.VISIBLE);
            termsToggle.setText(getString(R.string.showmore));
        }
    }
}
