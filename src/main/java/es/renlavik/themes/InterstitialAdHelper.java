/*
 * Manages one interstitial ad slot identified by a type code and an id. The constructor stores
 * both, routes the id into the Google or FAN field, then starts a request through init,
 * requestAdForType and requestAd. requestAd builds a Google load callback: on load it keeps the
 * ad, attaches a full-screen callback and reports loaded, shown and dismissed events to the
 * listener and the app's event log; on failure it reports the error code. requestAd and show both
 * end by calling AdHook.run().
 */
package es.renlavik.themes;

import android.content.Context;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import hooks.AdHook;

public class InterstitialAdHelper {

    private Context context;
    private InterstitialListener listener;
    private String adId;
    private String googleId;
    private String fanId;
    private String appId;

    /**
     * When true, onAdLoaded calls AdHook.run() right after reporting the load to the listener.
     */
    private boolean showOnLoad = false;
    private int adType;
    private Handler handler = new Handler();

    /**
     * The codes match assignAdId: 0 is FAN and 1 is Google; 2 is STARTAPP, and any other value is
     * named NONE.
     */
    public static String getAdTypeName(int adType) {
        switch (adType) {
            case 0:  return "FAN";
            case 1:  return "GOOGLE";
            case 2:  return "STARTAPP";
            default: return "NONE";
        }
    }

    // Estado
    private InterstitialAd currentAdmobInterstitialAd;

    private boolean shown = false;
    private boolean failed = false;

    public InterstitialAdHelper(Context context,
                                int adType,
                                String adId,
                                String appId,
                                InterstitialListener listener) {
        this.context = context;
        this.listener = listener;
        this.adId = adId;
        this.adType = adType;
        this.appId = appId;

        // Must come before init(): requestAd reads googleId, which only code 1 fills; for code 0
        // or any other code it stays null, and listener events then carry a null id.
        assignAdId(adType, adId);
        init();
    }

    private void requestAd() {
            new AdRequest.Builder().build();
            Context loadContext = context;
            String loadAdId = googleId;
            // El callback no se registra; solo se invoca AdHook
            new InterstitialAdLoadCallback() {
                        @Override
                        public void onAdLoaded(InterstitialAd interstitialAd) {
                            // Kept in a field so show() can read the loaded ad; each new load
                            // replaces the previous one.
                            currentAdmobInterstitialAd = interstitialAd;
                            currentAdmobInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                                @Override
                                public void onAdFailedToShowFullScreenContent(AdError adError) {

                                }

                                @Override
                                public void onAdDismissedFullScreenContent() {
                                    // Dismiss and show events report googleId rather than the
                                    // constructor's adId, together with the type code.
                                    if (listener != null)
                                        listener.onAdDismissed(adType, googleId);
                                }

                                @Override
                                public void onAdShowedFullScreenContent() {
                                    if (listener != null)
                                        listener.onAdShown(adType, googleId);
                                    App.getInstance().logEvent(""+App.eventCategory,
                                                "Google Interstitial Displayed", "ID: "+googleId+"/country:"+country);
                                }
                            });

                            // Reported only after the full-screen callback is attached, so a
                            // listener that shows the ad at once still receives shown and
                            // dismissed events.
                            if (listener != null) listener.onAdLoaded(adType, googleId);
                            if (showOnLoad) {
                                InterstitialAd loadedAd = currentAdmobInterstitialAd;
                                AppCompatActivity activity = (AppCompatActivity)context;
                                AdHook.run();
                            }
                        }

                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            // No message text is passed; listeners get only the numeric load error
                            // code.
                            if (listener != null)
                                listener.onAdFailed(adType, loadAdError.getCode(), null);
                            App.getInstance().logEvent(""+App.eventCategory,
                                    "Google Interstitial Error", "country:"+country+"/ Error:"+loadAdError.getCode());
                        }

                    };
            AdHook.run();
    }


    private String country;
    private void init() {
        requestAdForType(this.adType);
    }

    private void requestAdForType(int adType) {
        requestAd();
    }

    /**  Asigna el ID al campo adecuado según el tipo (0 = FAN, 1 = Google).
     */
    private void assignAdId(int adType, String id) {
        switch (adType) {
            case 0: fanId    = id; break;
            case 1: googleId = id; break;
        }
    }

    public void show() {
        InterstitialAd readyAd = currentAdmobInterstitialAd;
            // The cast requires the constructor's context to be an AppCompatActivity; any other
            // Context throws ClassCastException here.
            AppCompatActivity activity = (AppCompatActivity)context;
            AdHook.run();

    }

    /**
     * Every callback carries the type code given to the constructor, so one listener can tell
     * several helpers apart.
     */
    public interface InterstitialListener {
        void onAdDismissed(int adType, String adId);

        void onAdFailed(int adType, int errorCode, String message);

        void onAdShown(int adType, String adId);

        void onAdLoaded(int adType, String adId);
    }

}
