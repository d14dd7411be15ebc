/*
 * Tests the app's channel methods that don't run the tunnel: secure storage, device facts, VPN
 * consent, the notification permission, the battery exemption, opening links and settings, and the
 * installed-app list. Each check looks at whether the app answered with success, error or
 * not-implemented.
 */
package ir.telnetec.smyle.smyle_mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.PowerManager;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowVpnService;

import example.Host;
import example.StartApp;

public class ChannelJobsTest extends AppHarness {

    @Test
    public void secureStorageWritesReadsAndClears() {
        assertTrue(call(STORE, "write", "key", "token", "value", "s3cret").answered);
        // A second MainActivity is built between the write and the read, so the read must still
        // find the value even if the new activity registered its own handler.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("s3cret", call(STORE, "read", "key", "token").value);
        // An unknown key is answered as a success with null, not as an error.
        Reply unknown = call(STORE, "read", "key", "other");
        assertTrue(unknown.answered);
        assertNull(unknown.value);
        call(STORE, "clear");
        assertNull(call(STORE, "read", "key", "token").value);
    }

    @Test
    public void secureStorageRejectsMissingArgumentsAndUnknownMethods() {
        // A read without a key, or a write without a value, fails with secure_store_failed, while
        // an unknown method name is not implemented.
        assertEquals("secure_store_failed", call(STORE, "read").code);
        assertEquals("secure_store_failed", call(STORE, "write", "key", "token").code);
        assertTrue(call(STORE, "remove", "key", "token").notImplemented);
    }

    @Test
    public void deviceInformation() {
        Settings.Secure.putString(activity.getContentResolver(), "android_id", "a1b2");
        assertEquals("a1b2", call(DEVICE, "hardwareId").value);
        assertEquals("1.0.0", call(DEVICE, "appVersion").value);
        ShadowBuild.setSupported64BitAbis(new String[0]);
        assertEquals(false, call(DEVICE, "is64Bit").value);
        assertTrue(call(DEVICE, "serial").notImplemented);
    }

    @Test
    public void deviceNameRules() {
        // Each row is manufacturer, model and expected name. A lower-case maker is capitalised and
        // put before the trimmed model. A model that already starts with the maker, ignoring case,
        // is used alone. A blank maker with no model gives Android device, and two empty strings
        // give an empty name.
        String[][] cases = {
            {"samsung", "SM-G990 ", "Samsung SM-G990"},
            {"Google", "google Pixel 7", "google Pixel 7"},
            {" ", "", "Android device"},
            {"", "", ""},
        };
        for (String[] c : cases) {
            ShadowBuild.setManufacturer(c[0]);
            ShadowBuild.setModel(c[1]);
            assertEquals(c[2], call(DEVICE, "deviceName").value);
        }
    }

    @Test
    public void prepareAsksForConsentAndAnswersFromTheResult() {
        // The first prepare waits for the consent screen and so stays unanswered; a second prepare
        // while that screen is open answers false at once.
        Reply first = call(VPN, "prepare");
        assertFalse(first.answered);
        assertEquals(false, call(VPN, "prepare").value);
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(8801, asked.requestCode);
        // Delivering RESULT_OK for request code 8801 answers the waiting first call with true.
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, null);
        assertEquals(true, first.value);

        Reply declined = call(VPN, "prepare");
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        assertEquals(false, declined.value);
        assertEquals("no_permission", call(VPN, "connect", "configJson", "{}").code);

        // A null prepare result means the system needs no consent screen, so prepare answers true
        // straight away.
        ShadowVpnService.setPrepareResult(null);
        assertEquals(true, call(VPN, "prepare").value);
    }

    @Test
    public void notificationPermissionIsAskedOnceAndAnswered() {
        assertEquals(false, call(VPN, "notificationsAllowed").value);
        Reply asked = call(VPN, "requestNotifications");
        // As with prepare, the request waits for the permission result, and a second request in
        // the meantime answers false.
        assertFalse(asked.answered);
        assertEquals(false, call(VPN, "requestNotifications").value);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(8802, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS}, request.requestedPermissions);
        // The permission is granted on the application shadow before the result is delivered, so
        // the later checks see it as allowed, and a new request then answers true without asking.
        shadowOf(Host.app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        activity.onRequestPermissionsResult(8802, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(true, asked.value);
        assertEquals(true, call(VPN, "notificationsAllowed").value);
        assertEquals(true, call(VPN, "requestNotifications").value);
    }

    @Test
    public void batteryOptimisationExemption() {
        assertEquals(false, call(VPN, "batteryOptimizationIgnored").value);
        // While the app is not exempt, the request opens the system screen for this package and
        // answers true; once it is exempt, the request answers true and starts nothing.
        assertEquals(true, call(VPN, "requestIgnoreBatteryOptimizations").value);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", opened.getAction());
        assertEquals("package:ir.telnetec.smyle", opened.getDataString());

        shadowOf(activity.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations("ir.telnetec.smyle", true);
        assertEquals(true, call(VPN, "batteryOptimizationIgnored").value);
        assertEquals(true, call(VPN, "requestIgnoreBatteryOptimizations").value);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void openUrlAndVpnSettings() {
        // With activity checks on, starting an intent that no app can handle fails, which the app
        // reports as open_failed or false; a missing or blank URL is refused earlier with
        // invalid_url.
        shadowOf(Host.app()).checkActivities(true);
        assertEquals("invalid_url", call(VPN, "openUrl").code);
        assertEquals("invalid_url", call(VPN, "openUrl", "url", "  ").code);
        assertEquals("open_failed", call(VPN, "openUrl", "url", "https://example.org").code);
        assertEquals(false, call(VPN, "openVpnSettings").value);

        StartApp.handle(activity, new Intent(Intent.ACTION_VIEW).setData(android.net.Uri.parse("https://example.org")), "org.example.browser");
        assertEquals(true, call(VPN, "openUrl", "url", "https://example.org").value);
        assertEquals("https://example.org", shadowOf(activity).getNextStartedActivity().getDataString());
        StartApp.handle(activity, new Intent("android.settings.SETTINGS"), "com.android.settings");
        assertEquals(true, call(VPN, "openVpnSettings").value);
        assertEquals("android.settings.SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void installedAppsListsOtherPackagesLaunchableFirstByLabel() throws Exception {
        // Two apps are launchable and two are not. The answer lists the launchable ones first,
        // each group sorted by label ignoring case: Alpha, beta, then aardvark, Charlie. This
        // app's own package does not appear.
        StartApp.install(activity, "org.example.b", "beta", true);
        StartApp.install(activity, "org.example.c", "Charlie", false);
        StartApp.install(activity, "org.example.a", "Alpha", true);
        StartApp.install(activity, "org.example.d", "aardvark", false);
        Reply reply = call(VPN, "installedApps");
        // The answer is not there when call returns, so the test polls for up to 5000 ms.
        Host.waitFor(() -> reply.answered, 5000);
        List<Object> labels = new ArrayList<>();
        for (Object app : (List<?>) reply.value) {
            Map<?, ?> entry = (Map<?, ?>) app;
            labels.add(entry.get("label"));
            // Each icon must be a byte array that starts with 0x89, the first byte of the PNG
            // signature.
            assertEquals((byte) 0x89, ((byte[]) entry.get("icon"))[0]);
        }
        assertEquals(List.of("Alpha", "beta", "aardvark", "Charlie"), labels);
    }
}
