// Stand-in for the classroom module's toast helper (not served): shows a toast; the optional
// duration is Toast's (0 short, 1 long).
package com.zalnotra.tools;

import android.content.Context;
import android.widget.Toast;

public class TKToast {
    public static void showToast(Context context, String text) {
        showToast(context, text, Toast.LENGTH_SHORT);
    }

    public static void showToast(Context context, String text, int duration) {
        Toast.makeText(context, text, duration).show();
    }
}
