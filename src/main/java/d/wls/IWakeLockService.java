package d.wls;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * What a bound {@link WakeLockService} gives its clients: event listeners and the values of
 * {@link WakeLockService#getBundleValue(String)}. Written as the AIDL tool writes an interface.
 */
public interface IWakeLockService extends IInterface {

    void registerEventListener(IWakeLockServiceEventListener listener) throws RemoteException;

    void unregisterEventListener(IWakeLockServiceEventListener listener) throws RemoteException;

    Bundle getBundleValue(String key) throws RemoteException;

    abstract class Stub extends Binder implements IWakeLockService {

        private static final String DESCRIPTOR = "d.wls.IWakeLockService";

        static final int TRANSACTION_registerEventListener = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_unregisterEventListener = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getBundleValue = IBinder.FIRST_CALL_TRANSACTION + 2;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IWakeLockService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            final IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IWakeLockService) {
                return (IWakeLockService) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_registerEventListener:
                    data.enforceInterface(DESCRIPTOR);
                    registerEventListener(IWakeLockServiceEventListener.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_unregisterEventListener:
                    data.enforceInterface(DESCRIPTOR);
                    unregisterEventListener(IWakeLockServiceEventListener.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_getBundleValue: {
                    data.enforceInterface(DESCRIPTOR);
                    final Bundle result = getBundleValue(data.readString());
                    reply.writeNoException();
                    if (result != null) {
                        reply.writeInt(1);
                        result.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IWakeLockService {

            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            private void callWithListener(int code, IWakeLockServiceEventListener listener) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void registerEventListener(IWakeLockServiceEventListener listener) throws RemoteException {
                callWithListener(TRANSACTION_registerEventListener, listener);
            }

            @Override
            public void unregisterEventListener(IWakeLockServiceEventListener listener) throws RemoteException {
                callWithListener(TRANSACTION_unregisterEventListener, listener);
            }

            @Override
            public Bundle getBundleValue(String key) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(key);
                    remote.transact(TRANSACTION_getBundleValue, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
