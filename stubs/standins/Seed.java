// Stand-in support: the seed data shared by the cloud stand-in and the device stand-ins
// (users, devices with contacts, alarms and missed calls, services), parsed from one JSON text.
package standins;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class Seed {
    private final JSONObject root;

    private Seed(JSONObject root) {
        this.root = root;
    }

    public static Seed parse(String json) {
        try {
            return new Seed((JSONObject) new JSONParser().parse(json));
        } catch (Exception e) {
            throw new IllegalArgumentException("Bad seed: " + e.getMessage(), e);
        }
    }

    public JSONObject getRoot() {
        return root;
    }

    public JSONArray getUsers() {
        return array(root, "users");
    }

    public JSONArray getDevices() {
        return array(root, "devices");
    }

    public JSONArray getServices() {
        return array(root, "services");
    }

    public static JSONArray array(JSONObject o, String key) {
        Object v = o.get(key);
        return v instanceof JSONArray ? (JSONArray) v : new JSONArray();
    }

    public static String str(JSONObject o, String key) {
        Object v = o.get(key);
        return v == null ? null : v.toString();
    }

    public static long num(JSONObject o, String key, long def) {
        Object v = o.get(key);
        return v instanceof Number ? ((Number) v).longValue() : def;
    }

    public static boolean bool(JSONObject o, String key, boolean def) {
        Object v = o.get(key);
        return v instanceof Boolean ? (Boolean) v : def;
    }
}
