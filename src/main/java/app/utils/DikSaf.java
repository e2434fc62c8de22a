package app.utils;

import android.content.Intent;

/**
 * Storage Access Framework intents.
 */
public final class DikSaf {
    private DikSaf() {
    }

    /**
     * Opens any openable document; the grants asked for can be taken as persistable, so the
     * document stays readable and writable after the result.
     */
    public static Intent make_intent_to_pick_any_file() {
        return new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("*/*")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
    }
}
