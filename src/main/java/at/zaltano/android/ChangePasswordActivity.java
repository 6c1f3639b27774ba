/*
 * Screen that asks for a new password twice and sends it for the username given in EXTRA_USERNAME.
 * The click handler checks both fields, then posts the username and password through
 * ANXHTTPRequest, whose listener runs on the main thread. A success response returns RESULT_OK and
 * closes the screen; otherwise the server's error message is shown.
 */
package at.zaltano.android;

import android.os.Bundle;
import android.view.View;

import androidx.databinding.DataBindingUtil;

import at.zaltano.android.databinding.ActivityChangePasswordBinding;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordActivity extends Base {
    public static final String EXTRA_USERNAME = "at.zaltano.android.ChangePasswordActivity.EXTRA_USERNAME";
    ActivityChangePasswordBinding binding;
    String username = null;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_change_password);
        // All texts and input below go through this binding's views.
        this.binding = DataBindingUtil.setContentView(this, R.layout.activity_change_password);
        this.username = getIntent().getStringExtra(EXTRA_USERNAME);
        this.binding.tvTitle.setText(Locale.get("app_please_change_password"));
        this.binding.etNewPassword.setHint(Locale.get("app_new_password"));
        this.binding.etNewPasswordConfirmation.setHint(Locale.get("app_new_password_confirmation"));
        this.binding.btnAccept.setText(Locale.get("app_save"));
        this.binding.btnAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks run in order: a null or empty first field, then a mismatch. Entering
                // "abc" with an empty confirmation gives the not-equal alert.
                if (ChangePasswordActivity.this.binding.etNewPassword.getText() == null || ChangePasswordActivity.this.binding.etNewPasswordConfirmation.getText() == null || ChangePasswordActivity.this.binding.etNewPassword.getText().toString().equals("")) {
                    ChangePasswordActivity.this.showAlert(Locale.get("app_head_error"), Locale.get("app_msg_password_is_empty"));
                } else if (!ChangePasswordActivity.this.binding.etNewPassword.getText().toString().equals(ChangePasswordActivity.this.binding.etNewPasswordConfirmation.getText().toString())) {
                    ChangePasswordActivity.this.showAlert(Locale.get("app_head_error"), Locale.get("app_msg_password_not_equal"));
                } else if (ANXHTTPRequest.token != null && ChangePasswordActivity.this.username != null) {
                    ChangePasswordActivity.this.startLoading();
                    ANXHTTPRequest request = new ANXHTTPRequest();
                    // setUrl appends the shared token, and the post values switch the request to
                    // POST.
                    request.setUrl(apiurl + "user/setpw");
                    request.addPostValue("username", ChangePasswordActivity.this.username);
                    request.addPostValue("password", ChangePasswordActivity.this.binding.etNewPassword.getText().toString());
                    request.setListener(new ANXHTTPRequestListener() {
                        @Override
                        public void onANXHTTPRequestFailed(int tag) {
                            // A failed request only closes the dialog and shows no alert.
                            ChangePasswordActivity.this.finishLoading();
                        }

                        @Override
                        public void onANXHTTPRequestFinished(String response, int tag) {
                            ChangePasswordActivity.this.finishLoading();
                            try {
                                ChangePasswordActivity.this.result = new JSONObject(response);
                                // A true success lets the caller see the change through the result
                                // code. A missing success or error_message key, or non-JSON text,
                                // throws JSONException, which is only printed and leaves the
                                // screen open.
                                if (ChangePasswordActivity.this.result.getBoolean("success")) {
                                    ChangePasswordActivity.this.setResult(RESULT_OK);
                                    ChangePasswordActivity.this.finish();
                                    return;
                                }
                                String errorMessage = ChangePasswordActivity.this.result.getString("error_message");
                                if (errorMessage != null && !errorMessage.equals("")) {
                                    ChangePasswordActivity.this.showAlert(Locale.get("app_head_error"), errorMessage);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    request.start();
                }
            }
        });
    }
}
