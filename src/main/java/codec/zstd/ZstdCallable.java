/*
 * Bundles an input, an extra argument and an int kind so that one Callable can run a chosen
 * operation later. call() casts the two fields to suit kind and returns that call's result.
 */
package codec.zstd;

import com.google.common.base.Supplier;
import com.google.common.util.concurrent.Callables;

import d.pipes.Pipes;

import java.io.IOException;
import java.util.concurrent.Callable;

public final class ZstdCallable
        implements Callable {

    public final int    kind;
    public final Object input;
    public final Object extra;

    public ZstdCallable(final Object input, final Object extra, final int kind) {
        this.kind = kind;
        this.input = input;
        this.extra = extra;
    }

    @Override
    public final Object call() throws IOException {
        // kind 1 goes to compressThroughPipes and 0 goes to decompressThroughPipes. Every other
        // value goes to Callables.c. A field of the wrong type for its kind throws
        // ClassCastException here, not in the constructor.
        switch (kind) {
            default: {
                return Callables.c((Supplier) input, (Callable) extra);
            }
            case 1: {
                return Zstd.compressThroughPipes((byte[]) input, (Pipes) extra);
            }
            case 0: {
                return Zstd.decompressThroughPipes((byte[]) input, (Pipes) extra);
            }
        }
    }
}
