// Stand-in for the AppBrain interstitial (not the real SDK): a plain dialog that says "Ad".
package com.appbrain;

import android.app.AlertDialog;
import android.content.Context;

public final class InterstitialBuilder {
    public static InterstitialBuilder create() {
        return new InterstitialBuilder();
    }

    public boolean show(Context context) {
        new AlertDialog.Builder(context).setMessage("Ad").setPositiveButton(android.R.string.ok, null).show();
        return true;
    }
}
