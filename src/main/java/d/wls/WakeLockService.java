package d.wls;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import d.res.intents.ServiceBuilder;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A started and bound service that runs each {@link CommandHandler} on a worker thread. While one
 * runs, the service holds a partial wake lock and stays in the foreground; when the last one ends,
 * it stops itself. Bound clients register an {@link IWakeLockServiceEventListener} to receive the
 * messages of {@link #sendMsg(Message)} and read {@link #getBundleValue(String)}.
 */
public abstract class WakeLockService extends FgService {

    /**
     * The event id given to a listener's {@code onStateChanged} right after it is registered.
     */
    public static final int EVENT_LISTENER_REGISTERED = 0;

    private final RemoteCallbackList<IWakeLockServiceEventListener> listeners = new RemoteCallbackList<>();
    private final Set<CommandHandler> commands = ConcurrentHashMap.newKeySet();
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private PowerManager.WakeLock wakeLock;
    private int lastStartId;

    private final IWakeLockService.Stub binder = new IWakeLockService.Stub() {
        @Override
        public void registerEventListener(IWakeLockServiceEventListener listener) throws RemoteException {
            if (listener == null) {
                return;
            }
            listeners.register(listener);
            listener.onStateChanged(EVENT_LISTENER_REGISTERED);
        }

        @Override
        public void unregisterEventListener(IWakeLockServiceEventListener listener) {
            if (listener != null) {
                listeners.unregister(listener);
            }
        }

        @Override
        public Bundle getBundleValue(String key) {
            return WakeLockService.this.getBundleValue(key);
        }
    };

    /**
     * Acquires a partial wake lock that the system releases after {@code timeout} milliseconds.
     */
    public static void acquirePartialWakeLock(Context context, String tag, long timeout) {
        final PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag).acquire(timeout);
    }

    public Context getContext() {
        return this;
    }

    /**
     * A value that clients read through the binder; none here, subclasses answer their keys.
     */
    public Bundle getBundleValue(String key) {
        return null;
    }

    /**
     * Passes {@code msg} to every registered listener.
     */
    protected void sendMsg(Message msg) {
        synchronized (listeners) {
            final int n = listeners.beginBroadcast();
            try {
                for (int i = 0; i < n; i++) {
                    try {
                        listeners.getBroadcastItem(i).onMessage(msg);
                    } catch (Throwable e) {
                        Log.e(Wls.TAG, e.getMessage(), e);
                    }
                }
            } finally {
                listeners.finishBroadcast();
            }
        }
    }

    /**
     * Runs {@code command} on a worker thread, with the wake lock held and the service in the
     * foreground until every command has ended.
     */
    protected void executeCommand(final CommandHandler command) {
        if (commands.isEmpty()) {
            if (wakeLock == null) {
                wakeLock = ((PowerManager) getSystemService(POWER_SERVICE))
                        .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, Wls.TAG + ':' + getClass().getName());
                wakeLock.setReferenceCounted(false);
            }
            wakeLock.acquire();
            enterForeground();
        }
        commands.add(command);
        lastStartId = Math.max(lastStartId, command.getStartId());
        executor.execute(() -> {
            try {
                command.run();
            } catch (Throwable e) {
                Log.e(Wls.TAG, e.getMessage(), e);
            } finally {
                command.finish();
                handler.post(() -> onCommandFinished(command));
            }
        });
    }

    private void onCommandFinished(CommandHandler command) {
        commands.remove(command);
        if (!commands.isEmpty()) {
            return;
        }
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        leaveForeground();
        stopSelf(lastStartId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (commands.isEmpty()) {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        for (CommandHandler command : commands) {
            command.cancel();
        }
        executor.shutdownNow();
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        leaveForeground();
        listeners.kill();
        super.onDestroy();
    }

    public static class IntentBuilder extends ServiceBuilder {

        public IntentBuilder(Context context, Class<? extends WakeLockService> serviceClass, String action, Uri data) {
            super(context, new Intent(action, data, context, serviceClass));
        }
    }
}
