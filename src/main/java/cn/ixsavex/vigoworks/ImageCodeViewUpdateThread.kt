/*
 * Thread whose run only writes one info line to the log.
 */
package cn.ixsavex.vigoworks

import android.util.Log

internal class ImageCodeViewUpdateThread : Thread() {

    override fun run() {
        Log.i("ImageActivity", "codeReadFile-->fstart")

    }

}
