/*
 * Connection lifecycle states, each carrying the lowercase string sent as a status event's value.
 */
package app.vpn;

public enum VpnState {
    DISCONNECTED("disconnected"),
    CONNECTING("connecting"),
    CONNECTED("connected"),
    DISCONNECTING("disconnecting"),
    ERROR("error");

    public final String value;

    VpnState(String str) {
        this.value = str;
    }
}
