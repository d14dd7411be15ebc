/*
 * Given to libXray as a DialerController. protectFd passes each socket descriptor the core opens
 * to VpnService.protect, so its traffic bypasses the tunnel, and it answers protect's success.
 */
package bridge;

import android.net.VpnService;

import libXray.DialerController;

/**
 * Handed to libXray as its dialer and listener controller and DNS handler (kind 7 serves all
 * three): each socket the core opens is protected by the VPN service, so it goes out through the
 * underlying network and not back into the tunnel.
 */
public final class BridgeController implements DialerController {
    public final int kind;
    public final VpnService service;

    public BridgeController(int kind, VpnService service) {
        this.kind = kind;
        this.service = service;
    }

    @Override
    public boolean protectFd(long fd) {
        // The descriptor arrives as a long and is narrowed to the int that protect takes.
        return service.protect((int) fd);
    }
}
