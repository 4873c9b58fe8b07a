/*
 * Handles each incoming push data message. A vehicle position is only relayed as a local broadcast
 * to the tracking screen. Any other message is saved as a row in a notification table chosen by
 * its type and shown as a notification in the customer's language that opens RedirectActivity.
 * That notification is sounded unless muted for its type, and two local broadcasts announce it to
 * the base and notification screens.
 */
package in.ralrerix.saravanacalltaxi;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Push messages of the topics SATcustomer and SATcustomer_<yen_main>. Data keys: "type" ("trans"
 * for trip actions, "info"), "title_en", "msg_en", "title_ta", "msg_ta", "ext_json" and
 * "redirectTo" (what RedirectActivity opens on a tap). A vehicle's live position ("type"
 * "vehicle_location", with "bk_id", "vh_lat", "vh_lng", "trp_status") goes to the tracking screen only.
 */
public class PushMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        String type = data.get("type");
        if ("vehicle_location".equals(type)) {
            Map<String, String> position = new HashMap<>();
            // Only these four keys are passed on; the rest of the message is neither stored nor
            // shown.
            for (String key : new String[]{"bk_id", "vh_lat", "vh_lng", "trp_status"}) {
                position.put(key, data.get(key));
            }
            new TaxiApplication().sendBroadcast("newVehLocationReceived", position, this,
                    "in.ralrerix.satdriver.broadcaseToTrackVehl");
            return;
        }
        ContentValues values = new ContentValues();
        for (String column : new String[]{"title_en", "msg_en", "title_ta", "msg_ta", "ext_json"}) {
            values.put(column, data.get(column));
        }
        // insert_at uses the first form that TaxiApplication.parseDateTime reads back.
        values.put("insert_at", new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date()));
        values.put("readmsg", 0);
        // Each type has its own table, "notification_" plus type. The returned row id also numbers
        // the notification and its tap intent below.
        long rowId = new CustomerDatabaseHelper(this).saveRecord("notification_" + type, values);

        PreferenceStore preferenceStore = new PreferenceStore(this);
        // Only "ta" picks the "_ta" title and text keys; any other setting, "" included, uses the
        // "_en" keys.
        String language = preferenceStore.getValue("selected_app_language").equals("ta") ? "ta" : "en";
        Intent intent = new Intent(this, RedirectActivity.class);
        intent.putExtra("redirectTo", data.get("redirectTo"));
        // A request code that differs per message, built from type and row id, keeps
        // FLAG_UPDATE_CURRENT from rewriting the redirect target of an earlier notification that
        // is still shown.
        PendingIntent tapIntent = PendingIntent.getActivity(this, (type + rowId).hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "in.ralrerix.saravanacalltaxi_notifchnl_" + type + "01")
                .setSmallIcon(R.drawable.ic_icon)
                .setContentTitle(data.get("title_" + language))
                .setContentText(data.get("msg_" + language))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(tapIntent);
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(type, (int) rowId, builder.build());
        // The channels have no sound; the sound is played here unless it is off for this tab.
        if (!preferenceStore.getValue("play_soundfornotif_" + type).equals("off")) {
            Ringtone ringtone = RingtoneManager.getRingtone(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            if (ringtone != null) {
                ringtone.play();
            }
        }

        // Both broadcasts are local, so only receivers in this app's process get them.
        TaxiApplication taxiApplication = new TaxiApplication();
        taxiApplication.sendBroadcast("newNotificationReceived", null, this, "in.ralrerix.satdriver.broadcaseToBase");
        taxiApplication.sendBroadcast("newNotifAddIconToButton", Collections.singletonMap("notific_type", type), this,
                "in.ralrerix.satdriver.broadCastFor_NotificationActivity");
    }
}
