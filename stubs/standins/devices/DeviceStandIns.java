// Stand-in for the call-forwarding devices and their SIP server: starts a
// standins.sip.SipServerStandIn with the seed's accounts and one DeviceStandIn per seeded device.
package standins.devices;

import org.json.simple.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

import standins.Seed;
import standins.sip.SipServerStandIn;

public class DeviceStandIns {

    private final SipServerStandIn server;
    private final Map<String, DeviceStandIn> devices = new LinkedHashMap<>();

    private DeviceStandIns(Seed seed) {
        server = SipServerStandIn.start(seed);
        for (Object o : seed.getDevices()) {
            JSONObject device = (JSONObject) o;
            devices.put(Seed.str(device, "uid"), new DeviceStandIn(device, server.address()));
        }
    }

    public static DeviceStandIns start(Seed seed) {
        return new DeviceStandIns(seed);
    }

    /** The value for UCFCustoms.setSipServer. */
    public String sipServerAddress() {
        return server.address();
    }

    public SipServerStandIn server() {
        return server;
    }

    public DeviceStandIn device(String uid) {
        return devices.get(uid);
    }

    public void stop() {
        server.stop();
    }
}
