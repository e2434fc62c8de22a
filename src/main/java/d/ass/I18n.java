/*
 * Holds a default string plus optional per-language strings and converts them to and from a Nairud
 * map with the keys "default" and "data". value picks the string for the device's current language
 * and falls back to the default.
 */
package d.ass;

import d.nairud.Bytes;
import d.nairud.Nairud;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public final class I18n {
    private static final Bytes KEY_DEFAULT = new Bytes("default");
    private static final Bytes KEY_DATA = new Bytes("data");
    private final String def;
    private final Map<Locale, String> data;

    public I18n(final String def, final Map<Locale, String> data) {
        super();
        this.def = def;
        this.data = data;
    }

    /**
     * Null input gives null; keys under "data" are decoded as UTF-8 into Locale objects, and
     * without a "data" entry the language map stays null.
     */
    public static I18n try_from_nairud(final Nairud nairud) {
        if (nairud == null) {
            return null;
        }
        final Map<Bytes, Nairud> map = nairud.getAs_map();
        Map<Locale, String> hashMap = null;
        if (map.containsKey(I18n.KEY_DATA)) {
            final Map<Bytes, Nairud> as_map = map.get(I18n.KEY_DATA).getAs_map();
            hashMap = new HashMap<Locale, String>(as_map.size());
            for (final Map.Entry<Bytes, Nairud> entry : as_map.entrySet()) {
                hashMap.put(new Locale(new String(entry.getKey().getData(), StandardCharsets.UTF_8)), entry.getValue().getAs_str());
            }
        }
        return new I18n(map.get(I18n.KEY_DEFAULT).getAs_str(), hashMap);
    }

    public final Nairud to_nairud() {
        final Map<Bytes, Nairud> map = new TreeMap<Bytes, Nairud>();
        final Bytes key_DEFAULT = I18n.KEY_DEFAULT;
        final Nairud.Companion companion = Nairud.Companion;
        map.put(key_DEFAULT, companion.from(this.def));
        if (this.data != null) {
            final Map<Bytes, Nairud> map2 = new HashMap<Bytes, Nairud>();
            for (final Map.Entry<Locale, String> entry : this.data.entrySet()) {
                // Only the language of each Locale is written, so Locales sharing a language, such
                // as en_US and en_GB, end up as a single entry.
                map2.put(new Bytes(entry.getKey().getLanguage()), companion.from(entry.getValue()));
            }
            map.put(I18n.KEY_DATA, companion.from(map2));
        }
        return companion.from(map);
    }

    public final String value() {
        try {
            // The lookup key is built from the language alone, e.g. fr for a device set to fr_CA,
            // matching the keys try_from_nairud builds; a missing or empty entry falls back to
            // def.
            final Locale locale = new Locale(Locale.getDefault().getLanguage());
            final Map<Locale, String> data = this.data;
            String s;
            if (data != null) {
                s = data.get(locale);
            } else {
                s = null;
            }
            if (s != null && !s.isEmpty()) {
                return s;
            }
            return this.def;
        } catch (final Throwable t) {
            D.print_err(t);
            return this.def;
        }
    }
}
