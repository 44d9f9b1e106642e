/*
 * Stand-in for the vendor framework's miui.os.Build, which no registry serves: the two build
 * flags this app reads, taken from the device's system properties when the class loads.
 */
package miui.os;

import android.os.SystemProperties;

public class Build {
    public static boolean IS_INTERNATIONAL_BUILD =
            SystemProperties.getBoolean("ro.product.international", false);
    public static boolean IS_TABLET = SystemProperties.get("ro.build.characteristics").contains("tablet");

    private Build() {
    }
}
