/*
 * Shows a remote navigation display full screen. It first sends a "display" command to the server,
 * then polls the installation/display endpoint and shows each returned Base64 image in an
 * ImageView. Two Handler loops run side by side: the image poll through fetchDisplay and the
 * command refresh through sendDisplayCommand. Each loop reschedules itself from its request
 * callbacks only while the foreground flag is set; pausing or stopping clears that flag and
 * removes pending runnables. Key buttons forward their view tag as a "key" command when the
 * installation's config allows editing.
 */
package at.zaltano.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import net.iharder.Base64;

import org.json.JSONObject;

public class NavigatorActivity extends Base {

	/**
	 * Set while an image request is in flight, so a poll that fires before the previous reply
	 * arrives sends nothing; both callbacks clear it.
	 */
	Boolean running = false;
	/**
	 * Becomes true after an image response and false after a failed image request; onResume
	 * restarts both loops only when it is true.
	 */
	Boolean startFetching = false;
	/**
	 * Lets only the first successful display command start the image poll; later command replies
	 * just reschedule the command.
	 */
	Boolean start = false;
	/**
	 * Cleared in onPause and onStop; request callbacks check it, so a reply arriving in the
	 * background schedules nothing.
	 */
	Boolean foreground = true;
	/**
	 * Makes the button sizing in onWindowFocusChanged run only on the first focus change.
	 */
	Boolean first = true;

	private Handler handler = new Handler();
	private Runnable fetchDisplay = new Runnable() {
		@Override
		public void run() {
			loadDisplay();
		}
	};
	
	private Handler displayCommandHandler = new Handler();
	private Runnable sendDisplayCommand = new Runnable() {
		@Override
		public void run() {
			initDisplay();
		}
	};
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.navigator);
        super.onCreate(savedInstanceState);
        
        try {
        	// A missing config object or key throws into the catch, which hides the controls just
        	// as a false flag does.
        	if (settings.installation.getJSONObject("config").getBoolean("navdisplay_editable"))
        		findViewById(R.id.controls).setVisibility(View.VISIBLE);
        	else
        		findViewById(R.id.controls).setVisibility(View.INVISIBLE);
        } catch (Exception e) {
        	findViewById(R.id.controls).setVisibility(View.INVISIBLE);
        }
        
        // On wide screens limit the control panel to 400dp and show its background
        View container = findViewById(R.id.nav_control_container);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)container.getLayoutParams();
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The width is taken in dp. For example, 1080 px at density 2 gives 540 dp, which is above
        // 500, so the container becomes 400 dp (800 px) and the logo 800 * 0.3375 = 270 px high.
        if ((metrics.widthPixels / metrics.density) > 500) {
        	int width = (int)(400 * getResources().getDisplayMetrics().density);
        	params.width = width;
        	container.setLayoutParams(params);
        	ImageView logo = (ImageView)findViewById(R.id.nav_control_bg);
        	RelativeLayout.LayoutParams logoParams = (RelativeLayout.LayoutParams)logo.getLayoutParams();
        	logoParams.height = (int)(params.width * 0.3375);
        	logo.setLayoutParams(logoParams);
        	logo.setVisibility(View.VISIBLE);
        }
        
        // Starts the command loop; the image poll is started later, from its first successful
        // reply.
        initDisplay();
	}
	
	@Override
	public void onWindowFocusChanged (boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Button widths are still zero in onCreate because layout has not run yet; by the first
		// focus change the views are measured, so sizing happens here.
		if (first) {
			updateButtons((ViewGroup)findViewById(R.id.buttons));
			first = false;
		}
	}
	
	// Makes every button square by setting its height to its measured width
	public void updateButtons(ViewGroup parent) {
		for (int i = 0; i < parent.getChildCount(); i++) {
			View view = parent.getChildAt(i);
			if (view instanceof Button) {
				// Every Button is expected to sit in a LinearLayout, since the params are cast to
				// that type.
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)view.getLayoutParams();
		        params.height = view.getWidth();
		        view.setLayoutParams(params);
			} else if (view instanceof ViewGroup) {
				// Nested groups are walked recursively, so buttons at any depth under the buttons
				// view are sized.
				updateButtons((ViewGroup)view);
			}
		}
	}
	
	/**
	 * This sends the "display" command, then starts the 500ms image poll once and re-sends itself
	 * every 100 seconds, or after 500ms when it failed, while in the foreground.
	 */
	public void initDisplay() {
		try {
        	log("init display " + settings.installation.getString("id"));
        	ANXHTTPRequest init_request = new ANXHTTPRequest();
        	init_request.setUrl(apiurl + "installation/command");
	  		init_request.addPostValue("installation", settings.installation.getString("id"));
	  		init_request.addPostValue("command", "display");
	  		init_request.setListener(new ANXHTTPRequestListener() {
		  		@Override
				public void onANXHTTPRequestFinished(String response, int statusCode) {
		  			finishLoading();
		  			log("request init display finished " + statusCode);
		  			try {
		  				// A reply that is not valid JSON throws here, before any scheduling, so
		  				// neither loop is scheduled by this call.
		  				result = new JSONObject(response);
		  				
		  				if (foreground) {
			  				if (!start) {
			  					start = true;
			  					handler.postDelayed(fetchDisplay, 500);
			  				}
			  				// The display command is re-sent every 100 seconds; a failed request
			  				// sends it again after 500ms.
			  				displayCommandHandler.postDelayed(sendDisplayCommand, 100000);
		  				}
		  			} catch (Exception e) {
		  				log("display error");
		  				e.printStackTrace();
		  			}
				}
				
				@Override
				public void onANXHTTPRequestFailed(int statusCode) {
					finishLoading();
					log("request init display failed " + statusCode);
					if (foreground) {
						displayCommandHandler.postDelayed(sendDisplayCommand, 500);
					}
				}
	  		});
  			init_request.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void loadDisplay() {
		try {
			// Calls made while a request is pending return without doing anything.
			if (!running) {
				running = true;
	        	log("load display");
	        	ANXHTTPRequest request = new ANXHTTPRequest();
	        	request.setUrl(apiurl + "installation/display");
		   		request.addPostValue("base64", "true");
		   		request.addPostValue("installation", settings.installation.getString("id"));
		   		request.setListener(new ANXHTTPRequestListener() {
			  		@Override
					public void onANXHTTPRequestFinished(String response, int statusCode) {
			  			running = false;
			  			log("request display finished " + statusCode + " " + response);
			  			try {
			  				result = new JSONObject(response);
			  				// A reply without a display key leaves the current image on screen.
			  				if (result.has("display")) {
				  				byte[] decodedString = Base64.decode(result.getString("display"));
				  				// decodeByteArray returns null for bytes it cannot decode, and a
				  				// null bitmap clears the ImageView.
				  				Bitmap bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
			  					((ImageView)findViewById(R.id.navigator)).setImageBitmap(bitmap);
			  				}
			  			} catch (Exception e) {
			  				log("display load error");
			  				e.printStackTrace();
			  			}
						// This is set even when parsing or decoding failed, since the request
						// itself completed. The next poll is scheduled 500 ms after each reply, so
						// the interval is counted from the reply, not at a fixed rate.
						startFetching = true;
			    		if (foreground) {
			    		 	handler.postDelayed(fetchDisplay, 500);
			    		}
					}
					
					@Override
					public void onANXHTTPRequestFailed(int statusCode) {
						finishLoading();
						running = false;
						// Cleared so a later onResume does not restart the loops; while in the
						// foreground the poll still retries after 500 ms.
						startFetching = false;
						if (foreground) {
			    			handler.postDelayed(fetchDisplay, 500);
			    		}
						log("request display failed " + statusCode);
					}
			  	});
		    	request.start();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void control(View view) {
		try {
			// Keys are sent only when editing is allowed; a missing config throws and is
			// swallowed, so nothing is sent.
			if (settings.installation.getJSONObject("config").getBoolean("navdisplay_editable")) {
		    	// The pressed view's tag is the key value sent to the server.
		    	String key = view.getTag().toString();
		    	ANXHTTPRequest key_request = new ANXHTTPRequest();
		    	key_request.setUrl(apiurl + "installation/command");
		  		key_request.addPostValue("installation", settings.installation.getString("id"));
		  		key_request.addPostValue("command", "key");
		  		key_request.addPostValue("value", key);
		  		log("key: " + key);
		  		key_request.setListener(new ANXHTTPRequestListener() {
			  		@Override
					public void onANXHTTPRequestFinished(String response, int statusCode) {
			  			log("request key finished " + statusCode);
					}
					
					@Override
					public void onANXHTTPRequestFailed(int statusCode) {
						log("request key failed " + statusCode);
					}
			  	});
		    	key_request.start();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onPause() {
	    super.onPause();
	    // onPause and onStop do the same work, so either one alone stops both loops.
	    foreground = false;
    	handler.removeCallbacks(fetchDisplay);
    	displayCommandHandler.removeCallbacks(sendDisplayCommand);
	}

	@Override
	public void onStop() {
	    super.onStop();
	    foreground = false;
    	handler.removeCallbacks(fetchDisplay);
    	displayCommandHandler.removeCallbacks(sendDisplayCommand);
	}
	
	@Override
	public void onResume() {
	    super.onResume();
	    foreground = true;
	    // The command is re-sent 100 seconds after resuming, not at once.
	    if (startFetching) {
	    	handler.postDelayed(fetchDisplay, 500);
		    displayCommandHandler.postDelayed(sendDisplayCommand, 100000);
	    }
	}
}
