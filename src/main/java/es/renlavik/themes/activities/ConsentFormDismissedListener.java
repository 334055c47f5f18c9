package es.renlavik.themes.activities;

import com.google.android.ump.FormError;

/**
 * Stateless singleton handing the FormError error to SimpleImageActivity through its static accessor.
 */
public final class ConsentFormDismissedListener implements com.google.android.ump.ConsentForm.OnConsentFormDismissedListener {
    public static final ConsentFormDismissedListener INSTANCE = new ConsentFormDismissedListener();

    private ConsentFormDismissedListener() {
    }

    @Override
    public final void onConsentFormDismissed(FormError formError) {

        // formError is null when the form closed without error; the value is passed on unchanged.
        SimpleImageActivity.logFormError(formError);
    }
}
