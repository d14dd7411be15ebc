// Stand-in for libXray, the native Xray core library: not on Maven Central. It proxies nothing.
// It reads the JSON envelope {apiVersion, method, payload} and answers {success, data} or
// {success: false, error}. runXrayFromJson binds a listening socket for each inbound with a port,
// on its listen address, and accepts and closes connections; stopXray closes them.
package libXray;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LibXray {
    public static final String VERSION = "0.0.0-stand-in";

    private static final List<ServerSocket> listeners = new ArrayList<>();
    private static DialerController dialerController;
    private static DialerController listenerController;
    private static DialerController dnsController;
    private static String dnsServer;

    private LibXray() {
    }

    public static synchronized String invoke(String request) {
        try {
            JSONObject call = new JSONObject(request);
            String method = call.getString("method");
            switch (method) {
                case "runXrayFromJson":
                    run(new JSONObject(call.getJSONObject("payload").getString("configJSON")));
                    return answer(null);
                case "stopXray":
                    stop();
                    return answer(null);
                case "xrayVersion":
                    // The version is a fixed constant, while the real library reports the version
                    // of the Xray core it wraps.
                    return answer(new JSONObject().put("version", VERSION));
                default:
                    return new JSONObject().put("success", false).put("error", "unknown method " + method).toString();
            }
        } catch (Exception e) {
            return "{\"success\":false,\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
        }
    }

    /**
     * The dialer, listener and DNS controllers and the DNS server are only stored here and never
     * called, while the real library uses such controllers to keep the core's sockets out of the
     * tunnel.
     */
    public static synchronized void registerDialerController(DialerController controller) {
        dialerController = controller;
    }

    public static synchronized void registerListenerController(DialerController controller) {
        listenerController = controller;
    }

    public static synchronized void setDNS(DialerController controller, String server) {
        dnsController = controller;
        dnsServer = server;
    }

    public static synchronized void resetDNS() {
        dnsController = null;
        dnsServer = null;
    }

    private static String answer(JSONObject data) throws Exception {
        JSONObject reply = new JSONObject().put("success", true);
        return (data == null ? reply : reply.put("data", data)).toString();
    }

    /** A running core is replaced; a port that can't be bound stops the whole config. */
    private static void run(JSONObject config) throws IOException {
        stop();
        JSONArray inbounds = config.optJSONArray("inbounds");
        try {
            for (int i = 0; inbounds != null && i < inbounds.length(); i++) {
                JSONObject inbound = inbounds.optJSONObject(i);
                int port = inbound == null ? 0 : inbound.optInt("port");
                if (port <= 0) {
                    continue;
                }
                ServerSocket server = new ServerSocket();
                listeners.add(server);
                server.setReuseAddress(true);
                server.bind(new InetSocketAddress(InetAddress.getByName(inbound.optString("listen", "0.0.0.0")), port));
                Thread acceptor = new Thread(() -> acceptAndClose(server), "xray-inbound-" + port);
                acceptor.setDaemon(true);
                acceptor.start();
            }
        } catch (IOException e) {
            stop();
            throw e;
        }
    }

    private static void acceptAndClose(ServerSocket server) {
        while (!server.isClosed()) {
            try (Socket ignored = server.accept()) {
                // accepted and closed at once
            } catch (IOException closed) {
                // the listener was closed by stopXray
            }
        }
    }

    private static void stop() {
        for (ServerSocket server : listeners) {
            try {
                server.close();
            } catch (IOException ignored) {
            }
        }
        listeners.clear();
    }
}
