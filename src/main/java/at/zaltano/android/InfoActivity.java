/*
 * Main status screen for the selected installation: temperatures, heat sum, mode and state icons
 * and an error button, all read from settings.values. onCreate fills the values, then picks a
 * background named after the installation id, falling back to "info" when the id can't be read.
 * setMode opens a selection screen for the system mode, and onActivityResult reports its outcome.
 * showAlerts hands the errors array to AlertActivity as JSON text.
 */
package at.zaltano.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class InfoActivity extends Base {
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		this.setContentView(R.layout.info);
        super.onCreate(savedInstanceState);
        
        updateValues();
        
        try {
            // For installation id 42 the background name is "info_42".
            this.backgroundName = "info_"+settings.installation.getString("id");
		} catch (Exception e) {
			this.backgroundName = "info";
		}
		this.initBackground();


    }
    
    public void showAlerts (View view) {
    	try {
    		Intent intent = new Intent(this, AlertActivity.class);
    		// The array travels as its JSON text in a String extra; a missing "errors" key means
    		// no activity starts.
    		intent.putExtra("errors", this.settings.values.getJSONArray("errors").toString());
    		
    		this.startActivity(intent);
    		
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }
    
    public void setMode (View view) {
		try {

			// Without this config flag the tap does nothing.
			if (settings.installation.getJSONObject("config").getBoolean("system_editable")) {
				
				Intent intent = new Intent(this, CommandSelectionActivity.class);
				intent.putExtra("values", settings.values.getJSONArray("system_mode_params").toString());
				intent.putExtra("command", "system_mode");
				
				// REQUEST_COMMAND identifies the mode change in onActivityResult.
				this.startActivityForResult(intent, REQUEST_COMMAND);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		log(requestCode+" "+resultCode);
		if (requestCode == REQUEST_COMMAND) {
			if (resultCode == OK) {
				showAlert(Locale.get("app_head_success"), Locale.get("app_msg_system_mode_success"));
			} else if (resultCode == FAIL) {
				showAlert(Locale.get("app_head_error"), Locale.get("app_msg_command_error"));
			}
		}
	}
    
    @Override
    public void updateValues () {
		log("updateValues info");
        try {
        	((TextView)findViewById(R.id.temp_heat)).setText(settings.values.getString("temp_heat"));
        	((TextView)findViewById(R.id.temp_outside)).setText(settings.values.getString("temp_outside"));
        	((TextView)findViewById(R.id.sum_heat)).setText(settings.values.getString("sum_heat"));
        	
        	if (settings.installation.getJSONObject("config").getBoolean("temp_heat")) {
        		findViewById(R.id.temp_heat_view).setVisibility(View.VISIBLE);
        	} else {
        		findViewById(R.id.temp_heat_view).setVisibility(View.GONE);
        	}
        	// The heat sum row needs both the config flag and a non-empty value, so an empty
        	// string hides it.
        	if (settings.installation.getJSONObject("config").getBoolean("sum_heat") && !((TextView)findViewById(R.id.sum_heat)).getText().equals("")) {
        		findViewById(R.id.sum_heat_view).setVisibility(View.VISIBLE);
        	} else {
        		findViewById(R.id.sum_heat_view).setVisibility(View.GONE);
        	}
        	
        	
        	// The mode and state strings name drawable resources, for example a value "x" looks up
        	// drawable/x; getIdentifier returns 0 when no drawable has that name.
        	int mode = getResources().getIdentifier("drawable/"+settings.values.getString("mode"), null, getPackageName());
        	int state = getResources().getIdentifier("drawable/"+settings.values.getString("state"), null, getPackageName());
        	

        	((ImageView)findViewById(R.id.img_mode)).setImageResource(mode);
        	((ImageView)findViewById(R.id.img_state)).setImageResource(state);
        	
        	// INVISIBLE rather than GONE keeps the button's space, so the layout does not shift
        	// when errors appear or clear.
        	if (settings.values.getInt("error")==0) {
        		findViewById(R.id.btn_error).setVisibility(View.INVISIBLE);
        	} else {
        		findViewById(R.id.btn_error).setVisibility(View.VISIBLE);
        	}
        	
        } catch (Exception e) {
        	e.printStackTrace();
        }
	}	
	
	
}
