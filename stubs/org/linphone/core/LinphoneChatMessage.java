// Stand-in for linphone's LinphoneChatMessage (a SIP text message and its delivery state),
// carried in process by LinphoneCore and standins.sip.SipServerStandIn.
package org.linphone.core;

public class LinphoneChatMessage {

    public enum State {
        Idle,
        InProgress,
        Delivered,
        NotDelivered
    }

    public interface LinphoneChatMessageListener {
        void onLinphoneChatMessageStateChanged(LinphoneChatMessage msg, State state);
    }

    private final String from;
    private final String to;
    private final String text;
    private final long time = System.currentTimeMillis();
    private State state = State.Idle;
    private final LinphoneChatMessageListener listener;

    LinphoneChatMessage(String from, String to, String text, LinphoneChatMessageListener listener) {
        this.from = from;
        this.to = to;
        this.text = text;
        this.listener = listener;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public String getText() {
        return text;
    }

    public long getTime() {
        return time;
    }

    public State getState() {
        return state;
    }

    public void setState(State newState) {
        state = newState;
        if (listener != null) {
            listener.onLinphoneChatMessageStateChanged(this, newState);
        }
    }
}
