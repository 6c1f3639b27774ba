/*
 * Lists the installations found on the local network, held in settings.localInstallations, as one
 * tappable row each and lets the user pick one. onCreate builds the rows once through updateList.
 * Each row's label carries its array index as a tag, and selectItem reads that tag back to copy
 * the installation into settings.installation, save it and open the next activity. When started
 * with the "offline" extra, the screen also shows an error alert after the list is built.
 */
package at.zaltano.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.json.JSONObject;

public class LocalInstallationListActivity extends Base {

    LinearLayout list;

    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.localinstallationlist);

        super.onCreate(savedInstanceState);

        list = (LinearLayout) findViewById(R.id.list);
        updateList();
        if(getIntent().getBooleanExtra("offline", false)) {
            showAlert(Locale.get("app_head_error"), Locale.get("app_msg_went_offline"));
        }
    }

    public void updateList() {
        // Any failure, such as an entry without "name", stops the loop, and the rows already added
        // stay visible.
        try {
            list.removeAllViews();
            LayoutInflater li = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LayoutParams layoutParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT); 

            // With no installations a single placeholder row is shown, and its tag of -1 makes
            // selectItem ignore taps on it.
            if(settings.localInstallations.length() == 0) {
                LinearLayout view = (LinearLayout)li.inflate(R.layout.listelement, null);
                view.findViewById(R.id.label).setTag(-1);
                TextView tv = (TextView)view.findViewById(R.id.label);
                tv.setText(Locale.get("app_no_installations"));
                list.addView(view, layoutParams);
            } else {
                for (int i = 0; i < settings.localInstallations.length(); i++) {
                    JSONObject installation = settings.localInstallations.getJSONObject(i);

                    log(installation);

                    RelativeLayout view = (RelativeLayout)li.inflate(R.layout.listelement_installations, null);

                    TextView tv = (TextView)view.findViewById(R.id.label);
                    tv.setText(installation.getString("name"));

                    ImageView iv = (ImageView)view.findViewById(R.id.image);
                    iv.setImageResource(R.drawable.online);

                    // The tag is the row's index into localInstallations; for example, the third
                    // row gets 2.
                    view.findViewById(R.id.label).setTag(i);

                    // Only the last row hides its divider, so the list ends without a trailing
                    // line.
                    if(i == settings.localInstallations.length() - 1) {
                        view.findViewById(R.id.div).setVisibility(View.GONE);
                    }

                    list.addView(view, layoutParams);
                }
            }
        } catch (Exception e) {
            log("error");
            e.printStackTrace();
        }
    }


    public void selectItem(View v) {
        try {
            int i = (Integer)v.getTag();

            // Negative tags come only from the placeholder row, so tapping it does nothing.
            if(i >= 0) {
                settings.installation = settings.localInstallations.getJSONObject(i);
                settings.save();
                startActivity(new Intent(this, NavProActivity.class));
            }
        } catch (Exception e) {
        }
    }
}
