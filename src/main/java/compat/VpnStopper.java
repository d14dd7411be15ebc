package compat;

import android.app.Service;

public final class VpnStopper {
    private VpnStopper() {
    }

    /** Takes the service out of the foreground and removes its ongoing notice. */
    public static void stop(Service service) {
        // STOP_FOREGROUND_REMOVE leaves the foreground and removes the notice; the service itself
        // keeps running until it is stopped.
        service.stopForeground(Service.STOP_FOREGROUND_REMOVE);
    }
}
