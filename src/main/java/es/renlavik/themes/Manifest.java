/*
 * Exposes the app's C2D_MESSAGE permission name as a string constant.
 */
package es.renlavik.themes;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="es.renlavik.themes.permission.C2D_MESSAGE";
    }
}
