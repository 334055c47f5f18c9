package es.renlavik.themes.activities;

import com.google.android.ump.FormError;

/**
 * Stateless singleton handing the received FormError to SimpleImageActivity through its static accessor.
 */
public final class ImageDataListener implements com.google.android.ump.ConsentInformation.OnConsentInfoUpdateFailureListener {
    public static final ImageDataListener INSTANCE = new ImageDataListener();

    private ImageDataListener() {
    }

    @Override
    public final void onConsentInfoUpdateFailure(FormError informacion) {

        SimpleImageActivity.logFormError(informacion);
    }
}
