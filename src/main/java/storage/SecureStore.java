/*
 * Keeps string pairs in one SharedPreferences file opened in private mode; write uses apply, so
 * read sees the value at once while the disk write finishes in the background.
 */
package storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Key and value store of the app, kept in a preferences file private to the app.
 */
public final class SecureStore {
    public final SharedPreferences preferences;

    public SecureStore(Context context) {
        preferences = context.getSharedPreferences("smyle_secure_store", Context.MODE_PRIVATE);
    }

    public void write(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    /** Null when the key was never written. */
    public String read(String key) {
        return preferences.getString(key, null);
    }
}
