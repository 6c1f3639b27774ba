/*
 * Shows one server-rendered chart for a named graph in four period variants, and switching between
 * them needs no new request. The first window focus triggers loadGraph, which sizes the request
 * from the ImageView's measured size in density-independent units. It then decodes four Base64
 * images from the JSON reply and shows the one matching period. After a success a one-minute
 * refresh is posted on handler, and fetchGraph calls loadGraph, which posts the next refresh on
 * each success. A failure, onPause or onStop ends the cycle, and onResume restarts it.
 */
package at.zaltano.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import net.iharder.Base64;

import org.json.JSONObject;

public class DiagramActivity extends Base {

	ImageView diagram;
	/**
	 * One bitmap per period, all replaced by each successful load; they stay null until the first
	 * load, so periodChanged before then shows no image.
	 */
	Bitmap hours, day, days, week;
	/**
	 * Guards onWindowFocusChanged so the initial load runs once per activity instance, not on
	 * every regained focus.
	 */
	Boolean first = true;
	/**
	 * Key of the shown bitmap; periodChanged only reacts to "hours", "day", "days" and "week", the
	 * four values selectPeriod assigns.
	 */
	String period = "hours";
	
	String graphName;
	
	/**
	 * Set only after a load succeeds and cleared by a failed one; onResume reads it to decide
	 * whether to restart the refresh cycle.
	 */
	Boolean startFetching = false;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.diagram);
        diagram = (ImageView)this.findViewById(R.id.diagram);
        
        graphName = getIntent().getStringExtra("graphName");
        
        ((TextView)this.findViewById(R.id.graph_label)).setText(getIntent().getStringExtra("graphLabel"));
    }
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Loading waits for window focus because the view's width and height are still 0 in
		// onCreate, before layout has run.
		if (first) {
			log(diagram.getWidth() + " " + diagram.getHeight());
			startLoading();
			loadGraph();
			first = false;
		}
	}
	
	public void loadGraph () {
		try {
			// Pixel size divided by density, truncated: a 720 px wide view at density 2.0 asks the
			// server for a chart 360 wide.
			int width = (int)(diagram.getWidth()/this.getResources().getDisplayMetrics().density);
			int height = (int)(diagram.getHeight()/this.getResources().getDisplayMetrics().density);
			ANXHTTPRequest request = new ANXHTTPRequest();
			request.setUrl(apiurl + "chart/graph");
			request.addPostValue("installation", settings.installation.getString("id"));
			request.addPostValue("graph", graphName);
			request.addPostValue("width", width + "");
			request.addPostValue("height", height + "");
			log("density: "+this.getResources().getDisplayMetrics().density);
			request.setListener(new ANXHTTPRequestListener() {
			
				@Override
				public void onANXHTTPRequestFinished(String result, int code) {
					finishLoading();
					log("request graph finished "+code);
					try {
						byte[] b;
						
						// Any missing key or undecodable string throws into the catch below;
						// bitmaps decoded before the throw keep their new values, and no further
						// refresh is scheduled.
						DiagramActivity.this.result = new JSONObject(result);
						
						b = Base64.decode(DiagramActivity.this.result.getString("hours").getBytes());
						hours = BitmapFactory.decodeByteArray(b, 0, b.length);
						
						b = Base64.decode(DiagramActivity.this.result.getString("day").getBytes());
						day = BitmapFactory.decodeByteArray(b, 0, b.length);
						
						b = Base64.decode(DiagramActivity.this.result.getString("days").getBytes());
						days = BitmapFactory.decodeByteArray(b, 0, b.length);
						
						b = Base64.decode(DiagramActivity.this.result.getString("week").getBytes());
						week = BitmapFactory.decodeByteArray(b, 0, b.length);
						
						periodChanged();
						
						startFetching = true;
						// Posting here chains the refresh: each successful load schedules the next
						// one 60 000 ms later.
						handler.postDelayed(fetchGraph, 1000*60);
						
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				@Override
				public void onANXHTTPRequestFailed(int code) {
					finishLoading();
					log("request graph failed "+code);
					// No refresh is posted on failure, and with the flag false onResume won't
					// restart one.
					startFetching = false;
				
				}
			});
			request.start();		
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	public void selectPeriod(View view) {
		// Index order matches the switch below: 0 week, 1 days, 2 day, 3 hours; any other index
		// falls back to hours.
		CharSequence[] items = {"1W", "3T", "1T", "3H"};
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setItems(items, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		    	switch (item) {
				case 0:
					period = "week";
					break;
				case 1:
					period = "days";
					break;
				case 2:
					period = "day";
					break;
				case 3:
					period = "hours";
					break;
				default:
					period = "hours";
					break;
				}
		    	periodChanged();
		    }
		});
		builder.create().show();	
	}
	
	  @Override
	  public void onPause() {
	    super.onPause();
	    // Pending refreshes are dropped while the activity is not visible; a request already in
	    // flight still finishes and can post a new one.
	    handler.removeCallbacks(fetchGraph);

	  }
	  
		@Override
	  public void onStop() {
	  super.onStop();
	  handler.removeCallbacks(fetchGraph);
	  }
	
	 @Override
	  public void onResume() {
	  super.onResume();
	  // Restarts the one-minute cycle only once a load has succeeded; before that the first load
	  // comes from onWindowFocusChanged. A refresh queued by a load that answered while paused is
	  // replaced, so one cycle runs.
	  handler.removeCallbacks(fetchGraph);
	  if (startFetching)
		  handler.postDelayed(fetchGraph, 1000*60);
	}
	 
	/**
	 * An unknown period value leaves both the image and the label unchanged.
	 */
	public void periodChanged () {
		if (period.equals("hours")) {
			diagram.setImageBitmap(hours);
			((TextView)this.findViewById(R.id.period_label)).setText("\u25B6"+" 3H");
		} else if (period.equals("day")) {
			diagram.setImageBitmap(day);
			((TextView)this.findViewById(R.id.period_label)).setText("\u25B6"+" 1T");
		} else if (period.equals("days")) {
			diagram.setImageBitmap(days);
			((TextView)this.findViewById(R.id.period_label)).setText("\u25B6"+" 3T");
		} else if (period.equals("week")) {
			diagram.setImageBitmap(week);
			((TextView)this.findViewById(R.id.period_label)).setText("\u25B6"+" 1W");
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)  {
	    // The menu key opens the same period picker; selectPeriod never reads its view, so null is
	    // passed, and the event still goes on to super.
	    if ((keyCode == KeyEvent.KEYCODE_MENU)) {
	        selectPeriod(null);
	    }
	    return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Created during field initialisation, so it binds to the looper of the thread that constructs
	 * the activity and runs fetchGraph there.
	 */
	private Handler handler = new Handler();

	private Runnable fetchGraph = new Runnable() {
       public void run() {
               loadGraph();
       }
	};
	
}
