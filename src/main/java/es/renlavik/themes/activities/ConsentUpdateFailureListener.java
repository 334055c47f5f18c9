package es.renlavik.themes.activities;

import com.google.android.ump.FormError;

/**
 * Stateless singleton handing the received FormError to SimpleImageActivity through its static accessor.
 */
public final class ConsentUpdateFailureListener implements com.google.android.ump.ConsentInformation.OnConsentInfoUpdateFailureListener {
    /**
     * Holds no state, so the one instance can serve every consent request.
     */
    public static final ConsentUpdateFailureListener INSTANCE = new ConsentUpdateFailureListener();

    private ConsentUpdateFailureListener() {
    }

    @Override
    public final void onConsentInfoUpdateFailure(FormError formError) {

        SimpleImageActivity.logFormError(formError);
    }
}
