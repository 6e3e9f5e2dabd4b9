package com.ellerix.background.notification;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IDCoreServiceInterface extends IInterface
{
    void login(String s) throws RemoteException;
    void logout() throws RemoteException;
    boolean isConnected() throws RemoteException;
    void setProject(String s) throws RemoteException;
    void setLoggerServer(String s) throws RemoteException;
    void setForegroundStatus(boolean b) throws RemoteException;
    void setListener(IDCoreListener iDCoreListener) throws RemoteException;

    public abstract static class Stub extends Binder implements IDCoreServiceInterface
    {
        /**
         * These codes must match between Proxy and onTransact, and between both processes;
         * renumbering one breaks callers built with the other numbering.
         */
        static final int TRANSACTION_isConnected = 3;
        static final int TRANSACTION_login = 1;
        static final int TRANSACTION_logout = 2;
        static final int TRANSACTION_setForegroundStatus = 6;
        static final int TRANSACTION_setListener = 7;
        static final int TRANSACTION_setLoggerServer = 5;
        static final int TRANSACTION_setProject = 4;
        private static final String DESCRIPTOR = "com.ellerix.background.notification.IDCoreServiceInterface";

        public Stub() {
            // Registering under the descriptor lets queryLocalInterface return this object to
            // callers in the same process, so they skip parceling.
            this.attachInterface((IInterface)this, "com.ellerix.background.notification.IDCoreServiceInterface");
        }

        /**
         * A null binder yields null. A local binder of this type is returned as is; any other
         * binder is wrapped in a Proxy.
         */
        public static IDCoreServiceInterface asInterface(final IBinder binder) {
            if (binder == null) {
                return null;
            }
            final IInterface queryLocalInterface = binder.queryLocalInterface("com.ellerix.background.notification.IDCoreServiceInterface");
            if (queryLocalInterface != null && queryLocalInterface instanceof IDCoreServiceInterface) {
                return (IDCoreServiceInterface)queryLocalInterface;
            }
            return new Proxy(binder);
        }

        /**
         * Each case checks the interface token before reading arguments, and reads them in the
         * same order the Proxy writes them. Codes not handled here go to Binder.
         */
        public boolean onTransact(final int code, final Parcel data, final Parcel reply, final int flags) throws RemoteException {
            // INTERFACE_TRANSACTION: caller asks for the interface descriptor
            if (code == 1598968902) {
                reply.writeString("com.ellerix.background.notification.IDCoreServiceInterface");
                return true;
            }
            switch (code) {
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
                case 7: {
                    // setListener is one-way: the caller passes no reply parcel, so nothing is
                    // written back, not even writeNoException.
                    data.enforceInterface("com.ellerix.background.notification.IDCoreServiceInterface");
                    // A null binder from the parcel becomes a null listener, so the implementation
                    // must accept null.
                    this.setListener(IDCoreListener.Stub.asInterface(data.readStrongBinder()));
                    return true;
                }
                case 6: {
                    data.enforceInterface("com.ellerix.background.notification.IDCoreServiceInterface");
                    // Booleans cross as an int, and any nonzero value is true.
                    this.setForegroundStatus(data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                }
                case 5: {
                    data.enforceInterface("com.ellerix.background.notification.IDCoreServiceInterface");
                    this.setLoggerServer(data.readString());
                    reply.writeNoException();
                    return true;
                }
                case 4: {
                    data.enforceInterface("com.ellerix.background.notification.IDCoreServiceInterface");
                    this.setProject(data.readString());
                    reply.writeNoException();
                    return true;
                }
                case 3: {
                    data.enforceInterface("com.ellerix.background.notification.IDCoreServiceInterface");
                    final boolean connected = this.isConnected();
                    reply.writeNoException();
                    reply.writeInt((int)(connected ? 1 : 0));
                    return true;
                }
                case 2: {
                    data.enforceInterface("com.ellerix.background.notification.IDCoreServiceInterface");
                    this.logout();
                    reply.writeNoException();
                    return true;
                }
                case 1: {
                    data.enforceInterface("com.ellerix.background.notification.IDCoreServiceInterface");
                    this.login(data.readString());
                    reply.writeNoException();
                    return true;
                }
            }
        }

        /**
         * Only the first non-null implementation is stored. Later calls, or a null argument, leave
         * it unchanged and return false.
         */
        public static boolean setDefaultImpl(final IDCoreServiceInterface sDefaultImpl) {
            if (Proxy.sDefaultImpl == null && sDefaultImpl != null) {
                Proxy.sDefaultImpl = sDefaultImpl;
                return true;
            }
            return false;
        }

        public static IDCoreServiceInterface getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        public IBinder asBinder() {
            return (IBinder)this;
        }

        private static class Proxy implements IDCoreServiceInterface
        {
            /**
             * This is static, so every Proxy shares the same fallback set through
             * Stub.setDefaultImpl.
             */
            public static IDCoreServiceInterface sDefaultImpl;
            private IBinder mRemote;

            Proxy(final IBinder mRemote) {
                this.mRemote = mRemote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            @Override
            public void login(final String s) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.ellerix.background.notification.IDCoreServiceInterface");
                    data.writeString(s);
                    // When transact returns false and a default implementation is set, the call
                    // goes to that local object instead. Without one, execution continues to
                    // readException.
                    if (!this.mRemote.transact(1, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().login(s);
                        return;
                    }
                    // This rethrows on the caller's side an exception the remote side wrote into
                    // the reply.
                    reply.readException();
                }
                finally {
                    // Both parcels are recycled on every exit, including the fallback return and
                    // thrown exceptions; neither may be used after this.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void logout() throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.ellerix.background.notification.IDCoreServiceInterface");
                    if (!this.mRemote.transact(2, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().logout();
                        return;
                    }
                    reply.readException();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isConnected() throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                // This stays false unless a reply is read whose int is nonzero.
                boolean connected = false;
                try {
                    data.writeInterfaceToken("com.ellerix.background.notification.IDCoreServiceInterface");
                    if (!this.mRemote.transact(3, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().isConnected();
                    }
                    reply.readException();
                    if (reply.readInt() != 0) {
                        connected = true;
                    }
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
                return connected;
            }

            @Override
            public void setProject(final String s) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.ellerix.background.notification.IDCoreServiceInterface");
                    data.writeString(s);
                    if (!this.mRemote.transact(4, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().setProject(s);
                        return;
                    }
                    reply.readException();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setLoggerServer(final String s) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.ellerix.background.notification.IDCoreServiceInterface");
                    data.writeString(s);
                    if (!this.mRemote.transact(5, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().setLoggerServer(s);
                        return;
                    }
                    reply.readException();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setForegroundStatus(final boolean b) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.ellerix.background.notification.IDCoreServiceInterface");
                    // This is encoded as 1 or 0 to match the readInt() != 0 check in onTransact.
                    data.writeInt((int)(b ? 1 : 0));
                    if (!this.mRemote.transact(6, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().setForegroundStatus(b);
                        return;
                    }
                    reply.readException();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setListener(final IDCoreListener idCoreListener) throws RemoteException {
                final Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.ellerix.background.notification.IDCoreServiceInterface");
                    IBinder binder;
                    if (idCoreListener != null) {
                        binder = idCoreListener.asBinder();
                    }
                    else {
                        binder = null;
                    }
                    data.writeStrongBinder(binder);
                    // one-way call: no reply parcel
                    if (!this.mRemote.transact(7, data, null, 1) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().setListener(idCoreListener);
                    }
                }
                finally {
                    data.recycle();
                }
            }

            public String getInterfaceDescriptor() {
                return "com.ellerix.background.notification.IDCoreServiceInterface";
            }
        }
    }

    /**
     * This is a no-op implementation that can be passed to setDefaultImpl. isConnected reports
     * false, and asBinder returns null, so this object cannot be sent over Binder.
     */
    class Default implements IDCoreServiceInterface
    {
        @Override
        public void login(String s) throws RemoteException {

        }

        @Override
        public void logout() throws RemoteException {

        }

        @Override
        public boolean isConnected() throws RemoteException {
            return false;
        }

        @Override
        public void setProject(String s) throws RemoteException {

        }

        @Override
        public void setLoggerServer(String s) throws RemoteException {

        }

        @Override
        public void setForegroundStatus(boolean b) throws RemoteException {

        }

        @Override
        public void setListener(IDCoreListener iDCoreListener) throws RemoteException {

        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
