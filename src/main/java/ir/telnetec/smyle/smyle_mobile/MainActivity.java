/*
 * Registers the three method channels, each with its own PluginCallHandler told apart by an int,
 * and the status stream through VpnStatus.setListener, all in onCreate. A consent or permission
 * call that waits for the user is held in pendingPrepare or pendingNotifications. The matching
 * result callback answers it once and clears the field, so a later result with nothing pending is
 * ignored.
 */
package ir.telnetec.smyle.smyle_mobile;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import app.vpn.PluginCallHandler;
import app.vpn.VpnStatus;
import channel.Channels;
import reply.ChannelResult;
import storage.SecureStore;

/**
 * The activity the host starts. It serves the UI's three method channels and its status stream,
 * and answers the VPN consent (request 8801) and notification permission (request 8802) prompts.
 */
public final class MainActivity extends Activity {
    /**
     * Created in onCreate, so it is null before then.
     */
    public SecureStore secureStore;
    public ChannelResult pendingPrepare;
    public ChannelResult pendingNotifications;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        secureStore = new SecureStore(this);
        Channels.setMethodCallHandler("smyle/secure_storage", new PluginCallHandler(this, 0));
        Channels.setMethodCallHandler("smyle/device", new PluginCallHandler(this, 1));
        Channels.setMethodCallHandler("smyle/vpn", new PluginCallHandler(this, 2));
        Channels.setStreamHandler("smyle/status", VpnStatus::setListener);
    }

    /** Notices need no runtime permission before API 33. */
    public boolean hasNotificationPermission() {
        // Below API 33 this is always true; from API 33 on it asks the permission state.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK answers true; a cancel or any other code answers false.
        if (requestCode == 8801 && pendingPrepare != null) {
            pendingPrepare.success(resultCode == RESULT_OK);
            pendingPrepare = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 8802 && pendingNotifications != null) {
            // An empty grant array, as a cancelled request gives, answers false.
            pendingNotifications.success(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
            pendingNotifications = null;
        }
    }
}
