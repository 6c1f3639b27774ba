/*
 * Signs in as demo against the test portal, then checks the installation list: each row's name,
 * online icon and navigation badges, the empty list and its reload task, the offline extras, and
 * what tapping a row opens. Rows are reached by index, so the assertions depend on the order of
 * the portal's data.
 */
package at.zaltano.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InstallationListTest extends AppTest {

    private static View row(InstallationListActivity list, int i) {
        return ((ViewGroup) list.findViewById(R.id.list)).getChildAt(i);
    }

    /**
     * Gives the resource id that the row's image drawable was built from, so icon states compare
     * as drawable ids.
     */
    private static int icon(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.image)).getDrawable()).getCreatedFromResId();
    }

    private static String loaded(NavProActivity navpro) {
        return shadowOf((WebView) navpro.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    @Test
    public void rowsShowNameStateAndBadge() throws Exception {
        InstallationListActivity list = signIn("demo", "demo");
        // Five rows, one for each installation that the portal returns for demo.
        assertEquals(5, ((ViewGroup) list.findViewById(R.id.list)).getChildCount());
        assertEquals("Haus Berger", ((TextView) row(list, 0).findViewById(R.id.label)).getText().toString());
        assertEquals(R.drawable.online, icon(row(list, 0)));
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.navpro).getVisibility());
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.navpro).getVisibility());
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.navigator).getVisibility());
        assertEquals(R.drawable.offline, icon(row(list, 2)));
        assertEquals(View.VISIBLE, row(list, 3).findViewById(R.id.navpro).getVisibility());
        // On row 3 the navigator button is INVISIBLE rather than GONE, so it still takes up its
        // space in the row.
        assertEquals(View.INVISIBLE, row(list, 3).findViewById(R.id.navigator).getVisibility());
        assertEquals(R.drawable.offline, icon(row(list, 4)));
    }

    @Test
    public void emptyListShowsThePlaceholderAndReloadsEveryTenSeconds() throws Exception {
        InstallationListActivity list = signIn("demo", "demo");
        // Saving an empty array and then building a new activity makes the list start with only
        // the placeholder row.
        list.settings.installations = new JSONArray();
        list.settings.save();
        list = Robolectric.setupActivity(InstallationListActivity.class);
        assertEquals("Keine Anlagen vorhanden", ((TextView) row(list, 0).findViewById(R.id.label)).getText().toString());

        // Running the task directly reloads the list without waiting ten seconds, and settle lets
        // the portal answer fill in the five rows again.
        list.task.run();
        settle();
        assertEquals(5, ((ViewGroup) list.findViewById(R.id.list)).getChildCount());
        assertEquals(5, list.settings.installations.length());
    }

    @Test
    public void offlineExtraShowsTheAlertAndHeatpumpIdOpensIt() throws Exception {
        signIn("demo", "demo");
        // One start carries both extras: offline shows the alert, and heatpump_id then opens that
        // installation's menu.
        Intent intent = new Intent().putExtra("offline", true).putExtra("heatpump_id", 1);
        InstallationListActivity list = Robolectric.buildActivity(InstallationListActivity.class, intent).setup().get();
        assertEquals("Die Anlage ist offline gegangen", alert());
        next(list, MenuActivity.class);
    }

    @Test
    public void openingAnInstallationDependsOnItsKindAndState() throws Exception {
        InstallationListActivity list = signIn("demo", "demo");
        tap(list, "Haus Berger");
        next(list, MenuActivity.class);

        tap(list, "Ferienhaus");
        // A NavPro row opens the web view at that installation's portal address instead of the
        // menu.
        assertEquals("https://navpro.heatportal.example/", loaded(next(list, NavProActivity.class)));
        tap(list, "Büro");
        assertEquals("https://nav20.heatportal.example/", loaded(next(list, NavProActivity.class)));

        // The navigator button on row 1 opens the menu, even though tapping the row's label opens
        // NavPro.
        row(list, 1).findViewById(R.id.navigator).performClick();
        next(list, MenuActivity.class);

        tap(list, "Werkstatt");
        assertEquals("Die Anlage ist offline", alert());
        tap(list, "Lager");
        assertEquals("Die Anlage ist offline", alert());
        // Offline rows only show the alert, and this null confirms that neither tap started a
        // screen.
        assertEquals(null, shadowOf(list).getNextStartedActivity());
    }
}
