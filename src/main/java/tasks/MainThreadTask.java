/*
 * Carries one of two payloads. Kind 5 holds a status map, which goes to whatever
 * VpnStatus.listener is set when the task runs; kind 0 holds a VpnState and a list of
 * TileServiceHolder objects, whose tile services are shown that state in list order.
 */
package tasks;

import java.util.List;
import java.util.Map;

import app.vpn.TileServiceHolder;
import app.vpn.VpnState;
import app.vpn.VpnStatus;
import channel.StatusSink;

/**
 * Runs on the main looper. Kind 5 sends a status or stats map to the status listener, if there is
 * one; kind 0 hands a new state to each tile listener of the snapshot.
 */
public final class MainThreadTask implements Runnable {
    public final int kind;
    public final Object payload;
    public final List listeners;

    public MainThreadTask(int kind, Map map) {
        this.kind = kind;
        this.payload = map;
        this.listeners = null;
    }

    public MainThreadTask(List listeners, VpnState state) {
        this.kind = 0;
        this.payload = state;
        this.listeners = listeners;
    }

    @Override
    public void run() {
        if (kind == 5) {
            // The listener is read when the task runs, not when it was posted, so if it was
            // cleared in between, the event is dropped without error.
            StatusSink sink = VpnStatus.listener;
            if (sink != null) {
                sink.success(payload);
            }
            return;
        }
        for (Object holder : listeners) {
            ((TileServiceHolder) holder).tileService.showState((VpnState) payload);
        }
    }
}
