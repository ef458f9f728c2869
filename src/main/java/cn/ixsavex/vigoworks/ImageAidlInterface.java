/*
 * Declares eight remote calls that take file paths, a data string, a listener and numeric
 * settings, and carries them between processes over Binder. A client passes a service binder to
 * Stub.asInterface: in the same process it gets the service object itself, otherwise a Proxy that
 * writes an interface token and the arguments into a Parcel and calls transact with a method code.
 * On the service side Stub.onTransact checks the token, reads the arguments back in the same order
 * and calls the matching method of the subclass. No call returns a value; the reply only says
 * whether an exception occurred. When transact reports a code the remote does not handle, Proxy
 * falls back to one process-wide default implementation set through setDefaultImpl.
 */
package cn.ixsavex.vigoworks;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Each method declares RemoteException because a Proxy call can fail in transport, so callers must
 * handle it even when the object they hold turns out to be local.
 */
public interface ImageAidlInterface extends IInterface {

    void registerListener(ImageCallbackListener listener) throws RemoteException;

    void imageServiceImageInput(String filePathIn, String filePathOut, String filePathMid) throws RemoteException;

    void imageServiceImageConvert(String filePathIn, String filePathOut) throws RemoteException;

    void imageServiceImageToCode(String filePathOut, String pathCode, int type, int height, int width, int rate, int spindle, int dpm, int time) throws RemoteException;

    void imageServiceDataSend(String data) throws RemoteException;

    void toWifiDataStreamRangeStart(int speed, int spindle) throws RemoteException;

    /**
     * Proxy writes these as four ints followed by two doubles, and onTransact reads them with the
     * same types in the same order, so a type change here has to be made in both places.
     */
    void toWifiDataStreamPrintStart(int workType, int speed, int spindle, int pointTime, double lineFixX, double lineFixY) throws RemoteException;

    void wifiServiceMsgFromImage(String msg) throws RemoteException;

    public static abstract class Stub extends Binder implements ImageAidlInterface {

        /**
         * This string is both the token each Proxy call writes first and the key attachInterface
         * registers under, so client and service must agree on it exactly.
         */
        private static final String DESCRIPTOR = "cn.ixsavex.vigoworks.ImageAidlInterface";
        /**
         * Codes 1 to 8 are part of the wire format: both sides must number each method alike.
         */
        static final int TRANSACTION_registerListener = 1;
        static final int TRANSACTION_imageServiceImageInput = 2;
        static final int TRANSACTION_imageServiceImageConvert = 3;
        static final int TRANSACTION_imageServiceImageToCode = 4;
        static final int TRANSACTION_imageServiceDataSend = 5;
        static final int TRANSACTION_toWifiDataStreamRangeStart = 6;
        static final int TRANSACTION_toWifiDataStreamPrintStart = 7;
        static final int TRANSACTION_wifiServiceMsgFromImage = 8;

        public Stub() {
            // Registering this object under DESCRIPTOR lets queryLocalInterface in asInterface
            // return it directly to callers in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static ImageAidlInterface asInterface(IBinder iBinder) {
            // A null binder gives a null interface rather than a Proxy around nothing.
            if (iBinder == null) {
                return null;
            } else {
                IInterface iInterface = iBinder.queryLocalInterface(DESCRIPTOR);
                // queryLocalInterface is non-null only for a Stub attached in this process, so
                // those calls skip parceling entirely; any other binder is wrapped in a new Proxy
                // on every call.
                return iInterface != null && iInterface instanceof ImageAidlInterface ? (ImageAidlInterface) iInterface : new Proxy(iBinder);
            }
        }

        @Override
        public IBinder asBinder() {
            // The Stub is itself the Binder, so handing out asBinder passes this object to the
            // Binder driver.
            return this;
        }

        /**
         * Runs for each incoming transaction; returning true tells Binder the code was handled and
         * the reply is complete.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            String descriptor = DESCRIPTOR;
            switch (code) {
                // INTERFACE_TRANSACTION is Binder's system code for asking which interface a
                // binder implements; it is answered with the descriptor and no token check.
                case INTERFACE_TRANSACTION:
                    reply.writeString(descriptor);
                    return true;
                case TRANSACTION_registerListener:
                    // enforceInterface compares the token written by writeInterfaceToken with
                    // DESCRIPTOR and throws SecurityException on a mismatch, so each case below
                    // runs it before reading any argument.
                    data.enforceInterface(descriptor);
                    // A null listener from the caller arrives as a null binder; whatever is read
                    // goes through ImageCallbackListener.Stub.asInterface before registerListener
                    // sees it.
                    this.registerListener(ImageCallbackListener.Stub.asInterface(data.readStrongBinder()));
                    // Reached only when the method returned normally; this marker is what Proxy's
                    // reply.readException reads back.
                    reply.writeNoException();
                    return true;
                case TRANSACTION_imageServiceImageInput:
                    data.enforceInterface(descriptor);
                    // The three strings are read in the order in, out, mid, matching the order
                    // Proxy.imageServiceImageInput writes them.
                    this.imageServiceImageInput(data.readString(), data.readString(), data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_imageServiceImageConvert:
                    data.enforceInterface(descriptor);
                    this.imageServiceImageConvert(data.readString(), data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_imageServiceImageToCode:
                    data.enforceInterface(descriptor);
                    // Two strings then seven ints, in the order type, height, width, rate, spindle,
                    // dpm, time. This must mirror imageServiceImageToCode in Proxy.
                    this.imageServiceImageToCode(data.readString(), data.readString(), data.readInt(), data.readInt(), data.readInt(), data.readInt(), data.readInt(), data.readInt(), data.readInt());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_imageServiceDataSend:
                    data.enforceInterface(descriptor);
                    this.imageServiceDataSend(data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_toWifiDataStreamRangeStart:
                    data.enforceInterface(descriptor);
                    this.toWifiDataStreamRangeStart(data.readInt(), data.readInt());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_toWifiDataStreamPrintStart:
                    data.enforceInterface(descriptor);
                    // Four ints, workType, speed, spindle and pointTime, then lineFixX and
                    // lineFixY as doubles; this order must match Proxy.toWifiDataStreamPrintStart.
                    this.toWifiDataStreamPrintStart(data.readInt(), data.readInt(), data.readInt(), data.readInt(), data.readDouble(), data.readDouble());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_wifiServiceMsgFromImage:
                    data.enforceInterface(descriptor);
                    this.wifiServiceMsgFromImage(data.readString());
                    reply.writeNoException();
                    return true;
                default:
                    // Any code other than the ones above goes to Binder's own handling, which
                    // returns false for codes it does not know; Proxy takes a false transact as
                    // its cue to try the default implementation.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements ImageAidlInterface {

            /**
             * Shared by every Proxy instance; stays null until setDefaultImpl stores a non-null
             * value.
             */
            public static ImageAidlInterface sDefaultImpl;
            private IBinder mRemote;

            Proxy(IBinder iBinder) {
                this.mRemote = iBinder;
            }

            public IBinder asBinder() {
                // Returns the remote binder, not this object, so passing a Proxy on to another
                // call hands over the service's own binder.
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            public void registerListener(ImageCallbackListener listener) throws RemoteException {
                // Both parcels come from Parcel's pool, and the finally block recycles them even
                // when transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A null listener is sent as a null binder instead of failing on the caller's
                    // side.
                    data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    // Flag 0 makes this a synchronous two-way call. transact returns false when
                    // the remote does not handle the code; then, if a default implementation is
                    // set, the call is repeated locally on it and no reply is read; with no
                    // default set, execution goes on to readException.
                    if (!mRemote.transact(Stub.TRANSACTION_registerListener, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().registerListener(listener);
                        return;
                    }
                    // readException rethrows on this thread any exception the service wrote into
                    // the reply; otherwise the call simply returns.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void imageServiceImageInput(String filePathIn, String filePathOut, String filePathMid) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The three paths are written in the same order onTransact reads them back.
                    data.writeString(filePathIn);
                    data.writeString(filePathOut);
                    data.writeString(filePathMid);
                    if (!mRemote.transact(Stub.TRANSACTION_imageServiceImageInput, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().imageServiceImageInput(filePathIn, filePathOut, filePathMid);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void imageServiceImageConvert(String filePathIn, String filePathOut) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(filePathIn);
                    data.writeString(filePathOut);
                    if (!mRemote.transact(Stub.TRANSACTION_imageServiceImageConvert, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().imageServiceImageConvert(filePathIn, filePathOut);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void imageServiceImageToCode(String filePathOut, String pathCode, int type, int height, int width, int rate, int spindle, int dpm, int time) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(filePathOut);
                    data.writeString(pathCode);
                    // Seven ints follow the two strings; since all of them share one type, writing
                    // them in a different order than onTransact reads would not fail but would
                    // silently swap values, for example height with width.
                    data.writeInt(type);
                    data.writeInt(height);
                    data.writeInt(width);
                    data.writeInt(rate);
                    data.writeInt(spindle);
                    data.writeInt(dpm);
                    data.writeInt(time);
                    if (!mRemote.transact(Stub.TRANSACTION_imageServiceImageToCode, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().imageServiceImageToCode(filePathOut, pathCode, type, height, width, rate, spindle, dpm, time);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void imageServiceDataSend(String dataOut) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(dataOut);
                    if (!mRemote.transact(Stub.TRANSACTION_imageServiceDataSend, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().imageServiceDataSend(dataOut);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void toWifiDataStreamRangeStart(int speed, int spindle) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // speed then spindle, both ints; swapping them here or in onTransact would go
                    // unnoticed, because the types still match.
                    data.writeInt(speed);
                    data.writeInt(spindle);
                    if (!mRemote.transact(Stub.TRANSACTION_toWifiDataStreamRangeStart, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().toWifiDataStreamRangeStart(speed, spindle);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void toWifiDataStreamPrintStart(int workType, int speed, int spindle, int pointTime, double lineFixX, double lineFixY) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(workType);
                    data.writeInt(speed);
                    data.writeInt(spindle);
                    data.writeInt(pointTime);
                    // Each double is written after the four ints; onTransact must read them with
                    // readDouble in this same order, lineFixX before lineFixY.
                    data.writeDouble(lineFixX);
                    data.writeDouble(lineFixY);
                    if (!mRemote.transact(Stub.TRANSACTION_toWifiDataStreamPrintStart, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().toWifiDataStreamPrintStart(workType, speed, spindle, pointTime, lineFixX, lineFixY);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void wifiServiceMsgFromImage(String msg) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(msg);
                    if (!mRemote.transact(Stub.TRANSACTION_wifiServiceMsgFromImage, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().wifiServiceMsgFromImage(msg);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        /**
         * Only the first non-null implementation is kept: with none set, passing impl stores it
         * and returns true, while a later call or a null impl returns false and leaves the field
         * as it was.
         */
        public static boolean setDefaultImpl(ImageAidlInterface impl) {
            if (Proxy.sDefaultImpl == null && impl != null) {
                Proxy.sDefaultImpl = impl;
                return true;
            } else {
                return false;
            }
        }

        public static ImageAidlInterface getDefaultImpl() {
            // May be null; each Proxy method checks for null before falling back to it.
            return Proxy.sDefaultImpl;
        }
    }

    /** No-op implementation. */
    public static class Default implements ImageAidlInterface {

        /**
         * No binder backs this object, so asBinder returns null; all its methods ignore their
         * arguments, so passed to setDefaultImpl it makes calls the remote does not handle return
         * quietly.
         */
        public IBinder asBinder() {
            return null;
        }

        public void imageServiceDataSend(String data) throws RemoteException {
        }

        public void imageServiceImageConvert(String filePathIn, String filePathOut) throws RemoteException {
        }

        public void imageServiceImageInput(String filePathIn, String filePathOut, String filePathMid) throws RemoteException {
        }

        public void imageServiceImageToCode(String filePathOut, String pathCode, int type, int height, int width, int rate, int spindle, int dpm, int time) throws RemoteException {
        }

        public void registerListener(ImageCallbackListener listener) throws RemoteException {
        }

        public void toWifiDataStreamPrintStart(int workType, int speed, int spindle, int pointTime, double lineFixX, double lineFixY) throws RemoteException {
        }

        public void toWifiDataStreamRangeStart(int speed, int spindle) throws RemoteException {
        }

        public void wifiServiceMsgFromImage(String msg) throws RemoteException {
        }
    }
}
