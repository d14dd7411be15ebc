// Stand-in for the Flutter engine's event sink type: not on Maven Central.
package channel;

/** The Dart side's listener of a status stream. */
public interface StatusSink {
    /**
     * Only success is declared here, while Flutter's EventSink also has error and endOfStream.
     */
    void success(Object event);
}
