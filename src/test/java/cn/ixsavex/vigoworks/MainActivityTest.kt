/*
 * Starts MainActivity under a faked active network and checks what it shows, binds and sends.
 * start sets the network type, binds the image service, builds the activity and then idles the
 * main looper, so work posted during start-up has run before the assertions. Service answers are
 * read from the queue that listenAnswers returns. The connect test listens for the outgoing
 * broadcast with a UDP socket on the loopback address.
 */
package cn.ixsavex.vigoworks

import android.app.AlertDialog
import android.net.ConnectivityManager
import android.os.Looper
import android.widget.Button
import android.widget.TextView
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private fun start(type: Int, typeName: String): MainActivity {
        setActiveNetwork(type, typeName)
        bindImageService()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Without this idle, the dialogs and values posted from onCreate would not exist yet.
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    @Test
    fun startWithoutWifiWarnsAndKeepsTheInstallationId() {
        val activity = start(ConnectivityManager.TYPE_MOBILE, "MOBILE")

        assertEquals("Vigo Works for Android", activity.findViewById<TextView>(R.id.textView_title).text)
        assertEquals(activity.getString(R.string.button_connect), activity.findViewById<Button>(R.id.button_main_connect).text)
        assertEquals(activity.getString(R.string.main_text_about), activity.findViewById<Button>(R.id.button_main_about).text)
        // A mobile-only network must raise the no-connection warning.
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing)
        assertEquals(activity.getString(R.string.text_warning_no_connection), shadowOf(dialog).message)
        assertTrue(activity.flagImageServiceBindOn)
        assertTrue(activity.imageService is ImageAidlBinder)
        val firstId = Definition.localDeviceUUID
        // A second launch must not replace the installation id: it stays equal to the first one
        // and to what InstallationId gives.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(firstId, Definition.localDeviceUUID)
        assertEquals(InstallationId.id(activity), firstId)
    }

    @Test
    fun startWithWifiTakesThisMachinesAddressAndMac() {
        start(ConnectivityManager.TYPE_WIFI, "WIFI")

        // With Wi-Fi active, no warning dialog is shown at all.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        val address = InetAddress.getByName(Definition.localInfoAppIp)
        assertFalse(address.isLoopbackAddress)
        // Formats the interface's hardware address as upper-case hex pairs joined by colons, so
        // bytes 0x0A and 0x1B give "0A:1B", to match the stored form.
        val mac = NetworkInterface.getByInetAddress(address).hardwareAddress.joinToString(":") { "%02X".format(it) }
        assertEquals(mac, Definition.localInfoAppMac)
    }

    @Test
    fun aboutShowsTheVersionAndCheckUpdateIsAnsweredByTheService() {
        val activity = start(ConnectivityManager.TYPE_WIFI, "WIFI")
        val answers = activity.imageService.listenAnswers()

        activity.findViewById<Button>(R.id.button_main_about).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(activity.getString(R.string.main_text_about), shadowOf(dialog).title)
        assertTrue(shadowOf(dialog).message.contains("v1.4"))
        assertEquals(activity.getString(R.string.text_ok), dialog.getButton(AlertDialog.BUTTON_POSITIVE).text)
        // The about dialog's neutral button starts the update check; idling lets its posted work
        // run.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals("NewAppVersion:0.0|1", answers.poll(5, TimeUnit.SECONDS))
    }

    @Test
    fun connectBroadcastsAndWithNoEngraverAnswersDeviceStateOff() {
        val activity = start(ConnectivityManager.TYPE_WIFI, "WIFI")
        val answers = activity.imageService.listenAnswers()
        val engraver = DatagramSocket(null)
        // reuseAddress only takes effect when set before bind, and it lets a later run bind the
        // same port again.
        engraver.reuseAddress = true
        // A five-second timeout makes receive fail instead of hanging if no packet comes.
        engraver.soTimeout = 5000
        engraver.bind(InetSocketAddress(InetAddress.getLoopbackAddress(), 33696))

        val connect = activity.findViewById<Button>(R.id.button_main_connect)
        connect.performClick()
        // Connect disables itself at once, before any answer has come back.
        assertFalse(connect.isEnabled)
        // 64 bytes is room enough for the expected start message; only packet.length bytes are
        // read back.
        val packet = DatagramPacket(ByteArray(64), 64)
        engraver.use { it.receive(packet) }

        assertEquals("VigoWorksStart", String(packet.data, 0, packet.length))
        assertEquals("DeviceState:Off|1", answers.poll(5, TimeUnit.SECONDS))
        // Waits for the binder's UDP thread to end, so it does not carry over into the next test.
        waitUntil { Thread.getAllStackTraces().keys.none { it is ImageAidlBinder.UdpBindThread } }
    }
}
