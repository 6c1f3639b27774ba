/*
 * Holds one portal message read from JSON and carries it between activities as a Parcelable. The
 * JSON needs an integer id, while a missing name or text becomes null. writeToParcel and the
 * Parcel constructor both use the order int, string, string, and the two must stay in step.
 */
package at.zaltano.android.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A portal message shown at login: its id, title (name) and HTML text.
 */
public class Message implements Parcelable {
  private int id;
  private String name;
  private String text;

  public Message(JSONObject json) throws JSONException {
    id = json.getInt("id");
    // optString with a null fallback keeps a missing key as null instead of an empty string.
    name = json.optString("name", null);
    text = json.optString("text", null);
  }

  protected Message(Parcel in) {
    id = in.readInt();
    name = in.readString();
    text = in.readString();
  }

  /**
   * Builds the list in array order. An element that isn't an object, or has no integer id, throws
   * JSONException, and no partial list is returned.
   */
  public static ArrayList<Message> getListOfMessages(JSONArray json) throws JSONException {
    ArrayList<Message> messages = new ArrayList<>();
    for (int i = 0; i < json.length(); i++) {
      messages.add(new Message(json.getJSONObject(i)));
    }
    return messages;
  }

  public int getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public String getText() {
    return text;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(id);
    dest.writeString(name);
    dest.writeString(text);
  }

  public static final Creator<Message> CREATOR = new Creator<Message>() {
    @Override
    public Message createFromParcel(Parcel in) {
      return new Message(in);
    }

    @Override
    public Message[] newArray(int size) {
      return new Message[size];
    }
  };
}
