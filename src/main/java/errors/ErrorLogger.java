/*
 * Writes app errors to logcat at error level under one fixed tag.
 */
package errors;

import android.util.Log;

public final class ErrorLogger {
    private ErrorLogger() {
    }

    public static void report(String message) {
        Log.e("Smyle", message);
    }
}
