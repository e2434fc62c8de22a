/*
 * Turns a lifecycle-event callback into a LifecycleEventObserver that passes the owner and event
 * on together with two captured objects. Type 0 pairs a LifecycleController with a coroutine Job;
 * any other type pairs a MenuHostHelper with a MenuProvider.
 */
package unnamed;

import androidx.core.view.MenuHostHelper;
import androidx.core.view.MenuProvider;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleController;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import kotlinx.coroutines.Job;

public final class LifecycleDispatcher implements LifecycleEventObserver
{
    // Selects which lifecycle handler the event is forwarded to.
    public final int type;
    public final Object target;
    /**
     * The second captured object is cast to Job or MenuProvider depending on type, and it is
     * passed ahead of the owner and event.
     */
    public final Object argument;

    public LifecycleDispatcher(final Object target, final Object argument, final int type) {
        this.type = type;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void onStateChanged(final LifecycleOwner lifecycleOwner, final Lifecycle.Event event) {
        switch (this.type) {
            default: {
                MenuHostHelper.b((MenuHostHelper)this.target, (MenuProvider)this.argument, lifecycleOwner, event);
                return;
            }
            case 0: {
                LifecycleController.a((LifecycleController)this.target, (Job)this.argument, lifecycleOwner, event);
                return;
            }
        }
    }
}
