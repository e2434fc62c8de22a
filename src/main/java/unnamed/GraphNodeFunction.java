/*
 * Adapts a Guava Function so one class can call either of two graph helpers with a fixed graph, a
 * fixed second value and the applied argument.
 */
package unnamed;

import com.google.common.base.Function;
import com.google.common.graph.ImmutableNetwork;
import com.google.common.graph.ImmutableValueGraph;
import com.google.common.graph.Network;
import com.google.common.graph.ValueGraph;

public final class GraphNodeFunction implements Function {
    public final int kind;

    /**
     * Must be a Network when kind is 0 and a ValueGraph otherwise, or apply throws
     * ClassCastException.
     */
    public final Object first;

    public final Object second;

    public GraphNodeFunction(Object obj, Object obj2, int i) {
        this.kind = i;
        this.first = obj;
        this.second = obj2;
    }

    @Override
    public final Object apply(Object object) {
        Object result;
        switch (this.kind) {
            case 0:
                result = ImmutableNetwork.c((Network) this.first, this.second, object);
                return result;
            default:
                result = ImmutableValueGraph.a((ValueGraph) this.first, this.second, object);
                return result;
        }
    }
}
