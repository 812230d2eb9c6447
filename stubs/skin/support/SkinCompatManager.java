// Stand-in for the skin-support library's SkinCompatManager (not served): loads the skin saved in
// the library's preferences (the built-in one when none is saved) and whether every activity gets it.
package skin.support;

import android.app.Application;
import android.content.Context;

public class SkinCompatManager {
    private static SkinCompatManager instance;
    private final Context context;
    private String skinName = "";
    private boolean skinAllActivityEnable = true;

    private SkinCompatManager(Context context) {
        this.context = context;
    }

    public static SkinCompatManager withoutActivity(Application application) {
        instance = new SkinCompatManager(application);
        return instance;
    }

    public static SkinCompatManager getInstance() {
        return instance;
    }

    public void loadSkin() {
        skinName = context.getSharedPreferences("meta-data", Context.MODE_PRIVATE).getString("skin-name", "");
    }

    public SkinCompatManager setSkinAllActivityEnable(boolean enable) {
        skinAllActivityEnable = enable;
        return this;
    }
}
