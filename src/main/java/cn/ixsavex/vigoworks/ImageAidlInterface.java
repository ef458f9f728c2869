package cn.ixsavex.vigoworks;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder contract shared by the client and the service. Both sides must agree on the descriptor,
 * the transaction codes and the order of arguments in each parcel. Changing any of these on only
 * one side breaks the calls.
 */
public interface ImageAidlInterface extends IInterface {

    void registerListener(ImageCallbackListener callBack) throws RemoteException;

    void imageServiceImageInput(String simpleName, String imagePaths, String path) throws RemoteException;

    void imageServiceImageConvert(String imagePaths, String type) throws RemoteException;

    void imageServiceImageToCode(String imagePaths, String papersId, int pagePid, int pageNum, int dotRange, int dotLevel, int height, int width, int spareBits) throws RemoteException;

    void imageServiceDataSend(String imagePaths) throws RemoteException;

    void toWifiDataStreamRangeStart(int leveHeight, int levelWidth) throws RemoteException;

    void toWifiDataStreamPrintStart(int printX, int printY, int margin, int method, double leveHeight, double printDiff) throws RemoteException;

    void wifiServiceMsgFromImage(String wifiData) throws RemoteException;

    /**
     * Service-side base class. A service subclasses it and returns it from onBind. onTransact
     * turns incoming parcels back into calls on the abstract methods.
     */
    public static abstract class Stub extends Binder implements ImageAidlInterface {

        /**
         * Every request starts with this token. enforceInterface rejects a parcel whose token
         * differs, so renaming it on one side only makes every call fail.
         */
        private static final String DESCRIPTOR = "cn.ixsavex.vigoworks.ImageAidlInterface";
        /**
         * Codes 1 to 8 must match the literal numbers that Proxy passes to transact. Renumbering
         * one of these without changing the matching Proxy call sends requests to the wrong
         * method.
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
            // Registering this object under the descriptor is what lets queryLocalInterface find
            // it when the caller runs in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder returns null. A binder from this process returns the Stub itself, so calls
         * skip parceling. Any other binder is wrapped in a Proxy that marshals each call.
         */
        public static ImageAidlInterface asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            } else {
                IInterface iInterface = iBinder.queryLocalInterface(DESCRIPTOR);
                return iInterface != null && iInterface instanceof ImageAidlInterface ? (ImageAidlInterface) iInterface : new Proxy(iBinder);
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            String description = DESCRIPTOR;
            switch (code) {
                // Answers a descriptor query with this interface's token, so callers can check
                // what the binder implements.
                case INTERFACE_TRANSACTION:
                    reply.writeString(description);
                    return true;
                case TRANSACTION_registerListener:
                    data.enforceInterface(description);
                    this.registerListener(ImageCallbackListener.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_imageServiceImageInput:
                    data.enforceInterface(description);
                    // Arguments are read in the exact order Proxy wrote them. A parcel has no
                    // field names, so swapping two reads mixes up values of the same type.
                    this.imageServiceImageInput(data.readString(), data.readString(), data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_imageServiceImageConvert:
                    data.enforceInterface(description);
                    this.imageServiceImageConvert(data.readString(), data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_imageServiceImageToCode:
                    data.enforceInterface(description);
                    // Two strings then seven ints, in the order pagePid, pageNum, dotRange,
                    // dotLevel, height, width, spareBits. This must mirror imageServiceImageToCode
                    // in Proxy.
                    this.imageServiceImageToCode(data.readString(), data.readString(), data.readInt(), data.readInt(), data.readInt(), data.readInt(), data.readInt(), data.readInt(), data.readInt());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_imageServiceDataSend:
                    data.enforceInterface(description);
                    this.imageServiceDataSend(data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_toWifiDataStreamRangeStart:
                    data.enforceInterface(description);
                    this.toWifiDataStreamRangeStart(data.readInt(), data.readInt());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_toWifiDataStreamPrintStart:
                    data.enforceInterface(description);
                    // Four ints are read before two doubles. Reordering the types makes the reads
                    // misalign, not just swap values.
                    this.toWifiDataStreamPrintStart(data.readInt(), data.readInt(), data.readInt(), data.readInt(), data.readDouble(), data.readDouble());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_wifiServiceMsgFromImage:
                    data.enforceInterface(description);
                    this.wifiServiceMsgFromImage(data.readString());
                    reply.writeNoException();
                    return true;
                default:
                    // Codes this switch does not handle go to Binder, which returns false for
                    // them.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements ImageAidlInterface {

            /**
             * Set through Stub.setDefaultImpl. It is used only when the remote side reports that
             * it did not handle a transaction code.
             */
            public static ImageAidlInterface sDefaultImpl;
            private IBinder mRemote;

            Proxy(IBinder iBinder) {
                this.mRemote = iBinder;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            public void registerListener(ImageCallbackListener callBack) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(callBack != null ? callBack.asBinder() : null);
                    // transact returns false when the remote Stub does not recognise the code.
                    // Only then, and only if a default implementation is set, is the call rerouted
                    // locally. Otherwise the reply is checked for an exception raised on the
                    // service side.
                    if (!mRemote.transact(1, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().registerListener(callBack);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void imageServiceImageInput(String simpleName, String imagePaths, String path) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(simpleName);
                    data.writeString(imagePaths);
                    data.writeString(path);
                    if (!mRemote.transact(2, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().imageServiceImageInput(simpleName, imagePaths, path);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void imageServiceImageConvert(String imagePaths, String type) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(imagePaths);
                    data.writeString(type);
                    if (!mRemote.transact(3, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().imageServiceImageConvert(imagePaths, type);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void imageServiceImageToCode(String imagePaths, String papersId, int pagePid, int pageNum, int dotRange, int dotLevel, int height, int width, int spareBits) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(imagePaths);
                    data.writeString(papersId);
                    data.writeInt(pagePid);
                    data.writeInt(pageNum);
                    data.writeInt(dotRange);
                    data.writeInt(dotLevel);
                    data.writeInt(height);
                    data.writeInt(width);
                    data.writeInt(spareBits);
                    // The literal 4 has to stay equal to TRANSACTION_imageServiceImageToCode. The
                    // same holds for each literal code in the other Proxy methods.
                    if (!mRemote.transact(4, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().imageServiceImageToCode(imagePaths, papersId, pagePid, pageNum, dotRange, dotLevel, height, width, spareBits);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void imageServiceDataSend(String imagePaths) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(imagePaths);
                    if (!mRemote.transact(5, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().imageServiceDataSend(imagePaths);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void toWifiDataStreamRangeStart(int leveHeight, int levelWidth) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(leveHeight);
                    data.writeInt(levelWidth);
                    if (!mRemote.transact(6, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().toWifiDataStreamRangeStart(leveHeight, levelWidth);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void toWifiDataStreamPrintStart(int printX, int printY, int margin, int method, double leveHeight, double printDiff) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(printX);
                    data.writeInt(printY);
                    data.writeInt(margin);
                    data.writeInt(method);
                    // Doubles are written after the four ints, matching the read order in
                    // onTransact.
                    data.writeDouble(leveHeight);
                    data.writeDouble(printDiff);
                    if (!mRemote.transact(7, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().toWifiDataStreamPrintStart(printX, printY, margin, method, leveHeight, printDiff);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void wifiServiceMsgFromImage(String wifiData) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(wifiData);
                    if (!mRemote.transact(8, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().wifiServiceMsgFromImage(wifiData);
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
         * Only the first non-null implementation is kept. Later calls, or passing null, return
         * false and leave the existing one in place.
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
            return Proxy.sDefaultImpl;
        }
    }

    /** No-op implementation. */
    public static class Default implements ImageAidlInterface {

        public IBinder asBinder() {
            return null;
        }

        public void imageServiceDataSend(String imagePaths) throws RemoteException {
        }

        public void imageServiceImageConvert(String imagePaths, String type) throws RemoteException {
        }

        public void imageServiceImageInput(String simpleName, String imagePaths, String path) throws RemoteException {
        }

        public void imageServiceImageToCode(String imagePaths, String papersId, int pagePid, int pageNum, int dotRange, int dotLevel, int height, int width, int spareBits) throws RemoteException {
        }

        public void registerListener(ImageCallbackListener callBack) throws RemoteException {
        }

        public void toWifiDataStreamPrintStart(int printX, int printY, int margin, int method, double leveHeight, double printDiff) throws RemoteException {
        }

        public void toWifiDataStreamRangeStart(int leveHeight, int levelWidth) throws RemoteException {
        }

        public void wifiServiceMsgFromImage(String wifiData) throws RemoteException {
        }
    }
}
