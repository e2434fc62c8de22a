/*
 * Holds three counters and stores them as one Nairud map under a fixed key in the ShitCfg store.
 * load_from_db and store_to_db block the calling thread with runBlocking around the store's
 * suspending get and set. Any failure is logged. On a load failure the caller gets the all-zero
 * DEFAULT, and a stored none value also becomes DEFAULT in try_from_nairud.
 */
package app.server;

import android.content.Context;
import android.util.Log;

import app.kit.ShitCfg;

import d.nairud.Bytes;
import d.nairud.Nairud;

import java.util.Map;
import java.util.TreeMap;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;

public final class Statistics {
    public final long verification_requests;
    public final long verified_apps;
    public final long unverified_apps;

    /**
     * Every stored key is built from this prefix, so changing it makes earlier stored values
     * unreachable and load then returns DEFAULT.
     */
    private static final String DB_KEY_PREFIX = "2b14d5f3-a003cfd3-0721fee2-2a354fb4::statistics::";

    /**
     * Returned whenever nothing is stored or loading fails, so load_from_db never returns null.
     */
    private static final Statistics DEFAULT = new Statistics(0L,
            0L,
            0L);

    private static final Bytes KEY_VERIFICATION_REQUESTS = new Bytes("verification-requests");
    private static final Bytes KEY_VERIFIED_APPS = new Bytes("verified-apps");
    private static final Bytes KEY_UNVERIFIED_APPS = new Bytes("unverified-apps");

    private static final Bytes DB_KEY_STATISTICS = new Bytes(DB_KEY_PREFIX.concat("statistics"));

    private Statistics(long verification_requests, long verified_apps, long unverified_apps) {
        this.verification_requests = verification_requests;
        this.verified_apps = verified_apps;
        this.unverified_apps = unverified_apps;
    }

    /* Blocking functions (to be run outside coroutine context) */

    public static Statistics load_from_db(Context context) {
        try {
            // runBlocking hands the lambda a scope and a continuation; the value the suspending
            // get resumes with becomes the result passed to try_from_nairud.
            return Statistics.try_from_nairud(BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                    (scope, continuation) -> load_from_db_body(context, scope, continuation)));
        } catch (Throwable e) {
            Log.e("APKS#201/7.4.4", e.getMessage(), e);
            return DEFAULT;
        }
    }

    public static void store_to_db(Context context, Statistics statistics) {
        try {
            BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                    (scope, continuation) -> store_to_db_body(context, statistics, scope, continuation));
        } catch (Throwable e) {
            Log.e("APKS#201/7.4.4", e.getMessage(), e);
        }
    }

    /* Conversion to and from Nairud */

    private Nairud to_nairud() {
        final Map<Bytes, Nairud> m = new TreeMap<>();

        m.put(KEY_VERIFICATION_REQUESTS,
                Nairud.Companion.from(this.verification_requests));
        m.put(KEY_VERIFIED_APPS,
                Nairud.Companion.from(this.verified_apps));
        m.put(KEY_UNVERIFIED_APPS,
                Nairud.Companion.from(this.unverified_apps));

        return Nairud.Companion.from(m);
    }

    /**
     * A map that lacks any of the three keys throws a NullPointerException here; inside
     * load_from_db that is caught and becomes DEFAULT.
     */
    public static Statistics try_from_nairud(Nairud nairud) {
        if (nairud.is_none()) {
            return DEFAULT;
        } else {
            final Map<Bytes, Nairud> m = nairud.getAs_map();
            return new Statistics(m.get(KEY_VERIFICATION_REQUESTS).getAs_long(),
                    m.get(KEY_VERIFIED_APPS).getAs_long(),
                    m.get(KEY_UNVERIFIED_APPS).getAs_long());
        }
    }

    /* Private utils */

    @SuppressWarnings("unchecked")
    private static Object load_from_db_body(Context context, CoroutineScope scope, Continuation continuation) {
        // Returns the get call's result as is, which may be the coroutine suspension marker;
        // runBlocking then waits for the real value.
        return ShitCfg.make_default(context).get(DB_KEY_STATISTICS, continuation);
    }

    @SuppressWarnings("unchecked")
    private static Object store_to_db_body(Context context, Statistics statistics, CoroutineScope scope, Continuation continuation) {
        // Writes the whole map, so all three counters are replaced together.
        return ShitCfg
                .make_default(context)
                .set(DB_KEY_STATISTICS, statistics.to_nairud(), continuation);
    }
}
