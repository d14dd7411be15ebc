/*
 * Base for the app's Robolectric tests. Before each test it launches MainActivity and subscribes
 * to smyle/status, recording every event map; after each test it resets Host. Tests drive the app
 * through call, which fills a Reply, and read the recorded status values through statuses.
 */
package ir.telnetec.smyle.smyle_mobile;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.vpn.VpnState;
import app.vpn.VpnStatus;
import channel.Channels;
import example.Host;
import example.ShadowVpnBuilder;
import invocation.MethodCall;
import reply.ChannelResult;

/** Launches MainActivity and plays the Dart side: channel calls by name and a status listener. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowVpnBuilder.class)
public abstract class AppHarness {
    static final String STORE = "smyle/secure_storage";
    static final String DEVICE = "smyle/device";
    static final String VPN = "smyle/vpn";

    MainActivity activity;
    final List<Map<?, ?>> events = new ArrayList<>();

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The subscription comes after setup, so the activity must already have registered the
        // status stream; otherwise Channels.listen throws.
        Channels.listen("smyle/status", event -> events.add((Map<?, ?>) event));
        Host.settle();
    }

    @After
    public void stopService() {
        Host.reset();
    }

    /** Calls a method with key and value pairs as its arguments, then lets the device settle. */
    static Reply call(String channel, String method, Object... keysAndValues) {
        Map<String, Object> arguments = new LinkedHashMap<>();
        // Keys and values alternate and go into a LinkedHashMap in order, so key, token, value,
        // s3cret gives {key=token, value=s3cret}. An odd count throws
        // ArrayIndexOutOfBoundsException, and a repeated key keeps its last value.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            arguments.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        // A handler that answers later, such as one waiting for an activity result, leaves the
        // Reply unanswered when call returns, so tests check answered.
        Reply reply = new Reply();
        Channels.invoke(channel, new MethodCall(method, arguments), reply);
        Host.settle();
        return reply;
    }

    /** Connected, and the verify thread that reported it has finished its notices. */
    static boolean connectedAndVerified() {
        // The CONNECTED state alone is not enough: the check also scans every live thread and
        // requires that none is named smyle-verify.
        return VpnStatus.state == VpnState.CONNECTED
                && Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("smyle-verify"));
    }

    List<Object> statuses() {
        List<Object> values = new ArrayList<>();
        for (Map<?, ?> event : events) {
            // Only events typed status count; stats, error and any other events are skipped, and
            // arrival order is kept.
            if ("status".equals(event.get("type"))) {
                values.add(event.get("value"));
            }
        }
        return values;
    }

    static final class Reply implements ChannelResult {
        /**
         * answered tells a success with a null value apart from no answer at all; each field keeps
         * the last value given to it.
         */
        boolean answered;
        boolean notImplemented;
        Object value;
        String code;
        String message;

        @Override
        public void success(Object value) {
            this.value = value;
            answered = true;
        }

        @Override
        public void error(String code, String message, Object details) {
            this.code = code;
            this.message = message;
            answered = true;
        }

        @Override
        public void notImplemented() {
            notImplemented = true;
            answered = true;
        }
    }
}
