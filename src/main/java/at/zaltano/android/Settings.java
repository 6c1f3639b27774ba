/*
 * Holds the login data, the installation lists, the selected installation and its values as fields
 * of the Application object. It writes them to, and reads them from, one private SharedPreferences
 * file. JSON fields are stored in their string form and parsed back in load, where a missing or
 * unparsable entry becomes an empty object or array.
 */
package at.zaltano.android;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import org.json.JSONArray;
import org.json.JSONObject;

public class Settings extends Application {

	private static final String PREFS = "IDM";
	public JSONObject names;
	public String username;
	public String password;
	/**
	 * Starts false here, but load sets it to true when nothing has been stored yet.
	 */
	public Boolean autologin = false;
	public String token = "";
	public JSONArray installations;
	public JSONArray localInstallations;
	public JSONObject installation;
	public JSONObject values;
	
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * Every JSON field is written through toString, so each must be non-null; load leaves all of
	 * them non-null, so calling it first meets this.
	 */
	public void save() {
		SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		Editor edit = prefs.edit();
		edit.putString("names", names.toString());
		edit.putString("username", username);
		edit.putString("password", password);
		edit.putBoolean("autologin", autologin);
		edit.putString("token", token);
		edit.putString("installations", installations.toString());
		edit.putString("localInstallations", localInstallations.toString());
		edit.putString("installation", installation.toString());
		edit.putString("values", values.toString());
		// commit writes synchronously and returns only after the data is stored.
		edit.commit();
	}
	
	public void load() {
		SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		autologin = prefs.getBoolean("autologin", true);
		username = prefs.getString("username", "");
		password = prefs.getString("password", "");		
		token = prefs.getString("token", "");
		
		try
		{
			names = new JSONObject(prefs.getString("names", ""));
		} 
		catch (Exception e)
		{
			names = new JSONObject();
		}
		
		try
		{
			installations = new JSONArray(prefs.getString("installations", ""));
		}
		catch (Exception e)
		{
			installations = new JSONArray();
		}
		
		try
		{
			localInstallations = new JSONArray(prefs.getString("localInstallations", ""));
		}
		catch (Exception e)
		{
			localInstallations = new JSONArray();
		}
		
		try
		{
			values = new JSONObject(prefs.getString("values", ""));
		}
		catch (Exception e)
		{
			values = new JSONObject();
		}
		
		try
		{
			installation = new JSONObject(prefs.getString("installation", ""));
		}
		catch (Exception e)
		{
			installation = new JSONObject();
		}
	}
}
