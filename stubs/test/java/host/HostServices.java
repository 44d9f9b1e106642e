/*
 * Stand-ins for the device's package, lock-settings and storage services, which Robolectric
 * lacks: each keeps the state the app reads (packages per user and their enabled states, each
 * user's credential type, whose storage is unlocked). install() registers them as the system
 * would before the app asks; a test then sets the device's state through them.
 */
package host;

import android.content.ComponentName;
import android.content.pm.IPackageDeleteObserver;
import android.content.pm.IPackageManager;
import android.content.pm.PackageManager;
import android.os.storage.IStorageManager;

import com.android.internal.widget.ILockSettings;
import com.android.internal.widget.LockPatternUtils;
import com.android.internal.widget.LockscreenCredential;

import org.robolectric.shadows.ShadowServiceManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class HostServices {
    // StorageManager keeps the first storage service it finds, so one instance serves every test.
    public static final PackageService PACKAGES = new PackageService();
    public static final LockSettings LOCK_SETTINGS = new LockSettings();
    public static final StorageService STORAGE = new StorageService();

    private HostServices() {
    }

    /** A freshly booted device: no packages, no credentials, every user's storage locked. */
    public static void install() {
        PACKAGES.mPackages.clear();
        PACKAGES.mEnabledStates.clear();
        LOCK_SETTINGS.mCredentialTypes.clear();
        STORAGE.mUnlockedUsers.clear();
        ShadowServiceManager.addBinderService("package", IPackageManager.class, PACKAGES);
        ShadowServiceManager.addBinderService("lock_settings", ILockSettings.class, LOCK_SETTINGS);
        ShadowServiceManager.addBinderService("mount", IStorageManager.class, STORAGE);
    }

    public static class PackageService extends IPackageManager.Default {
        private final Map<Integer, Set<String>> mPackages = new HashMap<>();
        private final Map<String, Integer> mEnabledStates = new HashMap<>();

        private Set<String> packagesOf(int userId) {
            return mPackages.computeIfAbsent(userId, id -> new HashSet<>());
        }

        public void addPackage(String packageName, int userId) {
            packagesOf(userId).add(packageName);
        }

        @Override
        public boolean isPackageAvailable(String packageName, int userId) {
            return packagesOf(userId).contains(packageName);
        }

        @Override
        public void setApplicationEnabledSetting(String packageName, int newState, int flags,
                                                 int userId, String callingPackage) {
            mEnabledStates.put(userId + "/" + packageName, newState);
        }

        @Override
        public void setComponentEnabledSetting(ComponentName componentName, int newState, int flags,
                                               int userId, String callingPackage) {
            mEnabledStates.put(userId + "/" + componentName.flattenToString(), newState);
        }

        @Override
        public int getComponentEnabledSetting(ComponentName componentName, int userId) {
            return mEnabledStates.getOrDefault(userId + "/" + componentName.flattenToString(),
                    PackageManager.COMPONENT_ENABLED_STATE_DEFAULT);
        }

        @Override
        public void deletePackageAsUser(String packageName, int versionCode,
                                        IPackageDeleteObserver observer, int userId, int flags) {
            // The observer is never told of the result and the flags are ignored, unlike the real
            // package service, which reports each deletion to its observer.
            packagesOf(userId).remove(packageName);
        }

        @Override
        public int installExistingPackageAsUser(String packageName, int userId, int installFlags,
                                                int installReason, List<String> whiteListedPermissions) {
            boolean isOnDevice = mPackages.values().stream().anyMatch(set -> set.contains(packageName));
            if (!isOnDevice) {
                return PackageManager.INSTALL_FAILED_INVALID_URI;
            }
            packagesOf(userId).add(packageName);
            return PackageManager.INSTALL_SUCCEEDED;
        }
    }

    public static class LockSettings extends ILockSettings.Default {
        private final Map<Integer, Integer> mCredentialTypes = new HashMap<>();

        @Override
        public boolean setLockCredential(LockscreenCredential credential,
                                         LockscreenCredential savedCredential, int userId) {
            // savedCredential is never checked and the call always returns true, unlike the real
            // lock settings service, which refuses the change when the saved credential does not
            // match.
            mCredentialTypes.put(userId, credential.getType());
            return true;
        }

        @Override
        public int getCredentialType(int userId) {
            return mCredentialTypes.getOrDefault(userId, LockPatternUtils.CREDENTIAL_TYPE_NONE);
        }
    }

    public static class StorageService extends IStorageManager.Default {
        private final Set<Integer> mUnlockedUsers = ConcurrentHashMap.newKeySet();

        @Override
        public void unlockCeStorage(int userId, byte[] secret) {
            // The secret is ignored, so any value unlocks the user's storage, whereas the real
            // storage service checks it.
            mUnlockedUsers.add(userId);
        }

        @Override
        public boolean isCeStorageUnlocked(int userId) {
            return mUnlockedUsers.contains(userId);
        }
    }
}
