/*
 * Executor whose behaviour is fixed by kind. Kind 0 runs each command on the calling thread before
 * execute returns, so the command's exceptions reach the caller. Kind 1 hands the command to
 * ArchTaskExecutor.a and any other kind to ArchTaskExecutor.b.
 */
package unnamed;

import androidx.arch.core.executor.ArchTaskExecutor;

import java.util.concurrent.Executor;

public final class ExecutorAdapter implements Executor
{
    public final int kind;

    public ExecutorAdapter( int kind )
    {
        this.kind = kind;
    }

    @Override
    public final void execute( Runnable command )
    {
        switch ( kind )
        {
            case 0:
                command.run();
                break;
            case 1:
                ArchTaskExecutor.a( command );
                break;
            default:
                ArchTaskExecutor.b( command );
        }
    }
}
