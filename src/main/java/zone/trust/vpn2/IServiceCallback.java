/*
 * Defines the binder interface a service uses to push status changes, alerts, single log lines and
 * full log lists back to a client, with a Stub for the receiving side, a Proxy for the sending
 * side and a no-op Default. A sender obtains a Proxy through asInterface, and each Proxy call
 * writes the interface token and its arguments, sends them with transact and waits for the reply;
 * the receiving Stub checks the token, reads the arguments in the order they were written and
 * calls the matching method. All four calls are synchronous, so a slow receiver delays the sender.
 */
package zone.trust.vpn2;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public interface IServiceCallback extends IInterface {
    String DESCRIPTOR = "zone.trust.vpn2.IServiceCallback";

    void onServiceStatusChanged(int status);

    void onServiceAlert(int type, String message);

    void onServiceWriteLog(String message);

    void onServiceResetLogs(List<String> messages);

    abstract class Stub extends Binder implements IServiceCallback {

        /**
         * Codes are listed out of numeric order but run 1 to 4 from status change to log reset;
         * Stub and Proxy share them, so any change must keep both sides on the same numbers.
         */
        static final int TRANSACTION_onServiceAlert = 2;
        static final int TRANSACTION_onServiceResetLogs = 4;
        static final int TRANSACTION_onServiceStatusChanged = 1;
        static final int TRANSACTION_onServiceWriteLog = 3;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IServiceCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface ii = binder.queryLocalInterface(DESCRIPTOR);
            // A binder in this process returns the Stub it attached in its constructor, so
            // callbacks run directly with no Parcel; otherwise calls go through a Proxy.
            if (ii != null && ii instanceof IServiceCallback) {
                return (IServiceCallback) ii;
            }
            return new IServiceCallback.Stub.Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            String descriptor = DESCRIPTOR;
            // enforceInterface checks the token each Proxy call writes first;
            // INTERFACE_TRANSACTION carries none and is answered with the descriptor.
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                data.enforceInterface(descriptor);
            }
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(descriptor);
                return true;
            }
            switch (code) {
                case TRANSACTION_onServiceStatusChanged -> {
                    this.onServiceStatusChanged(data.readInt());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onServiceAlert -> {
                    // Java evaluates arguments left to right, so readInt then readString match the
                    // Proxy writing type then message; for onServiceAlert(3, "x") the parcel holds
                    // the token, then 3, then "x".
                    this.onServiceAlert(data.readInt(), data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onServiceWriteLog -> {
                    this.onServiceWriteLog(data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onServiceResetLogs -> {
                    // createStringArrayList returns a new list, or null when the Proxy wrote a
                    // null list, so implementations may receive null.
                    this.onServiceResetLogs(data.createStringArrayList());
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        public static class Proxy implements IServiceCallback {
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
            public void onServiceStatusChanged(int status) {
                // The interface declares no RemoteException, so the outer catch sends every
                // failure, including a dead receiver, through rethrow unchecked; a caller handling
                // it must catch Exception because a catch of RemoteException around these calls
                // alone would not compile.
                try {
                    Parcel _data = Parcel.obtain();
                    Parcel _reply = Parcel.obtain();

                    try {
                        _data.writeInterfaceToken(DESCRIPTOR);
                        _data.writeInt(status);
                        mRemote.transact(TRANSACTION_onServiceStatusChanged, _data, _reply, 0);
                        // readException rethrows an exception recorded in the reply by the
                        // receiving side.
                        _reply.readException();
                    } finally {
                        _reply.recycle();
                        _data.recycle();
                    }
                } catch (Throwable undeclared) {
                    throw rethrow(undeclared);
                }
            }

            @Override
            public void onServiceAlert(int type, String message) {
                try {
                    Parcel _data = Parcel.obtain();
                    Parcel _reply = Parcel.obtain();

                    try {
                        _data.writeInterfaceToken(DESCRIPTOR);
                        _data.writeInt(type);
                        // Written after type, matching the order onTransact reads them.
                        _data.writeString(message);
                        mRemote.transact(TRANSACTION_onServiceAlert, _data, _reply, 0);
                        _reply.readException();
                    } finally {
                        _reply.recycle();
                        _data.recycle();
                    }
                } catch (Throwable undeclared) {
                    throw rethrow(undeclared);
                }
            }

            @Override
            public void onServiceWriteLog(String message) {
                try {
                    Parcel _data = Parcel.obtain();
                    Parcel _reply = Parcel.obtain();

                    try {
                        _data.writeInterfaceToken(DESCRIPTOR);
                        _data.writeString(message);
                        this.mRemote.transact(TRANSACTION_onServiceWriteLog, _data, _reply, 0);
                        _reply.readException();
                    } finally {
                        _reply.recycle();
                        _data.recycle();
                    }
                } catch (Throwable undeclared) {
                    throw rethrow(undeclared);
                }
            }

            @Override
            public void onServiceResetLogs(List<String> messages) {
                try {
                    Parcel _data = Parcel.obtain();
                    Parcel _reply = Parcel.obtain();

                    try {
                        _data.writeInterfaceToken(DESCRIPTOR);
                        // writeStringList writes the size then each string; a null list is written
                        // so that the Stub reads null back.
                        _data.writeStringList(messages);
                        this.mRemote.transact(TRANSACTION_onServiceResetLogs, _data, _reply, 0);
                        _reply.readException();
                    } finally {
                        _reply.recycle();
                        _data.recycle();
                    }
                } catch (Throwable undeclared) {
                    throw rethrow(undeclared);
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
     * Every callback is ignored and asBinder gives null, so this object has no binder to send to a
     * service.
     */
    class Default implements IServiceCallback {
        @Override
        public void onServiceStatusChanged(int status) {
        }

        @Override
        public void onServiceAlert(int type, String message) {
        }

        @Override
        public void onServiceWriteLog(String message) {
        }

        @Override
        public void onServiceResetLogs(List<String> messages) {
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
