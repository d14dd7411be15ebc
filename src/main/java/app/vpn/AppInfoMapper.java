/*
 * Implements a two-purpose Transform over ApplicationInfo objects, selected by mode. Mode 0 treats
 * the argument as a package name and answers whether the app belongs to a different package. Any
 * other mode treats the argument as a PackageManager and turns the app into a map holding package
 * name, label, system flag, launchable flag and PNG icon bytes. The installed-app listing uses one
 * instance of each mode: the first to filter and the second to map.
 */
package app.vpn;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.Map;

import functions.Transform;
import checks.Checks;
import outcome.FailedResult;
import outcome.JsonField;
import outcome.Results;
import collections.Maps;

public final class AppInfoMapper implements Transform {

    // 0 = excludes the own package, 1 = builds the app entry map
    public final int mode;
    public final Object argument;

    public AppInfoMapper(int mode, Object argument) {
        this.mode = mode;
        this.argument = argument;
    }

    @Override
    public final Object apply(final Object obj) {
        // Every mode other than 0 takes the entry-building branch, so the argument must then be a
        // PackageManager or the cast throws.
        if (mode == 0) {
            return isOtherPackage((String) argument, (ApplicationInfo) obj);
        } else {
            return toAppEntry((PackageManager) argument, (ApplicationInfo) obj);
        }
    }

    private Boolean isOtherPackage(String selfPackage, ApplicationInfo appInfo) {
        return !Checks.areEqual(appInfo.packageName, selfPackage);
    }

    /**
     * Any failure while building the entry, including one from the icon loader, is caught, logged
     * under the package name and turned into a null return, so callers must drop null entries.
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> toAppEntry(PackageManager pm, ApplicationInfo appInfo) {
        Object mappedInfo;
        try {
            String packageName = appInfo.packageName;
            JsonField packageField = new JsonField("packageName", packageName);
            Object label;
            try {
                label = pm.getApplicationLabel(appInfo).toString();
            } catch (Throwable ex) {
                label = new FailedResult(ex);
            }
            // Falls back to the package name when the label cannot be read
            if (label instanceof FailedResult) {
                label = appInfo.packageName;
            }

            JsonField labelField = new JsonField("label", label);
            // Only the FLAG_SYSTEM bit is tested, so flags with that bit set give true whatever
            // other bits are present.
            Boolean system = (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
            JsonField systemField = new JsonField("system", system);
            // An app counts as launchable only when the package manager returns a launch intent
            // for its package.
            Boolean launchable = pm.getLaunchIntentForPackage(appInfo.packageName) != null;
            JsonField launchableField = new JsonField("launchable", launchable);
            // loadIconPng returns null instead of throwing when the icon cannot be rendered, so
            // the icon field may hold null.
            byte[] icon = XrayBridge.loadIconPng(pm, appInfo);

            JsonField iconField = new JsonField("icon", icon);
            mappedInfo = Maps.mapOf(packageField, labelField, systemField, launchableField, iconField);
        } catch (Throwable ex) {
            mappedInfo = new FailedResult(ex);
        }

        Throwable err = Results.exceptionOf(mappedInfo);
        if (err != null) {
            Log.w("AppInventory", "skipped " + appInfo.packageName, err);
        }

        return (Map<String, Object>) (!(mappedInfo instanceof FailedResult) ? mappedInfo : null);
    }
}
