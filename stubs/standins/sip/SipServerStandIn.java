// Stand-in for the SIP server (registrar and relay): accounts from the seed (the users' app
// accounts and the devices' accounts), registrations of in-process org.linphone.core.LinphoneCore
// instances, and relay of text messages between them. Reached by its address "127.0.0.1:<port>",
// which is what UCFCustoms' SIP server setting names; nothing listens on a socket. Every answer is
// posted on the main looper, as a network reply would arrive.
package standins.sip;

import android.os.Handler;
import android.os.Looper;

import org.json.simple.JSONObject;
import org.linphone.core.LinphoneChatMessage;
import org.linphone.core.LinphoneCore;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import standins.Seed;

public class SipServerStandIn {

    private static final Map<String, SipServerStandIn> RUNNING = new ConcurrentHashMap<>();
    private static final AtomicInteger NEXT_PORT = new AtomicInteger(15060);

    private final String address;
    private final Map<String, String> accounts = new ConcurrentHashMap<>();
    private final Map<String, LinphoneCore> registered = new ConcurrentHashMap<>();

    private SipServerStandIn(String address) {
        this.address = address;
    }

    public static SipServerStandIn start(Seed seed) {
        SipServerStandIn server = new SipServerStandIn("127.0.0.1:" + NEXT_PORT.getAndIncrement());
        for (Object o : seed.getUsers()) {
            Object sip = ((JSONObject) o).get("sip");
            if (sip instanceof JSONObject) {
                server.addAccount(Seed.str((JSONObject) sip, "username"), Seed.str((JSONObject) sip, "password"));
            }
        }
        for (Object o : seed.getDevices()) {
            server.addAccount(Seed.str((JSONObject) o, "sip_username"), Seed.str((JSONObject) o, "sip_password"));
        }
        RUNNING.put(server.address, server);
        return server;
    }

    /** The running server at address, or null. */
    public static SipServerStandIn at(String address) {
        return address == null ? null : RUNNING.get(address);
    }

    public static void postOnMain(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public String address() {
        return address;
    }

    public void addAccount(String username, String password) {
        if (username != null && password != null) {
            accounts.put(username, password);
        }
    }

    public void stop() {
        RUNNING.remove(address);
        registered.clear();
    }

    public void register(LinphoneCore core, String username, String password) {
        boolean ok = username != null && password != null && password.equals(accounts.get(username));
        if (ok) {
            registered.put(username, core);
        }
        postOnMain(() -> core.setRegistrationState(ok ? LinphoneCore.RegistrationState.RegistrationOk
                : LinphoneCore.RegistrationState.RegistrationFailed, ok ? "Registration successful" : "Forbidden"));
    }

    public void unregister(LinphoneCore core) {
        registered.values().remove(core);
    }

    /** The core registered as username, or null: where calls are routed too. */
    public LinphoneCore find(String username) {
        return username == null ? null : registered.get(username);
    }

    public void relay(LinphoneChatMessage message) {
        postOnMain(() -> {
            LinphoneCore to = find(message.getTo());
            if (to == null) {
                message.setState(LinphoneChatMessage.State.NotDelivered);
                return;
            }
            message.setState(LinphoneChatMessage.State.Delivered);
            to.receive(message);
        });
    }
}
