/*
 * Thread and close helpers. startThread runs a Callable or a BackgroundWork on a named thread that
 * is already started, and the work's return value is dropped. closeWithCause closes after an error
 * without losing either exception. toJsonArray wraps its arguments as a fixed-size list backed by
 * the array.
 */
package outcome;

import java.io.Closeable;
import java.util.Arrays;
import java.util.List;

import functions.Callable;
import work.BackgroundWork;

public final class SocketUtils {
    private SocketUtils() {
    }

    /**
     * Runs the work on a new thread with the given name and returns the started thread.
     */
    public static Thread startThread(String name, Callable work) {
        Thread thread = new Thread(work::run, name);
        thread.start();
        return thread;
    }

    public static Thread startThread(String name, BackgroundWork work) {
        // Adapts perform into a Callable, so both overloads start threads the same way.
        return startThread(name, (Callable) work::perform);
    }

    /**
     * Closes after a failure; an exception from close is kept as suppressed by the cause.
     */
    public static void closeWithCause(Closeable closeable, Throwable cause) {
        try {
            closeable.close();
        } catch (Throwable closeError) {
            // The caller keeps the original cause; the close failure, even an Error, is recorded
            // in its getSuppressed.
            cause.addSuppressed(closeError);
        }
    }

    public static List<String> toJsonArray(String... values) {
        return Arrays.asList(values);
    }
}
