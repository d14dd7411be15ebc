// Stand-in for the Flutter engine's method call handler type: not on Maven Central.
package channel;

import invocation.MethodCall;
import reply.ChannelResult;

public interface MethodCallHandler {
    void onMethodCall(MethodCall call, ChannelResult result);
}
