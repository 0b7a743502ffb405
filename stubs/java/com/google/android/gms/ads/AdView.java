// Stand-in for Google Mobile Ads (an ad service that can't be had here): a banner that shows a
// plain "Ad" placeholder once loaded.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class AdView extends TextView {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sets text at once, while the real library loads ads asynchronously.
     */
    public void loadAd(AdRequest adRequest) {
        setText("Ad");
    }
}
