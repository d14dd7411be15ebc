/*
 * Meant to run off the UI thread: it fetches the app list through XrayBridge.installedApps, then
 * posts either the list or an apps_failed error to the result on the activity's UI thread. The
 * error carries the exception's message, which may be null.
 */
package tasks;

import android.app.Activity;

import java.util.List;
import java.util.Map;

import app.vpn.XrayBridge;
import reply.ChannelResult;

/**
 * Kind 1 lists the installed apps off the UI thread and answers on it.
 */
public final class InstalledAppsTask implements Runnable {
    public final int kind;
    public final Activity activity;
    public final ChannelResult result;

    public InstalledAppsTask(int kind, Activity activity, ChannelResult result) {
        this.kind = kind;
        this.activity = activity;
        this.result = result;
    }

    @Override
    public void run() {
        try {
            List<Map<String, Object>> apps = XrayBridge.installedApps(activity);
            activity.runOnUiThread(() -> result.success(apps));
        } catch (Exception e) {
            activity.runOnUiThread(() -> result.error("apps_failed", e.getMessage(), null));
        }
    }
}
