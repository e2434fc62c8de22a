/*
 * Holds a value in an AtomicReference that set can fill only while it is null. equals compares the
 * held value directly with the given object, and hashCode follows the held value.
 */
package d.res;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Может быть установлен однажды
 */
public final class AtomicOnce<T>
{
    private final AtomicReference<T> container;
    
    public AtomicOnce(T value)
    {
        container = new AtomicReference<>(value);
    }
    
    @Override
    public boolean equals(Object obj)
    {
        final T s1 = this.get();
        
        if(s1 == null && obj == null) return true;
        if(s1 == null || obj == null) return false;
        
        return s1.equals(obj);
    }
    
    public T get()
    {
        return container.get();
    }
    
    @Override
    public int hashCode()
    {
        return java.util.Objects.hashCode(get());
    }
    
    public boolean set(T value)
    {
        final AtomicReference<T> container = this.container;
        
        // Only an empty slot accepts the value. Once another thread has stored one, the loop
        // returns false instead of overwriting it.
        while(!container.compareAndSet(null, value))
        {
            if(container.get() != null) return false;
        }
        
        return true;
    }
}
