/*
 * Stands in for the Android system in tests. settle drains the main looper and turns queued
 * startService intents into onStartCommand calls on a single service controller. It also tells
 * newly registered network callbacks of the current network, and destroys the service once it has
 * stopped itself. waitFor repeats settle until a condition holds or time runs out, and
 * switchNetwork simulates a change of network. All state is static, so it carries from one call to
 * the next until reset puts it back.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;

import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetwork;

import app.vpn.VpnState;
import app.vpn.VpnStatus;
import ir.telnetec.smyle.smyle_mobile.SmyleVpnService;

/**
 * The device's part under Robolectric, which starts no service by itself: it runs the main
 * looper's posted work and starts the VPN service from the intents the app sent, keeping one
 * instance while it runs, as Android would.
 */
public final class Host {
    /**
     * Null while no VPN service runs; built from the first start intent and cleared when the
     * service stops itself or on reset.
     */
    public static ServiceController<SmyleVpnService> vpn;
    /**
     * Keeps rising across every start and is not cleared by reset, so each onStartCommand gets a
     * new id, as on a device.
     */
    private static int startId;
    /**
     * The network callbacks are told of; switchNetwork replaces it with one whose net id is one
     * higher.
     */
    private static Network network = ShadowNetwork.newInstance(100);
    /**
     * Callbacks already told of the current network, so settle tells each one only once;
     * switchNetwork tells every callback regardless.
     */
    private static final Set<ConnectivityManager.NetworkCallback> told = new HashSet<>();

    private Host() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void settle() {
        // Posted work runs first because it may itself start the service.
        ShadowLooper.idleMainLooper();
        Intent intent;
        // A start command may post work or queue another start, so the looper is idled after each
        // and the queue is checked again until it is empty.
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            // Reusing the controller keeps one service instance across starts, so later intents
            // reach the running service.
            if (vpn == null) {
                vpn = Robolectric.buildService(SmyleVpnService.class, intent).create();
            }
            vpn.withIntent(intent).startCommand(0, ++startId);
            ShadowLooper.idleMainLooper();
        }
        // Android tells a newly registered callback of the current network at once.
        for (ConnectivityManager.NetworkCallback callback : callbacks()) {
            if (told.add(callback)) {
                callback.onAvailable(network);
            }
        }
        // Checked after the starts, so a service that stopped itself during this settle is
        // destroyed now and the next start intent builds a fresh instance.
        if (vpn != null && shadowOf(vpn.get()).isStoppedBySelf()) {
            vpn.destroy();
            vpn = null;
        }
    }

    /** Settles until done answers true or the time is up; answers done's last word. */
    public static boolean waitFor(BooleanSupplier done, long millis) throws InterruptedException {
        // The condition is checked only after a settle, so even a zero wait runs settle once
        // before answering.
        long deadline = System.currentTimeMillis() + millis;
        while (true) {
            settle();
            if (done.getAsBoolean() || System.currentTimeMillis() >= deadline) {
                return done.getAsBoolean();
            }
            // The pause lets the app's own threads make progress between settles.
            Thread.sleep(20);
        }
    }

    /** The device moves to another network: each registered callback hears of it. */
    public static void switchNetwork() {
        // A new net id makes a distinct network, so callbacks see a change and not the same one
        // again.
        network = ShadowNetwork.newInstance(network.getNetId() + 1);
        for (ConnectivityManager.NetworkCallback callback : callbacks()) {
            callback.onAvailable(network);
        }
    }

    private static Set<ConnectivityManager.NetworkCallback> callbacks() {
        return shadowOf(app().getSystemService(ConnectivityManager.class)).getNetworkCallbacks();
    }

    /** Ends a running service and puts the status hub back as a new process has it. */
    public static void reset() {
        if (vpn != null) {
            vpn.destroy();
            vpn = null;
        }
        VpnStatus.listener = null;
        VpnStatus.state = VpnState.DISCONNECTED;
        VpnStatus.listeners.clear();
        // told is cleared as well, so callbacks registered after a reset are told of the network
        // again; startId and network carry over.
        told.clear();
    }
}
