/*
 * Iterates over a collection endlessly: next walks it in order, starts again from the first
 * element at the end, and keeps the last returned element in current. remove always throws, and
 * iterator() returns the collection's own finite iterator.
 */
package d.ju;

import java.util.Collection;
import java.util.Iterator;

public final class RoCycleIter<T> implements Iterator<T>, Iterable<T> {
    private static final String ID = "RoCycleIter";

    private final Collection<T> collection;

    private Iterator<T> iter;

    private T current;

    public RoCycleIter(final Collection<T> collection) {
        super();
        this.collection = collection;
    }

    public T currentOrNext() {
        return current != null ? current : next();
    }

    @Override
    public boolean hasNext() {
        return collection != null && !collection.isEmpty();
    }

    @Override
    public Iterator<T> iterator() {
        return collection == null ? null : collection.iterator();
    }

    @Override
    public T next() {
        if (collection == null || collection.isEmpty()) {
            return null;
        }

        // Starting a fresh iterator here makes the cycle wrap, so with elements a and b, next
        // returns a, b, a, b and so on, and hasNext stays true while the collection is non-empty.
        if (iter == null || !iter.hasNext()) {
            iter = collection.iterator();
        }

        current = iter.next();

        return current;
    }

    @Override
    public final void remove() {
        throw new UnsupportedOperationException(D.TAG + "::" + ID + "::remove() -> not supported");
    }
}
