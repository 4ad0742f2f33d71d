/*
 * Defines the JSON envelope shared by the device messages and the registry that turns incoming
 * text back into the right subclass. Outgoing requests are built with the four-argument
 * constructor, which stamps a fresh id and the service's id and channel; toJson then serialises
 * them. Incoming text goes through fromJson, which reads the type field, looks up its class in
 * TYPES and lets Gson fill the fields. The listener is transient, so it stays on the local object
 * and is never written to or read from JSON.
 */
package it.norbero.callforwarding_sdk.Message;

import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.annotations.SerializedName;

import it.norbero.callforwarding_sdk.logger.Log;
import it.norbero.callforwarding_sdk.models.UCFService;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.linphone.core.LinphoneChatMessage;

/**
 * A JSON message exchanged with a device over SIP. A request carries its own id and a listener; a
 * response carries the id of its request in request_id. The type field selects the class that
 * fromJson gives back.
 */
public class UCFMessageBase {

    public interface UCFMessageBaseListener {

        enum ResultType {
            OK,
            ERROR,
            TIMEOUT,
            UNMANAGED
        }

        void onReceivedResponse(UCFMessageBase message, String from, String to, String jsonResponse, Date date);

        void onResult(UCFMessageBase message, ResultType result, Bundle bundle);

        void onLinphoneChatMessageStateChanged(UCFMessageBase message, LinphoneChatMessage.State state);
    }

    /**
     * Maps each wire type string to the class Gson must build. A type with no entry here makes
     * fromJson return null, so each new message class needs to be registered.
     */
    private static final Map<String, Class<? extends UCFMessageBase>> TYPES = new HashMap<>();

    static {
        TYPES.put(UCFMessageLeaveMaintenanceModeRequest.TYPE, UCFMessageLeaveMaintenanceModeRequest.class);
        TYPES.put(UCFMessageLeaveMaintenanceModeResponse.TYPE, UCFMessageLeaveMaintenanceModeResponse.class);
        // The three data request kinds share one class, so each kind's type string is registered
        // against that same class.
        for (UCFMessageDeviceDataRequest.Kind kind : UCFMessageDeviceDataRequest.Kind.values()) {
            TYPES.put(kind.type, UCFMessageDeviceDataRequest.class);
        }
        TYPES.put(UCFMessageContactsResponse.TYPE, UCFMessageContactsResponse.class);
        TYPES.put(UCFMessageAlarmsResponse.TYPE, UCFMessageAlarmsResponse.class);
        TYPES.put(UCFMessageAlarmEvent.TYPE, UCFMessageAlarmEvent.class);
        TYPES.put(UCFMessageMissedCallsResponse.TYPE, UCFMessageMissedCallsResponse.class);
        TYPES.put(UCFMessageFwUpgradeStartRequest.TYPE, UCFMessageFwUpgradeStartRequest.class);
        TYPES.put(UCFMessageFwUpgradeStatus.TYPE, UCFMessageFwUpgradeStatus.class);
    }

    @SerializedName("type")
    protected String type;
    @SerializedName("id")
    protected String id;
    @SerializedName("request_id")
    protected String requestId;
    @SerializedName("service_id")
    protected String serviceId;
    @SerializedName("channel")
    protected Integer channel;
    @SerializedName("from")
    protected String from;

    /**
     * Because it is transient, Gson skips it; a message produced by fromJson therefore always has
     * a null listener.
     */
    protected transient UCFMessageBaseListener listener;

    protected UCFMessageBase(String type) {
        this.type = type;
    }

    /** A request to the device of service, answered to fromFullUsername. */
    protected UCFMessageBase(String type, UCFService service, String fromFullUsername, UCFMessageBaseListener listener) {
        this.type = type;
        // A random UUID per request; the device's response carries this id back in request_id, so
        // the two can be paired.
        this.id = UUID.randomUUID().toString();
        this.serviceId = service.getId();
        this.channel = service.getChannel();
        this.from = fromFullUsername;
        this.listener = listener;
    }

    /**
     * Returns null instead of throwing, both for a missing or unregistered type and for text that
     * is not a JSON object, and logs the raw text each time.
     */
    public static UCFMessageBase fromJson(String json) {
        try {
            JsonObject object = JsonParser.parseString(json).getAsJsonObject();
            // A message with no type key gets no class, so it is treated the same as an unknown
            // type.
            Class<? extends UCFMessageBase> cls = object.has("type") ? TYPES.get(object.get("type").getAsString()) : null;
            if (cls == null) {
                Log.w("[UCFMessageBase] unknown message type: ", json);
                return null;
            }
            // Gson reads from the tree that was already parsed, so the text is parsed only once.
            // Fields absent from the JSON keep the values set by the subclass's no-argument
            // constructor.
            return new Gson().fromJson(object, cls);
        } catch (RuntimeException e) {
            Log.w("[UCFMessageBase] not a message: ", json);
            return null;
        }
    }

    /**
     * Gson leaves out null fields by default, so a request built here carries no request_id key.
     */
    public String toJson() {
        return new Gson().toJson(this);
    }

    public String getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getServiceId() {
        return serviceId;
    }

    public UCFMessageBaseListener getListener() {
        return listener;
    }
}
