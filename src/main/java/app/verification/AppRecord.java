/*
 * Holds one verification record per app or APK and persists a list of them as a CBOR list in
 * LocalCacheService, alongside a last-update timestamp and an id counter. loadAll decodes each map
 * entry with fromEntry and sorts with RECENT_FIRST. saveAll sorts the same way, trims the list and
 * encodes each record with toEntry. Each static accessor logs any Throwable and returns a fallback
 * instead of throwing.
 */
package app.verification;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import app.cbor.CacheKey;
import app.cbor.CborValue;
import app.cfg.LocalCacheService;

import com.bratania.apksigner.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public final class AppRecord {
    /**
     * Orders by time, newest first, then by display name ignoring case, then by id ascending. A
     * null record sorts before any record, and a null display name sorts before a non-null one.
     * For example, two records with equal time and null names fall back to id, so id 3 comes
     * before id 7.
     */
    private static final Comparator<AppRecord> RECENT_FIRST = new Comparator<AppRecord>() {
        @Override
        public int compare(AppRecord lhs, AppRecord rhs) {
            if (lhs == null) return rhs == null ? 0 : -1;
            if (rhs == null) return 1;

            if (lhs.time < rhs.time) return 1;
            if (lhs.time > rhs.time) return -1;

            final int byId = ((Long)lhs.id).compareTo(rhs.id);
            final int byName;
            if (lhs.displayName != null && rhs.displayName != null)
                byName = lhs.displayName.compareToIgnoreCase(rhs.displayName);
            else if (lhs.displayName == null && rhs.displayName == null)
                byName = 0;
            else if (lhs.displayName != null)
                byName = 1;
            else
                byName = -1;

            return byName != 0 ? byName : byId;
        }

        @Override
        public boolean equals(Object that) {
            return this == that;
        }
    };

    /**
     * One undecodable entry, such as an out-of-range source ordinal or a missing required key,
     * throws inside the loop. The catch then returns an empty list rather than the entries that
     * did decode. A missing list also yields an empty list.
     */
    public static List<AppRecord> loadAll(Context context) {
        try {
            List<CborValue> entries = LocalCacheService.get(context, verificationsKey).asList();
            if (entries != null) {
                List<AppRecord> results = new ArrayList<>(entries.size());
                for (CborValue entry : entries)
                    results.add(fromEntry(entry));

                Collections.sort(results, RECENT_FIRST);
                return results;
            }
        } catch (Throwable e) {
            Log.e("APKS#100/7.1.4", e.getMessage(), e);
        }
        return new ArrayList<>();
    }

    /**
     * Returns 0 both when no timestamp is stored and when the read fails, so callers cannot tell
     * these cases apart.
     */
    public static long loadLastUpdate(Context context) {
        try {
            return LocalCacheService.get(context, lastUpdateKey).longOrDefault(0L);
        } catch (Throwable e) {
            Log.e("APKS#100/7.1.4", e.getMessage(), e);
            return 0;
        }
    }

    /**
     * Returns Long.MIN_VALUE as a sentinel when the cache call fails; otherwise it returns
     * whatever getAndIncrement yields, starting from 0L.
     */
    public static long loadStoredId(Context context) {
        try {
            return LocalCacheService.getAndIncrement(context, cacheIdKey, 0L);
        } catch (Throwable e) {
            Log.e("APKS#100/7.1.4", e.getMessage(), e);
            return Long.MIN_VALUE;
        }
    }

    public static void saveLastUpdate(Context context, long value) {
        try {
            LocalCacheService.put(context, lastUpdateKey, CborValue.ofLong(value));
        } catch (Throwable e) {
            Log.e("APKS#100/7.1.4", e.getMessage(), e);
        }
    }

    public static List<AppRecord> saveAll(Context context, List<AppRecord> all) {
        // Copies the list first so that sorting and trimming never reorder or shrink the caller's
        // list.
        all = new ArrayList<>(all);
        Collections.sort(all, RECENT_FIRST);
        // Keep only the 32 most recent records.
        if (all.size() > 32)
            all.subList(32, all.size()).clear();
        try {
            List<CborValue> entries = new ArrayList<>(all.size());
            for (AppRecord e : all)
                entries.add(e.toEntry());
            LocalCacheService.put(context, verificationsKey, CborValue.ofCollection(entries));
        } catch (Throwable e) {
            Log.e("APKS#100/7.1.4", e.getMessage(), e);
        }
        // Returns the trimmed list even when the write failed, so the result can differ from what
        // is stored.
        return all;
    }

    /**
     * These keys name the fields inside each record's map. The three prefixed keys below name
     * top-level cache entries.
     */
    private static final CacheKey idKey = CacheKey.of("id");
    private static final CacheKey packageNameKey = CacheKey.of("package-name");
    private static final CacheKey displayNameKey = CacheKey.of("display-name");
    private static final CacheKey uriKey = CacheKey.of("uri");
    private static final CacheKey sourceKey = CacheKey.of("source");
    private static final CacheKey expectedBrandKey = CacheKey.of("expected-brand");
    private static final CacheKey brandKey = CacheKey.of("brand");
    private static final CacheKey timeKey = CacheKey.of("time");
    private static final CacheKey signaturesKey = CacheKey.of("signatures");
    private static final CacheKey verificationsKey = CacheKey.of("8fb47e76-b234f264-08bddb9f-5c3fb0dc::verifications");
    private static final CacheKey cacheIdKey = CacheKey.of("8fb47e76-b234f264-08bddb9f-5c3fb0dc::id");
    private static final CacheKey lastUpdateKey = CacheKey.of("8fb47e76-b234f264-08bddb9f-5c3fb0dc::last-update");

    public enum Source {
        INSTALLED_APP(R.string.text__installed_app), APK_FILE(R.string.text__apk_file);

        public final int resId;

        Source(int resId) {
            this.resId = resId;
        }

        /**
         * Stores the ordinal, so reordering or inserting constants changes how existing stored
         * records decode.
         */
        private CborValue toEntry() {
            return CborValue.ofInteger(this.ordinal());
        }

        private static Source fromEntry(CborValue entry) {
            // An out-of-range integer throws ArrayIndexOutOfBoundsException, which the loadAll
            // catch handles.
            return Source.values()[entry.asInteger()];
        }
    }

    public final long id;
    public final String packageName;
    public final String displayName;
    public final Uri uri;
    public final Source source;
    public final String expectedBrand;
    public final String brand;
    public final long time;
    /**
     * Null means no signatures were stored. An empty set is never written, so it reads back as
     * null.
     */
    public final Set<CacheKey> signatures;

    public AppRecord(long id, String packageName, String displayName, Uri uri, Source source, String expectedBrand, String brand, long time, Set<CacheKey> signatures) {
        this.id = id;
        this.packageName = packageName;
        this.displayName = displayName;
        this.uri = uri;
        this.source = source;
        this.expectedBrand = expectedBrand;
        this.brand = brand;
        this.time = time;
        this.signatures = signatures;
    }

    private static AppRecord fromEntry(CborValue entry) {
        Map<CacheKey, CborValue> values = entry.asMap();
        // Calls asString directly on get, so a missing uri, id, package-name, display-name,
        // source, brand or time key throws instead of defaulting. Only expected-brand and
        // signatures are optional.
        String uriStr = values.get(uriKey).asString();

        Set<CacheKey> keys = null;
        if (values.containsKey(signaturesKey)) {
            keys = new HashSet<>();
            for (CborValue value : values.get(signaturesKey).asList())
                keys.add(new CacheKey(value.asBytes()));
        }

        return new AppRecord(values.get(idKey).asLong(), values.get(packageNameKey).asString(), values.get(displayNameKey).asString(),
                uriStr == null ? null : Uri.parse(uriStr), Source.fromEntry(values.get(sourceKey)),
                !values.containsKey(expectedBrandKey) ? null : values.get(expectedBrandKey).asString(),
                values.get(brandKey).asString(), values.get(timeKey).asLong(), keys);
    }

    @Override
    public boolean equals(Object that) {
        // Identity rests on id alone, so two records with the same id are equal even if every
        // other field differs. hashCode follows the same rule.
        return that instanceof AppRecord && ((AppRecord)that).id == id;
    }

    public CborValue toEntry() {
        // A TreeMap with no comparator needs CacheKey to be comparable and writes the fields in a
        // fixed key order.
        Map<CacheKey, CborValue> entry = new TreeMap<>();
        entry.put(idKey, CborValue.ofLong(id));
        entry.put(packageNameKey, CborValue.ofString(packageName));
        entry.put(displayNameKey, CborValue.ofString(displayName));
        entry.put(uriKey, CborValue.ofString(uri == null ? null : uri.toString()));
        entry.put(sourceKey, source.toEntry());
        // Always writes expected-brand, even when null. fromEntry accepts the key being absent and
        // returns null in that case.
        entry.put(expectedBrandKey, CborValue.ofString(expectedBrand));
        entry.put(brandKey, CborValue.ofString(brand));
        entry.put(timeKey, CborValue.ofLong(time));

        if (signatures != null && !signatures.isEmpty()) {
            List<CborValue> signs = new ArrayList<>(signatures.size());
            for (CacheKey key : signatures)
                signs.add(CborValue.ofBytes(key.bytes()));

            entry.put(signaturesKey, CborValue.ofCollection(signs));
        }

        return CborValue.ofMap(entry);
    }

    @Override
    public int hashCode() {
        // Equals 31 plus the standard long hash of id; id 5 gives 36.
        return Arrays.hashCode(new long[] {id});
    }
}
