/*
 * Shows solar values from the shared settings: temperature, load and an optional sum as text, and
 * mode and state as drawables looked up by name. The mode button opens a command selection screen
 * with the installation's solar mode options when the config allows editing. The outcome of that
 * screen is then shown in an alert.
 */
package at.zaltano.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;

public class SolarActivity extends Base {
	
	@Override
    public void onCreate(Bundle savedInstanceState) {		
		setContentView(R.layout.solar);
        super.onCreate(savedInstanceState);
        updateValues();
        
        try {
        	// Each installation gets its own background name; without an id the generic name is
        	// used.
        	backgroundName = "solar_" + settings.installation.getString("id");
        } catch (Exception e) {
        	backgroundName = "solar";
        }
        
    	initBackground();
	}
	
	@Override
	public void updateValues() {
		log("updateValues solar");
		
		// A missing key throws and stops the updates at that point, leaving the remaining views as
		// they were.
		try {
			JSONObject values = settings.values;
			((TextView)findViewById(R.id.solar_temp)).setText(values.getString("solar_temp"));
			((TextView)findViewById(R.id.solar_load)).setText(values.getString("solar_load"));
			((TextView)findViewById(R.id.sum_solar)).setText(values.getString("sum_solar"));
			
			// The mode and state values are drawable names, so a value "x" loads drawable/x;
			// getIdentifier returns 0 when no such drawable exists.
			int modeImage = getResources().getIdentifier("drawable/" + settings.values.getString("solar_mode"), null, getPackageName());
			int stateImage = getResources().getIdentifier("drawable/" + settings.values.getString("solar_state"), null, getPackageName());
			((ImageView)findViewById(R.id.img_mode)).setImageResource(modeImage);
			((ImageView)findViewById(R.id.img_state)).setImageResource(stateImage);
			
			// An empty sum hides its whole row instead of showing a blank value.
			if (((TextView)findViewById(R.id.sum_solar)).getText().equals(""))
				findViewById(R.id.sum_solar_view).setVisibility(View.INVISIBLE);
			else
				findViewById(R.id.sum_solar_view).setVisibility(View.VISIBLE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void setMode(View view) {
		try {
			// Unless solar_editable is true, and the config and parameters exist, no selection
			// screen opens.
			if (settings.installation.getJSONObject("config").getBoolean("solar_editable")) {
				Intent intent = new Intent(this, CommandSelectionActivity.class);
				// The options are passed as a JSON string, and the command name tells the
				// selection screen which command they belong to.
				intent.putExtra("values", settings.values.getJSONArray("solar_mode_params").toString());
				intent.putExtra("command", "solar_mode");
			    // REQUEST_COMMAND is matched in onActivityResult. The selection activity answers
			    // with OK for success and FAIL for failure, and other codes are ignored.
			    startActivityForResult(intent, REQUEST_COMMAND);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    if (requestCode == REQUEST_COMMAND) {
	        if (resultCode == OK) {
	        	showAlert(Locale.get("app_head_success"), Locale.get("app_msg_system_mode_success"));
	        } else if (resultCode == FAIL) {
	        	showAlert(Locale.get("app_head_error"), Locale.get("app_msg_command_error"));
	        }
	    }
	}
}
