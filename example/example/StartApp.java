/*
 * Drives the app from a script. It starts MainActivity, subscribes to the status channel, then for
 * each line either sends a method call through Channels or performs a device step. After every
 * line it settles the Host, so started services and posted work run before the next line. A call
 * prints its reply, or notes that the reply is still pending after four seconds. Prompts the
 * activity opened are collected by request code so that a later consent or notifications step can
 * answer them.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ActivityInfo;
import android.service.quicksettings.Tile;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

import channel.Channels;
import invocation.MethodCall;
import ir.telnetec.smyle.smyle_mobile.MainActivity;
import ir.telnetec.smyle.smyle_mobile.SmyleTileService;
import reply.ChannelResult;

/**
 * The start: Robolectric hosts the app, and this plays the Dart side. It launches MainActivity,
 * listens to the status stream, and sends the calls of the file named by -Dcalls one by one,
 * printing each reply and each status event. A call line is "channel method {json arguments}"; an
 * object given for configJson is sent as its JSON text, as the Dart side encodes it. Lines that
 * start with "host" play the device's part (see hostStep); "#" starts a comment.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowVpnBuilder.class)
public class StartApp {
    /**
     * Set up once in run; every host step and prompt lookup goes through this instance.
     */
    private MainActivity activity;
    /**
     * Built on the first tile step and kept, so later tile steps act on the same service.
     */
    private ServiceController<SmyleTileService> tile;
    /**
     * Prompts opened but not yet answered, keyed by request code; a newer prompt under the same
     * code replaces the older one.
     */
    private final Map<Integer, Intent> prompts = new LinkedHashMap<>();

    @Test
    public void run() throws Exception {
        // setup drives the activity through create, start and resume, so onCreate has registered
        // the channel handlers before the first call.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Channels.listen("smyle/status", event -> System.out.println("  event " + show(event)));
        // The script path comes from the calls system property and defaults to example/calls.txt,
        // relative to the working directory.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "example/calls.txt")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            // A limit of three keeps the JSON arguments whole even when they contain spaces. A
            // line needs at least two words, or reading words[1] throws.
            String[] words = line.split("\\s+", 3);
            if (words[0].equals("host")) {
                hostStep(words[1], words.length > 2 ? words[2] : "");
            } else {
                call(words[0], words[1], words.length > 2 ? new JSONObject(words[2]) : null);
            }
            // Settling after every line lets services started by the call or step run before the
            // next line.
            Host.settle();
        }
        // Clears the static service and status state so that it does not reach another test in the
        // same process.
        Host.reset();
    }

    private void call(String channel, String method, JSONObject arguments) throws Exception {
        // opt answers null for an absent key, so a call without configJson passes through
        // unchanged.
        Object configJson = arguments == null ? null : arguments.opt("configJson");
        if (configJson instanceof JSONObject) {
            // Replaces the object with its JSON text in place, so toJava below sees a String.
            arguments.put("configJson", configJson.toString());
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> args = (Map<String, Object>) toJava(arguments);
        // A one-element array, so the anonymous result can set the flag that the wait condition
        // reads.
        boolean[] answered = {false};
        Channels.invoke(channel, new MethodCall(method, args), new ChannelResult() {
            @Override
            public void success(Object value) {
                answer("ok " + show(value));
            }

            @Override
            public void error(String code, String message, Object details) {
                answer("error " + code + ": " + message);
            }

            @Override
            public void notImplemented() {
                answer("not implemented");
            }

            private void answer(String text) {
                System.out.println("< " + text);
                answered[0] = true;
            }
        });
        // Some replies come later, from the app's own threads; a reply that waits on the device
        // (a consent or permission prompt) comes with a host step.
        if (!Host.waitFor(() -> answered[0], 4000)) {
            // With no reply in 4000 ms the call stays open, and its reply prints whenever it
            // arrives, for example during a later host step.
            System.out.println("< (waiting)");
        }
    }

    /**
     * consent yes|no: the user's answer to the VPN consent screen (request 8801); yes also keeps the consent.
     * notifications allow|deny: the user's answer to the notification prompt (request 8802), as the
     * permission request's result.
     * install package label [launchable]: a package on the device.
     * setting key true|false: a setting of the Dart side's shared preferences.
     * wait ms: time passes. revoke: another VPN takes over. network: the device changes network.
     * notification-disconnect: the user taps Disconnect on the ongoing notice.
     * tile listen|tap|stop: the Quick Settings tile; each tile step prints its state.
     */
    private void hostStep(String step, String rest) throws Exception {
        // Steps without arguments get an empty array, so a step that reads words[0] needs its
        // argument in the script.
        String[] words = rest.isEmpty() ? new String[0] : rest.split("\\s+");
        // These two steps need a running service; without one they print a note instead of
        // touching Host.vpn.
        if ((step.equals("revoke") || step.equals("notification-disconnect")) && Host.vpn == null) {
            System.out.println("  (the VPN service is not running)");
            return;
        }
        switch (step) {
            case "consent": {
                // The pending prompt is taken out first, so it is answered at most once.
                Intent request = prompt(8801);
                boolean yes = words[0].equals("yes");
                if (yes) {
                    // From now on prepare answers null, which the builder shadow reads as consent
                    // held; a "no" leaves the previous answer as it was.
                    ShadowVpnService.setPrepareResult(null);
                }
                if (request != null) {
                    // Without an open prompt nothing is delivered, but a "yes" still keeps the
                    // consent.
                    shadowOf(activity).receiveResult(request, yes ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
                }
                break;
            }
            case "notifications": {
                boolean allow = words[0].equals("allow");
                if (allow) {
                    // Granting before the result arrives means the app finds the permission held
                    // when it handles the answer.
                    shadowOf(Host.app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
                }
                Intent request = prompt(8802);
                if (request != null) {
                    // The result carries the permission names and grant results in the extras that
                    // Android's permission request uses, under the code the prompt was opened
                    // with.
                    shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {Manifest.permission.POST_NOTIFICATIONS})
                            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                                    new int[] {allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED}));
                }
                break;
            }
            case "install":
                // Needs a package and a label; "launchable" as a third word also registers a
                // launcher activity.
                install(activity, words[0], words[1], words.length > 2 && words[2].equals("launchable"));
                break;
            case "setting":
                // Stored in the preferences file the Dart side reads, under the key exactly as
                // written; any word other than "true" (case ignored) stores false.
                activity.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
                        .putBoolean(words[0], Boolean.parseBoolean(words[1])).apply();
                break;
            case "wait":
                // A condition that never holds makes waitFor settle repeatedly for the whole time,
                // so threads and posted work run meanwhile.
                Host.waitFor(() -> false, Long.parseLong(words[0]));
                break;
            case "revoke":
                // Calls onRevoke on the running service directly, as the system does when another
                // VPN takes over.
                Host.vpn.get().onRevoke();
                break;
            case "network":
                Host.switchNetwork();
                break;
            case "notification-disconnect": {
                // The first action of the last foreground notice is taken as Disconnect, so that
                // notice must have at least one action.
                Notification notice = shadowOf(Host.vpn.get()).getLastForegroundNotification();
                // Sending the pending intent queues whatever it targets; the settle after this
                // line runs a service start it queued.
                notice.actions[0].actionIntent.send();
                break;
            }
            case "tile":
                if (tile == null) {
                    // Only created here; listening and clicks come from the steps that follow.
                    tile = Robolectric.buildService(SmyleTileService.class).create();
                }
                // Any word other than listen or tap stops listening.
                if (words[0].equals("listen")) {
                    tile.get().onStartListening();
                } else if (words[0].equals("tap")) {
                    tile.get().onClick();
                } else {
                    tile.get().onStopListening();
                }
                // Settling first lets a tap that starts the service or an activity take effect
                // before the state is printed.
                Host.settle();
                Tile qsTile = tile.get().getQsTile();
                System.out.println("  tile " + (qsTile.getState() == Tile.STATE_ACTIVE ? "active" : "inactive"));
                break;
            default:
                throw new IllegalArgumentException("unknown host step " + step);
        }
    }

    /** The prompt that the activity opened under the request code and that is not answered yet. */
    private Intent prompt(int requestCode) {
        // Drains every activity started for a result into the map, so prompts under other codes
        // wait there for their own step.
        for (ShadowActivity.IntentForResult next; (next = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            prompts.put(next.requestCode, next.intent);
        }
        // remove hands a prompt out once; a second answer to the same code finds null.
        return prompts.remove(requestCode);
    }

    /** A package on the device; a launchable one has a launcher activity. */
    public static void install(Context context, String packageName, String label, boolean launchable) {
        // The label goes in nonLocalizedLabel, so loading the application label gives it back
        // without any resources.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(context.getPackageManager()).installPackage(info);
        if (launchable) {
            // The activity is registered for a MAIN, LAUNCHER intent limited to the package, so a
            // launcher query for that package resolves to it.
            handle(context, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName), packageName);
        }
    }

    /** An activity of the package that answers the intent. */
    public static void handle(Context context, Intent intent, String packageName) {
        // The activity name is derived from the package as packageName + ".Main".
        ResolveInfo handler = new ResolveInfo();
        handler.activityInfo = new ActivityInfo();
        handler.activityInfo.packageName = packageName;
        handler.activityInfo.name = packageName + ".Main";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(intent, handler);
    }

    /**
     * Recursively turns JSON into the plain maps, lists and scalars the channels carry, keeping
     * key order and mapping JSONObject.NULL to null; for example, {"a":[1,null]} becomes {a=[1,
     * null]}.
     */
    private static Object toJava(Object json) {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toJava(((JSONObject) json).opt(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                list.add(toJava(((JSONArray) json).opt(i)));
            }
            return list;
        }
        return json == JSONObject.NULL ? null : json;
    }

    /**
     * Recursive text for replies and events in which byte arrays show only their length; for
     * example, a map holding a 3-byte array prints {data=<3 bytes>}.
     */
    private static String show(Object value) {
        if (value instanceof byte[]) {
            return "<" + ((byte[]) value).length + " bytes>";
        }
        if (value instanceof Map) {
            StringBuilder text = new StringBuilder("{");
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                // A length above 1 means an item is already written, since the builder starts with
                // the brace alone.
                text.append(text.length() > 1 ? ", " : "").append(entry.getKey()).append('=').append(show(entry.getValue()));
            }
            return text.append('}').toString();
        }
        if (value instanceof List) {
            StringBuilder text = new StringBuilder("[");
            for (Object item : (List<?>) value) {
                text.append(text.length() > 1 ? ", " : "").append(show(item));
            }
            return text.append(']').toString();
        }
        return String.valueOf(value);
    }
}
