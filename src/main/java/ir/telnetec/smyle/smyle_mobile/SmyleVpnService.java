package ir.telnetec.smyle.smyle_mobile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.TrafficStats;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import checks.Checks;

import errors.ErrorLogger;

import compat.VpnBuilders;

import compat.VpnStopper;

import compat.NotificationBuilders;

import text.StringChecks;

import exceptions.UnknownSplitModeException;

import ir.telnetec.smyle.R;

import bridge.BridgeController;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import libXray.LibXray;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.vpn.NotificationHelper;
import app.vpn.SplitMode;
import app.vpn.TrafficMonitor;
import app.vpn.TunnelConnectTask;
import app.vpn.TunnelOptions;
import app.vpn.UnderlyingNetworkCallback;
import app.vpn.VpnState;
import app.vpn.VpnStatus;
import app.vpn.XrayBridge;

import outcome.JsonField;
import outcome.SocketUtils;

import collections.Maps;

/**
 * The VPN service. It builds the tun interface, hands the generated core config
 * to libXray, and reports the tunnel's {@link VpnState} through {@link VpnStatus}.
 *
 * Per-app behaviour:
 *  - split tunnelling via [VpnService.Builder.addAllowedApplication] (include)
 *    / addDisallowedApplication (exclude from the tunnel), applied as an
 *    either/or. Packages that are not installed are skipped instead of
 *    throwing, and our own package is never put on the list;
 *  - IPv6 leak block (default on): a private /126 address plus a default route
 *    sends the device's IPv6 into the tunnel. If the tun rejects IPv6 the add
 *    fails, which must never abort the tunnel — v6 simply goes unrouted;
 *  - traffic / speed stats from TrafficStats.getUid*Bytes, attributed to our
 *    own UID;
 *  - kill switch via Builder.setBlocking(true) on API 29+.
 *
 * Same-core hotspot sharing (opt-in): when "hotspot_share" is enabled, the
 * service rewrites the config it hands to libXray to bind SOCKS5/HTTP inbounds
 * on 0.0.0.0 and records the chosen ports.
 */
public final class SmyleVpnService extends VpnService {

    private static final String TAG = "SmyleVpnService";

    /** Persistent + event notification ids — distinct so neither clobbers the other. */
    public static final int NOTIF_ID_STATUS = 1001;
    private static final int NOTIF_ID_EVENT = 1002;
    /** Intent action asking the service to disconnect (fired by the notification action). */
    public static final String ACTION_DISCONNECT = "ir.telnetec.smyle.DISCONNECT";
    /**
     * The file and "flutter." key prefix used by Flutter's shared_preferences plugin, so settings
     * made in the Dart UI are read here.
     */
    private static final String PREFS_NAME = "FlutterSharedPreferences";
    private static final String KEY_HOTSPOT_SHARE = "flutter.hotspot_share";

    /**
     * Atomic because the stats and verify threads read it while the service thread sets and clears
     * it.
     */
    @NonNull public final AtomicBoolean connected = new AtomicBoolean(false);
    @Nullable public ParcelFileDescriptor tunDescriptor;
    @Nullable public String config;
    @NonNull public String serverLabel = "";
    @NonNull public TunnelOptions vpnConfig = new TunnelOptions();

    // ── Traffic / speed stats ──
    public long startTxBytes = 0;
    public long startRxBytes = 0;
    public long lastTxBytes = 0;
    public long lastRxBytes = 0;
    public long lastSampleNanos = 0L;
    @Nullable public Thread statsThread;

    /**
     * Whole units are floored: 2047 gives "1 KB/s" and 1572864 gives "1.5 MB/s". The MB figure
     * uses the default locale, so its decimal separator may be a comma.
     */
    public static String formatSpeed(long bytesPerSec) {
        if (bytesPerSec <= 0) return "0 KB/s";
        if (bytesPerSec < 1024) return bytesPerSec + " B/s";
        else if (bytesPerSec < 1024 * 1024) return (bytesPerSec / 1024) + " KB/s";
        else return String.format("%.1f MB/s", (double) bytesPerSec / (1024.0 * 1024.0));
    }

    /** Same-core hotspot sharing inbounds; reset to 0 when sharing is off. */
    public static volatile int hotspotSocksPort = 0;
    public static volatile int hotspotHttpPort = 0;

    /** Loopback port of the verify inbound; 0 when none was reserved. */
    public static volatile int verifyPort = 0;

    /**
     * Foreground notification with a "Disconnect" action.
     */
    public final Notification buildNotification(String text, @Nullable String subText) {
        NotificationManager nm =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only on API 26+. Creating one with an existing id again does not
        // duplicate it, so this runs on every rebuild.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = NotificationHelper.statusChannel();
            NotificationBuilders.applyDefaults(channel);
            NotificationBuilders.applyStatusDefaults(channel);
            nm.createNotificationChannel(channel);
        }

        Intent launchIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingLaunch = PendingIntent.getActivity(
                this, 0, launchIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent disconnectIntent = new Intent(this, SmyleVpnService.class)
                .setAction(ACTION_DISCONNECT);
        // This pending intent returns to onStartCommand, which matches ACTION_DISCONNECT before
        // anything else.
        PendingIntent pendingDisconnect = PendingIntent.getService(
                this, 1, disconnectIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder builder = NotificationHelper.statusNotificationBuilder(this)
                .setContentTitle("Smyle VPN")
                .setContentText(text);
        if (subText != null) builder.setSubText(subText);
        return builder
                .setSmallIcon(R.drawable.ic_stat_smyle)
                .setContentIntent(pendingLaunch)
                .addAction(new Notification.Action.Builder(
                        Icon.createWithResource(
                                this, android.R.drawable.ic_menu_close_clear_cancel),
                        "Disconnect", pendingDisconnect).build())
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }

    /**
     * Builds and establishes the VPN tun interface. Returns the tun FD or 0 if permission revoked.
     */
    public final int establishTunnel(@NonNull TunnelOptions cfg) {
        String appPackageName = getPackageName();

        // The two /1 routes together cover the whole IPv4 space. The /30 tun subnet holds four
        // addresses.
        Builder builder = new Builder()
            .setSession("Smyle VPN")
            .setMtu(1500)
            .addAddress("172.19.0.1", 30)
            .addDnsServer("1.1.1.1")
            .addRoute("0.0.0.0", 1)
            .addRoute("128.0.0.0", 1);

        // Block IPv6 leaks by giving the tun a private v6 address and routing the
        // default v6 route into it. A tun without IPv6 rejects this, which must
        // not abort the tunnel.
        if (cfg.blockIpv6) {
            try {
                // A /126 holds four addresses, and "::"/0 sends every IPv6 destination into the
                // tun.
                builder.addAddress("fdfe:dcba:9876::1", 126).addRoute("::", 0);
            } catch (Throwable e) {
                Log.w(TAG, "no IPv6 on this tun; leaving v6 unrouted", e);
            }
        }

        // API 29+ extras and kill-switch blocking mode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            VpnBuilders.setUnmetered(builder);
            if (cfg.killSwitch) builder.setBlocking(true);
        }

        // Per-app split tunnelling (include / exclude)
        SplitMode splitMode = cfg.splitMode;
        List<String> splitPackages = cfg.packages;
        if (splitMode != SplitMode.OFF && !splitPackages.isEmpty()) {
            int applied = 0;
            for (String pkg : splitPackages) {
                // Our own package is handled by the self-exclusion below and must not appear on
                // either list.
                if (Checks.areEqual(pkg, appPackageName)) {
                    continue;
                }
                // addAllowedApplication/addDisallowedApplication throw
                // NameNotFoundException for a package that is not installed.
                Throwable skipped = null;
                try {
                    switch (splitMode) {
                        case OFF -> { }
                        case INCLUDE -> builder.addAllowedApplication(pkg);
                        case EXCLUDE -> builder.addDisallowedApplication(pkg);
                        default -> throw new UnknownSplitModeException();
                    }
                } catch (Throwable e) {
                    skipped = e;
                }

                if (skipped == null) applied++;
                else Log.w(TAG, "split tunnel: " + pkg + " not installed, skipped");
            }

            // With no allowed application registered the Builder applies no allow-list, so every
            // app goes through the tunnel.
            if (applied == 0 && splitMode == SplitMode.INCLUDE) {
                Log.w(TAG, "split tunnel allow-list matched nothing; tunnelling everything");
            }
        }

        // Keep our own traffic out of the tunnel.
        try {
            // In INCLUDE mode an allow-list is already set and the Builder rejects mixing the two
            // lists, so this throws and is caught. Our package still stays out because it is not
            // on the allow-list.
            builder.addDisallowedApplication(appPackageName);
        } catch (Throwable selfEx) {
            Log.w(TAG, "could not exclude self from the tunnel", selfEx);
        }

        ParcelFileDescriptor fd = builder.establish();
        // establish() returns null when the app is no longer prepared as the VPN, such as after
        // consent was revoked.
        if (fd == null) {
            ErrorLogger.report("VPN permission was revoked");
            return 0;
        }


        tunDescriptor = fd;
        // The number is valid only while tunDescriptor stays open. stopTunnel closes it, and that
        // also ends the VPN interface.
        return fd.getFd();
    }


    /**
     * Transitions the native VPN to the CONNECTED state and arms stats polling + the network callback.
     */
    public final void connect(@NonNull String label) {
        connected.set(true);
        // Pin the session baseline for the traffic counters.
        long txBytes = TrafficStats.getUidTxBytes(android.os.Process.myUid());
        startTxBytes = txBytes < 0 ? 0 : txBytes;
        long rxBytes = TrafficStats.getUidRxBytes(android.os.Process.myUid());
        startRxBytes = rxBytes < 0 ? 0 : rxBytes;
        lastTxBytes = 0;
        lastRxBytes = 0;
        lastSampleNanos = System.nanoTime();

        // Interrupt any stale stats thread
        Thread old = statsThread;
        if (old != null) old.interrupt();
        statsThread = SocketUtils.startThread("smyle-stats", new TrafficMonitor(this));

        // Registered once and kept across reconnects. disconnect and onDestroy clear it.
        if (networkCallback == null) {
            NetworkRequest request = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build();
            UnderlyingNetworkCallback callback = new UnderlyingNetworkCallback(this);
            try {
                ConnectivityManager manager = connectivityManager;
                if (manager != null) manager.registerNetworkCallback(request, callback);
                // Stays null if registration throws, so the next connect tries again.
                networkCallback = callback;
            } catch (Throwable userReg) {
                Log.w(TAG, "could not watch the network", userReg);
            }
        }

        startForegroundNotice(label, true);

        VpnStatus.setState(VpnState.CONNECTED);
        // serverLabel has already been updated by startForegroundNotice above, so a blank label
        // here reuses the previous server name.
        postEventNotification("Connected",
            !StringChecks.isBlank(serverLabel)
                ? "You're protected \u00b7 " + serverLabel
                : "You're protected");
    }

    /**
     * Posts a short, dismissible notification for a VPN lifecycle event, unless
     * event notifications are turned off in the app settings.
     */
    public final void postEventNotification(@NonNull String title, @NonNull String text) {
        // Missing or unreadable settings count as enabled.
        boolean enabled;
        try {
            enabled = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                    .getBoolean("flutter.vpn_event_notifications", true);
        } catch (Throwable e) {
            enabled = true;
        }
        if (!enabled) return;
        NotificationManager nm =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = NotificationHelper.alertsChannel();
            NotificationBuilders.applyDefaults(channel);
            nm.createNotificationChannel(channel);
        }
        Intent launchIntent = new Intent(this, MainActivity.class);
        // Request code 2 differs from the status notice's 0. Both use the same launch intent, so
        // the separate code keeps them as distinct PendingIntents under FLAG_UPDATE_CURRENT.
        PendingIntent pending = PendingIntent.getActivity(
                this, 2, launchIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = NotificationBuilders.newBuilder(this)
            .setContentTitle(title)
            .setContentText(text)
            .setSmallIcon(R.drawable.ic_stat_smyle)
            .setContentIntent(pending)
            .setAutoCancel(true)
            .setShowWhen(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationHelper.applyTimeout(builder);
        }
        Notification note = builder.build();
        // Event notices are best effort. A failed post must not affect the tunnel.
        try {
            nm.notify(NOTIF_ID_EVENT, note);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Shows the foreground notification for the connecting / connected state;
     * a blank label keeps the previous server label.
     */
    public final void startForegroundNotice(@Nullable String label, boolean connected) {
        if (!StringChecks.isBlank(label)) serverLabel = label;
        String text = connected
            ? (!StringChecks.isBlank(serverLabel)
                ? "Connected \u00b7 " + serverLabel
                : "Connected")
            : "Connecting\u2026";
        Notification notification = buildNotification(text, null);
        try {
            // A failure is only logged, so starting the tunnel goes on without the foreground
            // notice.
            startForeground(NOTIF_ID_STATUS, notification);
        } catch (Throwable ex) {
            Log.e(TAG, "startForeground failed", ex);
        }
    }

    /**
     * Starts (or restarts) the tunnel with the given core config.
     */
    public final void startTunnel(@NonNull String configJson, @NonNull String label, @NonNull TunnelOptions vpnConfig) {
        // A restart tears down the running tunnel first, so its tun and stats thread are released
        // before new ones are created. A session still verifying already holds a tun.
        if (connected.get() || tunDescriptor != null) {
            stopTunnel();
        }

        XrayBridge.INSTANCE.stop();
        VpnStatus.setState(VpnState.CONNECTING);


        // Remember the config and options of this session
        this.config = configJson;
        this.vpnConfig = vpnConfig;

        // Reserve a loopback port for the verify inbound.
        List<Integer> reserved = XrayBridge.reservePorts(1);
        @Nullable Integer reservedPort = reserved.isEmpty() ? null : reserved.get(0);
        verifyPort = reservedPort != null ? reservedPort : 0;

        try {
            // Build VPN interface -> returns tun fd
            int tunFd = establishTunnel(vpnConfig);
            if (tunFd == 0) throw new IllegalStateException("VPN permission was revoked");

            // Inject xray.tun.fd into the config's env
            JSONObject cfg = new JSONObject(configJson);
            JSONObject env = cfg.optJSONObject("env");
            if (env == null) env = new JSONObject();
            // The env value is a string, so for example fd 42 becomes "42".
            env.put("xray.tun.fd", String.valueOf(tunFd));
            cfg.put("env", env);
            String finalConfig = cfg.toString();
            // The verify inbound is added before hotspot sharing, and both append to the same
            // inbounds array.
            if (reservedPort != null) finalConfig = addVerifyInbound(finalConfig, reservedPort);
            finalConfig = applyHotspotSharing(finalConfig);

            // Wire the Android bridge into libXray as dialer / listener
            // controller and DNS handler.
            LibXray.registerDialerController(bridgeController);
            LibXray.registerListenerController(bridgeController);
            try {
                LibXray.setDNS(bridgeController, "1.1.1.1:53");
            } catch (Throwable dnsEx) {
                Log.w("XrayBridge", "setDNS(1.1.1.1:53) failed: " + dnsEx.getMessage());
            }

            startWithProbes(finalConfig);
        } catch (Exception e) {
            Log.e(TAG, "startTunnel failed", e);
            String msg = e.getMessage();
            if (msg == null) msg = "The tunnel could not start";
            VpnStatus.dispatch(Maps.mapOf(new JsonField("type", "error"), new JsonField("message", msg)));

            postEventNotification("Couldn't connect", msg);
            disconnect(VpnState.ERROR);
            return;
        }

        if (reservedPort == null) {
            // No verify port could be reserved: the tunnel is up, it just
            // cannot be verified automatically.
            connect(label);
            return;
        }

        // Verify the tunnel on a worker thread before reporting it connected.
        SocketUtils.startThread("smyle-verify",
                new TunnelConnectTask(this, reservedPort, configJson, label));
    }


    /**
     * Blocking connectivity probe: one GET to a generate_204 endpoint through
     * the local HTTP verify inbound. Returns true on any 2xx response.
     */
    public static boolean verifyConnectivity(SmyleVpnService service, int port) {
        try {
            // The verify inbound speaks HTTP.
            Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", port));

            URL url = new URL("https://www.google.com/generate_204");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection(proxy);
            conn.setConnectTimeout(4000);
            conn.setReadTimeout(4000);
            conn.setRequestMethod("GET");

            try {
                final int code = conn.getResponseCode();
                // Any 2xx counts, so the expected 204 passes.
                return 200 <= code && code < 300;
            } finally {
                conn.disconnect();
            }
        } catch (Exception lastErr) {
            Log.w(TAG, "connectivity verification failed: "
                    + lastErr.getClass().getSimpleName() + ": " + lastErr.getMessage());
            return false;
        }
    }

    /**
     * Builds the sniffing object for the hotspot inbounds (see
     * [applyHotspotSharing]).
     */
    public static final JSONObject sniffingConfig() throws JSONException {
        // With routeOnly, sniffed HTTP/TLS host names are used for routing only, not to rewrite
        // the destination.
        JSONArray destOverride = new JSONArray(SocketUtils.toJsonArray(new String[]{"http", "tls"}));
        return new JSONObject()
            .put("enabled", true)
            .put("destOverride", destOverride)
            .put("routeOnly", true);
    }

    public final void stopTunnel() {
        connected.set(false);

        Thread thread = statsThread;
        if (thread != null) thread.interrupt();
        statsThread = null;

        // The core is stopped before the tun descriptor is closed below.
        XrayBridge.stopXray();

        // Best-effort reset of the core's DNS.
        try {
            LibXray.resetDNS();
        } catch (Throwable restoreEx) {
            Log.d("XrayBridge", "resetDNS: " + restoreEx.getMessage());
        }

        try {
            ParcelFileDescriptor fd = tunDescriptor;
            if (fd != null) {
                fd.close();
            }
        } catch (Throwable ignored) {
        }
        // Cleared even if close threw, so a second stopTunnel does nothing with the old
        // descriptor.
        tunDescriptor = null;
    }

    public final void disconnect(@NonNull VpnState finalState) {
        // Capture the pre-teardown flag: stopTunnel() clears it, and it decides
        // the "Disconnected" notification below.
        boolean wasConnected = connected.get();

        // Forget the session's config, ports and probe map.
        config = null;
        verifyPort = 0;
        hotspotSocksPort = 0;
        hotspotHttpPort = 0;
        probePorts = Collections.emptyMap();

        // Drop the underlying-network watcher so it cannot fire into a
        // torn-down service.
        UnderlyingNetworkCallback cb = networkCallback;
        if (cb != null) {
            try {
                ConnectivityManager manager = connectivityManager;
                if (manager != null) manager.unregisterNetworkCallback(cb);
            } catch (Throwable ignored) {
            }
            networkCallback = null;
        }
        stopTunnel();

        // Publish zeroed stats before the final state.
        Map<String, Object> zeroStats = VpnStatus.buildStats(0L, 0L, 0L, 0L);
        VpnStatus.lastStats = zeroStats;
        VpnStatus.dispatch(zeroStats);

        VpnStatus.setState(finalState);
        // ERROR and other final states post no notice here. A tunnel that never came up posts none
        // either.
        if (wasConnected && finalState == VpnState.DISCONNECTED) {
            postEventNotification("Disconnected", "You're no longer protected");
        }
        VpnStopper.stop(this);
        stopSelf();
    }

    /**
     * Same-core hotspot proxy sharing (opt-in via the "hotspot_share" setting,
     * off by default).
     *
     * Adds SOCKS5 + HTTP inbounds bound on the wildcard address to the config.
     * The chosen ports are published through [hotspotSocksPort]/[hotspotHttpPort];
     * on any failure or when sharing is off the original config is returned.
     */
    public final String applyHotspotSharing(@NonNull String pristine) {
        // Reset first so every early return leaves both ports at 0.
        hotspotSocksPort = 0;
        hotspotHttpPort = 0;

        boolean enabled;
        try {
            enabled = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getBoolean(KEY_HOTSPOT_SHARE, false);
        } catch (Throwable e) {
            enabled = false;
        }

        if (!enabled) return pristine;
        try {
            Integer picked = null;
            // Retry each port pair for a while (the first one longest), then
            // move on to the next pair.
            int candidate = 10808;
            // Pairs tried are 10808/10809, then 10810/10811, up to 10816/10817. The first pair is
            // polled every 100 ms for about 1.5 s. Each later pair is checked once, followed by a
            // 100 ms sleep, so the worst case is about 1.9 s.
            hotspotLoop:
            for (int attempt = 0; attempt < 5; attempt++) {
                long deadline = System.currentTimeMillis() + (attempt == 0 ? 1500 : 0);
                while (true) {
                    // SOCKS takes the base port and HTTP takes base+1, so both must be free.
                    if (isPortFree(candidate) && isPortFree(candidate + 1)) {
                        picked = candidate;
                        break hotspotLoop;
                    }
                    try {
                        Thread.sleep(100);
                    } catch (Throwable ignored) {
                    }
                    if (System.currentTimeMillis() >= deadline) break;
                }
                candidate += 2;
            }


            if (picked == null) {
                Log.w(TAG, "hotspot sharing: no free port pair, sharing skipped");
                return pristine;
            }

            int base = picked;

            JSONObject obj = new JSONObject(pristine);
            JSONArray ib = obj.optJSONArray("inbounds");
            if (ib == null) ib = new JSONArray();

            ib.put(new JSONObject()
                    .put("tag", "hotspot-socks")
                    .put("listen", "0.0.0.0")
                    .put("port", base)
                    .put("protocol", "socks")
                    .put("settings", new JSONObject().put("auth", "noauth").put("udp", false))
                    .put("sniffing", sniffingConfig()));

            ib.put(new JSONObject()
                    .put("tag", "hotspot-http")
                    .put("listen", "0.0.0.0")
                    .put("port", base + 1)
                    .put("protocol", "http")
                    .put("settings", new JSONObject().put("allowTransparent", false))
                    .put("sniffing", sniffingConfig()));
            obj.put("inbounds", ib);

            // The ports are published only after the whole JSON has been built.
            hotspotSocksPort = base;
            hotspotHttpPort = base + 1;
            return obj.toString();
        } catch (Exception e) {
            Log.w(TAG, "hotspot sharing skipped: " + e.getClass().getSimpleName() + ": " + e.getMessage());
            hotspotSocksPort = 0;
            hotspotHttpPort = 0;
            return pristine;
        }
    }

    /**
     * Whether [port] is free to bind on the wildcard address
     */
    public static boolean isPortFree(int port) {
        // The socket only probes the port and is closed at once. Reuse-address keeps a recently
        // closed listener from counting as busy.
        try (ServerSocket server = new ServerSocket()) {
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(port));
        } catch (Exception ex) {
            return false;
        }
        return true;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        // Looked up here because connect, disconnect and onDestroy all use it.
        connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
    }

    @Override
    public final int onStartCommand(@Nullable Intent intent, int flags, int startId) {
        // Notification "Disconnect" action: tear the tunnel down and stop.
        if (intent != null && ACTION_DISCONNECT.equals(intent.getAction())) {
            disconnect(VpnState.DISCONNECTED);
            // A disconnect request must not be redelivered after the process is killed.
            return START_NOT_STICKY;
        }

        String newConfig = intent != null ? intent.getStringExtra("configJson") : null;
        String label = intent != null ? intent.getStringExtra("serverLabel") : null;
        if (label == null) label = "";

        // No config to start: stop unless a tunnel is already up.
        if (newConfig == null || StringChecks.isBlank(newConfig)) {
            if (!connected.get()) {
                VpnStatus.setState(VpnState.DISCONNECTED);
                stopSelf();
            }
            return START_NOT_STICKY;
        }

        // Show the "Connecting…" foreground notice first.
        startForegroundNotice(label, false);

        TunnelOptions vpnConfig;
        if (intent == null) {
            vpnConfig = new TunnelOptions();
        } else {
            boolean killSwitch = intent.getBooleanExtra("killSwitch", false);
            SplitMode splitMode = XrayBridge.parseSplitMode(intent.getStringExtra("splitMode"));
            List<String> splitPackages = intent.getStringArrayListExtra("splitPackages");
            vpnConfig = new TunnelOptions(
                    killSwitch,
                    splitMode,
                    splitPackages == null ? Collections.emptyList() : splitPackages,
                    intent.getBooleanExtra("blockIpv6", true));
        }

        startTunnel(newConfig, label, vpnConfig);
        // Sticky, so the system restarts the service after a kill. That restart arrives with a
        // null intent and is handled above.
        return START_STICKY;
    }

    @Override
    public final void onDestroy() {
        // Release the underlying-network watcher if it was still armed, so it
        // cannot leak into a destroyed service.
        UnderlyingNetworkCallback cb = networkCallback;
        if (cb != null) {
            try {
                ConnectivityManager manager = connectivityManager;
                if (manager != null) manager.unregisterNetworkCallback(cb);
            } catch (Throwable ignored) {
            }
            networkCallback = null;
        }
        stopTunnel();
        super.onDestroy();
    }

    @Override
    public final void onRevoke() {
        Log.i(TAG, "VPN consent revoked");
        // Called when another VPN takes over or the user revokes consent. It ends as a normal
        // DISCONNECTED.
        disconnect(VpnState.DISCONNECTED);
        super.onRevoke();
    }

    /** Watches networks with internet capability for the tunnel's lifetime. */
    @Nullable public UnderlyingNetworkCallback networkCallback;
    @Nullable public ConnectivityManager connectivityManager;

    /** Dialer / listener controller and DNS handler registered with libXray. */
    public final BridgeController bridgeController =
            new BridgeController(7, this);


    /**
     * Appends a loopback HTTP inbound tagged "verify-in" and routes it to the outbound tagged
     * "proxy". The input string is left as it was.
     */
    public static String addVerifyInbound(@NonNull String configJson, int port) throws JSONException {
        JSONObject cfg = new JSONObject(configJson);

        JSONArray ibs = cfg.optJSONArray("inbounds");
        if (ibs == null) ibs = new JSONArray();

        ibs.put(new JSONObject()
                .put("tag", "verify-in")
                .put("listen", "127.0.0.1")
                .put("port", port)
                .put("protocol", "http")
                .put("settings", new JSONObject().put("allowTransparent", false)));

        cfg.put("inbounds", ibs);

        JSONObject routing = cfg.optJSONObject("routing");
        if (routing == null) {
            routing = new JSONObject().put("domainStrategy", "AsIs").put("rules", new JSONArray());
        }

        JSONArray rules = routing.optJSONArray("rules");
        if (rules == null) rules = new JSONArray();

        // Prepend the verify rule so first-match-wins sends the verify inbound
        // to the proxy outbound.
        JSONArray newRules = new JSONArray();
        newRules.put(new JSONObject()
                .put("type", "field")
                .put("inboundTag", new JSONArray(SocketUtils.toJsonArray("verify-in")))
                .put("outboundTag", "proxy"));

        for (int i = 0; i < rules.length(); i++) newRules.put(rules.get(i));
        routing.put("rules", newRules);

        cfg.put("routing", routing);
        return cfg.toString();
    }



    /**
     * Delay-probe number → loopback inbound port of the running config, or an
     * empty value when no probe inbounds were added.
     */
    public static volatile Object probePorts = Collections.emptyMap();

    /**
     * Adds a loopback HTTP inbound routed to each "probe-N" outbound and starts
     * the core; falls back to the plain config when that is not possible.
     */
    public static void startWithProbes(@NonNull String configJson) throws JSONException {
        // Cleared first so the old map is never paired with a new config.
        probePorts = Collections.emptyMap();

        String finalConfig = configJson;
        try {
            JSONObject obj = new JSONObject(configJson);
            JSONArray outbounds = obj.optJSONArray("outbounds");
            if (outbounds != null) {
                List<Integer> delays = new ArrayList<>();
                for (int i = 0; i < outbounds.length(); i++) {
                    JSONObject ob = outbounds.optJSONObject(i);
                    String tag = ob != null ? ob.optString("tag") : null;
                    if (tag == null) {
                        tag = "";
                    }

                    if (tag.startsWith("probe-")) {
                        // Strips the six-character "probe-" prefix, so "probe-250" yields 250.
                        // Non-numeric suffixes are ignored.
                        String s = tag.substring(6);
                        Integer parsed;
                        try {
                            parsed = Integer.parseInt(s);
                        } catch (NumberFormatException e) {
                            parsed = null;
                        }
                        if (parsed != null) delays.add(parsed);
                    }
                }

                // Probes are added only for 1 to 32 numbered outbounds. Otherwise the plain config
                // runs.
                if (!delays.isEmpty() && delays.size() <= 32) {
                    List<Integer> ports = XrayBridge.reservePorts(delays.size());

                    // All or nothing. If fewer ports come back, no probe inbound is added.
                    if (ports.size() == delays.size()) {
                        JSONArray ibs = obj.optJSONArray("inbounds");
                        if (ibs == null) ibs = new JSONArray();
                        JSONArray probeRules = new JSONArray();
                        Map<Integer, Integer> portsByDelay = new LinkedHashMap<>();

                        for (int idx = 0; idx < delays.size(); idx++) {
                            int delay = delays.get(idx);
                            // For delay 250 this builds inbound "probe-in-250" routed to outbound
                            // "probe-250". If a number repeats, the map keeps the later port.
                            String tag = "probe-in-" + delay;
                            ibs.put(new JSONObject()
                                    .put("tag", tag)
                                    .put("listen", "127.0.0.1")
                                    .put("port", ports.get(idx).intValue())
                                    .put("protocol", "http")
                                    .put("settings", new JSONObject().put("allowTransparent", false)));
                            probeRules.put(new JSONObject()
                                    .put("type", "field")
                                    .put("inboundTag", new JSONArray(SocketUtils.toJsonArray(tag)))
                                    .put("outboundTag", "probe-" + delay));
                            portsByDelay.put(delay, ports.get(idx));
                        }
                        obj.put("inbounds", ibs);

                        JSONObject routing = obj.optJSONObject("routing");
                        if (routing == null) {
                            routing = new JSONObject().put("domainStrategy", "AsIs").put("rules", new JSONArray());
                        }
                        JSONArray rules = routing.optJSONArray("rules");
                        if (rules == null) rules = new JSONArray();

                        // Probe rules go before the existing ones so they win on first match.
                        JSONArray newRules = new JSONArray();
                        for (int i = 0; i < probeRules.length(); i++) newRules.put(probeRules.get(i));
                        for (int i = 0; i < rules.length(); i++) newRules.put(rules.get(i));
                        routing.put("rules", newRules);
                        obj.put("routing", routing);

                        probePorts = portsByDelay;
                        finalConfig = obj.toString();
                    } else {
                        Log.w(TAG, "delay probes skipped: could not reserve "
                                + delays.size() + " ports");
                    }
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "delay probes skipped: " + e.getClass().getSimpleName() + ": " + e.getMessage());
            probePorts = Collections.emptyMap();
            finalConfig = configJson;
        }

        // When nothing was added, the plain config runs once with no retry. A failure there
        // reaches the caller.
        if (Checks.areEqual(finalConfig, configJson)) {
            XrayBridge.runFromJson(configJson);
            return;
        }
        try {
            XrayBridge.runFromJson(finalConfig);
            return;
        } catch (Exception e) {
            Log.w(TAG, "core would not start with delay probes ("
                    + e.getMessage() + "); starting without them");
            probePorts = Collections.emptyMap();
        }
        XrayBridge.runFromJson(configJson);
    }

}
