package in.ralrerix.saravanacalltaxi;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import backend.BackendServer;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Runs the backend replacement for the tests and waits on the app's main looper. */
final class TestSupport {
    private static BackendServer server;

    private TestSupport() {
    }

    /** The backend replacement, back at its data files' state, with the app pointed at it. */
    static BackendServer freshServer() {
        if (server == null) {
            server = BackendServer.start(0);
        }
        server.reset();
        TaxiApplication.serverUrl = server.baseUrl() + "api/customer";
        TaxiApplication.mapsApiBase = server.baseUrl() + "maps/api/";
        return server;
    }

    /** Logs in through the login screen, as the customer would; the language is already chosen. */
    static void login(String mobile, String password) {
        new PreferenceStore(RuntimeEnvironment.getApplication()).saveValue("selected_app_language", "en");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.lgMobile)).setText(mobile);
        ((EditText) login.findViewById(R.id.lgPassword)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        waitFor("login", () -> new PreferenceStore(login).isLoggedIn());
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper (where Volley delivers) until the condition holds. */
    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15_000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
