/*
 * Lists the choices passed in as a JSON array string, each with a name, an icon and a key. Tapping
 * a choice posts its key to the server as the value of the passed command, together with the
 * installation id and the circuit. Once the request completes, the activity finishes with
 * Constants.OK or Constants.FAIL, which the caller receives in onActivityResult.
 */
package at.zaltano.android;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommandSelectionActivity extends Base {
    LinearLayout list;
    /**
     * The parsed array is kept so that selectItem can find the tapped choice's key by row
     * position.
     */
    JSONArray values;
    String command;
    int circuit;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.commandlist);

        list = findViewById(R.id.list);

        try {
            values = new JSONArray(getIntent().getStringExtra("values"));
            command = getIntent().getStringExtra("command");
            // The circuit is -1 when no extra is passed, and it is still posted as "-1".
            circuit = getIntent().getIntExtra("circuit", -1);

            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout.LayoutParams params= new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            for (int i = 0; i < values.length(); i++) {
                JSONObject value = values.getJSONObject(i);

                ViewGroup item = (ViewGroup) inflater.inflate(R.layout.listimageelement, null);

                ((TextView)item.findViewById(R.id.label)).setText(value.getString("name"));

                // The row position is stored as the tag, and selectItem reads it back.
                item.findViewById(R.id.label).setTag(i);

                // The icon string names a drawable; it resolves to 0 if no drawable has that name.
                int imageId = getResources().getIdentifier("drawable/" + value.getString("icon"), null, getPackageName());
                ((ImageView)item.findViewById(R.id.image)).setImageResource(imageId);

                if (i == values.length() - 1) {
                    item.findViewById(R.id.div).setVisibility(View.GONE);
                }

                list.addView(item, params);

                log(value);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void selectItem(View v) {
        try {
            // Loading starts before the request, and both listener callbacks end with
            // finishLoading and finish.
            startLoading();

            final int i = (int)v.getTag();
            JSONObject value = values.getJSONObject(i);

            ANXHTTPRequest request = new ANXHTTPRequest();
            request.setUrl(Constants.apiurl + "installation/command");
            request.addPostValue("installation", settings.installation.getString("id"));
            request.addPostValue("command", command);
            request.addPostValue("value", value.getString("key"));
            // The int is posted as text, e.g. circuit 2 is sent as "2".
            request.addPostValue("circuit", circuit + "");

            log("installation: " + settings.installation.getString("id"));
            log("command: " + command);
            log("value: " + value.getString("key"));
            log("circuit: " + circuit);

            request.setListener(new ANXHTTPRequestListener() {
                @Override
                public void onANXHTTPRequestFailed(int id) {
                    finishLoading();
                    log("request cmd failed " + id);
                    setResult(Constants.FAIL);
                    finish();
                }

                @Override
                public void onANXHTTPRequestFinished(String responseData, int responseCode) {
                    finishLoading();
                    log("request cmd finished " + responseCode + " " + responseData);
                    // Any finished response counts as OK whatever its responseCode; only the
                    // failure callback produces FAIL.
                    setResult(Constants.OK);
                    finish();
                }
            });

            request.start();
        } catch (Exception e) {}
    }
}
