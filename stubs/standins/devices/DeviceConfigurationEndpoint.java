// Stand-in for a call-forwarding device's configuration endpoint (what wizard step 13 sends the
// configuration to while the phone is on the device's hotspot): a plain HTTP server on 127.0.0.1
// (JDK com.sun.net.httpserver, ephemeral port) that accepts a JSON configuration on POST
// /configuration, answers {"code":0}, and keeps what it received so a run can read it back.
package standins.devices;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DeviceConfigurationEndpoint {

    private final HttpServer server;
    private final List<JSONObject> received = new CopyOnWriteArrayList<>();

    private DeviceConfigurationEndpoint() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/configuration", this::exchange);
        server.start();
    }

    public static DeviceConfigurationEndpoint start() {
        try {
            return new DeviceConfigurationEndpoint();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The value for UCFCustoms.setDeviceConfigurationServer, with the trailing slash. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The configurations accepted so far, oldest first. */
    public List<JSONObject> received() {
        return received;
    }

    public void stop() {
        server.stop(0);
    }

    private void exchange(HttpExchange ex) throws IOException {
        Object configuration;
        try (InputStream in = ex.getRequestBody()) {
            configuration = "POST".equals(ex.getRequestMethod())
                    ? new JSONParser().parse(new String(in.readAllBytes(), StandardCharsets.UTF_8)) : null;
        } catch (Exception e) {
            configuration = null;
        }
        if (!(configuration instanceof JSONObject)) {
            ex.sendResponseHeaders(400, -1);
            ex.close();
            return;
        }
        received.add((JSONObject) configuration);
        byte[] bytes = "{\"code\":0}".getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
