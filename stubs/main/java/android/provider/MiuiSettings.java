/*
 * Stand-in for the vendor framework's android.provider.MiuiSettings, which no registry serves:
 * the privacy switch and the boolean global settings this app reads and writes, kept in the
 * platform's own Settings tables.
 */
package android.provider;

import android.content.ContentResolver;
import android.content.Context;

public class MiuiSettings {

    private MiuiSettings() {
    }

    public static class Privacy {
        private static final String PRIVACY_PREFIX = "privacy_enabled_";

        public static boolean isEnabled(Context context, String packageName) {
            return Settings.Secure.getInt(context.getContentResolver(), PRIVACY_PREFIX + packageName, 0) == 1;
        }
    }

    public static class Global {
        public static boolean getBoolean(ContentResolver resolver, String name) {
            return Settings.Global.getInt(resolver, name, 0) != 0;
        }

        public static boolean putBoolean(ContentResolver resolver, String name, boolean value) {
            return Settings.Global.putInt(resolver, name, value ? 1 : 0);
        }
    }
}
