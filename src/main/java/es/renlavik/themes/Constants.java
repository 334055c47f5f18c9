/*
 * Holds the server hosts and the theme list URLs built from them. HOSTS[0] comes from the
 * themes.host system property, with a default when it is unset. Every URL is fixed when ServerUrls
 * is first initialized, so a later change to the property has no effect.
 */
package es.renlavik.themes;

public final class Constants {

    public static final String[] HOSTS = {System.getProperty("themes.host", "themehost.example"),"203.0.113.30"};
    public static class ServerUrls {

        public static final String HTTP_BASE = "http://" + HOSTS[0] + "/app/";
        public static final String HTTPS_BASE = "https://" + HOSTS[0] + "/app/";
        /**
         * The debug and backup lists sit under the logs/ and backups/ paths of the same HTTPS
         * base.
         */
        public static final String THEMES_URL=HTTPS_BASE +"Themes.xml";
        public static final String THEMES_DEBUG_URL =HTTPS_BASE +"logs/Themes-D.xml";
        public static final String BACKUP_URL=HTTPS_BASE +"backups/Themes.xml";
        public static final String BACKUP_DEBUG_URL =HTTPS_BASE +"backups/Themes-D.xml";
        public static final String HTTP_BASE_ALT = "http://" + HOSTS[0] + "/app/";
        public static final String HTTPS_BASE_ALT = "https://" + HOSTS[0] + "/app/";

    }

}
