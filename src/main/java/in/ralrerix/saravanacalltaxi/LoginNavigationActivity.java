/*
 * Each handler takes the tapped View, as layout onClick handlers require, and starts the login,
 * registration or forgot-password activity without finishing this one.
 */
package in.ralrerix.saravanacalltaxi;

import android.content.Intent;
import android.view.View;

public class LoginNavigationActivity extends BookingActivity2 {
    public void moveToLoginPage(View view) {
        Intent i = new Intent(this, LoginActivity.class);
        startActivity(i);
    }
    public void moveRegisterPage(View view) {
        Intent i = new Intent(this, RegisterActivity.class);
        startActivity(i);
    }
    public void moveToForgotPassword(View view) {
        Intent i = new Intent(this, ForgotpasswordActivity.class);
        startActivity(i);
    }
}
