/*
 * Hands out process-wide integer ids from one shared counter that starts at 0. The even and odd
 * variants skip counter values of the wrong parity, so all three methods draw from the same
 * sequence.
 */
package d.res;

import java.util.concurrent.atomic.AtomicInteger;

import unnamed.ThrowHelper;

public final class Ids
{
    private Ids() {}
    
    private static final AtomicInteger UID = new AtomicInteger(0);
    
    public static final int newEvenUid() throws RuntimeException
    {
        int uid = -1;
    
        int n;
        
        while(true)
        {
            n = UID.getAndIncrement();
            
            // Each value of the wrong parity is used up. For example, with 4 next, newOddUid
            // discards 4 and returns 5.
            if(n % 2 == 0)
            {
                uid = n;
                
                break;
            }
            
            // Interruption is checked between draws and ends the loop with a wrapped
            // InterruptedException.
            if(Thread.currentThread().isInterrupted())
            {
                throw ThrowHelper.throwWrapped(new InterruptedException());
            }
        }
        
        return uid;
    }
    
    public static final int newOddUid() throws RuntimeException
    {
        int uid = -1;
    
        int n;
    
        while(true)
        {
            n = UID.getAndIncrement();
        
            if(n % 2 == 1)
            {
                uid = n;
            
                break;
            }
        
            if(Thread.currentThread().isInterrupted())
            {
                throw ThrowHelper.throwWrapped(new InterruptedException());
            }
        }
    
        return uid;
    }
    
    public static final int newUid()
    {
        return UID.getAndIncrement();
    }
}
