// Stand-in for Google Mobile Ads' AdView: a plain Android view that holds the banner's settings. There is no
// ad service here, so loadAd reports a failed load (no fill) to the listener on the main thread.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    private static final int ERROR_CODE_NO_FILL = 3;

    private String adUnitId;
    private AdSize adSize;
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** No ad is ever shown, so the banner takes no room, as an empty one does. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(0, 0);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null)
                    adListener.onAdFailedToLoad(new LoadAdError(ERROR_CODE_NO_FILL, "No ad service in this build"));
            }
        });
    }

    public void pause() {
    }

    public void resume() {
    }

    /**
     * Only drops the listener; the SDK also tears down the loaded ad.
     */
    public void destroy() {
        adListener = null;
    }
}
