/*
 * Lists the user's installations and sends a tap to the screen that matches each installation's
 * type. updateList rebuilds the rows from settings.installations. reload fetches the list again,
 * saves it and rebuilds it; a Timer started in onResume triggers reload every 10 seconds through
 * reloadHandler until onPause cancels it. onCreate opens an installation directly when the intent
 * carries its heatpump id, and shows an offline alert when asked. Label taps go through
 * selectItemWithKey; navigator icon taps lead to MenuActivity when the installation is online.
 */
package at.zaltano.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class InstallationListActivity extends Base {

	LinearLayout list;
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
 		
		this.setContentView(R.layout.installationlist);
        super.onCreate(savedInstanceState);
        list = (LinearLayout)findViewById(R.id.list);
        
        updateList();
        
        Boolean offline = getIntent().getBooleanExtra("offline", false);
        
        if (offline) {
        	showAlert(Locale.get("app_head_error"), Locale.get("app_msg_went_offline"));
        }
        
        // With no extra the default -1 is compared against each id; the first installation whose
        // id matches is opened as if its label had been tapped.
        int heatpump_id = getIntent().getIntExtra(EXTRA_HEATPUMP_ID, -1);
        try {
        	for (int i=0; i<settings.installations.length(); i++) {
    			JSONObject installation = settings.installations.getJSONObject(i);
    			if (installation.getInt("id")==heatpump_id) {
    				this.selectItemWithKey(i);
    				break;
    			}
        	}
        } catch (Exception e) {}
        

    }

	 @Override
 public void onPause() {
   super.onPause();
   // Both are cancelled and nulled so onResume builds fresh ones, since a cancelled Timer cannot
   // schedule again.
   timer.cancel();
   task.cancel();
   timer = null;
   task = null;
 }
	 
	 @Override
 public void onResume() {
 super.onResume();
 // The Timer runs on its own thread, so the task only sends a message; reloadHandler, made with
 // the activity, calls reload on its looper.
 task = new TimerTask() {
         public void run() {
                 // Push update message to Handler
                 reloadHandler.sendEmptyMessage(200); // Just a fixed value...
         }
 };
 timer = new Timer();
 // First reload after 10 s, then one every 10 s.
 timer.schedule(task, 10*1000, 10*1000);
}	

    public void updateList () {
    	try {
        	// Old rows are removed first, so each call, including every timed reload, rebuilds the
        	// whole list.
        	list.removeAllViews();
        	LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        	LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        	
        	if (settings.installations.length()==0) {
    			LinearLayout row_list = (LinearLayout) inflater.inflate(R.layout.listelement, null);
    			// The placeholder's tag -1 makes selectItem and selectNavigator ignore taps on it.
    			row_list.findViewById(R.id.label).setTag(-1);
    			((TextView)row_list.findViewById(R.id.label)).setText(Locale.get("app_no_installations"));
    			list.addView(row_list, lp);
    			
        	} else {
        	
	        	for (int i=0; i<settings.installations.length(); i++) {
	    			log("installation");
	        		JSONObject installation = settings.installations.getJSONObject(i);
	    			log(installation);
	    			RelativeLayout row_list = (RelativeLayout) inflater.inflate(R.layout.listelement_installations_navpro, null);
	    			
	    			((TextView)row_list.findViewById(R.id.label)).setText(installation.getString("name"));
	    			
	    			// 10 and 5 dp converted to pixels and truncated: density 1.5 gives 15 and 7.
	    			int padding = (int)(10 * getApplicationContext().getResources().getDisplayMetrics().density);
	        		int padding_small = (int)(5 * getApplicationContext().getResources().getDisplayMetrics().density);
	    			// nav20 is checked before navpro, so an installation with both flags set gets
	    			// the nav20 layout; each branch takes its status icon from its own online key.
	    			if (installation.getInt("nav20")==1) {
	    				((TextView)row_list.findViewById(R.id.navpro)).setVisibility(View.VISIBLE);
	    				((ImageView)row_list.findViewById(R.id.navigator)).setVisibility(View.INVISIBLE);
	    				row_list.findViewById(R.id.navigator_divider).setVisibility(View.GONE);
	    				if (installation.getInt("nav20_online")==0) {
	    					((ImageView)row_list.findViewById(R.id.image)).setImageResource(R.drawable.offline);
	    				} else {
	    					((ImageView)row_list.findViewById(R.id.image)).setImageResource(R.drawable.online);
	    				}
	    				
	    				((TextView)row_list.findViewById(R.id.label)).setPadding(0, padding_small, 0, padding_small);
	    			} else if (installation.getInt("navpro")==1) {
	    				((TextView)row_list.findViewById(R.id.navpro)).setVisibility(View.VISIBLE);
	    				((ImageView)row_list.findViewById(R.id.navigator)).setVisibility(View.VISIBLE);
	    				row_list.findViewById(R.id.navigator_divider).setVisibility(View.VISIBLE);
	    				if (installation.getInt("navpro_online")==0) {
	    					((ImageView)row_list.findViewById(R.id.image)).setImageResource(R.drawable.offline);
	    				} else {
	    					((ImageView)row_list.findViewById(R.id.image)).setImageResource(R.drawable.online);
	    				}
	    				
	    				// In the navpro layout the navigator icon follows the plain "online" flag,
	    				// separate from the navpro status icon; alpha 100 of 255 dims it when
	    				// offline.
	    				if (installation.getInt("online")==0) {
	    					((ImageView)row_list.findViewById(R.id.navigator)).setEnabled(false);
	    					((ImageView)row_list.findViewById(R.id.navigator)).setAlpha(100);
	    				} else {
	    					((ImageView)row_list.findViewById(R.id.navigator)).setEnabled(true);
	    					((ImageView)row_list.findViewById(R.id.navigator)).setAlpha(255);
	    				}
	    				
	    				((TextView)row_list.findViewById(R.id.label)).setPadding(0, padding_small, 0, padding_small);
	    			} else {
	    				((TextView)row_list.findViewById(R.id.navpro)).setVisibility(View.GONE);
	    				((ImageView)row_list.findViewById(R.id.navigator)).setVisibility(View.GONE);
	    				row_list.findViewById(R.id.navigator_divider).setVisibility(View.GONE);
	    				if (installation.getInt("online")==0) {
	    					((ImageView)row_list.findViewById(R.id.image)).setImageResource(R.drawable.offline);
	    				} else {
	    					((ImageView)row_list.findViewById(R.id.image)).setImageResource(R.drawable.online);
	    				}
	    				
	    				((TextView)row_list.findViewById(R.id.label)).setPadding(0, padding, 0, padding);
	    			}
	    			
	    			((TextView)row_list.findViewById(R.id.label)).setTag(i);
	    			((ImageView)row_list.findViewById(R.id.navigator)).setTag(i);
	    			
	    			if (i==settings.installations.length()-1) {
	    				row_list.findViewById(R.id.div).setVisibility(View.GONE);
	    			}
	    			
	    			list.addView(row_list, lp);
	        		
	    			
	        	}
        	}
    	} catch (Exception e) {
    		log("error");
    		e.printStackTrace();
    	}
    }

	
public void reload (View view) {
	log("reload");
	ANXHTTPRequest request = new ANXHTTPRequest();
	request.setUrl(apiurl + "user/list");
	request.setListener(new ANXHTTPRequestListener() {
	
		@Override
		public void onANXHTTPRequestFinished(String result, int code) {
			log("request login finished "+code+" "+result);
			
			try {
				InstallationListActivity.this.result = new JSONObject(result);				
				// A reply with an "error" key leaves the stored list and the rows unchanged, as
				// does a failed request, so a failed timed reload keeps the old list.
				if (!InstallationListActivity.this.result.has("error")) {
					
					
					// The shared list is replaced and saved before the rows are redrawn from it.
					InstallationListActivity.this.settings.installations = InstallationListActivity.this.result.getJSONArray("installations");
					InstallationListActivity.this.settings.save();
					
					InstallationListActivity.this.updateList();
					
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		@Override
		public void onANXHTTPRequestFailed(int code) {
			
		}
	});
	request.start();
}

public void selectNavigator (View view) {
try {
		
		int key = (Integer)view.getTag();       
		// Negative keys come only from the empty-list placeholder and are ignored.
		if (key>=0) {
			log("key: "+key);
    		settings.installation = settings.installations.getJSONObject(key);
			log("installation: "+settings.installation);
    		
    		// An offline installation still becomes settings.installation, but settings are saved
    		// only on the online path.
    		if (settings.installation.getInt("online")==0) {
    			showAlert(Locale.get("app_head_error"), Locale.get("app_msg_offline"));
    		} else {					
    			settings.save();
    			
    			System.out.println("code change run");
    			
            	Intent intent = new Intent(this, MenuActivity.class);
            	this.startActivity(intent);
    		}
    		
		}
		
	} catch (Exception e) {}
	
}

public void selectItem (View view) {
	try {
		int key = (Integer)view.getTag();
		if (key>=0) {
			selectItemWithKey(key);
				
		}
		
	} catch (Exception e) {}
	
}

/**
 * Throws on a bad index or a missing key; callers ignore the exception, so the tap does nothing.
 */
private void selectItemWithKey(int key) throws Exception {
    settings.installation = settings.installations.getJSONObject(key);
	
	if (settings.installation.getInt("nav20")==1) {
		if (settings.installation.getInt("nav20_online")==0) {
			showAlert(Locale.get("app_head_error"), Locale.get("app_msg_offline"));
		} else {					
			settings.save();
			
			Intent intent = new Intent(this, NavProActivity.class);
			// The portal address is passed under EXTRA_URL, whose value is the package name.
			intent.putExtra(EXTRA_URL, "https://nav20.heatportal.example/");
			this.startActivity(intent);
		}
	} else if (settings.installation.getInt("navpro")==1) {
		if (settings.installation.getInt("navpro_online")==0) {
			showAlert(Locale.get("app_head_error"), Locale.get("app_msg_offline"));
		} else {					
			settings.save();
			
			Intent intent = new Intent(this, NavProActivity.class);
			intent.putExtra(EXTRA_URL, "https://navpro.heatportal.example/");
			this.startActivity(intent);
		}
	} else {
	
		// Installations with neither flag set need the plain "online" flag and open MenuActivity.
		if (settings.installation.getInt("online")==0) {
			showAlert(Locale.get("app_head_error"), Locale.get("app_msg_offline"));
		} else {					
			settings.save();
					            	
        	Intent intent = new Intent(this, MenuActivity.class);
        	this.startActivity(intent);
		}
	}

}

/**
 * Both are null from onPause until the next onResume.
 */
Timer timer; 
TimerTask task; 
private Handler reloadHandler = new Handler() { 
        public void handleMessage(Message msg) { 
        	reload(null);
        } 
}; 
	
}
