/*
 * Shows server messages one at a time and requires each to be confirmed. Messages arrive as a
 * parcelable list in the intent and act as a queue whose head is displayed. Confirming sends the
 * head's id to the server, removes it on success and shows the next one. Once the queue is empty
 * the activity finishes with RESULT_OK, while cancel finishes with RESULT_CANCELED.
 */
package at.zaltano.android;

import android.os.Bundle;
import android.view.View;

import androidx.databinding.DataBindingUtil;

import at.zaltano.android.databinding.ActivityMessageBinding;
import at.zaltano.android.models.Message;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageActivity extends Base {

  ActivityMessageBinding binding;

  public static final String EXTRA_MESSAGES = "at.zaltano.android.MessageActivity.EXTRA_MESSAGES";

  /**
   * Stays empty when the intent has no list, so confirm does nothing and only cancel leaves the
   * screen.
   */
  ArrayList<Message> messages = new ArrayList<>();



  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    binding = DataBindingUtil.setContentView(this, R.layout.activity_message);

    //init messages
    if(getIntent().getParcelableArrayListExtra(EXTRA_MESSAGES) != null){
      messages = getIntent().getParcelableArrayListExtra(EXTRA_MESSAGES);
    }

    showNextMessage();

    binding.btnAccept.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        confirmMessage();
      }
    });

    binding.btnCancel.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        setResult(RESULT_CANCELED);
        finish();

      }
    });

    //Locale
    binding.btnAccept.setText(Locale.get("app_accept"));
    binding.btnCancel.setText(Locale.get("app_cancel"));
  }

  public void showNextMessage(){


    if(messages.size() > 0){
      Message message = messages.get(0);

      // The title is replaced only when the message has a name, so a nameless message keeps the
      // previous title.
      if(message.getName() != null){
        binding.tvTitle.setText(message.getName());

      }
      if(message.getText() != null){
        // The style block removes body margins and padding and stretches the page to full width
        // and height, and the message HTML is appended after it.
        String doc = "<style type=\"text/css\">\n"
                + "html, body {\n"
                + "width:100%;\n"
                + "height: 100%;\n"
                + "margin-left: 0px;\n"
                + "margin-right: 0px;\n"
                + "padding-left: 0px;\n"
                + "padding-right: 0px;\n"
                + "}\n"
                + "</style>";
        doc += message.getText();
        binding.wvText.loadData(doc, "text/html", "UTF-8");
      }
    }
  }

  public void confirmMessage(){

    // Guards the access to the head of the queue below.
    if(messages.size() < 1 ){
      return;
    }

    startLoading();

    ANXHTTPRequest request = new ANXHTTPRequest();
    request.addGetValue("mess_id", String.valueOf(messages.get(0).getId()));
    request.setUrl(apiurl + "message/confirm");
    request.setListener(new ANXHTTPRequestListener() {
      @Override
      public void onANXHTTPRequestFailed(int status) {
        finishLoading();

        log("request locales failed " + status);
      }

      @Override
      public void onANXHTTPRequestFinished(String response, int id) {
        log("request confirm message finished " + id + " " + response);
        finishLoading();
        try {
          result = new JSONObject(response);
          Boolean success = result.getBoolean("success");

          // When success is false or the request fails, the message stays at the head and the user
          // can tap accept again.
          if(success){

            messages.remove(0);

            if(messages.size() < 1){
              //Exit MessageActivity
              setResult(RESULT_OK);
              finish();
              return;
            }
            showNextMessage();

          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    });
    request.start();
  }
}
