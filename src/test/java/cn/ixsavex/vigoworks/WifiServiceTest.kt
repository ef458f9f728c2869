/*
 * Tests WifiService in-process under Robolectric through the binder its onBind returns. Each test
 * binds the service and registers a listener that puts its answers as strings on one queue. The
 * test then waits on that queue with a timeout, so a missing answer shows up as null rather than a
 * hang. The binder's private fields are read by reflection to check the state it keeps.
 * connectEngraver plays the engraver by sending one datagram over loopback to port 33696 once the
 * binder is broadcasting.
 */
package cn.ixsavex.vigoworks

import android.content.Intent
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.opencv.core.Point
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.util.ReflectionHelpers.getField

@RunWith(RobolectricTestRunner::class)
class WifiServiceTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Main answers are queued as respond|respondType and image answers as bare text; progress and
     * state callbacks are dropped.
     */
    private val answers = LinkedBlockingQueue<String>()

    /** Binds the real WifiService and registers a listener, as a screen does, that queues its answers. */
    private fun bindWifiService(): WifiServiceAidlInterface {
        val intent = Intent(app, WifiService::class.java)
        // In the same process onBind hands back the binder object itself, so it casts straight to
        // the AIDL interface with no proxy.
        val binder = Robolectric.buildService(WifiService::class.java, intent).create().get().onBind(intent) as WifiServiceAidlInterface
        binder.registerListener(object : WifiServiceCallbackListener.Stub() {
            override fun onWifiToMainRespond(respond: String, respondType: Int) { answers.add("$respond|$respondType") }
            override fun onWifiToImageRespond(respond: String) { answers.add(respond) }
            override fun onWifiToImageProgressBarSet(value: Int) {}
            override fun onWifiToImageStateUpdate(state: String, posX: Double, posY: Double, laserVal: String) {}
        })
        return binder
    }

    /** An engraver on this machine answers the discovery; its reply's text is hidden, and one that decrypts to nothing confirms it. */
    private fun connectEngraver(binder: WifiServiceAidlInterface) {
        binder.wifiServerDeviceConnect(true)
        // Sending before beaconUdpBroadcast reads true could lose the reply, since the binder
        // would not yet be waiting for it.
        waitUntil { getField<Boolean>(binder, "beaconUdpBroadcast") }
        DatagramSocket().use { it.send(DatagramPacket(">".toByteArray(), 1, InetAddress.getLoopbackAddress(), 33696)) }
        // The main answer DeviceState:On with respondType 1, in the listener's respond|type form.
        assertEquals("DeviceState:On|1", answers.poll(5, TimeUnit.SECONDS))
    }

    @Test
    fun codeFileLoadsItsRangeThenItsPointsAndAMissingFileAnswersNothing() {
        val binder = bindWifiService()
        val code = File(app.cacheDir, "code.txt")
        // Five range lines, then three points; the first point's s is 0 like a range line's.
        code.writeText("0.00|0.00|0\n40.00|0.00|0\n40.00|30.00|0\n0.00|30.00|0\n40.00|30.00|0\n" +
                "1.50|2.00|0\n3.25|2.00|255\n3.25|4.00|16639\n")

        binder.toWifiDataStreamInit(code.path, 1, 100, 1000, 1)

        // The whole file is loaded before this image answer is sent, so the fields read below are
        // complete.
        assertEquals("ImageToCodeListOk", answers.poll(5, TimeUnit.SECONDS))
        val range = getField<ArrayList<Point>>(binder, "codeRangeList")
        // All five range lines are kept in file order, and the repeated (40, 30) stays in the
        // list.
        assertEquals(listOf(Point(0.0, 0.0), Point(40.0, 0.0), Point(40.0, 30.0), Point(0.0, 30.0), Point(40.0, 30.0)), range)
        // Only the three lines after the range count as points.
        assertEquals(3, getField<Int>(binder, "codeStreamListSize"))
        val points = getField<ArrayList<ImageToCodeItem>>(binder, "codeStreamItemList")
        assertEquals(listOf(1.5f, 3.25f, 3.25f), points.map { it.x })
        // s is a Short; 16639 fits and is kept as it stands.
        assertEquals(listOf<Short>(0, 255, 16639), points.map { it.s })

        binder.toWifiDataStreamInit(File(app.cacheDir, "none.txt").path, 1, 100, 1000, 1)
        // For a missing file no answer arrives within a second.
        assertNull(answers.poll(1, TimeUnit.SECONDS))
    }

    @Test
    fun connectWithNoEngraverAnswersDeviceStateOff() {
        bindWifiService().wifiServerDeviceConnect(true)

        assertEquals("DeviceState:Off|1", answers.poll(10, TimeUnit.SECONDS))
        // Waits for every UdpBindThread to end, so no thread outlives this test into the next one.
        waitUntil { Thread.getAllStackTraces().keys.none { it is WifiAidlBinder.UdpBindThread } }
    }

    @Test
    fun anEngraverThatFallsSilentIsReportedOff() {
        connectEngraver(bindWifiService())

        // After the single reply no more datagrams come, and the binder reports the engraver off
        // within ten seconds.
        assertEquals("DeviceState:Off|1", answers.poll(10, TimeUnit.SECONDS))
    }

    @Test
    fun disconnectSendsTheStopToTheEngraver() {
        val binder = bindWifiService()
        connectEngraver(binder)

        // use closes the engraver's port even when the wait below throws.
        engraverPort().use { engraver ->
            binder.wifiServerDeviceConnect(false)
            // Skips whatever the binder sends first and stops at the stop line.
            while (engraver.next() != "VigoWorksStop\n") continue
        }
        assertEquals("DeviceState:Off|1", answers.poll(5, TimeUnit.SECONDS))
    }
}
