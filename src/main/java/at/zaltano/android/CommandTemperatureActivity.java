/*
 * Lets the user pick a set temperature with a slider and posts it as a command. Temperatures are
 * held as floats, but ranges are kept in whole tenths of a degree, so slider progress p maps to (p
 * + min) / 10. In circuit mode the radio group switches between the normal and eco ranges, each
 * keeping its own current value, and save sends both values. When a "paramsWater" extra is
 * present, only the normal fields are used and a single water command is sent.
 */
package at.zaltano.android;

import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import org.json.JSONObject;

public class CommandTemperatureActivity extends Base implements SeekBar.OnSeekBarChangeListener, RadioGroup.OnCheckedChangeListener{
    SeekBar slider;
    JSONObject paramsNormal, paramsEco;
    TextView nameLabel, valueLabel;
    RadioGroup mode;
    /**
     * The min and max values are tenths of a degree, e.g. a max of 24.0 is stored as 240, and the
     * slider's max is max minus min.
     */
    int minNormal, maxNormal, minEco, maxEco, circuit;
    /**
     * cur is the value on display, while curNormal and curEco hold each mode's last value, so
     * switching back to a mode restores it.
     */
    float cur, curEco, curNormal;
    String param;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.commandtemperature);

        super.onCreate(savedInstanceState);

        slider = findViewById(R.id.seekbar);
        slider.setOnSeekBarChangeListener(this);
        nameLabel = findViewById(R.id.label);
        valueLabel = findViewById(R.id.temperature);
        mode = findViewById(R.id.radio_mode);
        mode.setOnCheckedChangeListener(this);

        try {
            if (getIntent().hasExtra("paramsWater")) {
                log("paramsWater");

                param = "water";
                paramsNormal = new JSONObject(getIntent().getStringExtra("paramsWater"));

                // Multiplying by ten and truncating to int turns 18.5 into 185.
                minNormal = (int)(paramsNormal.getDouble("min") * 10.0);
                maxNormal = (int)(paramsNormal.getDouble("max") * 10.0);
                curNormal = (float)paramsNormal.getDouble("value");

                findViewById(R.id.radio_mode).setVisibility(View.GONE);
            } else {
                param = "circuit";
                circuit = getIntent().getIntExtra("circuit", -1);
                paramsEco = new JSONObject(getIntent().getStringExtra("paramsEco"));
                paramsNormal = new JSONObject(getIntent().getStringExtra("paramsNormal"));

                minNormal = (int)(paramsNormal.getDouble("min") * 10.0);
                maxNormal = (int)(paramsNormal.getDouble("max") * 10.0);

                minEco = (int)(paramsEco.getDouble("min") * 10.0);
                maxEco = (int)(paramsEco.getDouble("max") * 10.0);

                curNormal = (float)paramsNormal.getDouble("value");
                curEco = (float)paramsEco.getDouble("value");

                findViewById(R.id.radio_mode).setVisibility(View.VISIBLE);
            }

            log(minNormal + " " + maxNormal);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // modeChanged sets the slider's range and position for the checked mode before the label
        // is first drawn.
        modeChanged();
        updateLabel();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // setProgress in modeChanged calls back here with fromUser false; returning early keeps
        // cur from being recomputed from the rounded slider position.
        if (!fromUser) {
            return;
        }

        slider.setSecondaryProgress(progress);

        if (((RadioButton) findViewById(mode.getCheckedRadioButtonId())).getTag().equals("normal")) {
            // Example: a min of 10.0 gives minNormal 100, so progress 45 gives (45 + 100) / 10 =
            // 14.5.
            cur = (float)((progress + minNormal) / 10.0);
            curNormal = (float)((progress + minNormal) / 10.0);
            updateLabel();
        } else {
            cur = (float)((progress + minEco) / 10.0);
            curEco = (float)((progress + minEco) / 10.0);
            updateLabel();
        }
    }

    public void modeChanged() {
        // A checked button tagged "normal" selects the normal range; any other tag selects the eco
        // range.
        if (((RadioButton) findViewById(mode.getCheckedRadioButtonId())).getTag().equals("normal")) {
            slider.setMax(maxNormal - minNormal);
            cur = curNormal;
            log("cur: " + cur);

            // Rounded to tenths, so 20.5 gives 205 and then 205 - 185 = 20 of progress, and 20.3
            // as a float gives 203.
            int prog = (int)Math.round(cur * 10.0) - minNormal;
            log("prog: " + prog);

            slider.setProgress(prog);
            slider.setSecondaryProgress(prog);

            updateLabel();
        } else {
            slider.setMax(maxEco - minEco);
            cur = curEco;

            int prog = (int)Math.round(cur * 10.0) - minEco;

            slider.setProgress(prog);
            slider.setSecondaryProgress(prog);

            updateLabel();

        }
    }

    public void updateLabel() {
        // For example, 21.5 is shown as "21.5 °C".
        valueLabel.setText(cur + " \u00b0C");
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        modeChanged();
    }

    public void save(View v) {
        try {
            startLoading();

            ANXHTTPRequest request = new ANXHTTPRequest();
            request.setUrl(Constants.apiurl + "installation/command");
            request.addPostValue("installation", settings.installation.getString("id"));

            // Circuit mode posts two command[]/value[] pairs, normal first and eco second, so both
            // values are sent even if only one was changed.
            if (param.equals("circuit")) {
                request.addPostValue("command[]", "circuit_temp_normal");
                // curNormal + "" uses the float's string form, e.g. 20.5 is sent as "20.5".
                request.addPostValue("value[]", curNormal + "");
                request.addPostValue("command[]", "circuit_temp_eco");
                request.addPostValue("value[]", curEco + "");

                request.addPostValue("circuit", circuit + "");

                log("installation: " + settings.installation.getString("id"));
                log("value norm: " + curNormal);
                log("value eco: " + curEco);
                log("circuit: " + circuit);
            } else {
                request.addPostValue("command[]", "temp_water");
                request.addPostValue("value[]", curNormal + "");

                log("installation: " + settings.installation.getString("id"));
                log("value water: " + curNormal);
            }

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
                    // Any finished response is reported as OK, whatever its responseCode.
                    finishLoading();
                    log("request cmd finished " + responseCode + " " + responseData);
                    setResult(Constants.OK);
                    finish();
                }
            });

            request.start();
        } catch (Exception e) {}
    }

}
