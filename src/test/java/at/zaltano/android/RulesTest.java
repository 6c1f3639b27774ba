/*
 * Checks the app's building blocks apart from its screens. It covers how ANXHTTPRequest forms its
 * URL, how Utils.getUrlData treats answers and failures, the Settings round trip, Locale lookups,
 * SHA-1 hashing, the temperature slider's scale and how a request queue reports. Several checks
 * talk to the portal at Constants.apiurl and rest on its data, such as the user demo with password
 * demo.
 */
package at.zaltano.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.SeekBar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest extends AppTest {

    @Test
    public void setUrlBuildsTheQueryOnce() {
        // The token is static, so it applies to every request object, not just this one.
        ANXHTTPRequest.token = "T";
        ANXHTTPRequest request = new ANXHTTPRequest();
        request.addGetValue("a", "1");
        request.addGetValue("b", "2");
        request.setUrl("http://h/x");
        // With the one-argument setUrl the token comes first, then a and b in the order they were
        // added.
        assertEquals("http://h/x?token=T&a=1&b=2", request.getUrl());

        request = new ANXHTTPRequest();
        request.addGetValue("a", "1");
        request.setUrl("http://h/x", false);
        // Added after setUrl, so it is absent from the expected URL: the query is built when
        // setUrl runs, not when getUrl is asked.
        request.addGetValue("late", "2");
        assertEquals("http://h/x?a=1", request.getUrl());
        request = new ANXHTTPRequest();
        request.setUrl("http://h/x", false);
        // With no values, no "?" is appended.
        assertEquals("http://h/x", request.getUrl());
    }

    /**
     * Sends the lower-case SHA-1 hex of the password, which the portal compares with the hash of
     * the stored one.
     */
    @Test
    public void getUrlDataPostsTheFormAndGivesNullForOtherStatus() throws Exception {
        String hash = LoginActivity.toSHA1("demo");
        String answer = Utils.getUrlData(Constants.apiurl + "user/login", "post",
                Arrays.<NameValuePair>asList(new BasicNameValuePair("username", "demo"), new BasicNameValuePair("password", hash)));
        // The answer keeps a trailing newline, and new JSONObject still parses it.
        assertTrue(answer.endsWith("\n"));
        assertTrue(new JSONObject(answer).has("token"));
        // A wrong token gets status 403, and that gives null rather than the error body.
        assertNull(Utils.getUrlData(Constants.apiurl + "user/list?token=wrong", "get", null));
        // A refused connection also gives null instead of an exception.
        assertNull(Utils.getUrlData("http://127.0.0.1:1/closed", "get", null));
    }

    @Test
    public void settingsLoadDefaultsAndRoundTrip() throws Exception {
        Settings settings = (Settings) RuntimeEnvironment.getApplication();
        settings.load();
        // With nothing saved yet, load gives autologin true and empty, not null, username and
        // installation data.
        assertTrue(settings.autologin);
        assertEquals("", settings.username);
        assertEquals(0, settings.installations.length());
        assertEquals(0, settings.installation.length());

        settings.autologin = false;
        settings.username = "demo";
        settings.installations = new JSONArray("[{\"id\":1}]");
        settings.values = new JSONObject("{\"online\":1}");
        settings.save();
        // Cleared first, so the asserts pass only if load reads back what save wrote.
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
        // An empty name counts as missing, yet here it yields the key itself and no German text.
        assertEquals("app_ok", Locale.get("app_ok"));
        // app_password is not in names, so the built-in German text answers.
        assertEquals("Passwort", Locale.get("app_password"));
        assertEquals("app_unknown", Locale.get("app_unknown"));
        Locale.names = null;
        // With names null the German texts still answer.
        assertEquals("Abbrechen", Locale.get("app_cancel"));
    }

    @Test
    public void toSHA1GivesLowerCaseHex() {
        // The standard SHA-1 vectors for "abc" and the empty string, as 40 lower-case hex digits.
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", LoginActivity.toSHA1("abc"));
        assertEquals("da39a3ee5e6b4b0d3255bfef95601890afd80709", LoginActivity.toSHA1(""));
    }

    @Test
    public void temperatureSliderCountsTenthsFromEachModesMinimum() throws Exception {
        Intent intent = new Intent().putExtra("circuit", 1)
                .putExtra("paramsNormal", "{\"min\":18.5,\"max\":25,\"value\":20.5}")
                .putExtra("paramsEco", "{\"min\":10,\"max\":20,\"value\":15}");
        CommandTemperatureActivity temperature = Robolectric.buildActivity(CommandTemperatureActivity.class, intent).setup().get();
        SeekBar slider = temperature.findViewById(R.id.seekbar);
        // The slider counts tenths from the mode's minimum: max (25 - 18.5) * 10 = 65, progress
        // (20.5 - 18.5) * 10 = 20.
        assertEquals(65, slider.getMax());
        assertEquals(20, slider.getProgress());
        temperature.onProgressChanged(slider, 0, true);
        assertEquals(18.5f, temperature.curNormal, 0);

        tap(temperature, "eco");
        // Eco has its own scale: (20 - 10) * 10 = 100 steps, starting at (15 - 10) * 10 = 50.
        assertEquals(100, slider.getMax());
        assertEquals(50, slider.getProgress());
        temperature.onProgressChanged(slider, 100, true);
        // fromUser false is ignored, so curEco stays at 10 + 100 / 10 = 20 and the normal value is
        // untouched.
        temperature.onProgressChanged(slider, 3, false);
        assertEquals(20f, temperature.curEco, 0);
        assertEquals(18.5f, temperature.curNormal, 0);
        tap(temperature, "normal");
        // Back in normal mode the slider follows curNormal: (18.5 - 18.5) * 10 = 0.
        assertEquals(0, slider.getProgress());
        assertEquals("18.5 °C", text(temperature, R.id.temperature));
    }

    @Test
    public void queueAnswersOnceAfterTheLastRequestAndFailsIfAnyFailed() throws Exception {
        List<String> calls = new ArrayList<>();
        for (String last : new String[] {"http://127.0.0.1:1/closed", Constants.apiurl + "user/login"}) {
            ANXHTTPRequestQueue queue = new ANXHTTPRequestQueue();
            queue.setListener(new ANXHTTPRequestQueueListener() {
                public void onANXHTTPRequestQueueFailed() {
                    calls.add("failed");
                }

                public void onANXHTTPRequestQueueFinished() {
                    calls.add("finished");
                }
            });
            for (String url : new String[] {Constants.apiurl + "user/login", Constants.apiurl + "user/login", last}) {
                ANXHTTPRequest request = new ANXHTTPRequest();
                request.setUrl(url, false);
                // Without a password the portal's login answer is an error object with status 200,
                // and the expectation below counts such a request as finished.
                request.addPostValue("username", "demo");
                request.setListener(new ANXHTTPRequestListener() {
                    public void onANXHTTPRequestFailed(int tag) {
                        calls.add("one");
                    }

                    public void onANXHTTPRequestFinished(String response, int tag) {
                        calls.add("one");
                    }
                });
                queue.addRequest(request);
            }
            queue.start();
            settle();
        }
        // Each request reports once, whether it failed or not. The queue then reports once after
        // all three: "failed" when any failed, "finished" otherwise.
        assertEquals(Arrays.asList("one", "one", "one", "failed", "one", "one", "one", "finished"), calls);
    }
}
