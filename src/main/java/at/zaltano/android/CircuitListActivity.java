/*
 * Builds one row per configured circuit and opens CircuitActivity for the tapped row. Each row's
 * label view carries the circuit's array position as its tag, and selectItem reads that tag back
 * to find the circuit. The tag -1 marks the single placeholder row shown when no circuits are
 * configured.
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

public class CircuitListActivity extends Base {
    LinearLayout list;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.circuitlist);

        super.onCreate(savedInstanceState);

        log("circuitlist");

        list = findViewById(R.id.list);

        try {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout.LayoutParams params= new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            // When the config has no circuits, a single message row is shown, tagged -1 so that
            // selectItem ignores taps on it.
            if (settings.installation.getJSONObject("config").getJSONArray("circuits").length() == 0) {
                LinearLayout item = (LinearLayout) inflater.inflate(R.layout.listelement, null);
                item.findViewById(R.id.label).setTag(-1);

                ((TextView)item.findViewById(R.id.label)).setText(Locale.get("app_no_circuits"));

                list.addView(item, params);
            } else {
                for (int i = 0; i < settings.installation.getJSONObject("config").getJSONArray("circuits").length(); i++) {
                    JSONObject circuit = settings.installation.getJSONObject("config").getJSONArray("circuits").getJSONObject(i);

                    LinearLayout item = (LinearLayout) inflater.inflate(R.layout.listelement, null);

                    // Circuit ids become letters by adding 65, the character code of 'A': id 0
                    // shows "A" and id 2 shows "C". A blank name gives "circuit C", otherwise the
                    // label is "name (short C)".
                    if (circuit.getString("name").equals("")) {
                        ((TextView)item.findViewById(R.id.label)).setText(Locale.get("app_circuit") + " " + (char)(circuit.getInt("id") + 65));
                    } else {
                        ((TextView)item.findViewById(R.id.label)).setText(circuit.getString("name") + " (" + Locale.get("app_circuit_short") + " " + (char)(circuit.getInt("id") + 65) + ")");
                    }

                    item.findViewById(R.id.label).setTag(i);

                    // Only the last row hides its divider.
                    if (i == settings.installation.getJSONObject("config").getJSONArray("circuits").length() - 1) {
                        item.findViewById(R.id.div).setVisibility(View.GONE);
                    }

                    list.addView(item, params);

                    log(circuit);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void selectItem(View v) {
        try {
            // The tag holds the Integer set in onCreate and is unboxed here.
            int i = (int)v.getTag();

            if (i >= 0) {
                JSONObject circuit = settings.installation.getJSONObject("config").getJSONArray("circuits").getJSONObject(i);

                int id = circuit.getInt("id");

                // The name passed on is the letter unless a name is configured, e.g. id 1 with a
                // blank name gives "B"; CircuitActivity puts it into its title.
                String circuitname = (char)(id + 65) + "";

                if (!circuit.getString("name").equals("")) {
                    circuitname = circuit.getString("name");
                }

                Intent intent = new Intent(this, CircuitActivity.class);
                // Both values are passed because CircuitActivity looks up the arrays by position
                // but sends the id with its commands.
                intent.putExtra("circuit", id);
                intent.putExtra("circuitpos", i);
                intent.putExtra("circuitname", circuitname);
                startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
