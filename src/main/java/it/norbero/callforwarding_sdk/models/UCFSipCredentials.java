package it.norbero.callforwarding_sdk.models;

/**
 * One SIP account: its kind, the SIP server it registers on, user name and password.
 */
public class UCFSipCredentials {
    private final String type;
    private final String server;
    private final String username;
    private final String password;

    public UCFSipCredentials(String type, String server, String username, String password) {
        this.type = type;
        this.server = server;
        this.username = username;
        this.password = password;
    }

    public String getType() {
        return type;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    /**
     * The SIP address of the account, e.g. "sip:app-u1@127.0.0.1:5060".
     */
    public String getFullUsername() {
        return "sip:" + username + "@" + server;
    }
}
