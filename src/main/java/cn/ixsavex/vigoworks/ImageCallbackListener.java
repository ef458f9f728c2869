/*
 * Defines the three callbacks that the service sends to a screen, plus the binder code that
 * carries them between processes. A screen subclasses Stub. The service turns the binder it
 * receives into an ImageCallbackListener with asInterface, which returns the Stub itself in the
 * same process and a Proxy otherwise. Each Proxy method packs its arguments into a parcel under a
 * transaction code, and Stub.onTransact unpacks them in the same order and calls the screen's
 * implementation. Every call is synchronous: the caller waits for the reply, and any exception
 * recorded in it is rethrown.
 */
package cn.ixsavex.vigoworks;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callback contract that the screens register with ImageAidlInterface.registerListener. The
 * service reports machine state, answers to the screens and the progress bar value through it.
 */
public interface ImageCallbackListener extends IInterface {

    void onMachineStateUpdate(String text, float posX, float posY, String laserVal) throws RemoteException;

    void onActivityRespond(String respond, int respondType) throws RemoteException;

    void onImageProgressBarSet(int value) throws RemoteException;

    /** Client-side base class: a screen subclasses it and hands it to registerListener. */
    public static abstract class Stub extends Binder implements ImageCallbackListener {

        /**
         * Proxy writes this string as the interface token and enforceInterface checks it, so both
         * sides must use exactly this string.
         */
        private static final String DESCRIPTOR = "cn.ixsavex.vigoworks.ImageCallbackListener";
        /**
         * Proxy and onTransact must agree on these codes. They start at 1, the first code Binder
         * allows for user transactions.
         */
        static final int TRANSACTION_onMachineStateUpdate = 1;
        static final int TRANSACTION_onActivityRespond = 2;
        static final int TRANSACTION_onImageProgressBarSet = 3;

        public Stub() {
            // Registering the object under DESCRIPTOR is what lets queryLocalInterface return it
            // in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static ImageCallbackListener asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface iInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            // A local Stub is returned as it is, so calls in the same process skip parcels
            // entirely; any other binder is wrapped in a Proxy.
            return iInterface instanceof ImageCallbackListener ? (ImageCallbackListener) iInterface : new Proxy(iBinder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onMachineStateUpdate:
                    data.enforceInterface(DESCRIPTOR);
                    // The reads must follow the Proxy's write order: string, float, float, string.
                    this.onMachineStateUpdate(data.readString(), data.readFloat(), data.readFloat(), data.readString());
                    // This empty success reply lets readException in the Proxy return normally.
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onActivityRespond:
                    data.enforceInterface(DESCRIPTOR);
                    this.onActivityRespond(data.readString(), data.readInt());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onImageProgressBarSet:
                    data.enforceInterface(DESCRIPTOR);
                    this.onImageProgressBarSet(data.readInt());
                    reply.writeNoException();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements ImageCallbackListener {
            private final IBinder mRemote;

            Proxy(IBinder iBinder) {
                this.mRemote = iBinder;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            private void call(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    // Flag 0 makes transact block until the reply arrives.
                    mRemote.transact(code, data, reply, 0);
                    reply.readException();
                } finally {
                    // Both parcels are recycled here, so a caller must not touch data after
                    // passing it in.
                    reply.recycle();
                    data.recycle();
                }
            }

            private Parcel obtain() {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            public void onMachineStateUpdate(String text, float posX, float posY, String laserVal) throws RemoteException {
                Parcel data = obtain();
                data.writeString(text);
                data.writeFloat(posX);
                data.writeFloat(posY);
                data.writeString(laserVal);
                call(TRANSACTION_onMachineStateUpdate, data);
            }

            public void onActivityRespond(String respond, int respondType) throws RemoteException {
                Parcel data = obtain();
                data.writeString(respond);
                data.writeInt(respondType);
                call(TRANSACTION_onActivityRespond, data);
            }

            public void onImageProgressBarSet(int value) throws RemoteException {
                Parcel data = obtain();
                data.writeInt(value);
                call(TRANSACTION_onImageProgressBarSet, data);
            }
        }
    }
}
