/*
 * Builds one row per entry of the selected installation's config "graphs" array and opens
 * DiagramActivity for a tapped row. Each label carries its array index as tag. selectItem uses
 * that tag to look the graph up again and passes its name and label as extras.
 */
package at.zaltano.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

public class DiagramListActivity extends Base {
	
	LinearLayout list;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		this.setContentView(R.layout.diagramlist);
        super.onCreate(savedInstanceState);
        list = (LinearLayout)findViewById(R.id.list);
        
        try {
        	LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        	LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        	
        	// The array is looked up from settings on every pass; any JSON error ends the loop,
        	// keeps the rows already added and is swallowed by the empty catch.
        	for (int i=0; i<settings.installation.getJSONObject("config").getJSONArray("graphs").length(); i++) {
    			JSONObject graph = settings.installation.getJSONObject("config").getJSONArray("graphs").getJSONObject(i);
    			LinearLayout row_list = (LinearLayout) inflater.inflate(R.layout.listelement, null);
    			((TextView)row_list.findViewById(R.id.label)).setText(graph.getString("label"));
    			((TextView)row_list.findViewById(R.id.label)).setTag(i);
    			
    			// Only the last row hides its divider.
    			if (i==settings.installation.getJSONObject("config").getJSONArray("graphs").length()-1) {
    				row_list.findViewById(R.id.div).setVisibility(View.GONE);
    			}
    			
    			list.addView(row_list, lp);
    			log(graph);
        	}
        	
        	
        	
        } catch (Exception e) {
        	
        }
    }
	
	
	public void selectItem (View view) {
		try {
			// The tag is the index set in onCreate; a view without an Integer tag, or a bad index,
			// throws and the tap is ignored.
			int key = (Integer)view.getTag();
			
			JSONObject graph = settings.installation.getJSONObject("config").getJSONArray("graphs").getJSONObject(key);
			Intent intent = new Intent(this, DiagramActivity.class);
			intent.putExtra("graphName", graph.getString("name"));
			intent.putExtra("graphLabel", graph.getString("label"));
			
			startActivity(intent);
			
			
		} catch (Exception e) {
			
		}
		
	}

	
}
