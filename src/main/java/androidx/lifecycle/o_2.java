package androidx.lifecycle;

import android.net.VpnService;

/**
 * The API 29 VpnService.Builder setting, apart so that older devices never load it.
 */
public final class o_2 {
    private o_2() {
    }

    /** The tunnel is not metered by itself: apps see the underlying network's metering. */
    public static void m(VpnService.Builder builder) {
        builder.setMetered(false);
    }
}
