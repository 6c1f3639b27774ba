/*
 * Tests local discovery over a Wi-Fi set to loopback. A device on this machine answers, the login
 * screen shows its local form, the result goes to settings.localInstallations, and the local list
 * opens the device in NavProActivity. Discovery runs on a thread that the test has no handle to,
 * so discovering() scans every thread's stack and waitFor polls until the task is gone. Other
 * tests call doInBackground directly against a socket on port 55999, and check how InfoActivity
 * scales and saves background photos in the IDM folder on external storage.
 */
package at.zaltano.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import portal.Device;

/** Discovery on the local network, the local list and NavPro screen, and the background photo. */
@RunWith(RobolectricTestRunner.class)
public class LocalTest extends AppTest {

    /**
     * True while any thread has a NetworkDiscoverTask frame on its stack, which detects the task's
     * background work without a reference to its thread.
     */
    private static boolean discovering() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().equals(NetworkDiscoverTask.class.getName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Waits for the ten seconds of discovery to pass and the task to end. */
    private static void endDiscovery() throws InterruptedException {
        waitFor(() -> !discovering());
        // One more idle runs whatever the finished task posted to the main looper.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void discoveryShowsTheLocalLoginAndTheListOpensTheDevice() throws Exception {
        loopbackWifi();
        // The device answers with language de and name Keller, so the entry it produces has the
        // name ip, a newline, then Keller.
        Device device = new Device("de", "Keller");
        try {
            ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
            LoginActivity login = controller.get();
            // The network login button appears only once a reply arrives, so the test waits for it
            // before reading settings.
            waitFor(() -> login.findViewById(R.id.login_network).getVisibility() == View.VISIBLE);
            assertEquals(View.VISIBLE, login.findViewById(R.id.form_local).getVisibility());
            JSONObject found = login.settings.localInstallations.getJSONObject(0);
            assertEquals("127.0.0.1", found.getString("ip"));
            assertEquals("127.0.0.1\nKeller", found.getString("name"));
            assertEquals("de", found.getString("language"));
            endDiscovery();
            controller.pause();

            tap(login, "Lokaler Login");
            LocalInstallationListActivity list = next(login, LocalInstallationListActivity.class);
            assertEquals(1, ((ViewGroup) list.findViewById(R.id.list)).getChildCount());
            tap(list, "127.0.0.1\nKeller");
            NavProActivity navpro = next(list, NavProActivity.class);
            assertEquals("http://127.0.0.1/", shadowOf((WebView) navpro.findViewById(R.id.webview)).getLastLoadedUrl());
        } finally {
            device.close();
        }
    }

    @Test
    public void withoutAnswerTheLocalLoginStaysHiddenAndTheListIsEmpty() throws Exception {
        loopbackWifi();
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        // Waiting for discovery to start first keeps endDiscovery from returning before the task
        // has even begun.
        waitFor(LocalTest::discovering);
        endDiscovery();
        controller.pause();
        assertEquals(View.GONE, controller.get().findViewById(R.id.form_local).getVisibility());
        assertEquals(View.GONE, controller.get().findViewById(R.id.login_network).getVisibility());
        LocalInstallationListActivity list = Robolectric.setupActivity(LocalInstallationListActivity.class);
        // With nothing found, the list shows a single row whose label is the key
        // app_no_installations.
        assertEquals("app_no_installations", text(list, R.id.label));
    }

    /** Runs one discovery for a device that answers with these replies, and gives the task's result. */
    private static boolean discover(LoginActivity login, String... replies) throws Exception {
        // The socket is bound on loopback port 55999 before the task starts, so the task's query
        // arrives here. The sender address of that first packet is where every reply goes.
        DatagramSocket device = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 55999));
        // A one-element array lets the lambda store the result, which the test reads after join.
        Boolean[] result = new Boolean[1];
        // doInBackground is called on a plain thread, so join waits for the whole discovery and no
        // main-looper step is needed.
        Thread task = new Thread(() -> result[0] = new NetworkDiscoverTask(login, login).doInBackground("127.0.0.1"));
        try {
            task.start();
            DatagramPacket packet = new DatagramPacket(new byte[100], 100);
            device.receive(packet);
            // Each reply goes out as a separate packet, in the given order.
            for (String reply : replies) {
                device.send(new DatagramPacket(reply.getBytes(), reply.length(), packet.getSocketAddress()));
            }
            task.join();
        } finally {
            device.close();
        }
        return result[0];
    }

    @Test
    public void discoveryRepliesGiveNameOrIpAndKnownOrBadOnesAddNothing() throws Exception {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        // The first reply has no name, so the ip becomes the name. The second reply comes from the
        // same ip and adds nothing, leaving one entry with language en.
        assertTrue(discover(login, "NAVPRO_RESPONSE#en", "NAVPRO_RESPONSE#de#Keller"));
        assertEquals(1, login.settings.localInstallations.length());
        assertEquals("127.0.0.1", login.settings.localInstallations.getJSONObject(0).getString("name"));
        assertEquals("en", login.settings.localInstallations.getJSONObject(0).getString("language"));
        login.settings.localInstallations = new JSONArray();
        // A reply without the # separator adds nothing, and the task returns false.
        assertFalse(discover(login, "NAVPRO_RESPONSE"));
        assertEquals(0, login.settings.localInstallations.length());
    }

    private static File photo(String name) {
        return new File(new File(Environment.getExternalStorageDirectory(), "IDM"), name + ".jpg");
    }

    @Test
    public void pictureFromTheDeviceBecomesTheScaledOverviewBackground() throws Exception {
        InfoActivity info = open(menu("Haus Berger"), "Übersicht", InfoActivity.class);
        tap(info, "Hintergrundbild");
        // Item 1 of the dialog picks a picture from the device; item 0, used further down, takes a
        // photo with the camera.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent pick = shadowOf(info).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());

        File picture = File.createTempFile("picture", ".png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // A 2000x1000 picture is saved at 320x160: the width is cut to 320 and the height
            // keeps the 2:1 ratio.
            Bitmap.createBitmap(2000, 1000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(info).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // With an installation open, the file is named info_1; with no installation open, as in
        // the next test, it is named info.
        Bitmap saved = BitmapFactory.decodeFile(photo("info_1").getPath());
        assertEquals(320, saved.getWidth());
        assertEquals(160, saved.getHeight());
        Bitmap shown = ((android.graphics.drawable.BitmapDrawable) ((ImageView) info.findViewById(R.id.background)).getDrawable()).getBitmap();
        assertEquals(320, shown.getWidth());

        tap(info, "Hintergrundbild");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent camera = shadowOf(info).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera is told to write its photo to info.file.
        assertEquals(info.file, camera.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT));
    }

    @Test
    public void addPhotoScalesDownToTheDisplayKeepingTheRatio() throws Exception {
        InfoActivity info = Robolectric.setupActivity(InfoActivity.class);
        // Each case lists the input width and height, then the expected saved width and height.
        // 2000x1000 becomes 320x160. 1000x4000 is capped by height at 470, and 1000*470/4000 =
        // 117.5 gives a width of 118. 100x50 is already small enough, so it is not enlarged.
        int[][] cases = {{2000, 1000, 320, 160}, {1000, 4000, 118, 470}, {100, 50, 100, 50}};
        for (int[] c : cases) {
            info.addPhoto(Bitmap.createBitmap(c[0], c[1], Bitmap.Config.ARGB_8888));
            Bitmap saved = BitmapFactory.decodeFile(photo("info").getPath());
            assertEquals(c[2], saved.getWidth());
            assertEquals(c[3], saved.getHeight());
        }
    }
}
