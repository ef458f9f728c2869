/*
 * Links the activity to ImageService. On connect it stores the AIDL proxy in activity.imageService
 * and registers a callback. The callback hands progress, machine state and text replies to the
 * activity on its UI thread.
 */
package cn.ixsavex.vigoworks

import android.content.ComponentName
import android.content.ServiceConnection
import android.graphics.PointF
import android.os.IBinder
import android.os.RemoteException

internal class ImageServiceConnection(private val activity: ImageActivity) : ServiceConnection {

    /* 外部Service成功连接后，返回一个IBinder类型的对象，这个对象就是外部Service中提供给外部使用的服务 */
    /* 连接成功时回调该方法 */
    override fun onServiceConnected(componentName: ComponentName, iBinder: IBinder) {
        //获取到Binder对象
        activity.imageService = ImageAidlInterface.Stub.asInterface(iBinder)

        try {
            // Callbacks may come in off the main thread, so each one posts its work through
            // runOnUiThread before touching views.
            activity.imageService.registerListener(object : ImageCallbackListener.Stub() {
                @Throws(RemoteException::class)
                override fun onImageProgressBarSet(value: Int) {
                    // A negative value means unknown progress; see imageProgressBarValueSet.
                    activity.runOnUiThread { activity.imageProgressBarValueSet(value) }
                }

                @Throws(RemoteException::class)
                override fun onMachineStateUpdate(
                    text: String,
                    posX: Float,
                    posY: Float,
                    laserVal: String
                ) {
                    activity.runOnUiThread {
                        activity.imageUpdateState(
                            text,
                            PointF(posX, posY),
                            laserVal
                        )
                    }
                }

                @Throws(RemoteException::class)
                override fun onActivityRespond(respond: String, respondType: Int) {
                    // Only replies of type 2 reach imageServiceMsgReceive; other types are ignored
                    // here.
                    if (respondType == 2) {
                        activity.runOnUiThread { activity.imageServiceMsgReceive(respond) }
                    }
                }
            })
        } catch (e: RemoteException) {
            e.printStackTrace()
        }
    }

    /* 当断开连接的时候回调该方法 */
    override fun onServiceDisconnected(componentName: ComponentName) {}

}
