/*
 * Wraps calls that exist only from API 26 on: starting a foreground service, creating a builder
 * tied to a channel id, and setting channel options. These calls are unavailable below API 26.
 */
package compat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Context;
import android.content.Intent;

import app.vpn.NotificationHelper;

/**
 * API 26 notification calls: foreground service start, builders and channel settings.
 */
public final class NotificationBuilders {
    private NotificationBuilders() {
    }

    public static void startForegroundService(Context context, Intent intent) {
        // The started service must call startForeground soon afterwards, or the system stops it.
        context.startForegroundService(intent);
    }

    /** A builder for the alerts channel. */
    public static Notification.Builder newBuilder(Context context) {
        // The channel is referenced by id, so it has to exist before a notice built here is
        // posted.
        return new Notification.Builder(context, NotificationHelper.alertsChannel().getId());
    }

    /** Status and alert notices are short-lived: no launcher badge for them. */
    public static void applyDefaults(NotificationChannel channel) {
        channel.setShowBadge(false);
    }

    /** Status updates show without sound or vibration. */
    public static void applyStatusDefaults(NotificationChannel channel) {
        // A null sound turns the channel's sound off; like the badge setting, these take effect
        // only if applied before the channel is created.
        channel.setSound(null, null);
        channel.enableVibration(false);
    }
}
