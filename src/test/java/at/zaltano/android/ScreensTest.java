/*
 * Drives each installation screen from the menu onward against the portal, checking what the
 * screens show and what the portal stores after a command. menu("Haus Berger") opens installation
 * 1 with every entry, and navproMenu() opens one whose config hides entries and forbids changes.
 * Commands are checked by reading the portal's values back through values(1). The navigator is
 * checked by the colour of the image installation/display returns, which the portal raises by
 * 0x101010 per stored key.
 */
package at.zaltano.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The installation screens against the portal stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends AppTest {

    /** Taps the mode icon, chooses an entry on the command screen and hands the result back. */
    private static void choose(Activity screen, String choice) throws Exception {
        screen.findViewById(R.id.img_mode).performClick();
        // Peeked rather than taken, because receiveResult must match this intent to the pending
        // request.
        Intent intent = shadowOf(screen).peekNextStartedActivityForResult().intent;
        CommandSelectionActivity selection = next(screen, CommandSelectionActivity.class);
        tap(selection, choice);
        assertTrue(selection.isFinishing());
        // Only the result code goes back; the data is null.
        shadowOf(screen).receiveResult(intent, shadowOf(selection).getResultCode(), null);
    }

    @Test
    public void menuLoadsValuesShowsEntriesByConfigAndOpensEachScreen() throws Exception {
        MenuActivity menu = menu("Haus Berger");
        // The menu has loaded the installation's values into settings before any screen is opened.
        assertEquals("45.5 °C", menu.settings.values.getString("temp_heat"));
        // It also starts BackgroundValues, set to installation 1.
        assertEquals(BackgroundValues.class.getName(), shadowOf(menu).getNextStartedService().getComponent().getClassName());
        assertEquals(1, BackgroundValues.installation);
        String[] entries = {"Übersicht", "Heizkreise", "Solar", "Warmwasser", "Diagramme", "Navigator"};
        Class<?>[] screens = {InfoActivity.class, CircuitListActivity.class, SolarActivity.class, HygienicActivity.class,
                DiagramListActivity.class, NavigatorActivity.class};
        // Entries and screens are paired by index: each tap must start the screen at the same
        // position.
        for (int i = 0; i < entries.length; i++) {
            tap(menu, entries[i]);
            assertEquals(screens[i].getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        }
        // Changing the installation finishes the menu and stops the background service.
        tap(menu, "Anlage wechseln");
        assertTrue(menu.isFinishing());
        assertEquals(BackgroundValues.class.getName(), shadowOf(menu).getNextStoppedService().getComponent().getClassName());

        // In this config the hidden entries are INVISIBLE rather than GONE, so the others keep
        // their places.
        menu = navproMenu();
        assertEquals(View.VISIBLE, menu.findViewById(R.id.overview).getVisibility());
        assertEquals(View.INVISIBLE, menu.findViewById(R.id.circuits).getVisibility());
        assertEquals(View.INVISIBLE, menu.findViewById(R.id.diagram).getVisibility());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.navigator).getVisibility());
    }

    @Test
    public void liveValuesRefreshTheScreenInFrontEveryTenSeconds() throws Exception {
        InfoActivity info = open(menu("Haus Berger"), "Übersicht", InfoActivity.class);
        // Robolectric only records a started service, so the service is built and driven here by
        // hand.
        ServiceController<BackgroundValues> service = Robolectric.buildService(BackgroundValues.class).create();

        choose(info, "Eco");
        service.startCommand(0, 1);
        waitFor(() -> image(info, R.id.img_mode) == R.drawable.mode_eco);
        assertEquals(R.drawable.mode_eco, image(info, R.id.img_mode));

        // Changed behind the app's back: the portal maps key "0" through system_mode_params to its
        // icon and stores that as mode.
        post("installation/command", "installation", "1", "command", "system_mode", "value", "0");
        // Ten seconds on, the next refresh brings the change to the screen in front and into
        // settings.values.
        later(10);
        waitFor(() -> image(info, R.id.img_mode) == R.drawable.mode_off);
        assertEquals(R.drawable.mode_off, image(info, R.id.img_mode));
        assertEquals("mode_off", info.settings.values.getString("mode"));

        // An installation the next refresh can't load as online makes the service stop itself and
        // open the installation list with offline set.
        BackgroundValues.installation = 3;
        later(10);
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        Intent offline = shadowOf(info).getNextStartedActivity();
        assertEquals(InstallationListActivity.class.getName(), offline.getComponent().getClassName());
        assertTrue(offline.getBooleanExtra("offline", false));
    }

    @Test
    public void overviewShowsValuesErrorsAndChangesTheMode() throws Exception {
        InfoActivity info = open(menu("Haus Berger"), "Übersicht", InfoActivity.class);
        assertEquals("45.5 °C", text(info, R.id.temp_heat));
        assertEquals("3.2 °C", text(info, R.id.temp_outside));
        assertEquals(View.VISIBLE, info.findViewById(R.id.sum_heat_view).getVisibility());
        assertEquals(R.drawable.mode_auto, image(info, R.id.img_mode));
        assertEquals(R.drawable.state_on, image(info, R.id.img_state));

        tap(info, "Störungen");
        AlertActivity alerts = next(info, AlertActivity.class);
        assertEquals(2, ((ViewGroup) alerts.findViewById(R.id.list)).getChildCount());

        choose(info, "Eco");
        assertEquals("Die Betriebsart wurde geändert", alert());
        // The portal stores the chosen mode's icon name, mode_eco, not its key.
        assertEquals("mode_eco", values(1).getString("mode"));
        String token = ANXHTTPRequest.token;
        // The portal refuses an unknown token with 403. The command therefore fails, the error
        // text is shown and the stored mode stays mode_eco.
        ANXHTTPRequest.token = "expired";
        choose(info, "Aus");
        assertEquals("Der Befehl konnte nicht gesendet werden", alert());
        ANXHTTPRequest.token = token;
        assertEquals("mode_eco", values(1).getString("mode"));
    }

    @Test
    public void overviewHidesRowsByConfigAndOffersNoModeChange() throws Exception {
        InfoActivity info = open(navproMenu(), "Übersicht", InfoActivity.class);
        // Rows this config hides are GONE and take no space, while the error button is only
        // INVISIBLE.
        assertEquals(View.GONE, info.findViewById(R.id.temp_heat_view).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.sum_heat_view).getVisibility());
        assertEquals(View.INVISIBLE, info.findViewById(R.id.btn_error).getVisibility());
        info.findViewById(R.id.img_mode).performClick();
        // The mode icon starts nothing here, so no mode change is offered.
        assertNull(shadowOf(info).getNextStartedActivity());
    }

    @Test
    public void circuitsListValuesModeAndTemperatures() throws Exception {
        CircuitListActivity circuits = open(menu("Haus Berger"), "Heizkreise", CircuitListActivity.class);
        tap(circuits, "Heizkreis B");
        CircuitActivity second = next(circuits, CircuitActivity.class);
        assertEquals("Raumtemperatur HK B", text(second, R.id.temp_room_label));
        // Heizkreis B has no actual room temperature, so that field is hidden while its forerun
        // value still shows, without a unit.
        assertEquals(View.INVISIBLE, second.findViewById(R.id.temp_room_actual).getVisibility());
        assertEquals("30.0", text(second, R.id.temp_forerun));

        tap(circuits, "Erdgeschoss (HK A)");
        CircuitActivity circuit = next(circuits, CircuitActivity.class);
        // The title joins the installation's and the circuit's names with " - ".
        assertEquals("Haus Berger - Erdgeschoss", text(circuit, R.id.title));
        assertEquals("Raumtemperatur HK A", text(circuit, R.id.temp_room_label));
        assertEquals("Vorlauftemperatur HK A", text(circuit, R.id.temp_forerun_label));
        assertEquals("Ist: 20.6", text(circuit, R.id.temp_room_actual));
        assertEquals("Soll: 21.0", text(circuit, R.id.temp_room));
        assertEquals("34.2", text(circuit, R.id.temp_forerun));
        assertEquals("45 %", text(circuit, R.id.sensor_hum));
        assertEquals(R.drawable.mode_auto, image(circuit, R.id.img_mode));

        choose(circuit, "Aus");
        assertEquals("Die Betriebsart wurde geändert", alert());
        // The portal finds a circuit's values at the same index as the circuit in the config, so
        // circuit A is index 0.
        assertEquals("mode_off", values(1).getJSONArray("circuits").getJSONObject(0).getString("mode"));

        tap(circuit, "Temperatur einstellen");
        Intent intent = shadowOf(circuit).peekNextStartedActivityForResult().intent;
        CommandTemperatureActivity temperature = next(circuit, CommandTemperatureActivity.class);
        SeekBar slider = temperature.findViewById(R.id.seekbar);
        temperature.onProgressChanged(slider, 45, true);
        // Progress counts tenths above the normal minimum: 45 steps giving 19.5 puts that minimum
        // at 15.0.
        assertEquals("19.5 °C", text(temperature, R.id.temperature));
        tap(temperature, "eco");
        // Eco has a separate scale: 60 steps giving 16.0 puts its minimum at 10.0.
        temperature.onProgressChanged(slider, 60, true);
        tap(temperature, "Speichern");
        shadowOf(circuit).receiveResult(intent, shadowOf(temperature).getResultCode(), null);
        // One save sends both temperatures and gives one message, and both are stored below.
        assertEquals("Die Temperaturen wurden geändert", alert());
        org.json.JSONObject values = values(1).getJSONArray("circuits").getJSONObject(0);
        assertEquals(19.5, values.getJSONObject("temp_params_normal").getDouble("value"), 0);
        assertEquals(16.0, values.getJSONObject("temp_params_eco").getDouble("value"), 0);
    }

    @Test
    public void solarShowsValuesAndChangesItsMode() throws Exception {
        SolarActivity solar = open(menu("Haus Berger"), "Solar", SolarActivity.class);
        assertEquals("62.0 °C", text(solar, R.id.solar_temp));
        assertEquals("80 %", text(solar, R.id.solar_load));
        // sum_solar_view is INVISIBLE for this installation.
        assertEquals(View.INVISIBLE, solar.findViewById(R.id.sum_solar_view).getVisibility());
        assertEquals(R.drawable.state_on, image(solar, R.id.img_state));
        choose(solar, "Aus");
        assertEquals("Die Betriebsart wurde geändert", alert());
        // Solar's mode goes into its own field, solar_mode, again as the icon name.
        assertEquals("mode_off", values(1).getString("solar_mode"));
    }

    @Test
    public void hotWaterShowsValuesAndChangesTheWaterTemperature() throws Exception {
        HygienicActivity hygienic = open(menu("Haus Berger"), "Warmwasser", HygienicActivity.class);
        assertEquals("60.0 °C", text(hygienic, R.id.temp_hygienic));
        assertEquals(View.VISIBLE, hygienic.findViewById(R.id.temp_water_view).getVisibility());

        tap(hygienic, "Temperatur einstellen");
        Intent intent = shadowOf(hygienic).peekNextStartedActivityForResult().intent;
        CommandTemperatureActivity temperature = next(hygienic, CommandTemperatureActivity.class);
        // Hot water has a single temperature, so the mode choice is GONE.
        assertEquals(View.GONE, temperature.findViewById(R.id.radio_mode).getVisibility());
        assertEquals("48.0 °C", text(temperature, R.id.temperature));
        temperature.onProgressChanged(temperature.findViewById(R.id.seekbar), 50, true);
        tap(temperature, "Speichern");
        shadowOf(hygienic).receiveResult(intent, shadowOf(temperature).getResultCode(), null);
        assertEquals("Die Warmwassertemperatur wurde geändert", alert());
        // 50 steps giving 45.0 puts the water minimum at 40.0. The portal keeps a value only
        // within min and max.
        assertEquals(45.0, values(1).getJSONObject("temp_water_params").getDouble("value"), 0);
    }

    @Test
    public void diagramsLoadAtTheViewSizeSwitchPeriodsAndRefresh() throws Exception {
        DiagramListActivity graphs = open(menu("Haus Berger"), "Diagramme", DiagramListActivity.class);
        tap(graphs, "Energie");
        Intent intent = shadowOf(graphs).getNextStartedActivity();
        // Built by hand from the started intent so that window focus can be given to it.
        ActivityController<DiagramActivity> controller = Robolectric.buildActivity(DiagramActivity.class, intent).setup();
        // Focus is given so the view has a size to load the diagram at.
        controller.windowFocusChanged(true);
        settle();
        DiagramActivity diagram = controller.get();
        ImageView view = diagram.findViewById(R.id.diagram);
        float density = diagram.getResources().getDisplayMetrics().density;
        assertTrue(view.getWidth() > 0);
        // The bitmap is requested in dp, as pixels divided by density and truncated: 481 px at
        // density 2 gives 240.
        assertEquals((int) (view.getWidth() / density), diagram.hours.getWidth());
        assertEquals((int) (view.getHeight() / density), diagram.hours.getHeight());
        assertSame(diagram.hours, ((BitmapDrawable) view.getDrawable()).getBitmap());
        assertEquals("▶ 3H", text(diagram, R.id.period_label));

        tap(diagram, "▶ 3H");
        // Item 1 of the period dialog is three days, and the view switches to the days bitmap.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertSame(diagram.days, ((BitmapDrawable) view.getDrawable()).getBitmap());
        assertEquals("▶ 3T", text(diagram, R.id.period_label));

        android.graphics.Bitmap days = diagram.days;
        // A minute later the diagram is fetched again, so days must be a new bitmap object and the
        // view must show it.
        later(60);
        settle();
        assertNotSame(days, diagram.days);
        assertSame(diagram.days, ((BitmapDrawable) view.getDrawable()).getBitmap());
    }

    @Test
    public void navigatorShowsTheDisplayAndSendsKeys() throws Exception {
        NavigatorActivity navigator = open(menu("Haus Berger"), "Navigator", NavigatorActivity.class);
        // No image before the first one-second tick.
        assertNull(((ImageView) navigator.findViewById(R.id.navigator)).getDrawable());
        later(1);
        settle();
        assertNotNull(((ImageView) navigator.findViewById(R.id.navigator)).getDrawable());
        // No key is stored yet, so the colour is 0x203040 + 0x101010 * 0.
        assertEquals(0x203040, display(1));
        tap(navigator, "up");
        // One key gives 0x203040 + 0x101010 = 0x304050. The portal counts keys modulo 8, so the
        // ninth key brings back the base colour.
        assertEquals(0x304050, display(1));
    }

    @Test
    public void navigatorSendsTheDisplayCommandAgainAfterAFailure() throws Exception {
        MenuActivity menu = menu("Haus Berger");
        tap(menu, "Navigator");
        String token = ANXHTTPRequest.token;
        // The refused token holds only while the screen opens, so its first display command fails.
        ANXHTTPRequest.token = "refused";
        NavigatorActivity navigator = next(menu, NavigatorActivity.class);
        ANXHTTPRequest.token = token;
        // An image after two ticks shows the display command is sent again after the failure.
        for (int i = 0; i < 2; i++) {
            later(1);
            settle();
        }
        assertNotNull(((ImageView) navigator.findViewById(R.id.navigator)).getDrawable());
    }

    @Test
    public void navigatorWithoutEditingHidesTheKeysAndSendsNothing() throws Exception {
        NavigatorActivity navigator = open(navproMenu(), "Navigator", NavigatorActivity.class);
        assertEquals(View.INVISIBLE, navigator.findViewById(R.id.controls).getVisibility());
        // control is called directly, past the hidden buttons, yet no key reaches the portal and
        // the colour stays at its base.
        navigator.control(navigator.findViewById(R.id.buttons).findViewWithTag("up"));
        settle();
        assertEquals(0x203040, display(2));
    }

    /** The colour of the display image the portal shows next. */
    private static int display(int installation) throws Exception {
        byte[] png = java.util.Base64.getDecoder().decode(post("installation/display", "installation", "" + installation).getString("display"));
        // getRGB gives ARGB; the mask drops alpha so the value compares with the 0xRRGGBB fill
        // colours.
        return javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(png)).getRGB(0, 0) & 0xFFFFFF;
    }
}
