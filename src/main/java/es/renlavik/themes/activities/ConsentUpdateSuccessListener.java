package es.renlavik.themes.activities;

/**
 * Forwards a successful consent-info update to the owning activity so it can show the privacy options form.
 */
public final class ConsentUpdateSuccessListener implements com.google.android.ump.ConsentInformation.OnConsentInfoUpdateSuccessListener {
    public final SimpleImageActivity activity;

    public ConsentUpdateSuccessListener(SimpleImageActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onConsentInfoUpdateSuccess() {

        // Runs once for each successful consent-info update.
        activity.showPrivacyOptions();
    }
}
