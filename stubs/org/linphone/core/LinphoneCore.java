// Stand-in for linphone's LinphoneCore (the SIP user agent): registers one account on a SIP
// server reached by its address setting, sends and receives text messages. The network and the
// server are standins.sip.SipServerStandIn, in process; callbacks arrive on the main looper.
// Calls: invite a registered user, accept, terminate, in-call commands (LinphoneCall), each state
// reported through callState; the video window and the DNS servers the app hands over are kept
// (the in-process server needs no name resolution).
package org.linphone.core;

import standins.sip.SipServerStandIn;

public class LinphoneCore {

    public enum RegistrationState {
        RegistrationNone,
        RegistrationProgress,
        RegistrationOk,
        RegistrationCleared,
        RegistrationFailed
    }

    public interface LinphoneCoreListener {
        void registrationState(LinphoneCore lc, RegistrationState state, String message);

        void messageReceived(LinphoneCore lc, LinphoneChatMessage message);

        default void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String message) {
        }

        default void infoReceived(LinphoneCore lc, LinphoneCall call, String content) {
        }
    }

    private final LinphoneCoreListener listener;
    private RegistrationState registrationState = RegistrationState.RegistrationNone;
    private SipServerStandIn server;
    private String username;
    private String serverAddress;
    private Object videoWindow;
    private String[] dnsServers = new String[0];

    public LinphoneCore(LinphoneCoreListener listener) {
        this.listener = listener;
    }

    /**
     * Registers username on the server at serverAddress. Progress is reported at once, the
     * server's answer (Ok, or Failed for an unknown server, account or password) later.
     */
    public void register(String username, String password, String serverAddress) {
        unregister();
        this.username = username;
        this.serverAddress = serverAddress;
        setRegistrationState(RegistrationState.RegistrationProgress, "Registration in progress");
        SipServerStandIn target = SipServerStandIn.at(serverAddress);
        if (target == null) {
            SipServerStandIn.postOnMain(() -> setRegistrationState(RegistrationState.RegistrationFailed, "No SIP server at " + serverAddress));
            return;
        }
        server = target;
        target.register(this, username, password);
    }

    public void setDnsServers(String[] servers) {
        dnsServers = servers;
    }

    public void unregister() {
        if (server != null) {
            server.unregister(this);
            server = null;
            setRegistrationState(RegistrationState.RegistrationCleared, "Unregistered");
        }
    }

    /** Called by the server with its answer to register. */
    public void setRegistrationState(RegistrationState state, String message) {
        registrationState = state;
        if (state == RegistrationState.RegistrationFailed) {
            server = null;
        }
        listener.registrationState(this, state, message);
    }

    public RegistrationState getRegistrationState() {
        return registrationState;
    }

    public String getUsername() {
        return username;
    }

    public String getServerAddress() {
        return serverAddress;
    }

    /**
     * Sends text to toUsername through the server. The message goes InProgress at once, then
     * Delivered or NotDelivered; without a registration it is NotDelivered at once.
     */
    public LinphoneChatMessage sendMessage(String toUsername, String text, LinphoneChatMessage.LinphoneChatMessageListener stateListener) {
        LinphoneChatMessage message = new LinphoneChatMessage(username, toUsername, text, stateListener);
        message.setState(LinphoneChatMessage.State.InProgress);
        if (server == null || registrationState != RegistrationState.RegistrationOk) {
            message.setState(LinphoneChatMessage.State.NotDelivered);
        } else {
            server.relay(message);
        }
        return message;
    }

    /** Called by the server when a message for this core arrives. */
    public void receive(LinphoneChatMessage message) {
        listener.messageReceived(this, message);
    }

    /**
     * Calls toUsername about contact: OutgoingInit at once; then, once the server has routed it,
     * OutgoingRinging (the callee's core gets IncomingReceived) or Error for a user not registered.
     */
    public LinphoneCall invite(String toUsername, String contact) {
        LinphoneCall call = new LinphoneCall(this, toUsername, contact, false);
        setCallState(call, LinphoneCall.State.OutgoingInit, "Starting outgoing call");
        SipServerStandIn via = registrationState == RegistrationState.RegistrationOk ? server : null;
        SipServerStandIn.postOnMain(() -> {
            if (call.isEnded()) return;
            LinphoneCore callee = via == null ? null : via.find(toUsername);
            if (callee == null) {
                setCallState(call, LinphoneCall.State.Error, "Not found");
                return;
            }
            LinphoneCall incoming = new LinphoneCall(callee, username, contact, true);
            call.peer = incoming;
            incoming.peer = call;
            callee.setCallState(incoming, LinphoneCall.State.IncomingReceived, "Incoming call");
            if (!call.isEnded()) setCallState(call, LinphoneCall.State.OutgoingRinging, "Ringing");
        });
        return call;
    }

    /** Answers an incoming call: both sides Connected, then StreamsRunning. */
    public void acceptCall(LinphoneCall call) {
        if (call.getState() != LinphoneCall.State.IncomingReceived) return;
        setCallState(call, LinphoneCall.State.Connected, "Connected");
        remote(call, LinphoneCall.State.Connected, "Connected");
        SipServerStandIn.postOnMain(() -> {
            if (call.getState() == LinphoneCall.State.Connected) setCallState(call, LinphoneCall.State.StreamsRunning, "Streams running");
            remote(call, LinphoneCall.State.StreamsRunning, "Streams running");
        });
    }

    /** Ends (or declines) a call on both sides. */
    public void terminateCall(LinphoneCall call) {
        if (call.isEnded()) return;
        setCallState(call, LinphoneCall.State.CallEnd, "Call terminated");
        remote(call, LinphoneCall.State.CallEnd, "Call terminated by the remote");
    }

    private void remote(LinphoneCall call, LinphoneCall.State state, String message) {
        LinphoneCall peer = call.peer;
        if (peer != null) {
            SipServerStandIn.postOnMain(() -> {
                if (!peer.isEnded()) peer.core.setCallState(peer, state, message);
            });
        }
    }

    void setCallState(LinphoneCall call, LinphoneCall.State state, String message) {
        call.state = state;
        listener.callState(this, call, state, message);
    }

    void receiveInfo(LinphoneCall call, String content) {
        if (!call.isEnded()) listener.infoReceived(this, call, content);
    }

    public void setVideoWindow(Object window) {
        videoWindow = window;
    }
}
