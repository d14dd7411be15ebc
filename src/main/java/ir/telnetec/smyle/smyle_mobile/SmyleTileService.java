/*
 * Keeps the tile in step with VpnStatus. While the tile is listening, its holder sits in the
 * shared listener set, guarded by that set's lock, and the current state is shown at once. A tap
 * on a connected tile sends a disconnect start to the VPN service; otherwise it opens MainActivity
 * and collapses the panel.
 */
package ir.telnetec.smyle.smyle_mobile;

import android.content.Intent;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import app.vpn.TileServiceHolder;
import app.vpn.VpnState;
import app.vpn.VpnStatus;

/**
 * Quick Settings tile: active while the VPN is connected. A tap disconnects a connected VPN and
 * otherwise opens the app, where the user connects.
 */
public final class SmyleTileService extends TileService {
    /**
     * One holder per service, so the same object that was added is the one removed.
     */
    public final TileServiceHolder holder = new TileServiceHolder(this);

    @Override
    public void onStartListening() {
        super.onStartListening();
        synchronized (VpnStatus.listeners) {
            VpnStatus.listeners.add(holder);
        }
        // Shows the state now rather than waiting for the next change.
        showState(VpnStatus.state);
    }

    @Override
    public void onStopListening() {
        synchronized (VpnStatus.listeners) {
            VpnStatus.listeners.remove(holder);
        }
        super.onStopListening();
    }

    @Override
    public void onClick() {
        if (VpnStatus.state == VpnState.CONNECTED) {
            startService(new Intent(this, SmyleVpnService.class).setAction(SmyleVpnService.ACTION_DISCONNECT));
        } else {
            // NEW_TASK is required to start an activity from a service context.
            startActivityAndCollapse(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    public void showState(VpnState state) {
        Tile tile = getQsTile();
        // With no tile bound there is nothing to update; the state is shown again on the next
        // onStartListening.
        if (tile == null) {
            return;
        }
        tile.setState(state == VpnState.CONNECTED ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
        tile.updateTile();
    }
}
