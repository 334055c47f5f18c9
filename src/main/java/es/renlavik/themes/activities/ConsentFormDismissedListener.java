package es.renlavik.themes.activities;

import com.google.android.ump.FormError;

/**
 * Stateless singleton handing the FormError error to SimpleImageActivity through its static accessor.
 */
public final class ImageLoadListener implements com.google.android.ump.ConsentForm.OnConsentFormDismissedListener {
    public static final ImageLoadListener INSTANCE = new ImageLoadListener();

    private ImageLoadListener() {
    }

    @Override
    public final void onConsentFormDismissed(FormError adError) {

        SimpleImageActivity.logFormError(adError);
    }
}
