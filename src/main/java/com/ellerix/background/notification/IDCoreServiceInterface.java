/*
 * Defines a Binder IPC contract for a background service: a client logs in and out, asks whether
 * it is connected, sets a project, a logger server and a foreground flag, and registers a callback
 * listener. On the service side, Stub.onTransact reads each incoming Parcel by transaction code,
 * checks the interface token and calls the matching abstract method. On the client side,
 * asInterface returns either the local object or a Proxy that writes the arguments into a Parcel
 * and sends them with transact. When a remote transact returns false and a fallback has been set
 * through setDefaultImpl, the Proxy forwards the call to that fallback instead. Default supplies
 * do-nothing implementations that can serve as such a fallback.
 */
package com.ellerix.background.notification;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IDCoreServiceInterface extends IInterface
{
    void login(String loginInfo) throws RemoteException;
    void logout() throws RemoteException;
    boolean isConnected() throws RemoteException;
    void setProject(String project) throws RemoteException;
    void setLoggerServer(String server) throws RemoteException;
    void setForegroundStatus(boolean active) throws RemoteException;
    void setListener(IDCoreListener listener) throws RemoteException;

    /**
     * Service implementations extend Stub; the constructor registers this object under DESCRIPTOR,
     * so queryLocalInterface in the same process finds it directly.
     */
    public abstract static class Stub extends Binder implements IDCoreServiceInterface
    {
        /**
         * Transaction codes shared by Stub and Proxy; both sides must agree on every number, since
         * a mismatched code makes onTransact run the wrong method or fall through to Binder.
         */
        static final int TRANSACTION_isConnected = 3;
        static final int TRANSACTION_login = 1;
        static final int TRANSACTION_logout = 2;
        static final int TRANSACTION_setForegroundStatus = 6;
        static final int TRANSACTION_setListener = 7;
        static final int TRANSACTION_setLoggerServer = 5;
        static final int TRANSACTION_setProject = 4;
        /**
         * Interface token that the Proxy writes first in every request and that the Stub checks
         * with enforceInterface; it is also the key passed to queryLocalInterface.
         */
        private static final String DESCRIPTOR = "com.ellerix.background.notification.IDCoreServiceInterface";

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder. A binder whose local interface is an
         * IDCoreServiceInterface yields that object itself, with no marshalling; any other binder
         * is wrapped in a new Proxy.
         */
        public static IDCoreServiceInterface asInterface(final IBinder binder) {
            if (binder == null) {
                return null;
            }
            final IInterface queryLocalInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (queryLocalInterface != null && queryLocalInterface instanceof IDCoreServiceInterface) {
                return (IDCoreServiceInterface)queryLocalInterface;
            }
            return new Proxy(binder);
        }

        /**
         * Reads each request in the same order the Proxy wrote it: token first, then arguments.
         * Returning true tells Binder the code was handled, and unknown codes go to Binder's own
         * handling.
         */
        public boolean onTransact(final int code, final Parcel data, final Parcel reply, final int flags) throws RemoteException {
            // INTERFACE_TRANSACTION: caller asks for the interface descriptor
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            switch (code) {
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
                case TRANSACTION_setListener: {
                    // enforceInterface throws a SecurityException when the token differs from
                    // DESCRIPTOR, so a parcel meant for another interface is rejected before any
                    // argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    // No writeNoException here, because setListener is sent one-way and the caller
                    // reads no reply.
                    this.setListener(IDCoreListener.Stub.asInterface(data.readStrongBinder()));
                    return true;
                }
                case TRANSACTION_setForegroundStatus: {
                    data.enforceInterface(DESCRIPTOR);
                    // Booleans travel as ints: any nonzero value means true, matching the Proxy,
                    // which writes 1 or 0.
                    this.setForegroundStatus(data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setLoggerServer: {
                    data.enforceInterface(DESCRIPTOR);
                    this.setLoggerServer(data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setProject: {
                    data.enforceInterface(DESCRIPTOR);
                    this.setProject(data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_isConnected: {
                    data.enforceInterface(DESCRIPTOR);
                    final boolean connected = this.isConnected();
                    // writeNoException must come before the result, so the Proxy's readException
                    // consumes that header and its readInt then gets the flag.
                    reply.writeNoException();
                    reply.writeInt(connected ? 1 : 0);
                    return true;
                }
                case TRANSACTION_logout: {
                    data.enforceInterface(DESCRIPTOR);
                    this.logout();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_login: {
                    data.enforceInterface(DESCRIPTOR);
                    this.login(data.readString());
                    reply.writeNoException();
                    return true;
                }
            }
        }

        /**
         * Installs the fallback only once. It returns true the first time a non-null
         * implementation is given, and false for null or once a fallback is already set, so the
         * first caller wins.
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
            return this;
        }

        private static class Proxy implements IDCoreServiceInterface
        {
            /**
             * Fallback shared by every Proxy instance, set only through Stub.setDefaultImpl.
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
            public void login(final String loginInfo) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(loginInfo);
                    // transact returns false when the remote side did not handle the code; only
                    // then, and only with a fallback installed, is the call repeated on the
                    // fallback. Otherwise readException rethrows any exception the service wrote
                    // into the reply.
                    if (!this.mRemote.transact(TRANSACTION_login, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().login(loginInfo);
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
            public void logout() throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (!this.mRemote.transact(TRANSACTION_logout, data, reply, 0) && Stub.getDefaultImpl() != null) {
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
                // Stays false unless the reply carries a nonzero int; for example, a reply of 1
                // makes it true and a reply of 0 leaves it false.
                boolean connected = false;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (!this.mRemote.transact(TRANSACTION_isConnected, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        // Returning from inside try still runs the finally block, so the parcels
                        // are recycled on this path too.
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
            public void setProject(final String project) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(project);
                    if (!this.mRemote.transact(TRANSACTION_setProject, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().setProject(project);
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
            public void setLoggerServer(final String server) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(server);
                    if (!this.mRemote.transact(TRANSACTION_setLoggerServer, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().setLoggerServer(server);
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
            public void setForegroundStatus(final boolean active) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(active ? 1 : 0);
                    if (!this.mRemote.transact(TRANSACTION_setForegroundStatus, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().setForegroundStatus(active);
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
            public void setListener(final IDCoreListener listener) throws RemoteException {
                final Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    IBinder binder;
                    // A null listener is sent as a null binder, so the call is still made.
                    if (listener != null) {
                        binder = listener.asBinder();
                    }
                    else {
                        binder = null;
                    }
                    data.writeStrongBinder(binder);
                    // one-way call: no reply parcel
                    if (!this.mRemote.transact(TRANSACTION_setListener, data, null, 1) && Stub.getDefaultImpl() != null) {
                        // Unlike the other methods there is no readException, because a one-way
                        // call returns without waiting for the service and leaves no reply to
                        // check.
                        Stub.getDefaultImpl().setListener(listener);
                    }
                }
                finally {
                    data.recycle();
                }
            }

            /**
             * Returns the same token this Proxy writes into each request and the Stub checks.
             */
            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }
        }
    }

    /**
     * No-op implementation: login, logout and the setters do nothing, isConnected reports false
     * and asBinder returns null, so it has no binder to pass to another process.
     */
    class Default implements IDCoreServiceInterface
    {
        @Override
        public void login(String loginInfo) throws RemoteException {

        }

        @Override
        public void logout() throws RemoteException {

        }

        @Override
        public boolean isConnected() throws RemoteException {
            return false;
        }

        @Override
        public void setProject(String project) throws RemoteException {

        }

        @Override
        public void setLoggerServer(String server) throws RemoteException {

        }

        @Override
        public void setForegroundStatus(boolean active) throws RemoteException {

        }

        @Override
        public void setListener(IDCoreListener listener) throws RemoteException {

        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
