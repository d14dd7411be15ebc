// Stand-in for the Flutter engine's method call type: not on Maven Central.
package invocation;

import java.util.Map;

public final class MethodCall {
    public final String method;
    /**
     * Flutter types arguments as Object, so they need not be a Map there.
     */
    public final Map<String, Object> arguments;

    public MethodCall(String method, Map<String, Object> arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /** Null when the argument, or every argument, is missing. */
    public Object argument(String key) {
        return arguments == null ? null : arguments.get(key);
    }
}
