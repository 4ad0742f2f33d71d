// Stand-in for linphone's LinphoneCall: one side of a call between two in-process LinphoneCore
// instances, with its State, the remote user, the device contact the call concerns (a SIP header
// in the real protocol), the quality of its media streams (0 to 5, -1 before they run) and the
// in-call commands (SIP INFO) it carries to the other side.
package org.linphone.core;

import standins.sip.SipServerStandIn;

public class LinphoneCall {

    public enum State {
        OutgoingInit,
        OutgoingRinging,
        IncomingReceived,
        Connected,
        StreamsRunning,
        CallEnd,
        Error
    }

    final LinphoneCore core;
    private final String remoteUsername;
    private final String contact;
    private final boolean incoming;
    LinphoneCall peer;
    State state;
    private float quality = -1;

    LinphoneCall(LinphoneCore core, String remoteUsername, String contact, boolean incoming) {
        this.core = core;
        this.remoteUsername = remoteUsername;
        this.contact = contact;
        this.incoming = incoming;
    }

    public State getState() {
        return state;
    }

    public String getRemoteUsername() {
        return remoteUsername;
    }

    public String getContact() {
        return contact;
    }

    public boolean isIncoming() {
        return incoming;
    }

    public float getCurrentQuality() {
        return quality;
    }

    /** The quality both sides measure on the streams of this call. */
    public void setQuality(float quality) {
        this.quality = quality;
        if (peer != null) peer.quality = quality;
    }

    boolean isEnded() {
        return state == State.CallEnd || state == State.Error;
    }

    /** Sends content to the other side while the call is connected. */
    public void sendInfoMessage(String content) {
        LinphoneCall to = peer;
        if (to != null && (state == State.Connected || state == State.StreamsRunning)) {
            SipServerStandIn.postOnMain(() -> to.core.receiveInfo(to, content));
        }
    }
}
