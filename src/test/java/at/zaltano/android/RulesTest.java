package at.zaltano.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that the sign-in jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest extends AppTest {

    @Test
    public void setUrlBuildsTheQueryOnce() {
        ANXHTTPRequest.token = "T";
        ANXHTTPRequest request = new ANXHTTPRequest();
        request.addGetValue("a", "1");
        request.addGetValue("b", "2");
        request.setUrl("http://h/x");
        assertEquals("http://h/x?token=T&a=1&b=2", request.getUrl());

        request = new ANXHTTPRequest();
        request.addGetValue("a", "1");
        request.setUrl("http://h/x", false);
        request.addGetValue("late", "2");
        assertEquals("http://h/x?a=1", request.getUrl());
        request = new ANXHTTPRequest();
        request.setUrl("http://h/x", false);
        assertEquals("http://h/x", request.getUrl());
    }

    @Test
    public void getUrlDataPostsTheFormAndGivesNullForOtherStatus() throws Exception {
        String hash = LoginActivity.toSHA1("demo");
        String answer = Utils.getUrlData(Constants.apiurl + "user/login", "post",
                Arrays.<NameValuePair>asList(new BasicNameValuePair("username", "demo"), new BasicNameValuePair("password", hash)));
        assertTrue(answer.endsWith("\n"));
        assertTrue(new JSONObject(answer).has("token"));
        assertNull(Utils.getUrlData(Constants.apiurl + "user/list?token=wrong", "get", null));
        assertNull(Utils.getUrlData("http://127.0.0.1:1/closed", "get", null));
    }

    @Test
    public void settingsLoadDefaultsAndRoundTrip() throws Exception {
        Settings settings = (Settings) RuntimeEnvironment.getApplication();
        settings.load();
        assertTrue(settings.autologin);
        assertEquals("", settings.username);
        assertEquals(0, settings.installations.length());
        assertEquals(0, settings.installation.length());

        settings.autologin = false;
        settings.username = "demo";
        settings.installations = new JSONArray("[{\"id\":1}]");
        settings.values = new JSONObject("{\"online\":1}");
        settings.save();
        settings.username = null;
        settings.installations = null;
        settings.load();
        assertFalse(settings.autologin);
        assertEquals("demo", settings.username);
        assertEquals(1, settings.installations.getJSONObject(0).getInt("id"));
        assertEquals(1, settings.values.getInt("online"));
    }

    @Test
    public void localeUsesNamesThenGermanFallbacksThenTheKey() throws Exception {
        Locale.names = new JSONObject("{\"app_login\":\"Sign in\",\"app_ok\":\"\"}");
        assertEquals("Sign in", Locale.get("app_login"));
        assertEquals("app_ok", Locale.get("app_ok"));
        assertEquals("Passwort", Locale.get("app_password"));
        assertEquals("app_unknown", Locale.get("app_unknown"));
        Locale.names = null;
        assertEquals("Abbrechen", Locale.get("app_cancel"));
    }

    @Test
    public void toSHA1GivesLowerCaseHex() {
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", LoginActivity.toSHA1("abc"));
        assertEquals("da39a3ee5e6b4b0d3255bfef95601890afd80709", LoginActivity.toSHA1(""));
    }
}
