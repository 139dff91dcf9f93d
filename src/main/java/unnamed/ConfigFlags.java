/*
 * Stores a boolean in the default shared preferences under the key that EncodedStrings decodes
 * from key, written asynchronously.
 */
package unnamed;

import android.content.Context;
import android.preference.PreferenceManager;

public class ConfigFlags {
    public static void apply(long key, Context context, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(EncodedStrings.decode(key), value).apply();
    }
}
