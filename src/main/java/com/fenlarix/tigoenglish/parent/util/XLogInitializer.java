/*
 * Runs XLogger's setup as an androidx.startup component. Its Boolean result reports whether
 * XLogger ended up initialized.
 */
package com.fenlarix.tigoenglish.parent.util;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.startup.Initializer;

import java.util.Collections;
import java.util.List;

/**
 * Starts XLogger; MyApplication initializes it through androidx.startup's AppInitializer.
 */
public class XLogInitializer implements Initializer<Boolean> {

    @NonNull
    @Override
    public Boolean create(@NonNull Context context) {
        XLogger.init(context);
        return XLogger.isInitialized();
    }

    @NonNull
    @Override
    public List<Class<? extends Initializer<?>>> dependencies() {
        // With no dependencies, startup does not need to run any other initializer before this
        // one.
        return Collections.emptyList();
    }
}
