// Stand-in for the AppBrain ad SDK (not the real library): there is nothing to set up.
package com.appbrain;

import android.content.Context;

public final class AppBrain {
    public static void init(Context context) {
    }
}
