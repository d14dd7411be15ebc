/*
 * Asks for runtime permissions; the answer arrives later, in the activity's
 * onRequestPermissionsResult under the same code.
 */
package permissions;

import android.app.Activity;

public final class PermissionRequester {
    private PermissionRequester() {
    }

    /** The answer comes back to the activity's onRequestPermissionsResult under the code. */
    public static void request(Activity activity, String[] permissions, int code) {
        activity.requestPermissions(permissions, code);
    }
}
