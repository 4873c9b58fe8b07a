/*
 * Application subclass, built on MultiDexApplication, that prepares global settings when the
 * process starts. onCreate copies the server and maps base URLs from string resources into static
 * fields of TaxiApplication. It then registers two notification channels, trip actions and info.
 * Both are high importance, silent, with vibration and blue lights, and are registered only on
 * Android O and later, where channels exist.
 */
package in.ralrerix.saravanacalltaxi;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.graphics.Color;
import android.os.Build;

public class App extends androidx.multidex.MultiDexApplication {

    /**
     * Re-registering an existing channel ID is allowed on each start, but Android keeps the sound,
     * vibration and light settings from the channel's first creation. New settings here therefore
     * need a new channel ID to reach installed devices.
     */
    private void createNotificationChannels(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel tripActionChnl = new NotificationChannel(
                    "in.ralrerix.saravanacalltaxi_notifchnl_trans01",
                    "Trip action",
                    NotificationManager.IMPORTANCE_HIGH
            );

            // No channel sound. The descriptions leave sound to the app's own setting.
            tripActionChnl.setSound(null, null);
            tripActionChnl.setDescription("Notification on trip activities such as vehicle assigned, trip cancel, trip close. (Control the sound by internal setting)");
            tripActionChnl.setImportance(NotificationManager.IMPORTANCE_HIGH);
            tripActionChnl.enableVibration(true);
            tripActionChnl.enableLights(true);
            tripActionChnl.setLightColor(Color.BLUE);

            NotificationChannel infoChnl = new NotificationChannel(
                    "in.ralrerix.saravanacalltaxi_notifchnl_info01",
                    "Info",
                    NotificationManager.IMPORTANCE_HIGH
            );

            infoChnl.setDescription("Info notifications. (Control the sound by internal setting)");
            infoChnl.setSound(null, null);
            infoChnl.setImportance(NotificationManager.IMPORTANCE_HIGH);
            infoChnl.enableVibration(true);
            infoChnl.enableLights(true);
            infoChnl.setLightColor(Color.BLUE);

            NotificationManager manager = getSystemService(NotificationManager.class);

            manager.createNotificationChannel(tripActionChnl);
            manager.createNotificationChannel(infoChnl);
        }

    }

    @Override
    public void onCreate(){
        super.onCreate();
        // Application.onCreate runs before any activity starts, so code reading these statics
        // afterwards sees the resource values.
        TaxiApplication.serverUrl = getString(R.string.server_url);
        TaxiApplication.mapsApiBase = getString(R.string.maps_api_base);

        createNotificationChannels();
    }
}
