/*
 * Main screen that takes its behaviour from BookingActivity2 and shows the activity_splash layout.
 */
package in.ralrerix.saravanacalltaxi;

import android.os.Bundle;

public class MainActivity extends BookingActivity2 {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

    }
}
