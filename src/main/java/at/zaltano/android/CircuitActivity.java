/*
 * Shows one heating circuit's readings and opens editors for its set temperatures and its mode.
 * The circuit id and the circuit's position in the installation's circuit array arrive as intent
 * extras. The position indexes both the configuration array in settings.installation and the live
 * array in settings.values, while the id names the background and goes with each command. onCreate
 * fills labels and values once, and the two command screens report back through onActivityResult
 * with Constants.OK or Constants.FAIL.
 */
package at.zaltano.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;

public class CircuitActivity extends Base {
    /**
     * circuit is the circuit id sent with commands and circuitpos is the array index used for
     * lookups; both default to -1 when the extra is missing, and getJSONObject(-1) then throws, so
     * each lookup ends in its catch block.
     */
    int circuit, circuitpos;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.circuit);
        // Both extras are read before super.onCreate, so the fields already hold them while the
        // base class's onCreate runs.
        circuit = getIntent().getIntExtra("circuit", -1);
        circuitpos = getIntent().getIntExtra("circuitpos", -1);

        super.onCreate(savedInstanceState);

        try {
            // The title is the installation name, a dash and the circuit name chosen on the list
            // screen; if anything fails, the title is left as it was.
            setHeadTitle(settings.installation.getString("name") + " - " + getIntent().getStringExtra("circuitname"));
        } catch (Exception e) {}

        try {
            // The background key joins the installation id and the circuit id, e.g. installation
            // "7" and circuit 2 give "circuit-7-2"; without a readable installation id it falls
            // back to "circuit-2".
            backgroundName = "circuit-" + settings.installation.getString("id") + "-" + circuit;
        } catch (Exception e) {
            backgroundName = "circuit-" + circuit;
        }

        initBackground();

        updateLabels();
        updateValues();
    }

    /**
     * Replaces the "_num" placeholder in both label texts with the circuit's configured id, e.g.
     * "x_num" with id 1 becomes "x_1". initLocale runs afterwards on the rewritten text, even when
     * the replacement failed.
     */
    public void updateLabels() {
        try {
            JSONObject circuitConfig = settings.installation.getJSONObject("config").getJSONArray("circuits").getJSONObject(circuitpos);
            ((TextView)findViewById(R.id.temp_room_label)).setText(((TextView)findViewById(R.id.temp_room_label)).getText().toString().replace("_num", "_" + circuitConfig.getInt("id")));
            ((TextView)findViewById(R.id.temp_forerun_label)).setText(((TextView)findViewById(R.id.temp_forerun_label)).getText().toString().replace("_num", "_" + circuitConfig.getInt("id")));
        } catch (Exception e) {
            e.printStackTrace();
        }

        initLocale();
    }

    /**
     * Values and config are both read at circuitpos, so the two arrays must list the circuits in
     * the same order.
     */
    @Override
    public void updateValues() {
        log("updateValues circuit");

        try {
            JSONObject circuit = settings.values.getJSONArray("circuits").getJSONObject(circuitpos);

            JSONObject circuitConfig = settings.installation.getJSONObject("config").getJSONArray("circuits").getJSONObject(circuitpos);

            // With a room sensor, both the actual and the set room temperature are shown;
            // otherwise only the set value is shown. INVISIBLE keeps the space of the hidden
            // actual value in the layout.
            if (circuitConfig.getBoolean("temp_room")) {
                findViewById(R.id.temp_room_actual).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.temp_room_actual)).setText(Locale.get("app_actual") + ": " + circuit.getString("temp_room_actual"));
                ((TextView) findViewById(R.id.temp_room)).setText(Locale.get("app_set") + ": " + circuit.getString("temp_room"));
            } else {
                findViewById(R.id.temp_room_actual).setVisibility(View.INVISIBLE);
                ((TextView) findViewById(R.id.temp_room)).setText(Locale.get("app_set") + ": " + circuit.getString("temp_room"));
            }
            // The forerun field shows the measured value when the circuit is configured for it,
            // otherwise the set value.
            if (circuitConfig.getBoolean("temp_forerun")) {
                ((TextView) findViewById(R.id.temp_forerun)).setText(circuit.getString("temp_forerun_actual"));
            } else {
                ((TextView) findViewById(R.id.temp_forerun)).setText(circuit.getString("temp_forerun"));
            }

            // The humidity text is filled either way; only the visibility of its container depends
            // on the config flag.
            if (circuitConfig.getBoolean("sensor_hum")) {
                findViewById(R.id.sensor_hum_view).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.sensor_hum_view).setVisibility(View.INVISIBLE);
            }

            ((TextView) findViewById(R.id.sensor_hum)).setText(circuit.getString("sensor_hum"));

            // The mode and state strings name drawable resources; getIdentifier returns 0 when no
            // drawable has that name.
            int mode = getResources().getIdentifier("drawable/" + circuit.getString("mode"), null, getPackageName());
            int state = getResources().getIdentifier("drawable/" + circuit.getString("state"), null, getPackageName());

            ((ImageView) findViewById(R.id.img_mode)).setImageResource(mode);
            ((ImageView) findViewById(R.id.img_state)).setImageResource(state);


        } catch (Exception e) {
            // A missing key stops the remaining updates, and views already set keep their new
            // values.
            e.printStackTrace();
        }

    }

    /**
     * Opens the temperature editor only if the config marks the circuit editable. The eco and
     * normal parameter objects are passed as JSON strings, and the result comes back under
     * REQUEST_COMMAND_TEMP.
     */
    public void setTemperature(View v) {
        try {
            JSONObject config = settings.installation.getJSONObject("config").getJSONArray("circuits").getJSONObject(circuitpos);

            if (config.getBoolean("editable")) {

                JSONObject circuitValues = settings.values.getJSONArray("circuits").getJSONObject(circuitpos);

                Intent intent = new Intent(this, CommandTemperatureActivity.class);
                intent.putExtra("paramsEco", circuitValues.getString("temp_params_eco"));
                intent.putExtra("paramsNormal", circuitValues.getString("temp_params_normal"));
                intent.putExtra("circuit", circuit);
                startActivityForResult(intent, Constants.REQUEST_COMMAND_TEMP);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same editable check, then hands the mode choices from "circuit_mode_params" to the
     * generic selection screen, which sends command "circuit_mode" for this circuit id.
     */
    public void setMode(View v) {
        try {
            JSONObject config = settings.installation.getJSONObject("config").getJSONArray("circuits").getJSONObject(circuitpos);

            if (config.getBoolean("editable")) {
                Intent intent = new Intent(this, CommandSelectionActivity.class);
                intent.putExtra("values", settings.values.getJSONArray("circuit_mode_params").toString());
                intent.putExtra("command", "circuit_mode");
                intent.putExtra("circuit", circuit);
                startActivityForResult(intent, Constants.REQUEST_COMMAND);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The command screens return 200 or 500. Any other result code, such as the one set when
        // the user backs out, shows no alert.
        if (requestCode == Constants.REQUEST_COMMAND) {
            if (resultCode == Constants.OK) {
                showAlert(Locale.get("app_head_success"), Locale.get("app_msg_system_mode_success"));
            } else if (resultCode == Constants.FAIL) {
                showAlert(Locale.get("app_head_error"), Locale.get("app_msg_command_error"));
            }
        }
        if (requestCode == Constants.REQUEST_COMMAND_TEMP) {
            if (resultCode == Constants.OK) {
                showAlert(Locale.get("app_head_success"), Locale.get("app_msg_circuit_temp_success"));
            } else if (resultCode == Constants.FAIL) {
                showAlert(Locale.get("app_head_error"), Locale.get("app_msg_command_error"));
            }
        }
    }
}
