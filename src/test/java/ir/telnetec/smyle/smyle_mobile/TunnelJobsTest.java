/*
 * Tests the VPN tunnel end to end under Robolectric. Each test connects with a small Xray config,
 * then checks the status events, the tun builder settings, the notices posted under ids 1001 and
 * 1002, and the loopback ports for hotspot sharing, delay probes and pings. Other tests cover
 * rebuilds on a network change and three ways to disconnect; consent is granted before every test.
 */
package ir.telnetec.smyle.smyle_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

import app.vpn.VpnStatus;
import example.Host;
import example.ShadowVpnBuilder;
import example.StartApp;

public class TunnelJobsTest extends AppHarness {
    /**
     * One outbound and no inbounds: the smallest config the tests expect the core to start with.
     */
    static final String CONFIG = "{\"outbounds\":[{\"tag\":\"proxy\",\"protocol\":\"freedom\"}]}";

    @Before
    public void consent() {
        ShadowVpnService.setPrepareResult(null);
    }

    private void connect(String config, Object... options) throws Exception {
        Object[] arguments = new Object[options.length + 2];
        arguments[0] = "configJson";
        arguments[1] = config;
        // The config always goes first, then the option pairs, so connect(CONFIG, serverLabel,
        // Home) sends configJson, CONFIG, serverLabel, Home. The call must give no error code, and
        // the connection must be verified within 8000 ms.
        System.arraycopy(options, 0, arguments, 2, options.length);
        assertNull(call(VPN, "connect", arguments).code);
        assertTrue(Host.waitFor(AppHarness::connectedAndVerified, 8000));
    }

    private static boolean accepts(Object port) {
        // True only when a TCP connection to that loopback port succeeds; the port must be an
        // Integer.
        try (Socket socket = new Socket("127.0.0.1", (Integer) port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean bindable(Object port) {
        try (ServerSocket server = new ServerSocket((Integer) port, 0, InetAddress.getLoopbackAddress())) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static String notice(int id) {
        Notification notification = shadowOf(Host.app().getSystemService(NotificationManager.class)).getNotification(id);
        return notification == null ? null : notification.extras.getString(Notification.EXTRA_TEXT);
    }

    private static Object tun(String field) {
        // Reads a field of the mConfig object inside the last VpnService.Builder, so the names
        // must match the platform's internal fields.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(ShadowVpnBuilder.last, "mConfig"), field);
    }

    @Test
    public void connectBuildsTheTunnelVerifiesAndReportsConnected() throws Exception {
        connect(CONFIG, "serverLabel", "Home");
        // The recorded statuses start with disconnected, the state when the harness subscribed,
        // then connecting and connected from this connect.
        assertEquals(List.of("disconnected", "connecting", "connected"), statuses());
        assertNotNull(Host.vpn.get().tunDescriptor);
        assertTrue(accepts(call(VPN, "verifyPort").value));
        Notification ongoing = shadowOf(Host.vpn.get()).getLastForegroundNotification();
        assertEquals("Connected \u00b7 Home", ongoing.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("You're protected \u00b7 Home", notice(1002));
        assertEquals("connected", call(VPN, "status").value);
    }

    @Test
    public void eventNoticesFollowTheSetting() throws Exception {
        // Settings come from Flutter's shared preferences file, where keys carry the flutter.
        // prefix; false here turns the event notice off.
        activity.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
                .putBoolean("flutter.vpn_event_notifications", false).apply();
        connect(CONFIG);
        assertNull(notice(1002));
    }

    @Test
    public void refusedOrMissingConfig() throws Exception {
        // A missing or blank config is refused at once with invalid_config; text that is not JSON
        // passes that check and fails later, which is reported through events.
        assertEquals("invalid_config", call(VPN, "connect").code);
        assertEquals("invalid_config", call(VPN, "connect", "configJson", " ").code);
        call(VPN, "connect", "configJson", "not json");
        assertEquals("error", events.get(events.size() - 3).get("type"));
        assertEquals(List.of("disconnected", "connecting", "error"), statuses());
        assertNull(Host.vpn);
        // The taken socket stays open during the call, so an inbound on its port can't bind and
        // the core fails with a message starting with runXrayFromJson failed.
        try (ServerSocket taken = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            call(VPN, "connect", "configJson", "{\"inbounds\":[{\"listen\":\"127.0.0.1\",\"port\":" + taken.getLocalPort() + "}]}");
        }
        assertTrue(((String) events.get(events.size() - 3).get("message")).startsWith("runXrayFromJson failed"));
        assertEquals("error", VpnStatus.state.value);
    }

    @Test
    public void newListenerGetsStateAndStatsAtOnceThenStatsWhileConnected() throws Exception {
        connect(CONFIG, "serverLabel", "Home");
        events.clear();
        // A newly set listener at once receives the current state and then a stats event, without
        // waiting for the next sample.
        VpnStatus.setListener(event -> events.add((Map<?, ?>) event));
        Host.settle();
        assertEquals("connected", events.get(0).get("value"));
        assertEquals("stats", events.get(1).get("type"));
        events.clear();
        // Each sample sends its stats, then refreshes the ongoing notice.
        assertTrue(Host.waitFor(() -> !events.isEmpty() && String.valueOf(notice(1001)).startsWith("\u2193"), 3000));
        // Byte counts arrive as Long values, and the notice shows KB/s rates after the down and up
        // arrows, then the label.
        assertEquals(0L, events.get(0).get("uploadBytes"));
        assertEquals("\u2193 0 KB/s   \u2191 0 KB/s  \u00b7  Home", notice(1001));
    }

    @Test
    public void disconnectFromTheAppTheNoticeAndRevokedConsent() throws Exception {
        // Each pass uses a fresh connection and ends it a different way: the channel call, the
        // first action of the ongoing notice, or the system revoking the VPN. Every pass must end
        // with a stats event at zero bytes, then a disconnected status, no service and the
        // no-longer-protected notice.
        for (int way = 0; way < 3; way++) {
            connect(CONFIG);
            events.clear();
            if (way == 0) {
                call(VPN, "disconnect");
            } else if (way == 1) {
                shadowOf(Host.vpn.get()).getLastForegroundNotification().actions[0].actionIntent.send();
            } else {
                Host.vpn.get().onRevoke();
            }
            Host.settle();
            assertEquals(0L, events.get(0).get("downloadBytes"));
            assertEquals("disconnected", events.get(1).get("value"));
            assertNull(Host.vpn);
            assertEquals("You're no longer protected", notice(1002));
        }
    }

    @Test
    public void splitTunnelKillSwitchAndIpv6ReachTheTun() throws Exception {
        StartApp.install(activity, "org.example.kept", "Kept", true);
        List<String> packages = List.of("ir.telnetec.smyle", "org.example.kept", "org.example.absent");
        connect(CONFIG, "splitMode", "include", "splitPackages", packages, "killSwitch", true, "blockIpv6", false);
        // Include mode keeps only installed packages other than this app, so the tun allows just
        // org.example.kept, and killSwitch makes the tun blocking.
        assertEquals(List.of("org.example.kept"), tun("allowedApplications"));
        assertEquals(true, tun("blocking"));
        // With blockIpv6 false, no fdfe address is added; in the next connect, which leaves the
        // option out, the fdfe:dcba:9876::1/126 address is present.
        assertFalse(ReflectionHelpers.getField(ShadowVpnBuilder.last, "mAddresses").toString().contains("fdfe"));
        call(VPN, "disconnect");

        connect(CONFIG, "splitMode", "exclude", "splitPackages", packages);
        // Exclude mode drops the package that is not installed and appends this app last.
        assertEquals(List.of("org.example.kept", "ir.telnetec.smyle"), tun("disallowedApplications"));
        assertEquals(false, tun("blocking"));
        assertTrue(ReflectionHelpers.getField(ShadowVpnBuilder.last, "mAddresses").toString().contains("fdfe:dcba:9876:0:0:0:0:1/126"));
    }

    @Test
    public void hotspotSharingFollowsTheSetting() throws Exception {
        connect(CONFIG);
        // With sharing off, both ports are 0; with it on, the HTTP port is the SOCKS port plus
        // one, and both accept connections.
        assertEquals(Map.of("socks", 0, "http", 0), call(VPN, "hotspotPorts").value);
        call(VPN, "disconnect");
        activity.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
                .putBoolean("flutter.hotspot_share", true).apply();
        connect(CONFIG);
        Map<?, ?> ports = (Map<?, ?>) call(VPN, "hotspotPorts").value;
        assertEquals((Integer) ports.get("socks") + 1, ports.get("http"));
        assertTrue(accepts(ports.get("socks")) && accepts(ports.get("http")));
    }

    @Test
    public void delayProbesGetLoopbackInbounds() throws Exception {
        connect("{\"outbounds\":[{\"tag\":\"proxy\"},{\"tag\":\"probe-250\"},{\"tag\":\"probe-fast\"},{\"tag\":\"probe-500\"}]}");
        Map<?, ?> ports = (Map<?, ?>) call(VPN, "probePorts").value;
        // Only outbounds tagged probe- followed by a number get a loopback inbound, keyed by that
        // number: probe-250 and probe-500 get one, probe-fast and proxy don't.
        assertEquals(new HashSet<>(List.of(250, 500)), ports.keySet());
        assertTrue(accepts(ports.get(250)) && accepts(ports.get(500)));
        call(VPN, "disconnect");
        assertEquals(Map.of(), call(VPN, "probePorts").value);
    }

    @Test
    public void networkChangeRebuildsTheTunnelWithTheSameOptions() throws Exception {
        connect(CONFIG, "splitMode", "exclude", "splitPackages", List.of("org.example.gone"));
        VpnService.Builder first = ShadowVpnBuilder.last;
        events.clear();
        // Switching networks rebuilds the tunnel with a new builder and the same split options;
        // org.example.gone is not installed, so only this app stays excluded.
        Host.switchNetwork();
        assertTrue(Host.waitFor(() -> statuses().contains("connected"), 8000));
        assertEquals(List.of("connecting", "connected"), statuses());
        assertNotEquals(first, ShadowVpnBuilder.last);
        assertEquals(List.of("ir.telnetec.smyle"), tun("disallowedApplications"));

        // Consent gone by the rebuild: the builder gives no tun, and the core is not started.
        ShadowVpnService.setPrepareResult(new Intent());
        events.clear();
        Host.switchNetwork();
        assertTrue(Host.waitFor(() -> statuses().contains("error"), 8000));
        assertNull(Host.vpn);
    }

    @Test
    public void pingCore() throws Exception {
        // A count of 3 must give three distinct ports, while counts of 0 and 65 are refused with
        // invalid_count.
        List<?> ports = (List<?>) call(VPN, "pingPorts", "count", 3).value;
        assertEquals(3, new HashSet<>(ports).size());
        assertEquals("invalid_count", call(VPN, "pingPorts", "count", 0).code);
        assertEquals("invalid_count", call(VPN, "pingPorts", "count", 65).code);
        assertEquals("invalid_config", call(VPN, "pingStart").code);

        Object port = ports.get(0);
        String config = "{\"inbounds\":[{\"listen\":\"127.0.0.1\",\"port\":" + port + "}]}";
        // Here the config's only inbound listens on the ready port, and pingStart answers true;
        // afterwards that port accepts connections.
        assertEquals(true, pingStart(config, port));
        assertTrue(accepts(port));
        call(VPN, "pingStop");
        // The port is free again once the core let it go.
        assertTrue(Host.waitFor(() -> bindable(port), 2000));
        // Text that isn't JSON, and a config with no inbound on the ready port, both answer false.
        assertEquals(false, pingStart("not json", port));
        assertEquals(false, pingStart("{}", port));
        assertFalse(((String) call(VPN, "coreVersion").value).isEmpty());
    }

    private static Object pingStart(String config, Object readyPort) throws Exception {
        Reply reply = call(VPN, "pingStart", "configJson", config, "readyPort", readyPort);
        // The answer comes later, so this polls for up to 5000 ms; a call still unanswered then
        // gives null.
        Host.waitFor(() -> reply.answered, 5000);
        return reply.value;
    }
}
