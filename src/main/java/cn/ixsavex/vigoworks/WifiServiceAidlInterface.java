/*
 * Carries seven calls from a screen to the service over a binder: registering a callback listener,
 * sending a data string, starting or stopping the device connection, passing a message string, and
 * the three toWifiDataStream calls. As in the other binder interfaces here, asInterface returns
 * the local Stub in the same process and a Proxy otherwise. The Proxy writes arguments in the
 * order that onTransact reads them. Every call waits for the reply and rethrows any exception
 * recorded in it.
 */
package cn.ixsavex.vigoworks;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder contract of the older WifiService, with the members that WifiAidlBinder implements.
 */
public interface WifiServiceAidlInterface extends IInterface {

    void registerListener(WifiServiceCallbackListener listener) throws RemoteException;

    void wifiServiceDataSend(String data) throws RemoteException;

    void wifiServerDeviceConnect(boolean isStart) throws RemoteException;

    void wifiServiceMsgFromImage(String msg) throws RemoteException;

    void toWifiDataStreamInit(String path, int type, int speed, int spindle, int pTime) throws RemoteException;

    void toWifiDataStreamRangeStart(int speed, int spindle) throws RemoteException;

    void toWifiDataStreamPrintStart(int speed, int spindle, int pointTime, double lineFixX, double lineFixY) throws RemoteException;

    public static abstract class Stub extends Binder implements WifiServiceAidlInterface {

        /**
         * The interface token that Proxy writes and onTransact enforces; both ends must agree on
         * it.
         */
        private static final String DESCRIPTOR = "cn.ixsavex.vigoworks.WifiServiceAidlInterface";
        /**
         * Codes 1 to 7 follow declaration order. The range check in onTransact relies on them
         * being contiguous.
         */
        static final int TRANSACTION_registerListener = 1;
        static final int TRANSACTION_wifiServiceDataSend = 2;
        static final int TRANSACTION_wifiServerDeviceConnect = 3;
        static final int TRANSACTION_wifiServiceMsgFromImage = 4;
        static final int TRANSACTION_toWifiDataStreamInit = 5;
        static final int TRANSACTION_toWifiDataStreamRangeStart = 6;
        static final int TRANSACTION_toWifiDataStreamPrintStart = 7;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static WifiServiceAidlInterface asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface iInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            return iInterface instanceof WifiServiceAidlInterface ? (WifiServiceAidlInterface) iInterface : new Proxy(iBinder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // The token is checked once for the seven known codes. INTERFACE_TRANSACTION lies far
            // outside 1 to 7 and carries no token, so it is left out of the check.
            if (code >= TRANSACTION_registerListener && code <= TRANSACTION_toWifiDataStreamPrintStart) {
                data.enforceInterface(DESCRIPTOR);
            }
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_registerListener:
                    // The raw binder becomes a listener through asInterface, so a null binder
                    // arrives as a null listener and a remote one arrives as a Proxy.
                    this.registerListener(WifiServiceCallbackListener.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_wifiServiceDataSend:
                    this.wifiServiceDataSend(data.readString());
                    break;
                case TRANSACTION_wifiServerDeviceConnect:
                    // Booleans travel as ints. Any nonzero value counts as true, which matches the
                    // Proxy's 1 or 0.
                    this.wifiServerDeviceConnect(data.readInt() != 0);
                    break;
                case TRANSACTION_wifiServiceMsgFromImage:
                    this.wifiServiceMsgFromImage(data.readString());
                    break;
                case TRANSACTION_toWifiDataStreamInit:
                    // Reads the path, then type, speed, spindle and pTime, in the Proxy's write
                    // order.
                    this.toWifiDataStreamInit(data.readString(), data.readInt(), data.readInt(), data.readInt(), data.readInt());
                    break;
                case TRANSACTION_toWifiDataStreamRangeStart:
                    this.toWifiDataStreamRangeStart(data.readInt(), data.readInt());
                    break;
                case TRANSACTION_toWifiDataStreamPrintStart:
                    // Reads three ints, then two doubles; swapping this order on either side would
                    // misread everything after the swap.
                    this.toWifiDataStreamPrintStart(data.readInt(), data.readInt(), data.readInt(), data.readDouble(), data.readDouble());
                    break;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
            // Reached via break after every handled call; the interface and unknown-code cases
            // return before this point.
            reply.writeNoException();
            return true;
        }

        private static class Proxy implements WifiServiceAidlInterface {
            private final IBinder mRemote;

            Proxy(IBinder iBinder) {
                this.mRemote = iBinder;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            /**
             * Every request starts with the interface token, so that enforceInterface on the Stub
             * side accepts it.
             */
            private Parcel obtain() {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            /**
             * Transacts synchronously with flag 0, and readException rethrows anything the service
             * recorded. The finally block recycles both parcels even on failure, so data is used
             * up by this call.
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

            public void registerListener(WifiServiceCallbackListener listener) throws RemoteException {
                Parcel data = obtain();
                // A null listener is sent as a null binder rather than failing.
                data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                call(TRANSACTION_registerListener, data);
            }

            public void wifiServiceDataSend(String dataOut) throws RemoteException {
                Parcel data = obtain();
                data.writeString(dataOut);
                call(TRANSACTION_wifiServiceDataSend, data);
            }

            public void wifiServerDeviceConnect(boolean isStart) throws RemoteException {
                Parcel data = obtain();
                // true is written as 1 and false as 0.
                data.writeInt(isStart ? 1 : 0);
                call(TRANSACTION_wifiServerDeviceConnect, data);
            }

            public void wifiServiceMsgFromImage(String msg) throws RemoteException {
                Parcel data = obtain();
                data.writeString(msg);
                call(TRANSACTION_wifiServiceMsgFromImage, data);
            }

            /**
             * The write order must stay path, type, speed, spindle, pTime to match onTransact.
             */
            public void toWifiDataStreamInit(String path, int type, int speed, int spindle, int pTime) throws RemoteException {
                Parcel data = obtain();
                data.writeString(path);
                data.writeInt(type);
                data.writeInt(speed);
                data.writeInt(spindle);
                data.writeInt(pTime);
                call(TRANSACTION_toWifiDataStreamInit, data);
            }

            public void toWifiDataStreamRangeStart(int speed, int spindle) throws RemoteException {
                Parcel data = obtain();
                data.writeInt(speed);
                data.writeInt(spindle);
                call(TRANSACTION_toWifiDataStreamRangeStart, data);
            }

            /**
             * pointTime goes between spindle and the two doubles. The doubles are written as
             * 64-bit values, not as floats.
             */
            public void toWifiDataStreamPrintStart(int speed, int spindle, int pointTime, double lineFixX, double lineFixY) throws RemoteException {
                Parcel data = obtain();
                data.writeInt(speed);
                data.writeInt(spindle);
                data.writeInt(pointTime);
                data.writeDouble(lineFixX);
                data.writeDouble(lineFixY);
                call(TRANSACTION_toWifiDataStreamPrintStart, data);
            }
        }
    }
}
