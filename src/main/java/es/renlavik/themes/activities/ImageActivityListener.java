package es.renlavik.themes.activities;

/**
 * Forwards the callback's a() to the owning activity so it can show the privacy options form.
 */
public final class ImageActivityListener implements c.a.a.d.c_2.b_2 {
    public final SimpleImageActivity activity;

    public ImageActivityListener(SimpleImageActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void a() {

        activity.showPrivacyOptions();
    }
}
