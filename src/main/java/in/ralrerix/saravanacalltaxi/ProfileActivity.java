/*
 * Shows the user's profile from stored preferences and manages the emergency contact list.
 * onCreate binds the views and calls loadProfileData, which fills the fields and trip totals and,
 * through refreshEmergencyContacts, builds one row per stored contact. Contacts live in a JSON
 * object keyed by phone number, with the name as value. Adding runs pickContact, onActivityResult,
 * then addEmergencyContact; deleting runs through DeleteContactClickListener and
 * ConfirmDeleteListener back to removeEmergencyContact, and both paths end in a list rebuild.
 * editUser builds the edit dialog for whichever field was tapped.
 */
package in.ralrerix.saravanacalltaxi;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileActivity extends BaseActivity{
    /**
     * onCreate binds these before calling loadProfileData, which writes into each of them; they
     * are null until then.
     */
    EditText  mobileEdit,nameEdit,dobEdit,genderEdit;
    TextView totalTripsView,collectionAmountView;
    /**
     * Collapsible section that holds the contact rows; toggleEmergencyCntctLout flips it, and a
     * successful add expands it when it is hidden.
     */
    LinearLayout emergencyContactsLayout;
    /**
     * Deletes one contact by key and saves the whole object back under my_emergency_contacts. When
     * the key is absent it writes nothing and returns false, which ConfirmDeleteListener reports
     * as an error.
     */
    final boolean removeEmergencyContact(String eachid)
    {
        boolean success=false;
        PreferenceStore store=new PreferenceStore(ProfileActivity.this);
        JSONObject emrgContctObj=store.getEmergencyContacts();
        if(emrgContctObj.has(eachid)) {
            emrgContctObj.remove(eachid);
            store.saveValue("my_emergency_contacts", emrgContctObj.toString());
            success=true;
        }
        return success;
    }
    /**
     * Returns a map with status success or error and a message. The message is empty on success
     * and also when the JSON put fails. A contact is refused when the stored count already reaches
     * maxNumOfEmergencyCotct, or when the number is already a key. For example, with a limit of 3
     * and three contacts stored, a fourth gets already_added_max_contact even if it is a
     * duplicate, because the limit is checked first.
     */
    private HashMap<String,String> addEmergencyContact(String contactName,String contactNum)
    {
        HashMap<String,String> statusData=new HashMap<String, String>();
        statusData.put("status","error");
        statusData.put("message","");
        String errMsg="";
        PreferenceStore store=new PreferenceStore(ProfileActivity.this);
        JSONObject emrgContctObj=store.getEmergencyContacts();
        int maxAllowed=Integer.parseInt(store.getValue("maxNumOfEmergencyCotct"));
        if(emrgContctObj.length()>=maxAllowed)
        { errMsg=getString(R.string.already_added_max_contact); }
        else if(emrgContctObj.has(contactNum)){ errMsg=getString(R.string.number_already_exists);}
        if(errMsg.equals("")) {
            try {
                // The number is the key, so the same number cannot be stored twice; the name is
                // the value.
                emrgContctObj.put(contactNum, contactName);
                store.saveValue("my_emergency_contacts", emrgContctObj.toString());
                statusData.put("status", "success");
                statusData.put("message", "");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else {
            statusData.put("status","error");
            statusData.put("message",errMsg);
        }
        return statusData;
    }
    /**
     * Rebuilds the contact rows from the store. Existing children are removed first so repeated
     * calls never duplicate rows, then one row is inflated per key other than id.
     */
    final void refreshEmergencyContacts()
    {
        PreferenceStore store=new PreferenceStore(ProfileActivity.this);
        JSONObject emrgContctObj=store.getEmergencyContacts();
        // This instance is handed to every row's delete listener, which uses it to show snackbars.
        BaseActivity baseAct=new BaseActivity();
        Iterator<?> keys = emrgContctObj.keys();
        LinearLayout dynamicLout=(LinearLayout) findViewById(R.id.emergencyCntctItemsList);
        if(dynamicLout.getChildCount() > 0)
        { dynamicLout.removeAllViews(); }
        int count=0;
        while( keys.hasNext() )
        {    String key = (String)keys.next();
             try {
                Log.d("LKGFGHFD","12");

                // A key named id is skipped and not counted, so it never appears as a contact and
                // does not shift the icon alternation.
                if(!key.trim().equals("id")){
                    count++;
                    String eachContactName=emrgContctObj.getString(key);
                    View vi = getLayoutInflater().inflate(R.layout.rcv_fav_locations, null);
                    TextView arrivalLocation=(TextView) vi.findViewById(R.id.dispLocText);
                    ImageView locIndImage=(ImageView) vi.findViewById(R.id.locIcon);
                    ImageView locSubMenuImage=(ImageView) vi.findViewById(R.id.rowSubMenu);
                    // Storing the key on the delete icon lets DeleteContactClickListener read it
                    // back when the icon is tapped.
                    locSubMenuImage.setTag(R.id.emrgContactRowId,key);
                    locSubMenuImage.setOnClickListener(new DeleteContactClickListener(ProfileActivity.this,locSubMenuImage,baseAct));

                    Drawable imageDrawable,imageDrawableSubMenu;
                    int resourceId=R.drawable.v_dot;
                    // Rows alternate their dot icon by position: count 1 gives m_dot, count 2
                    // gives v_dot, and count 3 gives m_dot again.
                    int  ind=count % 2;
                    if(ind==0){ resourceId=R.drawable.v_dot;}
                    else { resourceId=R.drawable.m_dot; }
                    // Lollipop and later use the themed getDrawable overload; older versions fall
                    // back to the one-argument form.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        imageDrawable = getResources().getDrawable(resourceId, getApplicationContext().getTheme());
                        imageDrawableSubMenu = getResources().getDrawable(R.drawable.ic_contact_delete, getApplicationContext().getTheme());
                    }
                    else{
                        imageDrawable=getResources().getDrawable(resourceId);
                        imageDrawableSubMenu=getResources().getDrawable(R.drawable.ic_contact_delete);
                    }
                    locIndImage.setImageDrawable(imageDrawable);
                    locSubMenuImage.setImageDrawable(imageDrawableSubMenu);
                    arrivalLocation.setText(eachContactName);
                    // The label is also tagged with the contact key, under fav_location_eachid.
                    arrivalLocation.setTag(R.id.fav_location_eachid,key);
                    dynamicLout.addView(vi);
                }
        } catch (JSONException e) {  }
        }
    }
    /**
     * Builds the edit dialog for the tapped control, chosen by the view's id. Mobile, name and
     * password share the pop_empty layout and add their fields to its container. Gender inflates
     * single_spinner instead. Date of birth opens a date picker and builds no dialog, because v
     * stays null and showAlertDialog is skipped.
     */
    public void editUser(View view)
    {
        PreferenceStore settingStore=new PreferenceStore(ProfileActivity.this);
        TaxiApplication tApplication=new TaxiApplication();
        String popTitle="";
        View v=null;
        EditText passwordOld=null;
        LinearLayout customContainer=null;
        Spinner spiner;EditText targetEdit;
        EditText editNew=null;
        EditText editNew2=null;
        EditText editNewSms;
        Map<String,String> buttonLabels=new HashMap<String,String>();
        buttonLabels.put("negative",getString(R.string.cancel));
        buttonLabels.put("positive",getString(R.string.save));
        Date maxDate;
        Calendar calendar;
        // Only these three cases fill customContainer; it stays null for gender and date of birth,
        // so those cases must not touch it.
        if(view.getId()==R.id.edit_rgMobile || view.getId()==R.id.edit_rgName || view.getId()==R.id.edit_rgPassword)
        {
            v= LayoutInflater.from(ProfileActivity.this).inflate(R.layout.pop_empty,null);
            customContainer=(LinearLayout) v.findViewById(R.id.container_id);
          }
        switch (view.getId())
        {
            case R.id.edit_rgMobile:
                popTitle=getString(R.string.edit_mobile);
                // Changing the mobile number takes two steps, so the positive button reads Next, a
                // neutral Resend OTP button is labelled, and the hide entry names that neutral
                // button.
                buttonLabels.put("positive",getString(R.string.next));
                buttonLabels.put("neutral",getString(R.string.resend_otp));
                buttonLabels.put("hide","neutral");
                targetEdit = (EditText) findViewById(R.id.rgMobile);
                editNew=new EditText(ProfileActivity.this);
                editNew.setHint(getString(R.string.new_mobilenum));
                editNew.setId(R.id.profileEditMobile);
                editNew.setInputType(InputType.TYPE_CLASS_PHONE);
                editNew.setHintTextColor(ContextCompat.getColor(ProfileActivity.this, R.color.textLgray));
                // The new mobile number is capped at 10 characters and the OTP field below at 5.
                editNew.setFilters( new InputFilter[] { new InputFilter.LengthFilter(10) } );
                customContainer.setBackgroundColor(Color.TRANSPARENT);
                customContainer.addView(editNew);
                editNewSms=new EditText(ProfileActivity.this);
                editNewSms.setHint(getString(R.string.enter_otp));
                // The OTP field starts hidden, and the SMS listener fills it only once it is
                // visible.
                editNewSms.setVisibility(View.GONE);
                editNewSms.setInputType(InputType.TYPE_CLASS_PHONE);
                editNewSms.setId(R.id.profileEditOTP);
                editNewSms.setFilters( new InputFilter[] { new InputFilter.LengthFilter(5) } );
                editNewSms.setHintTextColor(ContextCompat.getColor(ProfileActivity.this, R.color.textLgray));
                customContainer.addView(editNewSms);

                // Fills in the OTP field from a matching SMS received within five minutes
                SmsReceiver.setListener(new SmsListener() {
                    @Override
                    public void onSmsReceived(final String message) {
                          String[] dataSplted;
                          // The message must split into exactly two parts around " : ", and the
                          // first part must equal the stored changeMobileOtpTxt text. For example,
                          // that text followed by " : 12345" yields the parts [text, 12345].
                          dataSplted=message.split(" : ");
                          String smsFrmTxt= settingStore.getValue("changeMobileOtpTxt");
                          if(dataSplted.length ==2 && dataSplted[0].equals(smsFrmTxt) && editNewSms.getVisibility()==View.VISIBLE)
                          {
                            // Non-digits are stripped before parsing. A code with no digits
                            // becomes 0 so parseInt does not throw, and it then matches only if
                            // sentOtp is 0.
                            String OTPStr=dataSplted[1].replaceAll("[^0-9]", "");
                            if(OTPStr.equals(""))
                            { OTPStr="0"; }
                              if(sentOtp==Integer.parseInt(OTPStr))
                              {
                                  Date currentDateObj=new Date();
                                  String currentDateTime=String.valueOf(currentDateObj);
                                  // Autofill happens only when at most 5 minutes separate
                                  // otpSentTime from now. The field then gets the raw second part,
                                  // not the digit-only string used for the comparison.
                                  if(Integer.parseInt(TaxiApplication.getMinutesDifference(otpSentTime,currentDateTime,"DT")) <= 5)
                                  { editNewSms.setText(dataSplted[1]); }
                              }
                          }
                    }
                });
                // Each dialog carries a hidden TextView under profileEditReff whose text names the
                // field being edited. For mobile, name and gender these match the preference keys
                // that loadProfileData reads.
                TextView reffMobile=new TextView(ProfileActivity.this);
                reffMobile.setText("primary_mobile");
                reffMobile.setVisibility(View.GONE);
                reffMobile.setId(R.id.profileEditReff);
                customContainer.addView(reffMobile);
                break;
            case R.id.edit_rgName:
                popTitle=getString(R.string.edit_name);
                targetEdit = (EditText) findViewById(R.id.rgName);
                editNew=new EditText(ProfileActivity.this);
                // The name edit starts with the current name filled in, while the mobile edit
                // starts empty with only a hint.
                editNew.setText(targetEdit.getText());
                editNew.setId(R.id.profileEditName);
                customContainer.setBackgroundColor(Color.TRANSPARENT);
                customContainer.addView(editNew);
                TextView reffName=new TextView(ProfileActivity.this);
                reffName.setText("name");
                reffName.setVisibility(View.GONE);
                reffName.setId(R.id.profileEditReff);
                customContainer.addView(reffName);
                break;
            case R.id.edit_rgDob:
                popTitle=getString(R.string.edit_dob);
                calendar = Calendar.getInstance();
                // The latest selectable birth date is 16 years before today, with 0L as the
                // earliest bound; no dialog follows for this case.
                calendar.add(Calendar.YEAR, -16);
                maxDate=calendar.getTime();
                showDatePicker(ProfileActivity.this,dobEdit,0L,maxDate.getTime());
                break;
            case R.id.edit_rgGender:
                popTitle=getString(R.string.edit_gebder);
                targetEdit = (EditText) findViewById(R.id.rgGender);
                // Options come from a comma-separated preference, using the Tamil list when
                // languageCode is ta. For example, a value of A,B,C gives three spinner entries.
                String gebderOptions=settingStore.getValue(languageCode.equals("ta") ? "genderOptons_ta" : "genderOptons");
                TextView genderReff=new TextView(ProfileActivity.this);
                genderReff.setText("gender");
                genderReff.setVisibility(View.GONE);
                genderReff.setId(R.id.profileEditReff);
                v= LayoutInflater.from(ProfileActivity.this).inflate(R.layout.single_spinner,null);
                LinearLayout container =(LinearLayout) v.findViewById(R.id.text_rown_cust);
                container.addView(genderReff);
                spiner = (Spinner) v.findViewById(R.id.single_spinnerforpop);
                ArrayList<String> valueArray = new ArrayList<String>(Arrays.asList(gebderOptions.split(",")));
                ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(ProfileActivity.this,android.R.layout.simple_spinner_dropdown_item, valueArray);
                spiner.setAdapter(spinnerArrayAdapter);
                // When the profile shows a gender, the spinner opens on the entry matching that
                // text.
                if(!targetEdit.getText().toString().equals("") && targetEdit.getText()!=null) {
                    spiner.setSelection(spinnerArrayAdapter.getPosition(targetEdit.getText().toString()));
                }
                break;
            case R.id.edit_rgPassword:
                popTitle=getString(R.string.edit_password);
                InputFilter[] filterArray = new InputFilter[1];
                // One array holding a 20-character limit is shared by all three password fields.
                filterArray[0] = new InputFilter.LengthFilter(20);
                passwordOld=new EditText(ProfileActivity.this);
                passwordOld.setHint(getString(R.string.enter_cur_password));
                passwordOld.setId(R.id.profileEditPasswordOld);
                passwordOld.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD|InputType.TYPE_CLASS_TEXT);
                passwordOld.setHintTextColor(ContextCompat.getColor(ProfileActivity.this, R.color.textLgray));
                passwordOld.setFilters(filterArray);
                customContainer.addView(passwordOld);
                EditText passwordNew=new EditText(ProfileActivity.this);
                passwordNew.setHint(getString(R.string.enter_new_password));
                passwordNew.setId(R.id.profileEditPasswordNew1);
                passwordNew.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD|InputType.TYPE_CLASS_TEXT);
                passwordNew.setHintTextColor(ContextCompat.getColor(ProfileActivity.this, R.color.textLgray));
                passwordNew.setFilters(filterArray);
                customContainer.addView(passwordNew);
                editNew2=new EditText(ProfileActivity.this);
                editNew2.setHint(getString(R.string.reenter_new_password));
                editNew2.setId(R.id.profileEditPasswordNew2);
                editNew2.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD|InputType.TYPE_CLASS_TEXT);
                editNew2.setHintTextColor(ContextCompat.getColor(ProfileActivity.this, R.color.textLgray));
                editNew2.setFilters(filterArray);
                customContainer.addView(editNew2);
                TextView reffPassword=new TextView(ProfileActivity.this);
                reffPassword.setText("password");
                reffPassword.setVisibility(View.GONE);
                reffPassword.setId(R.id.profileEditReff);
                customContainer.addView(reffPassword);
                break;
        }

        // v is null only on the date-of-birth path, which has already opened its picker.
        if(v!=null){
            showAlertDialog("editUserData",ProfileActivity.this,popTitle,v,buttonLabels,null,null,null);
         }
    }
    /**
     * Opens the contact picker; the chosen contact arrives in onActivityResult.
     */
    public void listContactsForaddNewEmgCntVu(View view)
    { pickContact(); }
    public void logoutUser(View view)
    {
        BaseActivity base=new BaseActivity();
        base.logout(ProfileActivity.this);
    }

    /**
     * Acts only on request code 1 from pickContact with RESULT_OK; other results are ignored. It
     * reads the number and display name from the first row of the picked phone entry and passes
     * them to addEmergencyContact.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        BaseActivity baseAct=new BaseActivity();
        if (requestCode == 1 && resultCode ==  Activity.RESULT_OK) {
            Uri contactData = data.getData();
            String[] projection = new String[] {
                    ContactsContract.CommonDataKinds.Phone.NUMBER,
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME
            };
            Cursor cursor =  getContentResolver().query(contactData, projection, null, null, null);
            cursor.moveToFirst();

            int NumberIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
            String cNumber = cursor.getString(NumberIndex);

            int nameIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
            String cName = cursor.getString(nameIndex);
            cursor.close();
            HashMap<String,String> addedStatus=addEmergencyContact(cName,cNumber);
            LinearLayout viewLayout=(LinearLayout) findViewById(R.id.emergencyMainLayout1);
            // On success the rows are rebuilt before the snackbar, and a hidden section is opened
            // so the new contact is visible. On failure the snackbar shows the message from the
            // status map.
            if(addedStatus.get("status").equals("success"))
            {
                refreshEmergencyContacts();
                baseAct.showSnackbar(viewLayout,"common_success",ProfileActivity.this,getString(R.string.emergency_contact_addedsucces),null);
                if(emergencyContactsLayout.getVisibility()==View.GONE)
                { toggleEmergencyCntctLout(null); }
            }
            else
            { baseAct.showSnackbar(viewLayout,"common_error",ProfileActivity.this,addedStatus.get("message"),null); }
        }
    }

    /**
     * Views must be bound before loadProfileData, because it writes into them and builds the
     * contact rows.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        mobileEdit=(EditText) findViewById(R.id.rgMobile);
        nameEdit=(EditText) findViewById(R.id.rgName);
        dobEdit=(EditText) findViewById(R.id.rgDob);
        genderEdit=(EditText) findViewById(R.id.rgGender);
        totalTripsView=(TextView) findViewById(R.id.total_trips);
        collectionAmountView=(TextView) findViewById(R.id.collection_amount);
        emergencyContactsLayout=(LinearLayout) findViewById(R.id.emergencyCntctExpntvew);
        loadProfileData();
        Bundle extras = getIntent().getExtras();
        if(extras!=null) {
            String requestFor=extras.getString("requestFor");
            // A caller can pass requestFor set to addEmergencyContact to open the contact picker
            // straight away.
            if (requestFor.equals("addEmergencyContact")) {
                pickContact();
            }
        }
        PreferenceStore store=new PreferenceStore(ProfileActivity.this);
        JSONObject emrgContctObj=store.getEmergencyContacts();
        // With no stored contacts, a reminder dialog with remind-later, add-now and never-show
        // buttons appears once today is past the stored showNotifAfter_emrgCntNotAdd date.
        if(emrgContctObj.length()==0)
        {
            String nextShowDtTime= store.getValue("showNotifAfter_emrgCntNotAdd");
            // An unset date falls back to a date far in the past, so the reminder shows.
            if(nextShowDtTime.equals(""))
            { nextShowDtTime="2000/01/01 00:00"; }
            Log.d("showNotDtshowNotDt", nextShowDtTime);
            // The pattern prints today's date with a literal 00:00 time, and the Date(String)
            // parse turns it back into midnight today, so the comparison is by day. A stored date
            // equal to midnight today does not trigger the reminder, because after is strict.
            SimpleDateFormat formatter= new SimpleDateFormat("yyyy/MM/dd 00:00");
            String todayDt=formatter.format(new Date());
            Date today=new Date(todayDt);
            Date nextShowDtTimeObj=new Date(nextShowDtTime);
            if(today.after(nextShowDtTimeObj))
            {
                Map<String,String> buttonLableDialog=new HashMap<String,String>();
                buttonLableDialog.put("negative",getString(R.string.remind_later));
                buttonLableDialog.put("positive",getString(R.string.add_now));
                buttonLableDialog.put("neutral",getString(R.string.never_show));
                String popTitle=getString(R.string.emergency_contact);
                View vi = LayoutInflater.from(this).inflate(R.layout.pop_empty,null);
                LinearLayout popWidgetLout =(LinearLayout) vi.findViewById(R.id.container_id);
                TextView popMsg=new TextView(ProfileActivity.this);
                popMsg.setText(getString(R.string.emergency_contact_notadded));
                popMsg.setPadding(10,10,10,15);
                popWidgetLout.addView(popMsg);
                showAlertDialog("notAddedEmergencyContact",ProfileActivity.this, popTitle, vi, buttonLableDialog,null, null, null);
            }
        }
    }
    /**
     * Flips the contact section between shown and hidden and swaps the arrow icon to match. The
     * view argument is never read, which is why onActivityResult can pass null.
     */
    public void toggleEmergencyCntctLout(View vi) {
        Drawable imageDrawable;
        int toggleResource = 0;
        if(emergencyContactsLayout.getVisibility()==View.GONE)
        {   emergencyContactsLayout.setVisibility(View.VISIBLE);
            toggleResource=R.drawable.ic_expand_up;
        }
        else{
            emergencyContactsLayout.setVisibility(View.GONE);
            toggleResource=R.drawable.ic_expand_down;
        }
        ImageView emergencyToggleBtn=(ImageView) findViewById(R.id.expand_emergencycntcs);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            imageDrawable = getResources().getDrawable(toggleResource, getApplicationContext().getTheme());
        }
        else{
            imageDrawable=getResources().getDrawable(toggleResource);
        }
        emergencyToggleBtn.setImageDrawable(imageDrawable);
    }
    /**
     * Fills the profile views from stored preferences. Trip totals come from the profileTemp JSON,
     * whose trip_consolidated value is itself a JSON array held as a string; only its first
     * element is read.
     */
    public void loadProfileData()
    {
        String data ="",profileGender="";
        PreferenceStore store=new PreferenceStore(ProfileActivity.this);
        TaxiApplication tApp=new TaxiApplication();
        SharedPreferences pref=store.getPreferences(ProfileActivity.this);
        data=pref.getString("profileTemp","");
        Log.d("inpDatainpData",data);
        String genderTrans="";String totalTrips="0";String totalSpend="0";
        // Any JSON failure, such as an empty profileTemp, leaves the trip views unchanged while
        // the remaining fields still load.
        try {
                JSONObject jMainObj = new JSONObject(data);
                JSONArray cunsolidateObj=new JSONArray(jMainObj.getString("trip_consolidated"));
                JSONObject tripObj=new JSONObject(String.valueOf(cunsolidateObj.getJSONObject(0)));
                totalTrips= tApp.formatCurrency(tripObj.getString("total_trips"),"in",false,2);
                // Only the text before the first dot is shown for trips; for example, 12.00 shows
                // as 12.
                String[]  tripsArray=totalTrips.split("\\.");
                totalTripsView.setText(tripsArray[0]);
                totalSpend=tApp.formatCurrency(tripObj.getString("total_spend"),"in",true,2);
                collectionAmountView.setText(totalSpend);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
        mobileEdit.setText(store.getValue("primary_mobile"));
        nameEdit.setText(store.getValue("name"));
        dobEdit.setText(store.getValue("date_of_birth"));
        profileGender=store.getValue("gender");

        // Stored gender values are English; show them translated for Tamil
        if(languageCode.equals("ta"))
        {
                // Any other value, including an empty gender, is shown unchanged.
                switch (profileGender)
                {
                    case "Male":
                        genderTrans="\u0b86\u0ba3\u0bcd";
                        break;
                    case "Female":
                        genderTrans="\u0baa\u0bc6\u0ba3\u0bcd";
                        break;
                    case "Trans":
                        genderTrans="\u0bae\u0bc2\u0ba9\u0bcd\u0bb1\u0bbe\u0bae\u0bcd \u0baa\u0bbe\u0bb2\u0bbf\u0ba9\u0bae\u0bcd";
                        break;
                    case "Other":
                        genderTrans="\u0baa\u0bbf\u0bb1";
                        break;
                    default:
                        genderTrans=profileGender;
                        break;
                }
        }
        else{genderTrans=profileGender; }
        genderEdit.setText(genderTrans);
        // The emergency rows are rebuilt on every profile load.
        refreshEmergencyContacts();
    }
    /**
     * Picks from phone-type contact entries, so the returned URI can be queried for NUMBER and
     * DISPLAY_NAME. Request code 1 must match the check in onActivityResult.
     */
    public void pickContact() {
        Uri uri = Uri.parse("content://contacts");
        Intent intentPickContact = new Intent(Intent.ACTION_PICK, uri);
        intentPickContact.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
        startActivityForResult(intentPickContact, 1);
    }
}
