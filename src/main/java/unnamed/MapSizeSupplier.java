/*
 * Defers one of two size computations for a Nairud.Map, boxing the count as an Integer so it fits
 * Function0.
 */
package unnamed;

import d.nairud.Nairud;

import kotlin.jvm.functions.Function0;

public final class MapSizeSupplier implements Function0 {
    /**
     * 0 selects the content size; every other value selects the encoded size.
     */
    public final int kind;
    public final Nairud.Map map;

    public MapSizeSupplier(Nairud.Map map, int i) {
        this.kind = i;
        this.map = map;
    }

    @Override
    public final Object invoke() {
        int size;
        int i = this.kind;
        Nairud.Map map = this.map;
        switch (i) {
            case 0:
                size = Nairud.Map.computeContentSize(map);
                break;
            default:
                size = Nairud.Map.computeEncodedSize(map);
                break;
        }
        return Integer.valueOf(size);
    }
}
