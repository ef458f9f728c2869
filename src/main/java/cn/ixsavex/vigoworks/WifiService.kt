/*
 * Bound Android service whose onBind hands each client the service's single WifiAidlBinder and
 * logs the bind.
 */
package cn.ixsavex.vigoworks

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Log

private const val TAG = "WifiService"
private const val WIFI_RX_BUFFER_SIZE = 1472
private const val RESPONSE_OK = "ok"
private const val RESPONSE_ERROR = "error"

class WifiService : Service() {
  override fun onBind(intent: Intent): IBinder? {
    Log.i(TAG, "Service onBind!")
    return mBinder
  }

  /**
   * Built once when the service is constructed, so every onBind call returns this same binder
   * instance.
   */
  private val mBinder = WifiAidlBinder()


  fun serviceMethod(str: String){
    Log.d(TAG, "receive msg from activity: $str")
  }

  companion object {

  }
}
