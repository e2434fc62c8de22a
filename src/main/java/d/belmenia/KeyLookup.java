package d.belmenia;

import kotlin.jvm.functions.Function0;

// Lazily resolves the value for an enum key; kind selects which enum type the key belongs to.
public final class KeyLookup implements Function0 {
    public final int kind;
    public final Enum key;

    /**
     * Key must belong to the enum picked by kind, or the cast in invoke throws ClassCastException.
     */
    public KeyLookup(Enum key, int kind) {
        this.kind = kind;
        this.key = key;
    }

    @Override
    public final Object invoke() {
        int kind = this.kind;
        Enum key = this.key;
        switch (kind) {
            case 0:
                return ((ProcessedPurchaseStore.Key) key).getKey();
            case 1:
                return ((PurchaseRecord.Key) key).getKey();
            // Any kind other than 0 or 1 lands here.
            default:
                return ((VerifyOutcome.Key) key).getKey();
        }
    }
}
