/*
 * Main menu for the selected installation. On creation it shows loading, fetches that
 * installation's current values and saves them to settings. It then starts the BackgroundValues
 * service with the token and installation id, whether or not the fetch succeeded. Meanwhile the
 * installation's config flags decide which menu entries are visible, and menu opens a screen
 * chosen by the tapped view's tag. Leaving through changeInstallation, the back key or destruction
 * stops the service.
 */
package at.zaltano.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

public class MenuActivity extends Base {

  /**
   * The same intent is used to start and to stop the service, so every stop call targets the same
   * component.
   */
  private Intent bgIntent;

  public void onCreate(Bundle savedInstanceState) {
    setContentView(R.layout.menu);
    super.onCreate(savedInstanceState);

    log("i2: " + settings.installation);

    int id = 0;

    try {
      // Falls back to id 0 when no installation or no "id" is stored.
      id = settings.installation.getInt("id");
    } catch (Exception e1) {
    }

    startLoading();
    ANXHTTPRequest request = new ANXHTTPRequest();
    request.setUrl(apiurl + "installation/values");
    request.addPostValue("installation", id + "");
    request.setListener(new ANXHTTPRequestListener() {
      public void onANXHTTPRequestFailed(int errorCode) {
        finishLoading();
        log("request values failed " + errorCode);
        startBackgroundService();
      }

      @Override
      public void onANXHTTPRequestFinished(final String aResponse, int aResponseCode) {
        finishLoading();
        log("request values finished " + aResponseCode + " " + aResponse);
        try {
          // An unparsable body leaves the previously saved values untouched, and the service still
          // starts.
          settings.values = new JSONObject(aResponse);
          settings.save();

        } catch (JSONException e) {
          e.printStackTrace();
        }

        startBackgroundService();
      }
    });
    request.start();

    bgIntent = new Intent(this, BackgroundValues.class);

    try {
      JSONObject config = settings.installation.getJSONObject("config");

      log(config);

      // Each flag switches an entry between VISIBLE and INVISIBLE, so hidden entries keep their
      // space in the layout. A missing config or flag throws and skips every check after it,
      // leaving those entries as the layout defines them.
      if(config.getBoolean("system")) {
        findViewById(R.id.overview).setVisibility(View.VISIBLE);
      } else {
        findViewById(R.id.overview).setVisibility(View.INVISIBLE);
      }

      if (config.getBoolean("show_circuits")) {
        findViewById(R.id.circuits).setVisibility(View.VISIBLE);
      } else {
        findViewById(R.id.circuits).setVisibility(View.INVISIBLE);
      }

      if (config.getBoolean("solar")) {
        findViewById(R.id.solar).setVisibility(View.VISIBLE);
      } else {
        findViewById(R.id.solar).setVisibility(View.INVISIBLE);
      }

      if (config.getBoolean("temp_hygienic")) {
        findViewById(R.id.hygienic).setVisibility(View.VISIBLE);
      } else {
        findViewById(R.id.hygienic).setVisibility(View.INVISIBLE);
      }

      if (config.getBoolean("navgraph")) {
        findViewById(R.id.diagram).setVisibility(View.VISIBLE);
      } else {
        findViewById(R.id.diagram).setVisibility(View.INVISIBLE);
      }

      if(config.getBoolean("navdisplay")) {
          findViewById(R.id.navigator).setVisibility(View.VISIBLE);
      } else {
        findViewById(R.id.navigator).setVisibility(View.INVISIBLE);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void startBackgroundService() {
    try {
      // Token and id are handed over through static fields on BackgroundValues, which are set
      // before the service is started.
      BackgroundValues.token = settings.token;
      // Uses getInt without a fallback, so a missing id skips starting the service and only prints
      // the trace.
      BackgroundValues.installation = settings.installation.getInt("id");
      startService(bgIntent);
      log("start background service");

    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void changeInstallation(View v) {
    stopService(bgIntent);
    log("stop background service");
    finish();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    stopService(bgIntent);
    log("stop background service");
  }

  public void menu(View v) {
    // Tags not listed below do nothing.
    String dialog = v.getTag().toString();

    if (dialog.equals("info")) {
      startActivity(new Intent(this, InfoActivity.class));
    } else if (dialog.equals("circuits")) {
      startActivity(new Intent(this, CircuitListActivity.class));
    } else if (dialog.equals("diagram")) {
      startActivity(new Intent(this, DiagramListActivity.class));
    } else if (dialog.equals("navigator")) {
      startActivity(new Intent(this, NavigatorActivity.class));
    } else if (dialog.equals("solar")) {
      startActivity(new Intent(this, SolarActivity.class));
    } else if (dialog.equals("hygienic")) {
      startActivity(new Intent(this, HygienicActivity.class));
    }
  }

  public boolean onKeyDown(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      // The back key stops the service, and the event still goes on to the default handling.
      stopService(bgIntent);
      log("stop background service");
    }
    return super.onKeyDown(keyCode, event);
  }

}
