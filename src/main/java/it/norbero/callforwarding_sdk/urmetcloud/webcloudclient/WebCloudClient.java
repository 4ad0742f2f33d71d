package it.norbero.callforwarding_sdk.urmetcloud.webcloudclient;

import it.norbero.callforwarding_sdk.UCFCustoms;
import it.norbero.callforwarding_sdk.logger.Log;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * HTTP client of the cloud: each operation is a POST of a JSON object to the cloud server setting
 * plus the operation's path, sent in order on one background thread, with the session token after
 * login. The answer is a JSON object whose "code" is the result code.
 */
public class WebCloudClient {

    public static final int ERROR_NETWORK = -1;
    public static final int ERROR_BAD_ANSWER = -2;
    private static final int TIMEOUT_MS = 15000;

    public interface ResponseListener {
        /**
         * Called on the background thread; response is null when code is negative.
         */
        void onResponse(int code, JSONObject response);
    }

    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "WebCloudClient");
        t.setDaemon(true);
        return t;
    });
    private volatile String sessionToken = null;

    public String getSessionToken() {
        return sessionToken;
    }

    public void setSessionToken(String token) {
        sessionToken = token;
    }

    public void post(final String path, final JSONObject request, final ResponseListener listener) {
        executor.execute(() -> {
            int code;
            JSONObject response = null;
            try {
                response = postNow(path, request);
                Object c = response.get("code");
                code = (c instanceof Number) ? ((Number) c).intValue() : ERROR_BAD_ANSWER;
            } catch (Exception e) {
                Log.e("[WebCloudClient] ", path, " failed: ", e);
                code = ERROR_NETWORK;
            }
            if (code < 0) response = null;
            listener.onResponse(code, response);
        });
    }

    private JSONObject postNow(String path, JSONObject request) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(UCFCustoms.getInstance().getCloudServer() + path).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            if (sessionToken != null) connection.setRequestProperty("Authorization", "Bearer " + sessionToken);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(request.toJSONString().getBytes(StandardCharsets.UTF_8));
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new java.io.IOException("HTTP " + connection.getResponseCode());
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) > 0) body.write(buffer, 0, n);
            }
            return (JSONObject) new JSONParser().parse(body.toString(StandardCharsets.UTF_8.name()));
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The JSON object in the text; an empty object when the text is not one.
     */
    public static JSONObject createJSONObject(String json) {
        try {
            Object parsed = new JSONParser().parse(json);
            return parsed instanceof JSONObject ? (JSONObject) parsed : new JSONObject();
        } catch (Exception e) {
            return new JSONObject();
        }
    }
}
