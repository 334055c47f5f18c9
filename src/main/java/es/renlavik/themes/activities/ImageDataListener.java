package es.renlavik.themes.activities;

import c.a.a.d.e_2;

/**
 * Stateless singleton handing the received e_2 to SimpleImageActivity through its static accessor.
 */
public final class ImageDataListener implements c.a.a.d.c_2.a_2 {
    public static final ImageDataListener INSTANCE = new ImageDataListener();

    private ImageDataListener() {
    }

    @Override
    public final void a(e_2 informacion) {

        SimpleImageActivity.access$4400(informacion);
    }
}
