/*
 * Defines the Binder callback interface through which the service reports signature updates, login
 * success, login failure and connection close to a client that may live in another process. Stub
 * is the receiving side: a client subclasses it, and onTransact reads each call's arguments from
 * the Parcel in the order Proxy wrote them, then calls the matching method. Proxy is the sending
 * side that asInterface returns for a remote binder; each method writes an interface token and its
 * arguments, makes a blocking transact, and rethrows any exception the remote side wrote. Default
 * has empty methods and can be registered as a fallback through setDefaultImpl.
 */
package com.ellerix.background.notification;

import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

/**
 * Each method declares RemoteException because a call can cross process boundaries.
 */
public interface IDCoreListener extends android.os.IInterface {
    void updateSignature(String signature) throws RemoteException;

    void onLoginSuccess(int code, String message, String host, String token) throws RemoteException;

    void onLoginFail(int errno, String msg) throws RemoteException;

    void onConnectionClose(int errno, String msg) throws RemoteException;

    /**
     * Default implementation for IDCoreListener.
     */
    class Default implements IDCoreListener {
        @Override
        public IBinder asBinder() {
            // Returning null means this object has no binder of its own.
            return null;
        }

        @Override
        public void onConnectionClose(int errno, String msg) throws RemoteException {
        }

        @Override
        public void onLoginFail(int errno, String msg) throws RemoteException {
        }

        @Override
        public void onLoginSuccess(int code, String message, String host, String token) throws RemoteException {
        }

        @Override
        public void updateSignature(String signature) throws RemoteException {
        }
    }

    abstract class Stub extends Binder implements IDCoreListener {
        /**
         * Token written by every Proxy call and checked by enforceInterface; both sides must use
         * the same string.
         */
        private static final String DESCRIPTOR = "com.ellerix.background.notification.IDCoreListener";

        /**
         * Codes follow method order from FIRST_CALL_TRANSACTION, e.g. onLoginFail is
         * FIRST_CALL_TRANSACTION + 2; Proxy and onTransact share them, so the numbering must match
         * on both sides.
         */
        static final int TRANSACTION_updateSignature = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_onLoginSuccess = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_onLoginFail = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_onConnectionClose = (IBinder.FIRST_CALL_TRANSACTION + 3);

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            // Registering the descriptor lets queryLocalInterface find this object when it is used
            // in its own process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.ellerix.background.notification.IDCoreListener interface,
         * generating a proxy if needed.
         */
        public static IDCoreListener asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // A binder from the same process gives back the Stub itself, so calls become plain
            // Java calls with no parceling; otherwise a Proxy wraps it.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IDCoreListener))) {
                return ((IDCoreListener) iin);
            }
            return new Proxy(obj);
        }

        /**
         * The first non-null impl is kept; later calls return false and leave it unchanged.
         */
        public static boolean setDefaultImpl(IDCoreListener impl) {
            if ((Proxy.sDefaultImpl == null) && (impl != null)) {
                Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static IDCoreListener getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    // The interface query transaction is answered with the descriptor string.
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_updateSignature: {
                    // Rejects a Parcel whose token differs from DESCRIPTOR before any argument is
                    // read.
                    data.enforceInterface(DESCRIPTOR);
                    String arg0 = data.readString();
                    updateSignature(arg0);
                    // Marks the reply as successful, so the caller's readException returns
                    // normally.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onLoginSuccess: {
                    data.enforceInterface(DESCRIPTOR);
                    // Reads in the order the Proxy writes: code, then message, host and token.
                    int arg0 = data.readInt();
                    String arg1 = data.readString();
                    String arg2 = data.readString();
                    String arg3 = data.readString();
                    onLoginSuccess(arg0, arg1, arg2, arg3);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onLoginFail: {
                    data.enforceInterface(DESCRIPTOR);
                    int arg0 = data.readInt();
                    String arg1 = data.readString();
                    onLoginFail(arg0, arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onConnectionClose: {
                    data.enforceInterface(DESCRIPTOR);
                    int arg0 = data.readInt();
                    String arg1 = data.readString();
                    onConnectionClose(arg0, arg1);
                    reply.writeNoException();
                    return true;
                }
                default: {
                    // Unknown codes go to Binder's own handling.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements IDCoreListener {
            /**
             * One static fallback shared by every Proxy, set through Stub.setDefaultImpl.
             */
            public static IDCoreListener sDefaultImpl;

            /**
             * Remote binder that every call is sent through.
             */
            private IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void updateSignature(String signature) throws RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(signature);
                    // Flags 0 make transact wait for the reply. A false result means the remote
                    // had no handler for the code; then a registered default impl takes the call
                    // locally, and if none is set, readException still runs.
                    boolean status = mRemote.transact(Stub.TRANSACTION_updateSignature, data, reply, 0);
                    if (!status && getDefaultImpl() != null) {
                        getDefaultImpl().updateSignature(signature);
                        return;
                    }
                    // Rethrows an exception written by the remote side, and returns normally after
                    // writeNoException.
                    reply.readException();
                } finally {
                    // Both Parcels go back to the pool on every path, including thrown exceptions.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onLoginSuccess(int code, String message, String host, String token) throws RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Written in the order onTransact reads them: code, message, host, token.
                    data.writeInt(code);
                    data.writeString(message);
                    data.writeString(host);
                    data.writeString(token);
                    boolean status = mRemote.transact(Stub.TRANSACTION_onLoginSuccess, data, reply, 0);
                    if (!status && getDefaultImpl() != null) {
                        getDefaultImpl().onLoginSuccess(code, message, host, token);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onLoginFail(int errno, String msg) throws RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(errno);
                    data.writeString(msg);
                    // Same send pattern as updateSignature, with errno and msg written as int then
                    // string.
                    boolean status = mRemote.transact(Stub.TRANSACTION_onLoginFail, data, reply, 0);
                    if (!status && getDefaultImpl() != null) {
                        getDefaultImpl().onLoginFail(errno, msg);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onConnectionClose(int errno, String msg) throws RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(errno);
                    data.writeString(msg);
                    // Same transact, fallback and readException sequence as the other proxy
                    // methods, using the close code.
                    boolean status = mRemote.transact(Stub.TRANSACTION_onConnectionClose, data, reply, 0);
                    if (!status && getDefaultImpl() != null) {
                        getDefaultImpl().onConnectionClose(errno, msg);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
