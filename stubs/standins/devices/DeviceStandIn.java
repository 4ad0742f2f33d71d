// Stand-in for one call-forwarding device on the SIP side: registered on the SIP server stand-in
// under its seeded sip_username, it answers the SDK's JSON requests from its own state (contacts
// with its service state, alarms, missed calls, leave maintenance mode, firmware upgrade run) and
// can push a new alarm to the apps that have talked to it. It accepts a call at once (one at a
// time, busy otherwise), gives its streams the seeded call_quality (default 4.5), records the
// in-call commands (open_door, open_gate, next_camera, open_audio) and can call an app itself.
package standins.devices;

import android.os.Handler;
import android.os.Looper;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneChatMessage;
import org.linphone.core.LinphoneCore;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import standins.Seed;

@SuppressWarnings("unchecked")
public class DeviceStandIn implements LinphoneCore.LinphoneCoreListener {

    static final long FW_STEP_MS = 1000;

    private final JSONObject data;
    private final LinphoneCore core = new LinphoneCore(this);
    private final Map<String, Set<String>> peers = new ConcurrentHashMap<>();
    private final long stateTimestamp = System.currentTimeMillis() / 1000;
    private boolean maintenance = true;
    private final List<String> commands = new CopyOnWriteArrayList<>();
    private LinphoneCall call;

    DeviceStandIn(JSONObject data, String serverAddress) {
        this.data = data;
        core.register(Seed.str(data, "sip_username"), Seed.str(data, "sip_password"), serverAddress);
    }

    public LinphoneCore getCore() {
        return core;
    }

    public boolean isInMaintenance() {
        return maintenance;
    }

    /** Adds a new alarm to the device and sends it to every app (and service) that asked it something. */
    public void pushAlarm(JSONObject alarm) {
        alarms().add(alarm);
        for (Map.Entry<String, Set<String>> peer : peers.entrySet()) {
            for (String serviceId : peer.getValue()) {
                JSONObject event = new JSONObject();
                event.put("type", "alarm_event");
                event.put("service_id", serviceId);
                event.put("alarm", alarm);
                core.sendMessage(peer.getKey(), event.toJSONString(), null);
            }
        }
    }

    /** The in-call commands received, in order. */
    public List<String> getCommands() {
        return commands;
    }

    /** The device's call in progress, or null. */
    public LinphoneCall getCall() {
        return call;
    }

    /** Calls the app registered as appUsername from the contact contactId (e.g. its calling station). */
    public void callApp(String appUsername, String contactId) {
        call = core.invite(appUsername, contactId);
    }

    public void hangUp() {
        if (call != null) core.terminateCall(call);
    }

    /** The quality of the streams from now on. */
    public void setCallQuality(double quality) {
        data.put("call_quality", quality);
        if (call != null && call.getState() == LinphoneCall.State.StreamsRunning) call.setQuality((float) quality);
    }

    @Override
    public void callState(LinphoneCore lc, LinphoneCall c, LinphoneCall.State state, String message) {
        switch (state) {
            case IncomingReceived:
                if (call != null) {
                    core.terminateCall(c); // busy
                } else {
                    call = c;
                    core.acceptCall(c);
                }
                break;
            case StreamsRunning:
                c.setQuality(((Number) data.getOrDefault("call_quality", 4.5)).floatValue());
                break;
            case CallEnd:
            case Error:
                if (c == call) call = null;
                break;
            default:
                break;
        }
    }

    @Override
    public void infoReceived(LinphoneCore lc, LinphoneCall c, String content) {
        commands.add(content);
    }

    @Override
    public void registrationState(LinphoneCore lc, LinphoneCore.RegistrationState state, String message) {
    }

    @Override
    public void messageReceived(LinphoneCore lc, LinphoneChatMessage message) {
        JSONObject request;
        try {
            request = (JSONObject) new JSONParser().parse(message.getText());
        } catch (Exception e) {
            return; // not a request this device understands
        }
        String type = Seed.str(request, "type");
        String serviceId = Seed.str(request, "service_id");
        if (type == null || !type.endsWith("_req")) {
            return;
        }
        peers.computeIfAbsent(message.getFrom(), k -> ConcurrentHashMap.newKeySet()).add(String.valueOf(serviceId));
        String kind = type.substring(0, type.length() - 4);
        JSONObject response = new JSONObject();
        response.put("type", kind + "_resp");
        response.put("request_id", request.get("id"));
        response.put("service_id", serviceId);
        switch (kind) {
            case "get_contacts":
                response.put("contacts", Seed.array(data, "contacts"));
                response.put("service_state", Seed.num(data, "service_state", 1));
                response.put("service_state_ts", stateTimestamp);
                response.put("wifi_off_ts", Seed.num(data, "wifi_off_ts", 0));
                break;
            case "get_alarms":
                response.put("alarms", alarms());
                break;
            case "get_missed_calls":
                response.put("missed_calls", Seed.array(data, "missed_calls"));
                break;
            case "leave_maintenance_mode":
                maintenance = false;
                response.put("result", "success");
                break;
            case "fw_upgrade_start":
                runFirmwareUpgrade(message.getFrom(), request);
                return;
            default:
                response.put("type", "error_resp");
                response.put("result", "unknown request " + type);
                break;
        }
        core.sendMessage(message.getFrom(), response.toJSONString(), null);
    }

    private JSONArray alarms() {
        if (!(data.get("alarms") instanceof JSONArray)) {
            data.put("alarms", new JSONArray());
        }
        return (JSONArray) data.get("alarms");
    }

    /** Status messages one step apart; a device seeded with fw_fail stops with ERROR after downloading starts. */
    private void runFirmwareUpgrade(String to, JSONObject request) {
        String[] steps = Seed.bool(data, "fw_fail", false)
                ? new String[]{"STARTING", "DOWNLOADING", "ERROR"}
                : new String[]{"STARTING", "DOWNLOADING", "DOWNLOADED", "UPDATING", "COMPLETED"};
        Handler handler = new Handler(Looper.getMainLooper());
        for (int i = 0; i < steps.length; i++) {
            JSONObject status = new JSONObject();
            status.put("type", "fw_upgrade_status");
            status.put("request_id", request.get("id"));
            status.put("service_id", request.get("service_id"));
            status.put("status", steps[i]);
            status.put("progress", steps[i].equals("COMPLETED") ? 100.0 : 100.0 * i / (steps.length - 1));
            handler.postDelayed(() -> core.sendMessage(to, status.toJSONString(), null), FW_STEP_MS * i);
        }
    }
}
