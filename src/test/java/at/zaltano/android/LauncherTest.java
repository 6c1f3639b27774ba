/*
 * Checks that the login screen shows its hints and labels in German and, with a username saved in
 * settings, fills that user in. The password field shows the text autologin instead of a stored
 * password.
 */
package at.zaltano.android;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest extends AppTest {
    @Test
    public void launcherOpensWithTranslatedLabelsAndTheRememberedUser() {
        Settings settings = (Settings) RuntimeEnvironment.getApplication();
        // Loading first means the save writes the current stored values, with only the username
        // changed.
        settings.load();
        settings.username = "demo";
        settings.save();
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        assertEquals("Benutzername", ((EditText) activity.findViewById(R.id.username)).getHint().toString());
        assertEquals("Passwort speichern", text(activity, R.id.autologin));
        assertEquals("demo", text(activity, R.id.username));
        assertEquals("autologin", text(activity, R.id.password));
    }
}
