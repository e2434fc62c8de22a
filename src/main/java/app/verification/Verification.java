/*
 * Represents one stored verification result for an app or APK file, and saves and loads a capped
 * list of them along with an id counter and a last-update time. Each record turns into a
 * string-keyed Nairud map through to_nairud, and try_from_nairud rebuilds it from such a map. The
 * blocking static methods use runBlocking on the public suspend-style wrappers, which read or
 * write fixed keys in the default ShitCfg store. Lists are always sorted by COMPARATOR, newest
 * first, before they are returned from load_from_db or written by store_to_db.
 */
package app.verification;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import app.App;
import app.R;
import app.kit.ShitCfg;

import d.nairud.Bytes;
import d.nairud.Nairud;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;

import unnamed.VerificationCoroutine;
import unnamed.SwitchFunction4;

public final class Verification {
    /**
     * Identity of the record: equals and hashCode use only this field, so two records with the
     * same id are equal even if every other field differs.
     */
    public final long id;
    public final String package_name;
    public final String display_name;
    public final Uri uri;
    public final Source source;
    public final String expected_brand;
    public final String brand;
    /**
     * Sort key for COMPARATOR, where larger values come first, so it also decides which records
     * survive the 32-entry cap in store_to_db.
     */
    public final long time;
    /**
     * Keys map to encoded certificates; a value may be null when only the key was stored, as with
     * records read from the older signatures layout.
     */
    public final Map<Bytes, X509Certificate> certificates;

    /**
     * Each public wrapper here passes straight to a private helper that builds the default ShitCfg
     * from the context and calls get or set with one DB_KEY and the caller's continuation; the
     * scope argument is passed along but the helpers never read it.
     */
    public static Object loadId(Context context, CoroutineScope scope, Continuation continuation) {
        return _lambda$new_id$0(context, scope, continuation);
    }

    public static Object storeId(Context context, long value, CoroutineScope scope, Continuation continuation) {
        return _lambda$new_id$1(context, value, scope, continuation);
    }

    public static Object storeLastUpdateInDb(Context context, long value, CoroutineScope scope, Continuation continuation) {
        return _lambda$store_last_update$3(context, value, scope, continuation);
    }

    public static Object loadLastUpdateFromDb(Context context, CoroutineScope scope, Continuation continuation) {
        return _lambda$load_last_update$2(context, scope, continuation);
    }

    public static Object loadListFromDb(Context context, CoroutineScope scope, Continuation continuation) {
        return _lambda$load_from_db$4(context, scope, continuation);
    }

    public static Object storeListToDb(Context context, ArrayList arrayList, CoroutineScope scope, Continuation continuation) {
        return _lambda$store_to_db$5(context, arrayList, scope, continuation);
    }

    private static Object _lambda$load_from_db$4(Context context, CoroutineScope scope, Continuation continuation) {
        return ShitCfg.make_default(context).get(DB_KEY_VERIFICATIONS, continuation);
    }

    private static Object _lambda$load_last_update$2(Context context, CoroutineScope scope, Continuation continuation) {
        return ShitCfg.make_default(context).get(DB_KEY_LAST_UPDATE, continuation);
    }

    private static Object _lambda$new_id$0(Context context, CoroutineScope scope, Continuation continuation) {
        return ShitCfg.make_default(context).get(DB_KEY_ID, continuation);
    }

    private static Object _lambda$new_id$1(Context context, long value, CoroutineScope scope, Continuation continuation) {
        // The long is boxed and wrapped as a Nairud before set, so load_last_update and new_id can
        // later read it back with getAs_long.
        return ShitCfg.make_default(context).set(DB_KEY_ID, Nairud.Companion.from(Long.valueOf(value)), continuation);
    }

    private static Object _lambda$store_last_update$3(Context context, long value, CoroutineScope scope, Continuation continuation) {
        return ShitCfg.make_default(context).set(DB_KEY_LAST_UPDATE, Nairud.Companion.from(Long.valueOf(value)), continuation);
    }

    private static Object _lambda$store_to_db$5(Context context, List list, CoroutineScope scope, Continuation continuation) {
        return ShitCfg.make_default(context).set(DB_KEY_VERIFICATIONS, Nairud.Companion.from(list), continuation);
    }

    public Verification(long id, String package_name, String display_name, Uri uri, Source source, String expected_brand, String brand, long time, Map<Bytes, X509Certificate> certificates) {
        this.id = id;
        this.package_name = package_name;
        this.display_name = display_name;
        this.uri = uri;
        this.source = source;
        this.expected_brand = expected_brand;
        this.brand = brand;
        this.time = time;
        this.certificates = certificates;
    }

    /**
     * Persisted by ordinal, not name, so reordering or inserting constants changes how records
     * already stored are read back.
     */
    public enum Source {
        INSTALLED_APP(R.string.text__installed_app),
        APK_FILE(R.string.text__apk_file);

        public final int res_title;

        Source(int res_title) {
            this.res_title = res_title;
        }

        public static Nairud toNairud(Source source) {
            return source.to_nairud();
        }

        public static Source fromNairud(Nairud nairud) {
            return try_from_nairud(nairud);
        }

        private Nairud to_nairud() {
            return Nairud.Companion.from(Integer.valueOf(ordinal()));
        }

        private static Source try_from_nairud(Nairud nairud) {
            // An ordinal outside the values array throws ArrayIndexOutOfBoundsException, which
            // load_from_db catches and treats like any other failure.
            return values()[nairud.getAs_int()];
        }
    }

    /**
     * The store keys share one prefix, while the KEY_ constants below are field names inside each
     * serialized record map and carry no prefix.
     */
    private static final String DB_KEY_PREFIX = "8fb47e76-b234f264-08bddb9f-5c3fb0dc::";
    private static final Bytes DB_KEY_ID = new Bytes(DB_KEY_PREFIX + "id");
    private static final Bytes DB_KEY_LAST_UPDATE = new Bytes(DB_KEY_PREFIX + "last-update");
    private static final Bytes DB_KEY_VERIFICATIONS = new Bytes(DB_KEY_PREFIX + "verifications");

    private static final Bytes KEY_ID = new Bytes("id");
    private static final Bytes KEY_PACKAGE_NAME = new Bytes("package-name");
    private static final Bytes KEY_DISPLAY_NAME = new Bytes("display-name");
    private static final Bytes KEY_URI = new Bytes("uri");
    private static final Bytes KEY_SOURCE = new Bytes("source");
    private static final Bytes KEY_EXPECTED_BRAND = new Bytes("expected-brand");
    private static final Bytes KEY_BRAND = new Bytes("brand");
    private static final Bytes KEY_TIME = new Bytes("time");
    /** @deprecated */
    private static final Bytes KEY_SIGNATURES = new Bytes("signatures");
    private static final Bytes KEY_CERTIFICATES = new Bytes("certificates");

    /**
     * Set once in the static block below; orders null records first, then by time descending, then
     * display name ignoring case, then id ascending.
     */
    private static final Comparator<Verification> COMPARATOR;

    public final boolean equals(Object obj) {
        return obj instanceof Verification && id == ((Verification) obj).id;
    }

    /**
     * Returns true only if at least one value is a real certificate, so a map whose keys all have
     * null values, as built from the signatures layout, counts as having none.
     */
    public final boolean has_certificates() {
        if (certificates != null) {
            for (Map.Entry<Bytes, X509Certificate> entry : certificates.entrySet()) {
                if (entry.getValue() != null) {
                    return true;
                }
            }
        }
        return false;
    }

    public final int hashCode() {
        // Hashes only id, in step with equals; the result is 31 + Long.hashCode(id), for example
        // 38 for id 7.
        return Arrays.hashCode(new long[] {id});
    }

    /**
     * A TreeMap keeps the field keys in sorted order, so the same record always produces the same
     * map ordering.
     */
    public final Nairud to_nairud() throws CertificateEncodingException, CertificateException, IOException {
        TreeMap<Bytes, Nairud> data = new TreeMap<>();
        data.put(KEY_ID, Nairud.Companion.from(Long.valueOf(id)));
        data.put(KEY_PACKAGE_NAME, Nairud.Companion.from(package_name));
        data.put(KEY_DISPLAY_NAME, Nairud.Companion.from(display_name));
        data.put(KEY_URI, Nairud.Companion.from(uri == null ? null : uri.toString()));
        data.put(KEY_SOURCE, Source.toNairud(source));
        data.put(KEY_EXPECTED_BRAND, Nairud.Companion.from(expected_brand));
        data.put(KEY_BRAND, Nairud.Companion.from(brand));
        data.put(KEY_TIME, Nairud.Companion.from(Long.valueOf(time)));
        // A null or empty map writes no certificates key at all, so after a round trip through
        // try_from_nairud an empty map comes back as null.
        if (certificates != null && !certificates.isEmpty()) {
            TreeMap<Bytes, Nairud> certificates_nairud = new TreeMap<>();
            for (Map.Entry<Bytes, X509Certificate> entry : certificates.entrySet()) {
                Bytes key = entry.getKey();
                X509Certificate certificate = entry.getValue();
                if (certificate != null) {
                    certificates_nairud.put(key, Nairud.Companion.from(certificate.getEncoded()));
                } else {
                    // Keeps the key even without a certificate by storing the None marker, which
                    // try_from_nairud turns back into a null value.
                    certificates_nairud.put(key, Nairud.None.INSTANCE);
                }
            }
            data.put(KEY_CERTIFICATES, Nairud.Companion.from(certificates_nairud));
        }
        return Nairud.Companion.from(data);
    }

    static {
        Comparator<Verification> comparator = new Comparator<Verification>() {
            @Override public int compare(Verification lhs, Verification rhs) {
                if (lhs == null) {
                    return rhs == null ? 0 : -1;
                } else if (rhs == null) {
                    return 1;
                } else if (lhs.time < rhs.time) {
                    return 1;
                } else if (lhs.time > rhs.time) {
                    return -1;
                } else {
                    // Computed up front but used only when the display names cannot settle the
                    // order.
                    int id_order = Long.valueOf(lhs.id).compareTo(rhs.id);
                    if (lhs.display_name != null && rhs.display_name != null) {
                        int display_name_order = lhs.display_name.compareToIgnoreCase(rhs.display_name);
                        if (display_name_order != 0) {
                            return display_name_order;
                        }
                    } else if (lhs.display_name != null || rhs.display_name != null) {
                        // When exactly one name is null, that record sorts before the named one.
                        return lhs.display_name == null ? -1 : 1;
                    }
                    return id_order;
                }
            }

            // Comparator equality is object identity.
            @Override public boolean equals(Object obj) {
                return this == obj;
            }
        };

        COMPARATOR = comparator;
    }

    public static List<Verification> load_from_db(Context context) {
        List<Nairud> data = null;
        List<Verification> verifications = new ArrayList<>();
        try {
            // Blocks the calling thread until the store read finishes.
            Nairud nairud = (Nairud) BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, continuation) -> loadListFromDb(context, scope, continuation));
            if (nairud != null && !nairud.is_none()) {
                data = nairud.getAs_array();
            }
            if (data != null) {
                verifications = new ArrayList<>(data.size());
                for (Nairud nairud_verification : data) {
                    // One entry that fails to parse throws out of the loop, and the catch then
                    // discards every entry, not just the broken one.
                    verifications.add(Verification.try_from_nairud(nairud_verification));
                }
                Collections.sort(verifications, COMPARATOR);
            }
        } catch (Throwable e) {
            Log.e("APKS#201/7.4.4", e.getMessage(), e);
            // Any failure, whether reading, casting or parsing, yields an empty list rather than a
            // partial one.
            verifications = new ArrayList<>();
        }

        return verifications;
    }

    public static long load_last_update(Context context) {
        // Stays 0 when nothing is stored or the read fails, so callers cannot tell a missing value
        // from a failed read.
        long last_update = 0L;

        try {
            Nairud nairud = (Nairud) BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, continuation) -> loadLastUpdateFromDb(context, scope, continuation));
            if (nairud != null && !nairud.is_none()) {
                last_update = nairud.getAs_long();
            }
        } catch (Throwable e) {
            Log.e("APKS#201/7.4.4", e.getMessage(), e);
        }

        return last_update;
    }

    public static long new_id(Context context) {
        // Long.MIN_VALUE is returned if the read or the follow-up call throws, marking that no id
        // was issued.
        long id = Long.MIN_VALUE;
        try {
            long new_id = 0L;
            Nairud nairud = (Nairud) BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, continuation) -> loadId(context, scope, continuation));
            if (nairud != null && !nairud.is_none()) {
                // Ids start at 0 when nothing is stored; otherwise they are one past the stored
                // value, so a stored 7 gives 8.
                new_id = nairud.getAs_long() + 1L;
            }
            // Runs VerificationCoroutine with the context, the new id and selector 0; id is
            // updated only if this call completes without throwing.
            BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, new VerificationCoroutine(context, new_id, 0));
            id = new_id;
        } catch (Throwable e) {
            Log.e("APKS#201/7.4.4", e.getMessage(), e);
        }

        return id;
    }

    public static void store_last_update(Context context, long value) {
        try {
            // Same coroutine class as in new_id but with selector 1; failures are only logged, and
            // the caller gets no signal.
            BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, new VerificationCoroutine(context, value, 1));
        } catch (Throwable e) {
            Log.e("APKS#201/7.4.4", e.getMessage(), e);
        }
    }

    public static List<Verification> store_to_db(Context context, List<Verification> verifications_source) {
        // Sorts a copy, so the caller's list keeps its order.
        List<Verification> verifications = new ArrayList<>(verifications_source);
        Collections.sort(verifications, COMPARATOR);
        int verifications_max_count = 32;
        if (verifications.size() > verifications_max_count) {
            // Keeps the 32 newest records by COMPARATOR order; a list of 40 loses the entries at
            // indexes 32 through 39.
            verifications.subList(verifications_max_count, verifications.size()).clear();
        }

        try {
            // Every record is serialized before anything is written, so one record whose
            // certificate fails to encode stops the whole write.
            ArrayList<Nairud> data = new ArrayList<>(verifications.size());
            for (Verification verification : verifications) {
                data.add(verification.to_nairud());
            }
            // The trimmed, sorted list is returned even when serializing or writing fails, so the
            // result does not prove that storage succeeded.
            BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, new SwitchFunction4(context, data, 2));
        } catch (Throwable e) {
            Log.e("APKS#201/7.4.4", e.getMessage(), e);
        }

        return verifications;
    }

    public static Verification try_from_nairud(Nairud nairud) throws CertificateException, IOException {
        Map<Bytes, Nairud> data = nairud.getAs_map();
        // App.nairud_to_str handles each string field, including one whose key may be absent, so
        // data.get can pass null here.
        String uri_str = App.nairud_to_str(data.get(KEY_URI));
        Uri uri = null;
        Map<Bytes, X509Certificate> certificates = null;

        // The certificates key wins over the older signatures key when both are present, and
        // neither present leaves the map null.
        if (data.containsKey(KEY_CERTIFICATES)) {
            certificates = new TreeMap<>();
            CertificateFactory certificate_factory = CertificateFactory.getInstance("X.509");
            for (Map.Entry<Bytes, Nairud> entry : data.get(KEY_CERTIFICATES).getAs_map().entrySet()) {
                X509Certificate certificate = null;
                if (!entry.getValue().is_none()) {
                    // Each non-None value is parsed as one X.509 certificate from its encoded
                    // bytes, and the stream is closed after each parse.
                    try (InputStream certificate_stream = new ByteArrayInputStream(entry.getValue().getAs_blob().materialize())) {
                        certificate = (X509Certificate) certificate_factory.generateCertificate(certificate_stream);
                    }
                }
                certificates.put(entry.getKey(), certificate);
            }
        } else if (data.containsKey(KEY_SIGNATURES)) {
            certificates = new TreeMap<>();
            for (Nairud signature_nairud : data.get(KEY_SIGNATURES).getAs_array()) {
                // The older layout stored only byte blobs; each becomes a map key with a null
                // certificate, so has_certificates reports false for such a record.
                certificates.put(new Bytes(signature_nairud.getAs_blob().materialize()), null);
            }
        }

        // id, source and time are required: a missing id or time key makes getAs_long run on null
        // and throw, while a missing uri simply leaves the Uri null.
        return new Verification(
                data.get(KEY_ID).getAs_long(),
                App.nairud_to_str(data.get(KEY_PACKAGE_NAME)),
                App.nairud_to_str(data.get(KEY_DISPLAY_NAME)),
                uri_str != null ? Uri.parse(uri_str) : uri,
                Source.fromNairud(data.get(KEY_SOURCE)),
                App.nairud_to_str(data.get(KEY_EXPECTED_BRAND)),
                App.nairud_to_str(data.get(KEY_BRAND)),
                data.get(KEY_TIME).getAs_long(),
                certificates);
    }
}
