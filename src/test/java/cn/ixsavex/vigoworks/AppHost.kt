package cn.ixsavex.vigoworks

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.IBinder
import java.util.concurrent.LinkedBlockingQueue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.util.ReflectionHelpers

/**
 * The host's part of binding: Robolectric connects no bound service by itself, so the real
 * ImageService is created and its binder is handed to every bindService call for it.
 */
fun bindImageService(): IBinder {
    val app = RuntimeEnvironment.getApplication()
    val intent = Intent(app, ImageService::class.java)
    val binder = Robolectric.buildService(ImageService::class.java, intent).create().get().onBind(intent)
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.component, binder)
    return binder
}

/**
 * The host's network: a connected network of the given type, named as a phone names it
 * (Robolectric's default network has no type name, which no phone reports).
 */
fun setActiveNetwork(type: Int, typeName: String) {
    val app = RuntimeEnvironment.getApplication()
    val info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED)
    ReflectionHelpers.setField(info, "mTypeName", typeName)
    shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(info)
}

/** Registers a screen's listener on the binder and queues each answer as "data|type". */
fun ImageAidlInterface.listenAnswers(): LinkedBlockingQueue<String> {
    val answers = LinkedBlockingQueue<String>()
    registerListener(object : ImageCallbackListener.Stub() {
        override fun onMachineStateUpdate(text: String, posX: Float, posY: Float, laserVal: String) {}
        override fun onActivityRespond(respond: String, respondType: Int) { answers.add("$respond|$respondType") }
        override fun onImageProgressBarSet(value: Int) {}
    })
    return answers
}
