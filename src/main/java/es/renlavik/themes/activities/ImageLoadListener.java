package es.renlavik.themes.activities;

import c.a.a.d.e_2;

/**
 * Stateless singleton handing the e_2 error to SimpleImageActivity through its static accessor.
 */
public final class ImageLoadListener implements c.a.a.d.b_2.a_2 {
    public static final ImageLoadListener INSTANCE = new ImageLoadListener();

    private ImageLoadListener() {
    }

    @Override
    public final void a(e_2 adError) {

        SimpleImageActivity.access$4300(adError);
    }
}
