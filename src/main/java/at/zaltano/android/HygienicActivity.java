/*
 * Shows the hygienic, heat and water temperatures from the shared settings.values and lets the
 * user start a water-temperature command. updateValues fills the text fields and hides rows
 * according to the installation's config flags; it overrides the Base method and onCreate calls it
 * once. setTemperature opens CommandTemperatureActivity with the water parameters, and
 * onActivityResult reports its outcome in an alert.
 */
package at.zaltano.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;

public class HygienicActivity extends Base {

	@Override
    public void onCreate(Bundle savedInstanceState) {
		this.setContentView(R.layout.hygienic);
        super.onCreate(savedInstanceState);
        
        updateValues();
    }
    
	/**
	 * A missing key stops filling at that point; fields already set keep their new text, and row
	 * visibility stays as it was.
	 */
	@Override
	public void updateValues () {
		log("updateValues solar");
		try {
        	
        	JSONObject values = settings.values;
        	
        	((TextView)findViewById(R.id.temp_hygienic)).setText(values.getString("temp_hygienic"));
        	((TextView)findViewById(R.id.temp_heat)).setText(values.getString("temp_heat"));
        	((TextView)findViewById(R.id.temp_water)).setText(values.getString("temp_water"));
        	
        	if (settings.installation.getJSONObject("config").getBoolean("temp_heat")) {
        		findViewById(R.id.temp_heat_view).setVisibility(View.VISIBLE);
        	} else {
        		findViewById(R.id.temp_heat_view).setVisibility(View.GONE);
        	}
        	// The water row shows only when config enables it and the value text is non-empty, so
        	// an empty string from the server hides it.
        	if (settings.installation.getJSONObject("config").getBoolean("temp_water") && !((TextView)findViewById(R.id.temp_water)).getText().equals("")) {
        		findViewById(R.id.temp_water_view).setVisibility(View.VISIBLE);
        	} else {
        		findViewById(R.id.temp_water_view).setVisibility(View.GONE);
        	}
        	
        } catch (Exception e) {
        	e.printStackTrace();
        }
	}
	
	public void setTemperature (View view) {
		try {
			// When this config flag is false the tap does nothing.
			if (settings.installation.getJSONObject("config").getBoolean("temp_water_editable")) {
				JSONObject values = settings.values;
				
				Intent intent = new Intent(this, CommandTemperatureActivity.class);
				intent.putExtra("paramsWater", values.getString("temp_water_params"));
				// REQUEST_COMMAND_TEMP is matched in onActivityResult; results OK and FAIL are the
				// only ones reported, so other results, such as a cancel, show nothing.
				this.startActivityForResult(intent, REQUEST_COMMAND_TEMP);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_COMMAND_TEMP) {
			if (resultCode == OK) {
				showAlert(Locale.get("app_head_success"), Locale.get("app_msg_water_temp_success"));
			} else if (resultCode == FAIL) {
				showAlert(Locale.get("app_head_error"), Locale.get("app_msg_command_error"));
			}
		}
	}	
	
	
}
