/*
 * Parses an XML stream with a pull parser: parse walks each child of the root, readTheme turns
 * that child's elements into a name-to-text map, and each map becomes a ThemeInfo. The maps are
 * appended in feed order to the shared ThemeSettings.entries, when it is not null, only after the
 * loop ends. A parse error partway through therefore leaves entries unchanged.
 */
package es.renlavik.themes;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Reads the theme feed: a root element holding one element per theme, with one child element per
 * key (title, date, version, total, today, rate, wp, cat). Each theme is added as a map to
 * ThemeSettings.entries once the whole feed has been read.
 */
public class ThemeListParser {

    public static class ThemeInfo {
        public final String title;
        public final String date;
        public final String version;
        public final String total;
        public final String today;
        public final String rate;
        public final String wp;
        public final String cat;

        /**
         * A key missing from the map leaves its field null, and keys other than these eight are
         * ignored.
         */
        private ThemeInfo(HashMap<String, String> map) {
            title = map.get("title");
            date = map.get("date");
            version = map.get("version");
            total = map.get("total");
            today = map.get("today");
            rate = map.get("rate");
            wp = map.get("wp");
            cat = map.get("cat");
        }
    }

    public List<ThemeInfo> parse(InputStream in) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(in, null);
        // Moves onto the root start tag so that the loop below reads its children; nextTag skips
        // whitespace text between tags.
        parser.nextTag();

        List<ThemeInfo> items = new ArrayList<ThemeInfo>();
        ArrayList<HashMap<String, String>> maps = new ArrayList<HashMap<String, String>>();
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            HashMap<String, String> map = readTheme(parser);
            maps.add(map);
            items.add(new ThemeInfo(map));
        }
        if (ThemeSettings.entries != null)
            ThemeSettings.entries.addAll(maps);
        return items;
    }

    private HashMap<String, String> readTheme(XmlPullParser parser) throws XmlPullParserException, IOException {
        HashMap<String, String> map = new HashMap<String, String>();
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            String key = parser.getName();
            // nextText reads a text-only element and leaves the parser on its end tag. The next
            // nextTag then reaches the following sibling, or the theme's end tag, which ends the
            // loop. A repeated key keeps its last value.
            map.put(key, parser.nextText().trim());
        }
        return map;
    }
}
