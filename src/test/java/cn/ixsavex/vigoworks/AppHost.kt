/*
 * Helpers that let Robolectric tests drive the app as a host would. They bind the real
 * ImageService, fake a named active network, collect a screen's answers from the binder, listen on
 * the engraver's UDP port and read its datagrams, and pump the main looper until a condition
 * holds. bindImageService must run before an activity binds, so the shadow already knows which
 * binder to hand out.
 */
package cn.ixsavex.vigoworks

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.IBinder
import android.os.Looper
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.charset.Charset
import java.util.concurrent.LinkedBlockingQueue
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.util.ReflectionHelpers

/**
 * The host's part of binding: Robolectric connects no bound service by itself, so the real
 * ImageService is created and its binder is handed to every bindService call for it.
 */
fun bindImageService(): IBinder {
    val app = RuntimeEnvironment.getApplication()
    val intent = Intent(app, ImageService::class.java)
    // create runs onCreate, which loads OpenCV, before onBind returns the binder that every bind
    // then shares.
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
    // The type name is set by reflection because newInstance takes none.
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

/** A socket on the engraver's port at the loopback address, where the binder sends while no engraver is its peer. */
fun engraverPort(): DatagramSocket {
    // The socket is created unbound so that reuseAddress is set before bind, which lets successive
    // tests bind port 33696 again at once.
    val socket = DatagramSocket(null)
    socket.reuseAddress = true
    // If a datagram is lost, receive throws after 5 s instead of hanging the test.
    socket.soTimeout = 5000
    socket.bind(InetSocketAddress(InetAddress.getLoopbackAddress(), 33696))
    return socket
}

fun DatagramSocket.next(charset: Charset = Charsets.UTF_8): String {
    // A datagram longer than 256 bytes is cut to 256. ISO_8859_1 maps each byte to one char, which
    // suits non-text bytes.
    val packet = DatagramPacket(ByteArray(256), 256)
    receive(packet)
    return String(packet.data, 0, packet.length, charset)
}

/** Runs the main looper while the app's threads work, until done holds (20 s at most). */
fun waitUntil(done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 20000
    while (!done() && System.currentTimeMillis() < deadline) {
        Thread.sleep(20)
        // Idling runs the UI work that the app's threads posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle()
    }
    // Fails the test if the 20 s deadline passed first.
    assertTrue(done())
}

fun latestDialogTitle() = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title.toString()
