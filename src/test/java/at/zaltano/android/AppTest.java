package at.zaltano.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import portal.Portal;

/**
 * Runs the app against the portal stand-in, started once and reset before each test; apiurl points
 * at it before the app reads it.
 */
public abstract class AppTest {
    static Portal portal;

    @Before
    public void resetPortal() throws Exception {
        if (portal == null) {
            portal = new Portal(0, "stubs/portal.json");
            System.setProperty("apiurl", portal.url());
        }
        portal.reset();
    }

    /** Wi-Fi on 127.0.0.1/32, so that discovery only ever goes to this machine. */
    static void loopbackWifi() {
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100007F;
        dhcp.netmask = 0xFFFFFFFF;
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setDhcpInfo(dhcp);
    }

    /** Waits for every portal request, running their answers and what they start on the main looper. */
    static void settle() throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        boolean busy = true;
        while (busy) {
            busy = false;
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread instanceof ANXHTTPRequest) {
                    thread.join(20000);
                }
            }
            looper.idle();
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                busy |= thread instanceof ANXHTTPRequest && thread.isAlive();
            }
            busy |= !looper.isIdle();
        }
    }

    /** For threads that can't be joined: runs the main looper until the condition holds, 20 s at most. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static void later(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Types into a field as a user would. */
    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Taps the first shown view with this text or tag, as a user would, and waits for the portal. */
    static void tap(Activity activity, String textOrTag) throws InterruptedException {
        View view = find(activity.getWindow().getDecorView(), textOrTag);
        if (view == null) {
            throw new AssertionError("no view " + textOrTag + " on " + activity.getClass().getSimpleName());
        }
        view.performClick();
        settle();
    }

    private static View find(View view, String textOrTag) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view.isClickable() && (textOrTag.equals(view.getTag()) || view instanceof TextView && ((TextView) view).getText().toString().equals(textOrTag))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), textOrTag);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The screen that this one started, opened as Android opens it. */
    static <T extends Activity> T next(Activity activity, Class<T> type) throws InterruptedException {
        android.content.Intent intent = shadowOf(activity).getNextStartedActivity();
        if (intent == null || !intent.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("started " + intent + " instead of " + type.getSimpleName());
        }
        T started = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return started;
    }

    static String alert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getMessage().toString();
    }

    /** Opens the login screen, types the user and password and taps Login. */
    static LoginActivity login(String username, String password) throws InterruptedException {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        type(login, R.id.username, username);
        type(login, R.id.password, password);
        tap(login, "Login");
        return login;
    }

    /** Signs in through the login screen and returns the installation list that it opens. */
    static InstallationListActivity signIn(String username, String password) throws InterruptedException {
        return next(login(username, password), InstallationListActivity.class);
    }

    /** Signs in as demo and opens that installation's menu from the list. */
    static MenuActivity menu(String installation) throws InterruptedException {
        InstallationListActivity list = signIn("demo", "demo");
        tap(list, installation);
        return next(list, MenuActivity.class);
    }

    /** Taps this entry of the menu and returns the screen that it opens. */
    static <T extends Activity> T open(MenuActivity menu, String entry, Class<T> type) throws InterruptedException {
        tap(menu, entry);
        return next(menu, type);
    }

    /** Posts to the portal with the signed-in token, as the app does, and gives the answer. */
    static JSONObject post(String call, String... pairs) throws Exception {
        List<NameValuePair> form = new ArrayList<>();
        for (int i = 0; i < pairs.length; i += 2) {
            form.add(new BasicNameValuePair(pairs[i], pairs[i + 1]));
        }
        return new JSONObject(Utils.getUrlData(Constants.apiurl + call + "?token=" + ANXHTTPRequest.token, "post", form));
    }

    /** The installation's values as the next poll gets them. */
    static JSONObject values(int installation) throws Exception {
        return post("installation/values", "installation", "" + installation);
    }

    /** Signs in as demo and opens the menu of the navpro installation through its navigator button. */
    static MenuActivity navproMenu() throws InterruptedException {
        InstallationListActivity list = signIn("demo", "demo");
        ((ViewGroup) list.findViewById(R.id.list)).getChildAt(1).findViewById(R.id.navigator).performClick();
        return next(list, MenuActivity.class);
    }

    static int image(Activity activity, int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
