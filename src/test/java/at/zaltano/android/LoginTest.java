/*
 * Runs the portal login end to end. A demo login opens the installation list and stores the user,
 * token, translations and push token, and a wrong password shows the error. A user with pending
 * messages must accept each one before the login goes on, a new user must change the password, and
 * autologin and logout both keep the user. For screens started for a result, the test peeks at the
 * intent first and later passes the result back to LoginActivity by hand, because Robolectric does
 * not deliver results on its own.
 */
package at.zaltano.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTest {

    @Test
    public void portalLoginOpensTheInstallationList() throws Exception {
        InstallationListActivity list = signIn("demo", "demo");
        assertEquals(5, list.settings.installations.length());
        assertEquals("demo", list.settings.username);
        // The token saved in settings must equal the static token that requests send.
        assertEquals(ANXHTTPRequest.token, list.settings.token);
        assertEquals("Übersicht", Locale.get("app_overview"));
        // The portal stores the Firebase push token that the login sent for this user.
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), portal.user("demo").getString("pushtoken"));
    }

    @Test
    public void wrongPasswordShowsTheLoginError() throws Exception {
        LoginActivity login = login("demo", "wrong");
        assertEquals("Login fehlgeschlagen", alert());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void messagesAreConfirmedOneByOneThenLoginGoesOn() throws Exception {
        LoginActivity login = login("news", "news");
        // Peeking leaves the intent in the queue, so next can still open the screen from it, and
        // shown is kept for receiveResult.
        Intent shown = shadowOf(login).peekNextStartedActivityForResult().intent;
        MessageActivity messages = next(login, MessageActivity.class);
        assertEquals("Wartung", messages.binding.tvTitle.getText().toString());

        // Each accept moves on to the next message; after the second of two, the screen finishes
        // with RESULT_OK.
        tap(messages, "Akzeptieren");
        assertEquals("Neue Funktionen", messages.binding.tvTitle.getText().toString());
        tap(messages, "Akzeptieren");
        assertTrue(messages.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(messages).getResultCode());

        // Passing RESULT_OK back to the login screen is what lets it go on to the installation
        // list.
        shadowOf(login).receiveResult(shown, Activity.RESULT_OK, null);
        settle();
        next(login, InstallationListActivity.class);
    }

    @Test
    public void cancelledMessagesStopTheLogin() throws Exception {
        LoginActivity login = login("news", "news");
        Intent shown = shadowOf(login).peekNextStartedActivityForResult().intent;
        MessageActivity messages = next(login, MessageActivity.class);
        tap(messages, "Abbrechen");
        assertTrue(messages.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(messages).getResultCode());

        shadowOf(login).receiveResult(shown, Activity.RESULT_CANCELED, null);
        settle();
        // After a cancel the login starts no screen.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void newUserChangesThePassword() throws Exception {
        LoginActivity login = login("fresh", "start");
        Intent shown = shadowOf(login).peekNextStartedActivityForResult().intent;
        ChangePasswordActivity change = next(login, ChangePasswordActivity.class);

        // The checks run in this order: empty, mismatch, then a minimum length of 6. The word kurz
        // has 4 characters, so it fails only the last check.
        tap(change, "Speichern");
        assertEquals("Bitte geben Sie ein Passwort ein", alert());
        change.binding.etNewPassword.setText("geheim1");
        change.binding.etNewPasswordConfirmation.setText("geheim2");
        tap(change, "Speichern");
        assertEquals("Die Passwörter stimmen nicht überein", alert());
        change.binding.etNewPassword.setText("kurz");
        change.binding.etNewPasswordConfirmation.setText("kurz");
        tap(change, "Speichern");
        assertEquals("Das Passwort muss mindestens 6 Zeichen lang sein", alert());

        change.binding.etNewPassword.setText("geheim1");
        change.binding.etNewPasswordConfirmation.setText("geheim1");
        tap(change, "Speichern");
        assertTrue(change.isFinishing());
        // The change screen's own result code is passed on, so the test follows whatever that
        // screen set.
        shadowOf(login).receiveResult(shown, shadowOf(change).getResultCode(), null);
        next(login, InstallationListActivity.class);
        // Signing in with the new password shows that the portal stored it.
        signIn("fresh", "geheim1");
    }

    @Test
    public void autologinTickedAtLoginSignsInNextTimeWithoutThePassword() throws Exception {
        Settings settings = (Settings) RuntimeEnvironment.getApplication();
        settings.load();
        // Starting with autologin off makes the tap on the checkbox turn it on rather than off.
        settings.autologin = false;
        settings.save();
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        type(login, R.id.username, "demo");
        type(login, R.id.password, "demo");
        tap(login, "Passwort speichern");
        tap(login, "Login");
        next(login, InstallationListActivity.class);

        login = Robolectric.setupActivity(LoginActivity.class);
        // The next login screen shows autologin in place of the password, and tapping Login with
        // it still signs in.
        assertEquals("autologin", text(login, R.id.password));
        tap(login, "Login");
        next(login, InstallationListActivity.class);
    }

    @Test
    public void logoutReturnsToTheLoginWithTheUserKept() throws Exception {
        InstallationListActivity list = signIn("demo", "demo");
        tap(list, "Abmelden");
        LoginActivity login = next(list, LoginActivity.class);
        // The list opens the login screen with the logout extra set to true, and the username
        // field still holds demo.
        assertTrue(login.getIntent().getBooleanExtra("logout", false));
        assertEquals("demo", text(login, R.id.username));
    }
}
