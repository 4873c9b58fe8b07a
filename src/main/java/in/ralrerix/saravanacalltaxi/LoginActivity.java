/*
 * Shows a mobile-and-password form and posts the two values through ApiRequest on a Volley queue.
 * On a "success" status it builds CustomerSettings from the reply's data, general_settings and
 * yen_main fields and hands them to onLoginSuccess. onLoginSuccess subscribes to push topics,
 * stores the subscription time, the settings and the logged-in flag in PreferenceStore, then
 * replaces this screen with MainActivity. onStart reads the same flag, so a stored login skips the
 * form. onCreate has to create the shared session store before onStart reads it, which the Android
 * lifecycle order provides.
 */
package in.ralrerix.saravanacalltaxi;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.firebase.messaging.FirebaseMessaging;

import com.android.volley.RequestQueue;
import com.android.volley.Response;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends LoginNavigationActivity implements View.OnClickListener{

    EditText mobileInput,passwordInput;
    Button loginButton;
    PreferenceStore session;

    /**
     * Saves settings and sets the logged-in flag before starting MainActivity in place of this
     * screen, so onStart can skip this screen on later visits.
     */
    public void onLoginSuccess(CustomerSettings customerSettings){
        BaseActivity baseActivity;

        // Subscribes to a topic built from the customerId and to a shared topic, so pushes can
        // reach one customer or every customer.
        FirebaseMessaging.getInstance().subscribeToTopic("SATcustomer_"+customerSettings.customerId);
        FirebaseMessaging.getInstance().subscribeToTopic("SATcustomer");

        // The time is stored as text in the device's default time zone, using the pattern given
        // here.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        String currentDateTime = sdf.format(new Date());
        session.saveValue("base_topic_subscribedat",currentDateTime);

        // The settings are stored before the logged-in flag is set.
        session.saveCustomerSettings(customerSettings);
        session.setLoggedIn(true);
        baseActivity = new BaseActivity();
        // Launch user activity
        Toast.makeText(this,getString(R.string.login_successful), Toast.LENGTH_SHORT).show();
        Intent intent = new Intent(LoginActivity.this,MainActivity.class);
        startActivity(intent);
        // finish() removes this screen from the back stack, so Back from MainActivity does not
        // return to the form.
        finish();
    }


    @Override
    public void onClick(View view) {
        TaxiApplication taxiApplication = new TaxiApplication();
        // Only the login button is handled; clicks from any other view fall through and do
        // nothing.
        switch (view.getId()){
            case R.id.btn_login:

                String mobile = mobileInput.getText().toString();
                String password = passwordInput.getText().toString();


                Response.Listener<String> listener = new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The progress indicator is hidden before parsing, so it clears on the
                        // success, rejection and parse-error paths alike.
                        taxiApplication.hideProgress(LoginActivity.this);
                        try {
                            JSONObject jObj = new JSONObject(response);
                            String status = jObj.getString("status");
                            //save received settings to prefstore
                            if(jObj.has("general_settings")){
                                PreferenceStore preferenceStore = new PreferenceStore(LoginActivity.this);
                                preferenceStore.saveValue("general_settings",jObj.getString("general_settings"));
                            }


                            Log.d("rweirou",jObj+"_");
                            // The status is trimmed before the comparison, so " success " still
                            // counts; any other value leads to the invalid-login dialog.
                            if(status.trim().equals("success")){
                                //now we got the args, so login
                                String customerArgs = jObj.getString("data");
                                // getString throws JSONException when a key is absent, and that
                                // sends control to the catch below.
                                String generalSettings = jObj.getString("general_settings");
                                // yen_main arrives as a string and must hold a decimal integer,
                                // for example "3" becomes 3.
                                int yen_main = Integer.parseInt(jObj.getString("yen_main"));
                                JSONObject data = new JSONObject(customerArgs);
                                JSONObject gSettings = new JSONObject(generalSettings);
                                CustomerSettings customerSettings = new CustomerSettings(yen_main,data,gSettings);
                                onLoginSuccess(customerSettings);

                            }else{
                                //show invalid login message
                                androidx.appcompat.app.AlertDialog.Builder builder =  new androidx.appcompat.app.AlertDialog.Builder(LoginActivity.this);
                                builder.setMessage(getString(R.string.invalidlogin));
                                // A null listener means Retry only dismisses the dialog and leaves
                                // the form as it was.
                                builder.setNegativeButton(getString(R.string.retry),null);
                                builder.create().show();

                            }
                        } catch (JSONException e) {
                            // A malformed reply or a missing key ends here as a short
                            // connection-unavailable message.
                            Toast.makeText(LoginActivity.this,getString(R.string.connecton_unavailable), Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }
                    }
                };

                // Empty fields are sent as empty strings; nothing is checked on the device before
                // the request.
                Map<String, String> sendArgs = new HashMap<>();
                sendArgs.put("primary_mobile", mobile);
                sendArgs.put("password",password);
                // The indicator shown here is hidden only inside the response listener above.
                taxiApplication.showProgress(this,true);

                ApiRequest apiRequest = new ApiRequest(LoginActivity.this, TaxiApplication.serverUrl,"loginCust",sendArgs,listener);
                RequestQueue rm = ApiRequest.queue(LoginActivity.this);
                rm.add(apiRequest);
                break;

        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        mobileInput = findViewById(R.id.lgMobile);
        passwordInput = findViewById(R.id.lgPassword);
        loginButton = findViewById(R.id.btn_login);
        loginButton.setOnClickListener(this);
        session = new PreferenceStore(this);

    }

    @Override
    protected void onResume() {
        super.onResume();
        BaseActivity baseActivity = new BaseActivity();
        // Runs each time the screen comes back to the foreground, not only the first time it is
        // created.
        baseActivity.clearMobileUid(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        BaseActivity baseActivity = new BaseActivity();


        // Goes straight to MainActivity, in place of this screen, when a login is still recorded.
        if(session.isLoggedIn()){
            startActivity(new Intent(LoginActivity.this,MainActivity.class));
            finish();
        }
    }

}
