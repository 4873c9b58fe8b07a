/*
 * Routing screen that turns an optional redirectTo extra into a navigation target id. It hands
 * that id to BaseActivity.loadActivityData with a reload request. Without extras, or without the
 * redirectTo key, it goes to the booking screen.
 */
package in.ralrerix.saravanacalltaxi;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import java.util.HashMap;
import java.util.Map;

public class RedirectActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        BaseActivity baseAct=new BaseActivity();
        Bundle extras = getIntent().getExtras();
        int next_id=R.id.booking;
        Map<String,String> extra=null;
        if(extras!=null && extras.containsKey("redirectTo") ) {
                String requestFrom = extras.getString("requestFrom");
                String redirectTo = extras.getString("redirectTo");
                // Unrecognised values fall back to booking. Both notification types go to
                // notifications and pass the original redirectTo value along in the extra map,
                // which stays null for every other target.
                switch (redirectTo)
                {
                    case "trip_history":
                        next_id=R.id.booking_history;
                        break;
                    case "current_trips":
                        next_id=R.id.current_trip;
                        break;
                    case "notification_trans":
                    case "notification_info":
                        next_id=R.id.notifications;
                        extra=new HashMap<String,String>();
                        extra.put("redirectTo",redirectTo);
                        break;
                    default: next_id=R.id.booking;
                        break;
                }
        }
        baseAct.loadActivityData("reload",next_id,null,RedirectActivity.this,extra);
    }

}
