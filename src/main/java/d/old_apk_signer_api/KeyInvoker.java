/*
 * Adapts one of three key enum types to a no-argument function: invoke casts the stored enum
 * according to kind and returns its getKey() result.
 */
package d.old_apk_signer_api;

import kotlin.jvm.functions.Function0;

public final class KeyInvoker implements Function0
{
    public final Enum key;

    public final int kind;
    
    public KeyInvoker(Enum key, int what)
    {
        this.kind = what;
        this.key = key;
    }
    
    @Override
    public final Object invoke()
    {
        final int what = this.kind;
        final Enum key = this.key;
        
        switch(what)
        {
        case 0:
            return ((KeyStore.Key) key).getKey();
        case 1:
            return ((Request.Key) key).getKey();
        // Any kind other than 0 or 1 ends up here, so the enum must be a Response.Key.
        default:
            return ((Response.Key) key).getKey();
        }
    }
}
