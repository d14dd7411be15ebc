/*
 * Tracks the most recent available network for the VPN service. When a different network becomes
 * available than the one recorded, it points the service at the new network and, if a config is
 * saved, starts a reconnect thread with it. Losing the recorded network clears it, so the next
 * onAvailable is treated as a first sighting and triggers no rebuild.
 */
package app.vpn;

import android.net.ConnectivityManager;
import android.net.Network;
import android.util.Log;

import ir.telnetec.smyle.smyle_mobile.SmyleVpnService;

import checks.Checks;
import outcome.SocketUtils;

public final class UnderlyingNetworkCallback extends ConnectivityManager.NetworkCallback {
    public Network network;
    public final SmyleVpnService service;

    public UnderlyingNetworkCallback(SmyleVpnService smyleVpnService) {
        this.service = smyleVpnService;
    }

    @Override // android.net.ConnectivityManager.NetworkCallback
    public final void onAvailable(Network network) {
        Network previous = this.network;
        this.network = network;
        // The first network seen, or one reported again, is only recorded.
        if (previous != null && !previous.equals(network)) {
            Log.i("SmyleVpnService", "underlying network changed; rebuilding the tunnel");
            SmyleVpnService smyleVpnService = this.service;
            smyleVpnService.setUnderlyingNetworks(new Network[] {network});
            String config = smyleVpnService.config;
            // With no saved config there is nothing to reconnect with, so only the underlying
            // network is updated.
            if (config != null) {
                SocketUtils.startThread("smyle-reconnect", new TunnelReconnectTask(smyleVpnService, config));
            }
        }
    }

    @Override // android.net.ConnectivityManager.NetworkCallback
    public final void onLost(Network network) {
        // Losses of other networks are ignored so the recorded one stays current.
        if (Checks.areEqual(this.network, network)) {
            this.network = null;
        }
    }
}
