/*
 * Stand-in for the heat-pump portal's JSON API, which can't be had here: a plain HTTP server on
 * 127.0.0.1 that answers the calls the app makes under <url>/api/. Users, names and installations
 * come from stubs/portal.json; all state is kept in memory, and every answer is computed from the
 * request and that state. Every call but user/login and user/pushtoken needs the token that login
 * handed out; any other token is refused with status 403.
 */
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public class Portal implements HttpHandler {
    private final HttpServer server;
    private final String dataFile;
    private JSONObject data;
    private final Map<String, JSONObject> tokens = new HashMap<>();

    /** Serves on 127.0.0.1 at the given port (0: any free one), with the data of dataFile. */
    public Portal(int port, String dataFile) throws Exception {
        this.dataFile = dataFile;
        reset();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/", this);
        server.start();
    }

    /** The API base for the app's apiurl setting. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/";
    }

    /** Forgets all changes and tokens: the state is the data file's again. */
    public synchronized void reset() throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        tokens.clear();
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        Object answer;
        try {
            Map<String, List<String>> params = params(exchange.getRequestURI().getRawQuery());
            params.putAll(params(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            synchronized (this) {
                answer = answer(exchange.getRequestURI().getPath().substring("/api/".length()), params);
            }
        } catch (SecurityException e) {
            status = 403;
            answer = "{\"error\": " + JSONObject.quote(e.getMessage()) + "}";
        } catch (Exception e) {
            status = 500;
            answer = "{\"error\": " + JSONObject.quote(String.valueOf(e)) + "}";
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private Object answer(String call, Map<String, List<String>> params) throws Exception {
        if (call.equals("user/login")) {
            JSONObject user = user(first(params, "username"));
            if (user == null || !sha1(user.getString("password")).equals(first(params, "password"))) {
                return new JSONObject().put("error", "login failed");
            }
            String token = UUID.randomUUID().toString();
            tokens.put(token, user);
            return new JSONObject().put("token", token).put("installations", installations(user));
        }
        if (call.equals("user/pushtoken")) {
            JSONObject user = user(first(params, "username"));
            if (user == null) {
                return new JSONObject().put("success", false);
            }
            user.put("pushtoken", first(params, "token")).put("os", first(params, "os"));
            return new JSONObject().put("success", true);
        }
        JSONObject user = tokens.get(first(params, "token"));
        if (user == null) {
            throw new SecurityException("invalid token");
        }
        switch (call) {
            case "message/getmessages": {
                JSONArray messages = new JSONArray();
                for (JSONObject message : list(user.getJSONArray("messages"))) {
                    if (!message.optBoolean("confirmed")) {
                        messages.put(message);
                    }
                }
                return new JSONObject().put("data", messages);
            }
            case "message/confirm":
                for (JSONObject message : list(user.getJSONArray("messages"))) {
                    if (String.valueOf(message.getInt("id")).equals(first(params, "mess_id"))) {
                        message.put("confirmed", true);
                        return new JSONObject().put("success", true);
                    }
                }
                return new JSONObject().put("success", false);
            case "user/names":
                return data.getJSONObject("names");
            case "user/checkpw":
                return new JSONObject().put("new_pw_isset", user.getBoolean("new_pw_isset"));
            case "user/setpw": {
                String password = first(params, "password");
                if (password == null || password.length() < 6) {
                    return new JSONObject().put("success", false)
                            .put("error_message", "Das Passwort muss mindestens 6 Zeichen lang sein");
                }
                user.put("password", password).put("new_pw_isset", true);
                return new JSONObject().put("success", true);
            }
            case "user/list":
                return new JSONObject().put("installations", installations(user));
        }
        JSONObject installation = installation(user, first(params, "installation"));
        if (installation.getInt("online") != 1) {
            return new JSONObject().put("online", 0);
        }
        JSONObject values = installation.getJSONObject("values");
        switch (call) {
            case "installation/values":
                return new JSONObject(values.toString()).put("online", 1);
            case "installation/command": {
                List<String> commands = params.getOrDefault("command[]", params.get("command"));
                List<String> arguments = params.getOrDefault("value[]", params.getOrDefault("value", new ArrayList<>()));
                JSONObject answer = new JSONObject().put("online", 1).put("success", true);
                for (int i = 0; i < commands.size(); i++) {
                    String value = i < arguments.size() ? arguments.get(i) : null;
                    if (!command(installation, commands.get(i), value, first(params, "circuit"))) {
                        answer.put("success", false);
                    }
                }
                return answer;
            }
            case "installation/display":
                // A device's screen can't be had: a plain image, brighter with each key pressed.
                int keys = installation.optJSONArray("keys") == null ? 0 : installation.getJSONArray("keys").length();
                return new JSONObject().put("display", png(240, 120, 0x203040 + 0x101010 * (keys % 8)));
            case "chart/graph": {
                // A chart renderer can't be had: one plain image of the asked size per period.
                int width = Math.max(1, Integer.parseInt(first(params, "width")));
                int height = Math.max(1, Integer.parseInt(first(params, "height")));
                return new JSONObject().put("graph", first(params, "graph"))
                        .put("hours", png(width, height, 0xC04040)).put("day", png(width, height, 0x40C040))
                        .put("days", png(width, height, 0x4040C0)).put("week", png(width, height, 0xC0C040));
            }
        }
        throw new IllegalArgumentException("unknown call " + call);
    }

    /** Changes the installation's stored values; false for a command or value it doesn't know. */
    private boolean command(JSONObject installation, String command, String value, String circuit) throws Exception {
        JSONObject values = installation.getJSONObject("values");
        switch (command) {
            case "display":
                installation.put("display", true);
                return true;
            case "key":
                if (installation.optJSONArray("keys") == null) {
                    installation.put("keys", new JSONArray());
                }
                installation.getJSONArray("keys").put(value);
                return true;
            case "system_mode":
                return mode(values, values.getJSONArray("system_mode_params"), "mode", value);
            case "solar_mode":
                return mode(values, values.getJSONArray("solar_mode_params"), "solar_mode", value);
            case "circuit_mode":
                return mode(circuit(installation, circuit), values.getJSONArray("circuit_mode_params"), "mode", value);
            case "circuit_temp_normal":
                return temperature(circuit(installation, circuit).getJSONObject("temp_params_normal"), value);
            case "circuit_temp_eco":
                return temperature(circuit(installation, circuit).getJSONObject("temp_params_eco"), value);
            case "temp_water":
                return temperature(values.getJSONObject("temp_water_params"), value);
        }
        return false;
    }

    private static boolean mode(JSONObject target, JSONArray choices, String field, String key) throws Exception {
        for (JSONObject choice : list(choices)) {
            if (choice.getString("key").equals(key)) {
                target.put(field, choice.getString("icon"));
                return true;
            }
        }
        return false;
    }

    private static boolean temperature(JSONObject params, String value) throws Exception {
        double temperature = Double.parseDouble(value);
        if (temperature < params.getDouble("min") || temperature > params.getDouble("max")) {
            return false;
        }
        params.put("value", temperature);
        return true;
    }

    /** The values of the circuit with that id: the config's and the values' lists share positions. */
    private static JSONObject circuit(JSONObject installation, String id) throws Exception {
        List<JSONObject> circuits = list(installation.getJSONObject("config").getJSONArray("circuits"));
        for (int i = 0; i < circuits.size(); i++) {
            if (String.valueOf(circuits.get(i).getInt("id")).equals(id)) {
                return installation.getJSONObject("values").getJSONArray("circuits").getJSONObject(i);
            }
        }
        throw new IllegalArgumentException("unknown circuit " + id);
    }

    public JSONObject user(String username) throws Exception {
        for (JSONObject user : list(data.getJSONArray("users"))) {
            if (user.getString("username").equals(username)) {
                return user;
            }
        }
        return null;
    }

    private JSONObject installation(JSONObject user, String id) throws Exception {
        for (JSONObject installation : list(data.getJSONArray("installations"))) {
            if (String.valueOf(installation.getInt("id")).equals(id) && owns(user, installation)) {
                return installation;
            }
        }
        throw new SecurityException("installation " + id + " is not the user's");
    }

    /** The user's installations as the list shows them, without their values. */
    private JSONArray installations(JSONObject user) throws Exception {
        JSONArray installations = new JSONArray();
        for (JSONObject installation : list(data.getJSONArray("installations"))) {
            if (owns(user, installation)) {
                JSONObject entry = new JSONObject(installation.toString());
                entry.remove("values");
                installations.put(entry);
            }
        }
        return installations;
    }

    private static boolean owns(JSONObject user, JSONObject installation) throws Exception {
        for (int i = 0; i < user.getJSONArray("installations").length(); i++) {
            if (user.getJSONArray("installations").getInt(i) == installation.getInt("id")) {
                return true;
            }
        }
        return false;
    }

    private static List<JSONObject> list(JSONArray array) throws Exception {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getJSONObject(i));
        }
        return list;
    }

    private static Map<String, List<String>> params(String encoded) throws Exception {
        Map<String, List<String>> params = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                String[] parts = pair.split("=", 2);
                params.computeIfAbsent(URLDecoder.decode(parts[0], "UTF-8"), k -> new ArrayList<>())
                        .add(parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
            }
        }
        return params;
    }

    private static String first(Map<String, List<String>> params, String name) {
        List<String> values = params.get(name);
        return values == null ? null : values.get(0);
    }

    static String sha1(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.ISO_8859_1))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static String png(int width, int height, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        int[] pixels = new int[width * height];
        Arrays.fill(pixels, rgb);
        image.setRGB(0, 0, width, height, pixels, 0, width);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }
}
