package at.zaltano.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import portal.Device;

/**
 * The app's start here, with Robolectric as its host: mvn -q test -Dtest=Start -Dusername=demo
 * -Dpassword=demo. It starts the portal stand-in, points apiurl at it, opens the launcher that the
 * manifest names, signs in with the given user and prints the texts of each screen the app shows.
 * With -Ddevice=NAME instead, a local device stand-in answers discovery on 127.0.0.1 and the local
 * login opens its NavPro screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Start extends AppTest {

    @Test
    public void start() throws Exception {
        if (System.getProperty("device") != null) {
            loopbackWifi();
            new Device("de", System.getProperty("device"));
        }
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity screen = open(launch);
        if (System.getProperty("device") != null) {
            Activity login = screen;
            waitFor(() -> login.findViewById(R.id.login_network).getVisibility() == View.VISIBLE);
            show(screen);
            tap(screen, "Lokaler Login");
            screen = follow(screen);
            tap(screen, ((Base) screen).settings.localInstallations.getJSONObject(0).getString("name"));
            follow(screen);
        } else if (System.getProperty("username") != null) {
            type(screen, R.id.username, System.getProperty("username"));
            type(screen, R.id.password, System.getProperty("password", ""));
            tap(screen, "Login");
            follow(screen);
        }
    }

    private static Activity open(Intent intent) throws Exception {
        Activity screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
        settle();
        show(screen);
        return screen;
    }

    /** Opens and prints each screen that the app starts from this one; gives the last. */
    private static Activity follow(Activity screen) throws Exception {
        Intent intent;
        while ((intent = shadowOf(screen).getNextStartedActivity()) != null) {
            screen = open(intent);
        }
        if (alert() != null) {
            System.out.println("! " + alert());
        }
        return screen;
    }

    private static void show(Activity screen) {
        System.out.println("== " + screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof WebView) {
            System.out.println("<web page " + shadowOf((WebView) view).getLastLoadedUrl() + ">");
        } else if (view instanceof EditText) {
            System.out.println("[" + ((EditText) view).getHint() + ": " + ((EditText) view).getText() + "]");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
