// Stand-in for the Flutter engine's method call result type: not on Maven Central.
package reply;

public interface ChannelResult {
    void success(Object value);

    void error(String code, String message, Object details);

    void notImplemented();
}
