/*
 * Wraps the libXray native bridge: every call goes through invokeXray, which builds a versioned
 * JSON request, parses the JSON reply and turns a missing, malformed or unsuccessful reply into a
 * BridgeException. Starting and stopping the core build on it, with stop guarded by the shared
 * volatile running flag. Helper methods also pick free loopback ports, list installed apps as
 * sorted maps with PNG icons and parse the split-tunnel mode string.
 */
package app.vpn;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import libXray.LibXray;

import org.json.JSONException;
import org.json.JSONObject;

import checks.Checks;
import sequences.FilterSequence;
import sequences.ListSequence;
import sequences.IsNullPredicate;
import sequences.Sequences;
import sequences.StepSequence;
import text.StringChecks;
import bridge.BridgeException;
import outcome.FailedResult;
import outcome.Results;
import outcome.SocketUtils;

public final class XrayBridge {

    public static final XrayBridge INSTANCE = new XrayBridge();

    public static volatile boolean running;

    /**
     * Sends one request of the form apiVersion 1, method and payload, and returns the reply's data
     * object, or an empty object when a successful reply has no data. Success requires success set
     * to true; a missing or blank error text is reported as unknown error. Every throwable,
     * including a JSONException from building the request, leaves through rethrow unchanged.
     */
    public static JSONObject invokeXray(String method, JSONObject payload) {
        try {
            String reply = LibXray.invoke(new JSONObject().put("apiVersion", 1).put("method", method).put("payload", payload).toString());
            if (reply == null) {
                throw new BridgeException(method.concat(" returned no response"));
            }
            JSONObject response;
            try {
                response = new JSONObject(reply);
            } catch (Exception e) {
                throw new BridgeException(method.concat(" returned malformed JSON"));
            }
            if (!response.optBoolean("success", false)) {
                String error = response.optString("error");
                if (StringChecks.isBlank(error)) {
                    error = "unknown error";
                }
                throw new BridgeException(method + " failed: " + error);
            }
            JSONObject returned = response.optJSONObject("data");
            if (returned == null) {
                returned = new JSONObject();
            }
            return returned;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * The configuration is passed as a string field, not a parsed object; failures surface as
     * whatever invokeXray throws.
     */
    public static void runFromJson(String configJSON) throws JSONException {
        JSONObject payload = new JSONObject().put("configJSON", configJSON);
        invokeXray("runXrayFromJson", payload);
    }

    /**
     * Errors from the stop call are logged at debug level and swallowed, so stopping an idle or
     * failed core does not propagate an exception.
     */
    public static void stopXray() {
        Object result;
        try {
            result = invokeXray("stopXray", new JSONObject());
        } catch (Throwable e) {
            result = new FailedResult(e);
        }
        Throwable failure = Results.exceptionOf(result);
        if (failure != null) {
            Log.d("XrayBridge", "stopXray: " + failure.getMessage());
        }
    }

    /**
     * Synchronized so two callers cannot both see running as true; the flag is cleared before
     * stopXray runs, so a failed stop still leaves the bridge marked as stopped.
     */
    public synchronized void stop() {
        if (!running) {
            return;
        }
        running = false;
        stopXray();
    }

    // Finds free local ports by binding sockets briefly and releasing them again
    public static List<Integer> reservePorts(int count) {
        ArrayList<ServerSocket> sockets = new ArrayList<>();
        ArrayList<Integer> ports;
        try {

            // All sockets stay open until every port is read, so one call cannot return the same
            // port twice; the finally block closes them, so the returned ports are free but not
            // held and another process may take them. A failure on any bind gives an empty list,
            // not a partial one, and a count of zero or less also gives an empty list.
            int i = 0;
            while (i < count) {
                sockets.add(new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1")));
                i++;
            }
            ports = new ArrayList<>(sockets.size());

            for (ServerSocket socket : sockets) {
                ports.add(socket.getLocalPort());
            }
        } catch (Exception e) {
            Log.w("XrayPing", "could not reserve " + count + " ports", e);
            return Collections.emptyList();
        } finally {
            for (ServerSocket socket : sockets) {
                try {
                    socket.close();
                } catch (Throwable ignored) {
                }
            }
        }
        return ports;
    }

    /**
     * The pipeline first filters with the mode 0 mapper to drop this app's own package, then maps
     * the remaining apps with the mode 1 mapper, then applies an IsNullPredicate filter to drop
     * entries whose mapping failed, and finally applies the launchable-then-label comparator
     * before collecting to a list.
     */
    public static List<Map<String, Object>> installedApps(Context context) {
        PackageManager pm = context.getPackageManager();
        String self = context.getPackageName();

        // GET_META_DATA asks for each app's meta-data along with its ApplicationInfo.
        List<ApplicationInfo> installedApplications = pm.getInstalledApplications(PackageManager.GET_META_DATA);

        ListSequence appInfoSequence = new ListSequence(1, installedApplications);

        FilterSequence otherApps = new FilterSequence(appInfoSequence, true, new AppInfoMapper(0, self));

        AppInfoMapper entryMapper = new AppInfoMapper(1, pm);

        StepSequence entries = new StepSequence(otherApps, entryMapper, 1);

        FilterSequence validEntries = new FilterSequence(entries, false, new IsNullPredicate());

        LaunchableComparator launchableComparator = new LaunchableComparator();

        LabelComparator comparator = new LabelComparator(launchableComparator);

        StepSequence sequence = new StepSequence(validEntries, comparator, 0);

        return Sequences.toList(sequence);
    }

    /**
     * Renders the app icon into a 96 by 96 PNG and returns its bytes, or null if any step throws.
     * Bitmap icons are scaled directly; any other drawable is drawn onto a blank ARGB_8888 bitmap
     * of that size.
     */
    public static byte[] loadIconPng(PackageManager pm, ApplicationInfo appInfo) {
        Object result;
        try {
            Drawable icon = pm.getApplicationIcon(appInfo);
            Bitmap bitmap;
            if (icon instanceof BitmapDrawable && ((BitmapDrawable) icon).getBitmap() != null) {
                bitmap = Bitmap.createScaledBitmap(((BitmapDrawable) icon).getBitmap(), 96, 96, true);
            } else {
                bitmap = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                icon.draw(canvas);
            }
            if (bitmap == null) {
                return null;
            }

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                // PNG is lossless, so the quality value of 100 is ignored; on failure the stream
                // is closed with the error attached, and the error is rethrown to the outer catch,
                // which turns it into null.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                result = out.toByteArray();
            } catch (Throwable t) {
                SocketUtils.closeWithCause(out, t);
                throw t;
            }
            out.close();
        } catch (Throwable e) {
            result = new FailedResult(e);
        }

        return (byte[]) (!(result instanceof FailedResult) ? result : null);
    }

    /**
     * Matching is exact and case-sensitive: any value other than exactly include or exclude gives
     * OFF.
     */
    public static SplitMode parseSplitMode(String value) {
        if (Checks.areEqual(value, "include")) return SplitMode.INCLUDE;
        if (Checks.areEqual(value, "exclude")) return SplitMode.EXCLUDE;
        return SplitMode.OFF;
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
