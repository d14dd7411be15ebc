/*
 * Keeps the one Builder call that needs API 29 outside the shared builder code, so devices below
 * API 29 never load setMetered.
 */
package compat;

import android.net.VpnService;

/**
 * The API 29 VpnService.Builder setting, apart so that older devices never load it.
 */
public final class VpnBuilders {
    private VpnBuilders() {
    }

    /** The tunnel is not metered by itself: apps see the underlying network's metering. */
    public static void setUnmetered(VpnService.Builder builder) {
        builder.setMetered(false);
    }
}
