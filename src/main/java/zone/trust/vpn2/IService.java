/*
 * Defines a binder interface with three calls and its two sides. On the client side asInterface
 * yields either the local Stub itself or a Proxy that writes the interface token and arguments
 * into a Parcel and sends them by transact; on the service side Stub.onTransact checks the token,
 * reads the arguments in the same order, calls the implementation and writes the reply. getStatus
 * and registerCallback wait for a reply, while unregisterCallback is sent one-way with no reply.
 * Default is a no-op implementation.
 */
package zone.trust.vpn2;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IService extends IInterface {
    String DESCRIPTOR = "zone.trust.vpn2.IService";

    int getStatus();

    void registerCallback(IServiceCallback callback) throws RemoteException;

    void unregisterCallback(IServiceCallback callback) throws RemoteException;

    abstract class Stub extends Binder implements IService {

        /**
         * Both Stub and Proxy read these codes, so a peer built with different numbers would
         * dispatch calls to the wrong method.
         */
        static final int TRANSACTION_getStatus = 1;
        static final int TRANSACTION_registerCallback = 2;
        static final int TRANSACTION_unregisterCallback = 3;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // queryLocalInterface finds the Stub that attached itself in its constructor when the
            // binder lives in this process, so local calls skip marshalling; a remote binder gets
            // wrapped in a Proxy.
            IInterface ii = binder.queryLocalInterface(DESCRIPTOR);
            if (ii != null && ii instanceof IService) {
                return (IService) ii;
            }
            return new IService.Stub.Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            String descriptor = DESCRIPTOR;
            // Only codes in the user range carry the interface token written by
            // writeInterfaceToken; a mismatched token makes enforceInterface throw.
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                data.enforceInterface(descriptor);
            }
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(descriptor);
                return true;
            }
            switch (code) {
                case TRANSACTION_getStatus -> {
                    int status = getStatus();
                    reply.writeNoException();
                    reply.writeInt(status);
                    return true;
                }
                case TRANSACTION_registerCallback -> {
                    IServiceCallback callback = IServiceCallback.Stub.asInterface(data.readStrongBinder());
                    registerCallback(callback);
                    reply.writeNoException();
                    return true;
                }
                // No writeNoException here, because the Proxy sends this call one-way and reads no
                // reply.
                case TRANSACTION_unregisterCallback -> {
                    IServiceCallback callback = IServiceCallback.Stub.asInterface(data.readStrongBinder());
                    unregisterCallback(callback);
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        public static class Proxy implements IService {
            private IBinder mRemote;

            public Proxy(IBinder mRemote) {
                this.mRemote = mRemote;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public int getStatus() {
                // getStatus declares no RemoteException, so the outer catch passes any failure,
                // including a dead remote, through rethrow unchecked; a caller wanting to handle
                // it must catch Exception, since a catch of RemoteException around a getStatus
                // call alone would not compile.
                try {
                    Parcel _data = Parcel.obtain();
                    Parcel _reply = Parcel.obtain();
                    try {
                        _data.writeInterfaceToken(DESCRIPTOR);
                        mRemote.transact(TRANSACTION_getStatus, _data, _reply, 0);
                        // readException rethrows an exception that the service side wrote into the
                        // reply, so it must come before readInt.
                        _reply.readException();
                        return _reply.readInt();
                    } finally {
                        _reply.recycle();
                        _data.recycle();
                    }
                } catch (Throwable undeclared) {
                    throw rethrow(undeclared);
                }
            }

            @Override
            public void registerCallback(IServiceCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongInterface(callback);
                    mRemote.transact(TRANSACTION_registerCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void unregisterCallback(IServiceCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongInterface(callback);
                    // FLAG_ONEWAY returns without waiting for the service, so no reply parcel is
                    // obtained and a failure in unregisterCallback on the service side does not
                    // reach this caller.
                    mRemote.transact(TRANSACTION_unregisterCallback, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            // Rethrows any throwable, checked or not, without declaring it.
            @SuppressWarnings("unchecked")
            private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
                throw (T) thrown;
            }
        }
    }

    /**
     * Every method is a no-op; getStatus reports 0.
     */
    class Default implements IService {
        @Override
        public int getStatus() {
            return 0;
        }

        @Override
        public void registerCallback(IServiceCallback callback) {
        }

        @Override
        public void unregisterCallback(IServiceCallback callback) {
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
