/*
 * Adapts a Shared source to a Kotlin one-argument function that loads a part for a Long argument.
 */
package self;

import kotlin.jvm.functions.Function1;

public final class SharedSizeFunction implements Function1 {
    public final ApkSignerDataSource.UriDataSource.Shared shared;

    public SharedSizeFunction(ApkSignerDataSource.UriDataSource.Shared shared) {
        this.shared = shared;
    }

    @Override
    public final Object invoke(Object obj) {
        // Input that is not a Long fails the cast.
        return ApkSignerDataSource.UriDataSource.Shared.loadPart(shared, (Long) obj);
    }
}
