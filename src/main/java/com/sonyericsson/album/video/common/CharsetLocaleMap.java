/*
 * Holds a fixed, read-only table from three-letter language codes to lists of charset names, built
 * once when the class loads. Callers look up the code of the phone's language and try the names in
 * array order.
 */
package com.sonyericsson.album.video.common;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The charsets that text files written in a language are likely to use, most likely first, for
 * when the charset of a file cannot be detected.
 */
public final class CharsetLocaleMap {

    /**
     * Keyed by the ISO 639-2 code of the language ({@link Language#getISO3Code()}).
     */
    public static final Map<String, String[]> LOCALE_MAP;

    static {
        // The table is filled in a mutable map first, then wrapped as unmodifiable, so a put on
        // LOCALE_MAP throws UnsupportedOperationException.
        Map<String, String[]> map = new HashMap<>();
        // The values are Java charset names; a language not listed here gets null from the map,
        // which a lookup must handle.
        map.put("jpn", new String[] {"Shift_JIS", "EUC-JP", "ISO-2022-JP"});
        map.put("kor", new String[] {"EUC-KR", "ISO-2022-KR"});
        map.put("zho", new String[] {"GBK", "Big5", "GB18030"});
        map.put("rus", new String[] {"windows-1251", "KOI8-R", "ISO-8859-5"});
        map.put("ukr", new String[] {"windows-1251", "KOI8-U"});
        map.put("bul", new String[] {"windows-1251", "ISO-8859-5"});
        map.put("ell", new String[] {"windows-1253", "ISO-8859-7"});
        map.put("tur", new String[] {"windows-1254", "ISO-8859-9"});
        map.put("heb", new String[] {"windows-1255", "ISO-8859-8"});
        map.put("ara", new String[] {"windows-1256", "ISO-8859-6"});
        map.put("tha", new String[] {"TIS-620", "windows-874"});
        map.put("vie", new String[] {"windows-1258"});
        map.put("pol", new String[] {"windows-1250", "ISO-8859-2"});
        map.put("ces", new String[] {"windows-1250", "ISO-8859-2"});
        map.put("hun", new String[] {"windows-1250", "ISO-8859-2"});
        // The Western European languages share the same two single-byte charsets, with
        // windows-1252 tried before ISO-8859-1.
        map.put("eng", new String[] {"windows-1252", "ISO-8859-1"});
        map.put("fra", new String[] {"windows-1252", "ISO-8859-1"});
        map.put("deu", new String[] {"windows-1252", "ISO-8859-1"});
        map.put("spa", new String[] {"windows-1252", "ISO-8859-1"});
        map.put("ita", new String[] {"windows-1252", "ISO-8859-1"});
        map.put("por", new String[] {"windows-1252", "ISO-8859-1"});
        map.put("swe", new String[] {"windows-1252", "ISO-8859-1"});
        LOCALE_MAP = Collections.unmodifiableMap(map);
    }

    /**
     * The class only serves its static table and is never instantiated.
     */
    private CharsetLocaleMap() {
    }
}
