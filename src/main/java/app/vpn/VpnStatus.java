/*
 * Process-wide static hub for VPN status. It keeps the current state and the last stats map, and
 * hands event maps to MainThreadTask on the main looper. setState records the state, dispatches a
 * status event, and posts the new state to the registered listeners. setListener replays the
 * current state and last stats so a newly attached sink starts in sync.
 */
package app.vpn;

import android.os.Handler;
import android.os.Looper;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import outcome.JsonField;
import channel.StatusSink;
import collections.CollectionUtils;
import collections.Maps;
import tasks.MainThreadTask;

public final class VpnStatus {
    public static StatusSink listener;

    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static VpnState state = VpnState.DISCONNECTED;

    /**
     * Starts as an all-zero sample so a sink attached before any measurement still receives a
     * stats event.
     */
    public static Object lastStats = buildStats(0, 0, 0, 0);

    public static final LinkedHashSet listeners = new LinkedHashSet();

    public static void setState(VpnState vpnState) {
        state = vpnState;
        dispatch(Maps.mapOf(new JsonField("type", "status"), new JsonField("value", vpnState.value)));
        List snapshot;
        // The set is copied under its lock so the post happens outside the lock and later
        // registrations do not affect this notification.
        synchronized (listeners) {
            snapshot = CollectionUtils.toList(listeners);
        }
        if (snapshot.isEmpty()) {
            return;
        }
        mainHandler.post(new MainThreadTask(snapshot, vpnState));
    }

    public static void setListener(StatusSink sink) {
        listener = sink;
        dispatch(Maps.mapOf(new JsonField("type", "status"), new JsonField("value", state.value)));
        dispatch((Map) lastStats);
    }

    public static void dispatch(Map map) {
        MainThreadTask task = new MainThreadTask(5, map);
        mainHandler.post(task);
    }

    /**
     * Event map tagged "stats"; callers pass totals first, then rates in bytes per second.
     */
    public static Map buildStats(long uploadBytes, long downloadBytes, long uploadSpeed, long downloadSpeed) {
        return Maps.mapOf(new JsonField("type", "stats"), new JsonField("uploadBytes", Long.valueOf(uploadBytes)), new JsonField("downloadBytes", Long.valueOf(downloadBytes)), new JsonField("uploadSpeed", Long.valueOf(uploadSpeed)), new JsonField("downloadSpeed", Long.valueOf(downloadSpeed)));
    }
}
