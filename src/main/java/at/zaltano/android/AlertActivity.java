/*
 * Lists the error strings from the intent's "errors" extra, parsed as a JSON array, and inflates
 * one listelement row per entry into the list layout. If parsing or a lookup fails, the catch
 * prints the stack trace, and any rows added before the failure stay shown.
 */
package at.zaltano.android;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;

/**
 * Lists the installation's current errors, given as a JSON array in the "errors" extra.
 */
public class AlertActivity extends Base {

    LinearLayout list;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // setContentView comes before super.onCreate, so the layout is already in place when the
        // base class's onCreate runs.
        setContentView(R.layout.alert);
        super.onCreate(savedInstanceState);
        list = (LinearLayout) findViewById(R.id.list);

        try {
            JSONArray errors = new JSONArray(getIntent().getStringExtra("errors"));
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            for (int i = 0; i < errors.length(); i++) {
                // Inflating with a null parent drops the row root's layout params, which is why lp
                // is passed to addView below.
                LinearLayout row = (LinearLayout) inflater.inflate(R.layout.listelement, null);
                TextView label = (TextView) row.findViewById(R.id.label);
                label.setText(errors.getString(i));
                // The rows only inform; there is nothing to select.
                label.setClickable(false);

                // Only the last row hides its divider: with three errors, rows 0 and 1 keep theirs
                // and row 2 loses it.
                if (i == errors.length() - 1) {
                    row.findViewById(R.id.div).setVisibility(View.GONE);
                }

                list.addView(row, lp);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
