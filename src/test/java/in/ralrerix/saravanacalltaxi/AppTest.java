/*
 * Checks that starting the Robolectric application runs the app's App class and leaves both
 * notification channels registered under their ids, the trip channel at high importance and the
 * info channel without sound.
 */
package in.ralrerix.saravanacalltaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationChannel;
import android.app.NotificationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void applicationStartCreatesBothNotificationChannels() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof App);
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // getNotificationChannel returns null for an id that was never created, so the non-null
        // checks prove both ids were registered.
        NotificationChannel trip = manager.getNotificationChannel("in.ralrerix.saravanacalltaxi_notifchnl_trans01");
        NotificationChannel info = manager.getNotificationChannel("in.ralrerix.saravanacalltaxi_notifchnl_info01");
        assertNotNull(trip);
        assertNotNull(info);
        assertEquals(NotificationManager.IMPORTANCE_HIGH, trip.getImportance());
        assertEquals(null, info.getSound());
    }
}
