/*
 * Samples this app's uid byte counters about once a second while the service's connected flag is
 * set. It turns them into totals since the service's start baselines and into per-second rates
 * since the previous sample, publishes both through VpnStatus, and refreshes the status
 * notification. The previous-sample counters and timestamp live on the service, so the first pass
 * measures against whatever those fields hold when the loop starts. It returns VoidValue once the
 * flag clears or the thread is interrupted.
 */
package app.vpn;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.TrafficStats;
import android.os.Process;

import ir.telnetec.smyle.smyle_mobile.SmyleVpnService;

import functions.Callable;
import text.StringChecks;
import outcome.VoidValue;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public final class TrafficMonitor implements Callable {
    public final SmyleVpnService service;

    public TrafficMonitor(SmyleVpnService smyleVpnService) {
        this.service = smyleVpnService;
    }

    @Override // functions.Callable
    public final Object run() {
        long uploadSpeed;
        long downloadSpeed;
        SmyleVpnService smyleVpnService = this.service;
        AtomicBoolean connected = smyleVpnService.connected;
        while (connected.get() && !Thread.currentThread().isInterrupted()) {
            try {
                // An interrupt during the sleep ends the loop rather than being swallowed.
                Thread.sleep(1000L);
            } catch (InterruptedException unused) {
                break;
            }
            // Checked again after the sleep so no stats or notification go out after a disconnect
            // that happened while sleeping.
            if (!connected.get()) {
                break;
            }
            long nanoTime = System.nanoTime();
            long uidTxBytes = TrafficStats.getUidTxBytes(Process.myUid());
            // TrafficStats reports a negative value when the counter is unavailable, so it is
            // treated as zero.
            if (uidTxBytes < 0) {
                uidTxBytes = 0;
            }
            long txBytes = uidTxBytes - smyleVpnService.startTxBytes;
            // A counter below the baseline, such as after a reset, gives a zero total instead of a
            // negative one.
            if (txBytes < 0) {
                txBytes = 0;
            }
            long uidRxBytes = TrafficStats.getUidRxBytes(Process.myUid());
            if (uidRxBytes < 0) {
                uidRxBytes = 0;
            }
            long rxBytes = uidRxBytes - smyleVpnService.startRxBytes;
            if (rxBytes < 0) {
                rxBytes = 0;
            }
            long elapsedNanos = nanoTime - smyleVpnService.lastSampleNanos;
            long txDelta = txBytes - smyleVpnService.lastTxBytes;
            // Scales bytes per elapsed nanosecond to bytes per second, e.g. 500,000 bytes over
            // 1,000,000,000 ns gives 500,000; a shrinking counter or no elapsed time gives 0.
            if (elapsedNanos > 0 && txDelta > 0) {
                uploadSpeed = (txDelta * 1000000000) / elapsedNanos;
            } else {
                uploadSpeed = 0;
            }
            long rxDelta = rxBytes - smyleVpnService.lastRxBytes;
            if (elapsedNanos > 0 && rxDelta > 0) {
                downloadSpeed = (rxDelta * 1000000000) / elapsedNanos;
            } else {
                downloadSpeed = 0;
            }
            smyleVpnService.lastTxBytes = txBytes;
            smyleVpnService.lastRxBytes = rxBytes;
            smyleVpnService.lastSampleNanos = nanoTime;
            Map stats = VpnStatus.buildStats(txBytes, rxBytes, uploadSpeed, downloadSpeed);
            // Kept so setListener can replay the latest sample to a sink that registers later.
            VpnStatus.lastStats = stats;
            VpnStatus.dispatch(stats);
            long totalBytes = rxBytes + txBytes;
            StringBuilder sb = new StringBuilder();
            sb.append("↓ ");
            sb.append(SmyleVpnService.formatSpeed(downloadSpeed));
            sb.append("   ↑ ");
            sb.append(SmyleVpnService.formatSpeed(uploadSpeed));
            String serverLabel = smyleVpnService.serverLabel;
            if (!StringChecks.isBlank(serverLabel)) {
                sb.append("  ·  ");
                sb.append(serverLabel);
            }
            String text = sb.toString();
            // Total traffic shown as KB, MB or GB depending on its size
            String total;
            // Example: 900,000 bytes gives "878 KB" through integer division, and 1,500,000 bytes
            // gives "1.4 MB".
            if (totalBytes < 1048576) {
                total = (totalBytes / 1024) + " KB";
            } else if (totalBytes < 1073741824) {
                total = String.format("%.1f MB", totalBytes / 1048576.0);
            } else {
                total = String.format("%.2f GB", totalBytes / 1073741824.0);
            }
            Notification notification = smyleVpnService.buildNotification(text, total);
            // Any failure to post the notification is ignored so sampling continues.
            try {
                ((NotificationManager) smyleVpnService.getSystemService(Context.NOTIFICATION_SERVICE))
                        .notify(SmyleVpnService.NOTIF_ID_STATUS, notification);
            } catch (Throwable unused) {
            }
        }
        return VoidValue.INSTANCE;
    }
}
