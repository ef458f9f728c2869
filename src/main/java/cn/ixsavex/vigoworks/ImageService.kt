/*
 * Loads the OpenCV native library when the service is created. The binder is built from this
 * service as a field initializer, so it exists before onCreate has run.
 */
package cn.ixsavex.vigoworks

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Log
import org.opencv.android.OpenCVLoader

private const val TAG = "ImageService"

/**
 * Bound by the main, image and settings screens; every client gets the same ImageAidlBinder, which
 * does the image work with OpenCV and talks UDP to the engraver.
 */
class ImageService : Service() {

    private val mBinder = ImageAidlBinder(this)

    override fun onCreate() {
        super.onCreate()
        // A failed load is only logged; the service still starts and binds.
        if (!OpenCVLoader.initDebug()) {
            Log.e(TAG, "OpenCV library not loaded!")
        }
    }

    override fun onBind(intent: Intent): IBinder {
        Log.i(TAG, "Service onBind!")
        return mBinder
    }
}
