/*
 * Static helpers for notification and view setup: a status notification builder and two
 * notification channels with fixed ids, the sRGB color space, a six-second notification timeout,
 * and an autofill flag for a view.
 */
package app.vpn;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.graphics.ColorSpace;

import ir.telnetec.smyle.smyle_mobile.SmyleVpnService;

import android.view.View;

public abstract class NotificationHelper {
   /**
    * The builder's channel id matches the one statusChannel creates, so that channel must be
    * registered before this notification is posted.
    */
   public static Notification.Builder statusNotificationBuilder(SmyleVpnService service) {
      return new Notification.Builder(service, "smyle_vpn_status");
   }

   public static NotificationChannel statusChannel() {
      // Low importance, so status updates show without sound.
      return new NotificationChannel("smyle_vpn_status", "VPN status", NotificationManager.IMPORTANCE_LOW);
   }

   public static ColorSpace srgbColorSpace() {
      return ColorSpace.get(ColorSpace.Named.SRGB);
   }

   public static void applyTimeout(Notification.Builder builder) {
      builder.setTimeoutAfter(6000L);
   }

   public static void enableAutofill(View view) {
      view.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES);
   }

   public static NotificationChannel alertsChannel() {
      // Default importance, so alerts can make sound, unlike the status channel.
      return new NotificationChannel("smyle_vpn_alerts", "Connection alerts", NotificationManager.IMPORTANCE_DEFAULT);
   }
}
