/*
 * Carries four callbacks from the service back to a screen: a main answer with its type, an image
 * answer, a progress value, and a state update with a position and a laser value. A screen
 * subclasses Stub and registers it through WifiServiceAidlInterface.registerListener. The service
 * side reaches the screen through asInterface, which yields the Stub itself in the same process
 * and a Proxy otherwise. The Proxy writes each call's arguments in the order onTransact reads
 * them, and waits for the reply before returning.
 */
package cn.ixsavex.vigoworks;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callback contract of the older WifiService: answers to the main and image screens, progress and
 * machine position, as WifiAidlBinder reports them.
 */
public interface WifiServiceCallbackListener extends IInterface {

    void onWifiToMainRespond(String respond, int respondType) throws RemoteException;

    void onWifiToImageRespond(String respond) throws RemoteException;

    void onWifiToImageProgressBarSet(int value) throws RemoteException;

    void onWifiToImageStateUpdate(String state, double posX, double posY, String laserVal) throws RemoteException;

    public static abstract class Stub extends Binder implements WifiServiceCallbackListener {

        /**
         * This token is written first in every request and checked by enforceInterface; a mismatch
         * makes the call throw.
         */
        private static final String DESCRIPTOR = "cn.ixsavex.vigoworks.WifiServiceCallbackListener";
        /**
         * Codes 1 to 4 must stay contiguous for the range check in onTransact.
         */
        static final int TRANSACTION_onWifiToMainRespond = 1;
        static final int TRANSACTION_onWifiToImageRespond = 2;
        static final int TRANSACTION_onWifiToImageProgressBarSet = 3;
        static final int TRANSACTION_onWifiToImageStateUpdate = 4;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static WifiServiceCallbackListener asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface iInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            return iInterface instanceof WifiServiceCallbackListener ? (WifiServiceCallbackListener) iInterface : new Proxy(iBinder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only the four callback codes carry a token to check; INTERFACE_TRANSACTION is
            // answered without one.
            if (code >= TRANSACTION_onWifiToMainRespond && code <= TRANSACTION_onWifiToImageStateUpdate) {
                data.enforceInterface(DESCRIPTOR);
            }
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onWifiToMainRespond:
                    // Reads the string first and then the int type, as the Proxy writes them.
                    this.onWifiToMainRespond(data.readString(), data.readInt());
                    break;
                case TRANSACTION_onWifiToImageRespond:
                    this.onWifiToImageRespond(data.readString());
                    break;
                case TRANSACTION_onWifiToImageProgressBarSet:
                    this.onWifiToImageProgressBarSet(data.readInt());
                    break;
                case TRANSACTION_onWifiToImageStateUpdate:
                    // The position arrives here as two doubles, whereas ImageCallbackListener
                    // carries floats; each side must use the matching width.
                    this.onWifiToImageStateUpdate(data.readString(), data.readDouble(), data.readDouble(), data.readString());
                    break;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
            // The success reply shared by all four handled codes after their break.
            reply.writeNoException();
            return true;
        }

        private static class Proxy implements WifiServiceCallbackListener {
            private final IBinder mRemote;

            Proxy(IBinder iBinder) {
                this.mRemote = iBinder;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            /**
             * Every request parcel opens with the token, so that enforceInterface on the Stub side
             * passes.
             */
            private Parcel obtain() {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            /**
             * Sends with flag 0 and waits, and readException rethrows a recorded failure. The
             * finally block also recycles data, so callers hand it over for good.
             */
            private void call(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    mRemote.transact(code, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void onWifiToMainRespond(String respond, int respondType) throws RemoteException {
                Parcel data = obtain();
                data.writeString(respond);
                data.writeInt(respondType);
                call(TRANSACTION_onWifiToMainRespond, data);
            }

            public void onWifiToImageRespond(String respond) throws RemoteException {
                Parcel data = obtain();
                data.writeString(respond);
                call(TRANSACTION_onWifiToImageRespond, data);
            }

            public void onWifiToImageProgressBarSet(int value) throws RemoteException {
                Parcel data = obtain();
                // The progress value is passed through as one int, with no range check.
                data.writeInt(value);
                call(TRANSACTION_onWifiToImageProgressBarSet, data);
            }

            /**
             * Writes state, posX, posY, laserVal in that order. Changing the order on one side, or
             * writing floats, would shift every later read.
             */
            public void onWifiToImageStateUpdate(String state, double posX, double posY, String laserVal) throws RemoteException {
                Parcel data = obtain();
                data.writeString(state);
                data.writeDouble(posX);
                data.writeDouble(posY);
                data.writeString(laserVal);
                call(TRANSACTION_onWifiToImageStateUpdate, data);
            }
        }
    }
}
