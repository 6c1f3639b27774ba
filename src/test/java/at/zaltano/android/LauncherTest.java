package at.zaltano.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest extends AppTest {
    @Test
    public void launcherOpensWithTranslatedLabels() {
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        assertTrue(RuntimeEnvironment.getApplication() instanceof Settings);
        assertEquals("Benutzername", ((EditText) activity.findViewById(R.id.username)).getHint().toString());
    }
}
