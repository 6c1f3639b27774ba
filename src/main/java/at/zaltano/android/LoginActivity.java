/*
 * Handles sign-in: it watches the local network for installations and runs a chain of server calls
 * after the user logs in. While the screen is resumed, a single-thread scheduler rescans from the
 * subnet broadcast address every 20 seconds and toggles the local-login controls through
 * onNetworkDiscovered. A successful login stores the token and installation list, then moves
 * through messages, localized names, push token registration and a password check, each step
 * starting the next from its callback. Two child activities can interrupt the chain, and
 * onActivityResult resumes it when they return RESULT_OK; the chain ends at the installation list.
 */
package at.zaltano.android;

import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;

import at.zaltano.android.models.Message;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.net.InetAddress;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Base
  implements NetworkDiscoverTaskListener {

  /**
   * Request codes tell onActivityResult which child activity returned.
   */
  public static final int REQUEST_CODE_MESSAGE_ACTIVITY = 1;
  public static final int REQUEST_CODE_CHANGE_PASSWORD_ACTIVITY = 2;

  private EditText username;
  private EditText password;
  private CheckBox autologin;
  /**
   * Set from the "logout" extra in onCreate and read only in init.
   */
  private Boolean logout = false;
  /**
   * Rebuilt by checkLan on each resume; it stays null when the address cannot be built, and then
   * no scan starts.
   */
  private InetAddress broadcastAddr = null;
  /**
   * Created anew by each findNavPro call and shut down in onPause.
   */
  private ScheduledExecutorService networkService;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    setContentView(R.layout.login);
    super.onCreate(savedInstanceState);

    setHeadTitle(Locale.get("app_login"));
    backButton.setVisibility(View.GONE); //Not necessary in login activity

    username = (EditText) findViewById(R.id.username);
    password = (EditText) findViewById(R.id.password);
    password.setTransformationMethod(new PasswordTransformationMethod());
    autologin = (CheckBox)findViewById(R.id.autologin);

    logout = getIntent().getBooleanExtra("logout", false);

    init();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    switch (requestCode) {
      case REQUEST_CODE_MESSAGE_ACTIVITY:
        // The message screen returns RESULT_OK only after every message is confirmed, and the
        // chain then continues with the names request. Cancelling leaves the user on this screen
        // with loading already ended.
        if (resultCode == RESULT_OK) {
          startLoading();
          getLocales();
        }
        break;
      case REQUEST_CODE_CHANGE_PASSWORD_ACTIVITY:
        // After a successful password change, the installation list opens directly.
        if (resultCode == RESULT_OK) {
          showApp();
        }
        break;
      default:
        break;
    }
  }

  public void init() {
    Utils.clearCache();
    username.setText(settings.username);
    password.setText("");

    autologin.setChecked(settings.autologin);
    log("autologin: " + settings.autologin + " " + logout);

    // With autologin on and a stored username, the field shows the literal "autologin" as a
    // placeholder. login and doLogin treat that text as an empty password, so the stored hash is
    // used.
    if (settings.autologin == true && settings.username.length() > 0) {
      password.setText("autologin");
    }

    if (settings.autologin == true && logout == true) {
    }
  }

  public void checkLan() {
    broadcastAddr = null;

    WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    DhcpInfo dhcp = wifi.getDhcpInfo();

    // Without DHCP data the local-login controls are hidden and no scan starts.
    if (dhcp == null) {
      onNetworkDiscovered(false);
      return;
    }

    // Keeps the network bits of the address and sets all host bits; for example, with a 24-bit
    // mask only the last octet becomes 255. DhcpInfo stores the first octet in the lowest byte, so
    // the loop below fills quads[0..3] starting from the least significant byte.
    int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
    byte[] quads = new byte[4];
    for (int k = 0; k < 4; k++)
      quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
    try {
      broadcastAddr = InetAddress.getByAddress(quads);
    } catch (Exception e) {
      e.printStackTrace();
    }

    if (broadcastAddr != null) {
      findNavPro();
    }
  }

  public void findNavPro() {

    String broadcast = broadcastAddr.getHostAddress();

    if(broadcast.equals("10.0.9.255")) {
      broadcast = "10.0.20.1"; //This network is searched at a fixed address instead
    }

    final String bc = broadcast;

    // Runs first immediately and then every 20 seconds, until onPause shuts the executor down.
    networkService = Executors.newSingleThreadScheduledExecutor();
    networkService.scheduleAtFixedRate(new Runnable() {
      @Override
      public void run() {
        // The list is emptied before each round, so each scan starts from an empty list rather
        // than adding to the previous one.
        settings.localInstallations = new JSONArray();

        new NetworkDiscoverTask(LoginActivity.this, LoginActivity.this).execute(bc);
      }
    }, 0, 20, TimeUnit.SECONDS);

  }

  @Override
  public void onPause() {
    if (networkService != null) {
      // shutdownNow stops further rounds, and onResume starts a fresh scheduler through checkLan.
      networkService.shutdownNow();
    }
    super.onPause();
  }

  @Override
  public void onResume() {
    // Returning to this screen clears the chosen installation and saves that before scanning
    // again.
    settings.installation = new JSONObject();
    settings.save();
    checkLan();
    super.onResume();
  }

  @Override
  public void onNetworkDiscovered(Boolean nets) {
    // The local login form and the network login button both follow the same flag.
    findViewById(R.id.form_local).setVisibility(nets ? View.VISIBLE : View.GONE);
    findViewById(R.id.login_network).setVisibility(nets ? View.VISIBLE : View.GONE);
  }

  public void loginLocal(View v) {
    startActivity(new Intent(this, LocalInstallationListActivity.class));
  }

  public void login(View v) {
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

    // The placeholder text counts as no password.
    String pw = password.getText().toString().trim();
    if (pw.equals("autologin")) {
      pw = "";
    }
    settings.username = username.getText().toString().trim();
    // With autologin checked, a newly typed password replaces the stored hash and an empty field
    // keeps the old one. Unchecking autologin clears the stored hash.
    if (autologin.isChecked()) {
      if (pw.length() > 0) {
        settings.password = toSHA1(pw);
      }
    } else {
      settings.password = "";
    }

    doLogin();
  }

  /**
   * Hashes the text's ISO-8859-1 bytes with SHA-1 and returns the digest as lowercase hex, two
   * characters per byte.
   */
  public static String toSHA1(String text){
    byte[] digest = new byte[40];
    try{
      MessageDigest md = MessageDigest.getInstance("SHA-1");
      // The length passed is the character count, which matches the byte count because ISO-8859-1
      // encodes each character in one byte.
      md.update(text.getBytes("iso-8859-1"), 0, text.length());
      digest = md.digest();
    } catch (Exception e){
    }
    return convertToHex(digest);
  }

  public static String convertToHex(byte[] data) {
    StringBuffer buf = new StringBuffer(data.length * 2);
    for (int i = 0; i < data.length; i++) {
      // Bytes below 0x10 get a leading zero so every byte takes two digits; for example, 0x0a
      // becomes "0a" rather than "a".
      if (((int)data[i]&0xff) < 0x10) {
        buf.append("0");
      }
      buf.append(Long.toString((int)data[i]&0xff, 16));
    }
    return buf.toString();
  }

  public void doLogin() {
    String pw = password.getText().toString().trim();
    if (pw.equals("autologin")) {
      pw = "";
    }
    // An empty field still hashes to a non-empty string. The stored hash replaces it only when
    // settings.autologin, as saved by the previous login, is set.
    String hash = toSHA1(pw);
    if (settings.autologin && pw.length() == 0) {
      hash = settings.password;
    }


    // Nothing is sent when the username is empty.
    if (settings.username.length() > 0 && hash.length() > 0) {

      startLoading();

      log(settings.username);

      ANXHTTPRequest request = new ANXHTTPRequest();
      request.setUrl(apiurl + "user/login", false);
      request.addPostValue("username", settings.username);
      request.addPostValue("password", hash);
      request.setListener(new ANXHTTPRequestListener() {
        public void onANXHTTPRequestFailed(int errorCode) {
          finishLoading();
          log("request login failed " + errorCode);
          showAlert(Locale.get("app_head_error"), Locale.get("app_msg_login_error"));
        }

        public void onANXHTTPRequestFinished(final String aResponse, int aResponseCode) {
          log("request login finished " + aResponseCode + " " + aResponse);
          try {
            // A body with an "error" key counts as a failure. So does one missing "token" or
            // "installations", which throws and lands in the catch.
            result = new JSONObject(aResponse);

            if (result.has("error")) {
              finishLoading();
              showAlert(Locale.get("app_head_error"), Locale.get("app_msg_login_error"));
            } else {
              settings.token = result.getString("token");
              settings.installations = result.getJSONArray("installations");
              // The checkbox state is saved only after a successful login.
              settings.autologin = autologin.isChecked();
              settings.save();

              // getMessages and checkPassword check this static token before they send anything.
              ANXHTTPRequest.token = settings.token;
              getMessages();
            }
          } catch (JSONException e) {
            finishLoading();
            showAlert(Locale.get("app_head_error"), Locale.get("app_msg_login_error"));
            e.printStackTrace();
          }
        }
      });
      request.start();
    }
  }

  private void getMessages() {
    // Without a token the chain stops here, with loading ended.
    if (ANXHTTPRequest.token == null) {
      finishLoading();
      return;
    }

    ANXHTTPRequest request = new ANXHTTPRequest();
    request.setUrl(apiurl + "message/getmessages");
    request.setListener(new ANXHTTPRequestListener() {
      // A failed message request skips the names, push token and password steps and opens the app
      // directly.
      public void onANXHTTPRequestFailed(int errorCode) {
        finishLoading();
        log("request locales failed " + errorCode);
        showApp();
      }

      @Override
      public void onANXHTTPRequestFinished(final String aResponse, int aResponseCode) {
        log("request get messages finished " + aResponseCode + " " + aResponse);
        try {
          result = new JSONObject(aResponse);
          JSONArray messagesJSON = result.getJSONArray("data");
          if(messagesJSON != null) {
            //Parse Messages
            ArrayList<Message> messages = Message.getListOfMessages(messagesJSON);
            // Any pending message interrupts the chain, and onActivityResult resumes with
            // getLocales when the message screen returns RESULT_OK.
            if(messages.size() > 0) {
              finishLoading();
              //Start message activity
              Intent intent = new Intent(LoginActivity.this, MessageActivity.class);
              intent.putExtra(MessageActivity.EXTRA_MESSAGES, messages);
              startActivityForResult(intent, REQUEST_CODE_MESSAGE_ACTIVITY);
              return;
            }
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
        // Reached when there are no messages or the body cannot be parsed, so a parse error does
        // not block login.
        getLocales();
      }
    });
    request.start();
  }

  private void getLocales() {
    ANXHTTPRequest request = new ANXHTTPRequest();
    request.setUrl(apiurl + "user/names");
    request.setListener(new ANXHTTPRequestListener() {
      public void onANXHTTPRequestFailed(int errorCode) {
        finishLoading();
        log("request locales failed " + errorCode);
        showApp();
      }

      @Override
      public void onANXHTTPRequestFinished(final String aResponse, int aResponseCode) {
        log("request locales finished " + aResponseCode + " " + aResponse);
        try {
          result = new JSONObject(aResponse);

          // The names are saved and also set on Locale, so later get calls use them at once. A
          // parse failure keeps the previous names.
          settings.names = result;
          settings.save();
          Locale.names = settings.names;

        } catch (JSONException e) {
          e.printStackTrace();
        }

          // Runs even when the names response could not be parsed.
          sendPushToken();
      }
    });
    request.start();
  }

  private void sendPushToken(){

    FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
      @Override
      public void onComplete(Task<String> task) {
        // If Firebase yields no token, registration is skipped but the password check still runs.
        if (!task.isSuccessful()) {
          checkPassword();
          return;
        }
        String refreshedToken = task.getResult();

        Utils.sendPushTokenToServer(settings.username, refreshedToken, new Utils.PushTokenListener() {
          @Override
          public void onFinished() {
            checkPassword();
          }
        });
      }
    });

  }

  private void checkPassword() {
    // When the server reports no new password set, the user is sent to change it; otherwise the
    // installation list opens. A failed request or an unparsable body ends loading and leaves the
    // user on this screen.
    if (ANXHTTPRequest.token != null && username.getText() != null) {
      ANXHTTPRequest request = new ANXHTTPRequest();
      request.setUrl(apiurl + "user/checkpw");
      request.addPostValue("username", username.getText().toString());
      request.setListener(new ANXHTTPRequestListener() {
        public void onANXHTTPRequestFailed(int errorCode) {
          finishLoading();
        }

        @Override
        public void onANXHTTPRequestFinished(final String aResponse, int aResponseCode) {
          log("request get messages finished " + aResponseCode + " " + aResponse);
          finishLoading();
          try {
            result = new JSONObject(aResponse);
            Boolean isset = result.getBoolean("new_pw_isset");
            if (isset != true) {
              //Start change password activity
              Intent intent = new Intent(LoginActivity.this, ChangePasswordActivity.class);
              intent.putExtra(ChangePasswordActivity.EXTRA_USERNAME, username.getText().toString());
              startActivityForResult(intent, REQUEST_CODE_CHANGE_PASSWORD_ACTIVITY);
              return;
            } else{
              showApp();
            }
          } catch (JSONException e) {
            e.printStackTrace();
          }
        }
      });
      request.start();
    } else {
      finishLoading();
    }
  }

  private void showApp() {
    startActivity(new Intent(this, InstallationListActivity.class));
  }

}
