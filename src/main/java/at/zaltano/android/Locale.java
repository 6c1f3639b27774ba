/*
 * Resolves a text key to a display string, first from the server-supplied names object and
 * otherwise from a small built-in table.
 */
package at.zaltano.android;

import org.json.JSONObject;

public class Locale {

    /**
     * Shared by all screens; it stays null until the login flow fills it from the server, and get
     * copes with that.
     */
    public static JSONObject names;

    public static String get(String name) {
        try {
            String n = names.getString(name);
            // An empty translation falls back to the key itself, so a screen never shows blank
            // text for it.
            if(n == null || n.equals("")) {
                n = name;
            }
            return n;
        } catch (Exception e) {
        }

        // Reached when names is null or lacks the key; keys outside this table are returned
        // unchanged.
        if(name.equals("app_username")) {
            return "Benutzername";
        } else if(name.equals("app_password")) {
            return "Passwort";
        } else if(name.equals("app_login")) {
            return "Login";
        } else if(name.equals("app_login_auto")) {
            return "Passwort speichern";
        } else if(name.equals("app_head_error")) {
            return "Fehler";
        } else if(name.equals("app_msg_login_error")) {
            return "Login fehlgeschlagen";
        } else if(name.equals("app_ok")) {
            return "OK";
        } else if(name.equals("app_login_myidm")) {
            return "Login Portal";
        } else if(name.equals("app_login_network")) {
            return "Login Netzwerk";
        } else if(name.equals("app_local_login")) {
            return "Lokaler Login";
        } else if(name.equals("app_accept")) {
            return "Akzeptieren";
        } else if(name.equals("app_cancel")) {
            return "Abbrechen";
        }

        return name;
    }
}
