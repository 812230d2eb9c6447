// Stand-in for the LoadedApkHuaWei fix (not served): on Huawei builds, adds the app to the receiver
// white list their LoadedApk keeps, so that registering many broadcast receivers does not fail;
// elsewhere, or where there is no such list, it does nothing.
package com.llew.huawei.verifier;

import android.app.Application;
import android.os.Build;

import java.lang.reflect.Field;
import java.util.List;

public class LoadedApkHuaWei {

    @SuppressWarnings("unchecked")
    public static void hookHuaWeiVerifier(Application application) {
        if (!"huawei".equalsIgnoreCase(Build.MANUFACTURER)) {
            return;
        }
        try {
            Object loadedApk = field(application.getBaseContext(), "mPackageInfo");
            Object receiverResource = field(loadedApk, "mReceiverResource");
            ((List<String>) field(receiverResource, "mWhiteList")).add(application.getPackageName());
        } catch (ReflectiveOperationException | RuntimeException e) {
            // not a build with that white list
        }
    }

    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
