// Stand-in for the AdMob banner (not the real SDK): a plain grey band that says "Ad"; loadAd
// fetches nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0xFFBDBDBD);
        setTextColor(0xFF000000);
        setGravity(Gravity.CENTER);
        setText("Ad");
    }

    public void loadAd(AdRequest request) {
    }
}
