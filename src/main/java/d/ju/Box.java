package d.ju;

/**
 * Custom smart container for data.
 *
 * @param <X> the type of the value held in this {@link Box}
 */
public final class Box<X> {
    public X x;

    public Box(final X x) {
        this.x = x;
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean equals(final Object equalOb) {
        return (equalOb instanceof Box) ?
                (x == null ? ((Box<X>) equalOb).x == null : x.equals(((Box<X>) equalOb).x)) :
        false;
    }

    @Override
    public int hashCode() {
        return x == null ? 0 : x.hashCode();
    }

    public X unwrap_or(final X instead) {
        return (x == null) ? instead : x;
    }
}
