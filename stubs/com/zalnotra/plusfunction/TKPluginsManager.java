// Stand-in for the classroom's plugin manager (not served): keeps the application context the
// classroom modules use. Share and statistics plugins are not here: only type 0 (none) is known.
package com.zalnotra.plusfunction;

import android.content.Context;

public class TKPluginsManager {
    private static final TKPluginsManager instance = new TKPluginsManager();
    private Context context;

    public static TKPluginsManager getInstance() {
        return instance;
    }

    public TKPluginsManager setContext(Context context) {
        this.context = context.getApplicationContext();
        return this;
    }

    public Context getContext() {
        return context;
    }

    public TKPluginsManager setPluginShareType(int type) {
        return this;
    }

    public TKPluginsManager setPluginStatisticsType(int type) {
        return this;
    }

    /** Loads the chosen plugins: none. */
    public void preInit() {
    }
}
