/*
 * Stand-in for the device's user service where Robolectric's UserManager lacks it: creating a
 * user, the user-limit check, and a user switch that leaves the calling process's own user as it
 * is. Users live in ShadowUserManager's own state.
 */
package host;

import android.content.pm.UserInfo;
import android.os.Process;
import android.os.UserManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowUserManager;

@Implements(UserManager.class)
public class ShadowMaintenanceUserManager extends ShadowUserManager {
    private static final int FLAG_MAINTENANCE_MODE = 0x08000000;
    private static final int MAINTENANCE_MODE_ID = 110;
    private static final int FIRST_SECONDARY_ID = 10;

    @Implementation
    protected UserInfo createUser(String name, int flags) {
        if (!canAddMoreUsers()) {
            return null;
        }
        int userId = FIRST_SECONDARY_ID;
        if ((flags & FLAG_MAINTENANCE_MODE) != 0 && getUserInfo(MAINTENANCE_MODE_ID) == null) {
            userId = MAINTENANCE_MODE_ID;
        } else {
            while (getUserInfo(userId) != null) {
                userId++;
            }
        }
        addUser(userId, name, flags);
        return getUserInfo(userId);
    }

    @Implementation
    protected boolean canAddMoreUsers() {
        return getUsers().size() < getMaxSupportedUsers();
    }

    /** A switch changes the foreground user; the process that asked keeps running as its own user. */
    @Override
    public void switchUser(int userId) {
        int uid = Process.myUid();
        super.switchUser(userId);
        ShadowProcess.setUid(uid);
    }
}
