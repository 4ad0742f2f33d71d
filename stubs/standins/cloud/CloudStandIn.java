// Stand-in for the cloud (the server that signs users in and keeps their services, sharing
// relations, device status, channel flags and channel SIP accounts, and moves a broken device's
// services to its replacement). A plain HTTP server on 127.0.0.1 (JDK com.sun.net.httpserver) that
// answers the operations of WebCloudClient from its own in-memory state, seeded by standins.Seed,
// and changes that state as the app asks.
package standins.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import standins.Seed;

import static standins.Seed.array;
import static standins.Seed.bool;
import static standins.Seed.num;
import static standins.Seed.str;

public class CloudStandIn {

    static final int OK = 0, NOT_FOUND = 22, CHANNEL_CONFIGURED = 35, QR_NOT_VALID = 1014, NOT_LOGGED_IN = 401;

    private final HttpServer server;
    private final JSONArray users;
    private final JSONArray devices;
    private final JSONArray services;
    private final Map<String, String> sessions = new HashMap<>();        // session token -> user id
    private final Map<String, String> sharingTokens = new HashMap<>();   // sharing token -> service id
    private final Map<String, Long> channelFlags = new HashMap<>();      // uid#channel -> flags
    private final Set<String> masterSharing = new HashSet<>();           // uid#channel
    private final Map<String, JSONObject> channelAccounts = new HashMap<>(); // uid#channel -> SIP account
    private int counter = 0;

    private CloudStandIn(Seed seed) throws IOException {
        Seed copy = Seed.parse(seed.getRoot().toJSONString());
        users = copy.getUsers();
        devices = copy.getDevices();
        services = copy.getServices();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::exchange);
        server.start();
    }

    public static CloudStandIn start(Seed seed) {
        try {
            return new CloudStandIn(seed);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Base address for the cloud server setting, with the trailing slash. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void exchange(HttpExchange ex) throws IOException {
        JSONObject answer;
        try (InputStream in = ex.getRequestBody()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            in.transferTo(body);
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
            answer = handle(ex.getRequestURI().getPath().substring(1),
                    (JSONObject) new JSONParser().parse(body.toString(StandardCharsets.UTF_8)), token);
        } catch (Exception e) {
            ex.sendResponseHeaders(400, -1);
            ex.close();
            return;
        }
        byte[] bytes = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JSONObject code(int code) {
        JSONObject o = new JSONObject();
        o.put("code", code);
        return o;
    }

    private static JSONObject with(JSONObject o, String key, Object value) {
        o.put(key, value);
        return o;
    }

    synchronized JSONObject handle(String path, JSONObject req, String token) {
        if (path.equals("login")) return login(req);
        JSONObject user = find(users, "id", sessions.get(token));
        if (user == null) return code(NOT_LOGGED_IN);
        String userId = str(user, "id");
        JSONObject qr = null;
        JSONObject device;
        JSONObject service;
        if (req.containsKey("qr_code")) {
            try {
                qr = (JSONObject) new JSONParser().parse(str(req, "qr_code"));
            } catch (Exception e) {
                return code(QR_NOT_VALID);
            }
        }
        switch (path) {
            case "user/complete":
                user.put("name", str(req, "name"));
                user.put("surname", str(req, "surname"));
                array(user, "pending_gdpr").removeAll(array(req, "accepted_gdpr"));
                return with(code(OK), "user", publicUser(user));
            case "logout":
                sessions.remove(token);
                return code(OK);
            case "services/list":
                JSONArray list = new JSONArray();
                for (Object o : services) {
                    if (related((JSONObject) o, userId)) list.add(describe((JSONObject) o, userId));
                }
                return with(code(OK), "services", list);
            case "service/name":
                service = userService(str(req, "service_id"), userId);
                if (service == null) return code(NOT_FOUND);
                service.put("name", str(req, "name"));
                return code(OK);
            case "service/remove":
                service = userService(str(req, "service_id"), userId);
                if (service == null) return code(NOT_FOUND);
                if (userId.equals(str(service, "owner"))) services.remove(service);
                else array(service, "shared_with").remove(userId);
                return code(OK);
            case "service/activate":
                if (qr == null || str(qr, "type") == null) return code(QR_NOT_VALID);
                String sharedId = sharingTokens.remove(str(qr, "token"));
                if (sharedId != null) {
                    service = find(services, "id", sharedId);
                    if (service == null) return code(NOT_FOUND);
                    join(service, userId);
                    return code(OK);
                }
                device = device(str(qr, "uid"), str(qr, "mac"));
                if (device == null) return code(NOT_FOUND);
                join(channelService(device, (int) num(qr, "channel", 0), str(qr, "service")), userId);
                return code(OK);
            case "service/create_and_activate":
                device = device(str(req, "uid"), str(req, "mac"));
                if (device == null) return code(NOT_FOUND);
                join(channelService(device, (int) num(req, "channel", 0), str(req, "name")), userId);
                return code(OK);
            case "service/sharing_token":
                service = userService(str(req, "service"), userId);
                if (service == null) service = serviceOfAccount(str(req, "service"));
                if (service == null) return code(NOT_FOUND);
                String sharingToken = "share-" + (++counter);
                sharingTokens.put(sharingToken, str(service, "id"));
                return with(code(OK), "token", sharingToken);
            case "service/sharing_users":
                service = userService(str(req, "service_id"), userId);
                if (service == null) return code(NOT_FOUND);
                JSONArray sharing = new JSONArray();
                for (Object id : array(service, "shared_with")) sharing.add(publicUser(find(users, "id", (String) id)));
                return with(code(OK), "users", sharing);
            case "service/sharing_remove":
                service = userService(str(req, "service_id"), userId);
                if (service == null || !array(service, "shared_with").remove(str(req, "user_id"))) return code(NOT_FOUND);
                return code(OK);
            case "channel/flags":
            case "channel/flags_set":
                device = device(str(req, "uid"), null);
                if (device == null) return code(NOT_FOUND);
                String key = str(req, "uid") + "#" + num(req, "channel", 0);
                if (path.equals("channel/flags_set")) channelFlags.put(key, num(req, "flags", 0));
                return with(code(OK), "flags", channelFlags.getOrDefault(key, 0L));
            case "channel/info_by_qr":
                device = qr == null ? null : device(str(qr, "uid"), str(qr, "mac"));
                if (device == null) return code(NOT_FOUND);
                String channelKey = str(device, "uid") + "#" + num(qr, "channel", 0);
                service = find(device, (int) num(qr, "channel", 0));
                String relationship = service == null ? "no_relationship" : userId.equals(str(service, "owner")) ? "master"
                        : array(service, "shared_with").contains(userId) ? "slave" : "no_relationship";
                boolean configured = channelAccounts.containsKey(channelKey);
                return with(with(with(code(configured ? CHANNEL_CONFIGURED : OK), "master_sharing", masterSharing.contains(channelKey)),
                        "relationship", relationship), "configured", configured);
            case "channel/info_set":
                service = userService(str(req, "service_id"), userId);
                if (service == null) return code(NOT_FOUND);
                service.put("channel_name", str(req, "name"));
                service.put("description", str(req, "description"));
                return code(OK);
            case "channel/master_sharing":
                device = device(str(req, "uid"), null);
                if (device == null) return code(NOT_FOUND);
                service = channelService(device, (int) num(req, "channel", 0), str(req, "name"));
                service.put("name", str(req, "name"));
                join(service, userId);
                masterSharing.add(str(device, "uid") + "#" + num(req, "channel", 0));
                return code(OK);
            case "channel/sip_accounts_create":
                device = device(str(req, "uid"), str(req, "mac"));
                if (device == null) return code(NOT_FOUND);
                JSONArray accounts = new JSONArray();
                accounts.add(account(str(device, "sip_username"), str(device, "sip_password"), ""));
                long channel = num(req, "channel", 0);
                for (long ch : channel == 0 ? new long[]{0} : new long[]{0, channel}) {
                    String k = str(device, "uid") + "#" + ch;
                    channelAccounts.computeIfAbsent(k, x -> account(str(device, "uid") + "-ch" + ch, "pw" + (++counter), String.valueOf(ch)));
                    accounts.add(channelAccounts.get(k));
                }
                return with(code(OK), "accounts", accounts);
            case "channel/sip_account":
                device = qr == null ? null : device(str(qr, "uid"), str(qr, "mac"));
                JSONObject account = device == null ? null : channelAccounts.get(str(device, "uid") + "#" + num(req, "channel", 0));
                return account == null ? code(NOT_FOUND) : with(code(OK), "account", account);
            case "device/status_by_qr":
            case "device/status":
                device = qr != null ? device(str(qr, "uid"), str(qr, "mac")) : device(str(req, "uid"), null);
                if (device == null) return code(NOT_FOUND);
                boolean onboarded = false;
                for (Object o : services) {
                    onboarded |= str(device, "uid").equals(str((JSONObject) o, "device_uid")) && str((JSONObject) o, "owner") != null;
                }
                return with(with(with(code(OK), "status", str(device, "status")), "name", str(device, "name")), "onboarded", onboarded);
            case "device/status_set":
            case "device/name_set":
                device = device(str(req, "uid"), null);
                if (device == null) return code(NOT_FOUND);
                device.put(path.equals("device/status_set") ? "status" : "name", str(req, path.equals("device/status_set") ? "status" : "name"));
                return code(OK);
            case "device/replace":
                JSONObject[] codes = new JSONObject[2];
                try {
                    codes[0] = (JSONObject) new JSONParser().parse(str(req, "broken_qr_code"));
                    codes[1] = (JSONObject) new JSONParser().parse(str(req, "new_qr_code"));
                } catch (Exception e) {
                    return code(QR_NOT_VALID);
                }
                JSONObject broken = device(str(codes[0], "uid"), str(codes[0], "mac"));
                JSONObject replacement = device(str(codes[1], "uid"), str(codes[1], "mac"));
                if (broken == null || replacement == null) return code(NOT_FOUND);
                for (Object o : services) {
                    if (str(broken, "uid").equals(str((JSONObject) o, "device_uid"))) ((JSONObject) o).put("device_uid", str(replacement, "uid"));
                }
                replacement.put("name", str(broken, "name"));
                return code(OK);
            default:
                return code(NOT_FOUND);
        }
    }

    private JSONObject login(JSONObject req) {
        JSONObject user = find(users, "email", str(req, "email"));
        if (user == null || !str(user, "password").equals(str(req, "password"))) return code(NOT_FOUND);
        String token = "session-" + (++counter);
        sessions.put(token, str(user, "id"));
        JSONArray pending = new JSONArray();
        pending.addAll(array(user, "pending_gdpr"));
        return with(with(with(with(code(OK), "token", token), "user", publicUser(user)), "pending_gdpr", pending), "sip", user.get("sip"));
    }

    private static JSONObject find(JSONArray list, String key, String value) {
        for (Object o : list) {
            if (value != null && value.equals(str((JSONObject) o, key))) return (JSONObject) o;
        }
        return null;
    }

    private JSONObject device(String uid, String mac) {
        JSONObject device = find(devices, "uid", uid);
        return device != null ? device : find(devices, "mac", mac);
    }

    private JSONObject find(JSONObject device, int channel) {
        for (Object o : services) {
            JSONObject s = (JSONObject) o;
            if (str(device, "uid").equals(str(s, "device_uid")) && num(s, "channel", 0) == channel) return s;
        }
        return null;
    }

    /** The service of a device channel, created (without owner) when the cloud has none yet. */
    private JSONObject channelService(JSONObject device, int channel, String name) {
        JSONObject service = find(device, channel);
        if (service == null) {
            service = new JSONObject();
            service.put("id", "s-" + (++counter));
            service.put("name", name != null && !name.isEmpty() ? name : str(device, "name"));
            String type = str(device, "type");
            service.put("type", type.startsWith("1760") || type.equals("12050250") ? "SER_1760_16" : "SER_1060");
            service.put("device_uid", str(device, "uid"));
            service.put("channel", (long) channel);
            service.put("shared_with", new JSONArray());
            service.put("shareable", true);
            services.add(service);
        }
        return service;
    }

    /** The user becomes owner of a service without one, otherwise a sharing user. */
    private static void join(JSONObject service, String userId) {
        if (str(service, "owner") == null) service.put("owner", userId);
        else if (!userId.equals(str(service, "owner")) && !array(service, "shared_with").contains(userId)) {
            JSONArray shared = array(service, "shared_with");
            shared.add(userId);
            service.put("shared_with", shared);
        }
    }

    private static boolean related(JSONObject service, String userId) {
        return userId.equals(str(service, "owner")) || array(service, "shared_with").contains(userId);
    }

    private JSONObject userService(String id, String userId) {
        JSONObject service = find(services, "id", id);
        return service != null && related(service, userId) ? service : null;
    }

    private JSONObject serviceOfAccount(String login) {
        for (Map.Entry<String, JSONObject> e : channelAccounts.entrySet()) {
            if (e.getValue().get("login").equals(login)) {
                String[] key = e.getKey().split("#");
                return find(find(devices, "uid", key[0]), Integer.parseInt(key[1]));
            }
        }
        return null;
    }

    private static JSONObject account(String login, String password, String channel) {
        JSONObject a = new JSONObject();
        a.put("login", login);
        a.put("password", password);
        a.put("channel_number", channel);
        a.put("enabled", "true");
        return a;
    }

    private static JSONObject publicUser(JSONObject user) {
        JSONObject u = new JSONObject();
        for (String key : new String[]{"id", "email", "name", "surname"}) u.put(key, user.get(key));
        return u;
    }

    private JSONObject describe(JSONObject service, String userId) {
        JSONObject device = find(devices, "uid", str(service, "device_uid"));
        JSONObject s = new JSONObject();
        for (String key : new String[]{"id", "name", "type", "channel", "device_uid"}) s.put(key, service.get(key));
        s.put("shareable", userId.equals(str(service, "owner")) && bool(service, "shareable", false));
        s.put("flags", channelFlags.getOrDefault(str(service, "device_uid") + "#" + num(service, "channel", 0), 0L));
        if (device != null) {
            s.put("device_type", str(device, "type"));
            s.put("device_mac", str(device, "mac"));
            s.put("device_name", str(device, "name"));
            s.put("reachable", bool(device, "reachable", true));
            JSONObject sip = new JSONObject();
            sip.put("username", str(device, "sip_username"));
            sip.put("password", str(device, "sip_password"));
            s.put("sip", sip);
        }
        return s;
    }
}
