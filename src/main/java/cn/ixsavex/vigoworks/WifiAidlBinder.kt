/*
 * Connects an AIDL service to a device over UDP on one fixed port. A bind thread receives
 * datagrams and announces itself. It collects pairing requests until a device confirms. After that
 * it records the device's IP, starts a once-a-second heartbeat, and passes each later datagram
 * through msgProcessReceiveHandle to the status, upload and control parsers. Outgoing text goes
 * through dataSendFinal or wifiServiceDataSend, and text starting with ">" is encrypted by
 * CipherMessage; real-time commands go out as single raw bytes. Streamed data is cut into numbered
 * packets, kept in a resend list, and held back until the device's acknowledged count, parsed from
 * "UBuf" status fields, is within five packets. Volatile flags are shared between the receive
 * thread, helper threads and binder calls; registerListener must come before any callback, and
 * wifiServerDeviceConnect(true) before any traffic.
 */
package cn.ixsavex.vigoworks

import android.util.Log
import java.io.File
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.text.DecimalFormat
import java.util.concurrent.Executors
import kotlin.concurrent.thread
import org.opencv.core.Point

/**
 * Implements the generated Stub, so callers reach this class only through the overridden methods.
 * Sending is handed to new threads or the single-thread executor, and the binder calls return
 * without waiting for the network.
 */
class WifiAidlBinder : WifiServiceAidlInterface.Stub() {

    /**
     * Every callback below dereferences this with !!, so any event reaching the listener before
     * registerListener throws NullPointerException.
     */
    private var wifiListener: WifiServiceCallbackListener? = null
    private val imageProcessClass: ImageProcessClass = ImageProcessClass()
    /**
     * Used both as the local bind port and as the destination port on the device.
     */
    private var portUdpRemoteEsp32: Int = 33696
    /**
     * Becomes true only when a device confirms pairing. It gates dataSendFinal and the heartbeat
     * loop, and it decides whether an incoming datagram is parsed as device data or as pairing
     * traffic.
     */
    @Volatile private var beaconUdpOn = false
    /**
     * Set once the local socket is bound; wifiServiceDataSend drops every message while it is
     * false.
     */
    @Volatile private var beaconUdpBindOn = false
    /**
     * Keeps UdpBroadcastThread looping. The receive thread clears it on the first ">" datagram so
     * that the broadcaster's give-up path does not tear the connection down.
     */
    @Volatile private var beaconUdpBroadcast = false
    /**
     * Held so that wifiServerDeviceConnect can close the socket from another thread, which makes
     * the blocking receive throw and ends UdpBindThread.
     */
    @Volatile private var beaconUdpBindSocket: DatagramSocket? = null
    // one thread sends the messages in the order they are given
    private val udpSendExecutor = Executors.newSingleThreadExecutor()
    /**
     * Set by stop commands and by timeouts in the wait loops; send and wait loops test it to bail
     * out, and dataStreamReset clears it.
     */
    @Volatile private var mainControlAbort = false
    /**
     * While true, dataStreamWaitToSend enters dataStreamPrintPauseLoop, which polls until a resume
     * or an abort.
     */
    @Volatile private var mainControlPause = false
    /**
     * When true, msgProcessReceiveHandle ignores every incoming datagram.
     */
    @Volatile private var mainControlShutdown = false

    private val MAIN_CONTROL_WORKING_TYPE_NONE: Int = 0
    private val MAIN_CONTROL_WORKING_TYPE_UPLOAD: Int = 1
    private val MAIN_CONTROL_WORKING_TYPE_PRINT: Int = 2
    private val MAIN_CONTROL_WORKING_TYPE_RANGE: Int = 3
    private val MAIN_CONTROL_WORKING_TYPE_MONITOR: Int = 4
    /**
     * Selects the polling interval, the progress reporting and the finish handling in the stream
     * loops; msgProcessUpdateStatus can switch it to MONITOR, and loops that see NONE treat that
     * as an abort.
     */
    private var mainControlWorkingType = MAIN_CONTROL_WORKING_TYPE_NONE
    /**
     * Counts datagrams received after pairing. The heartbeat thread checks it every two cycles and
     * disconnects if it is still zero.
     */
    private var deviceHeartbeatCheckCount = 0
    /**
     * Sender of the most recent datagram; it is copied into ipUdpRemoteEsp32 at the moment pairing
     * completes.
     */
    private var ipUdpRemoteTemp = ""
    /**
     * Destination for sends after pairing; wifiServerDeviceConnect empties it on every connect or
     * disconnect.
     */
    private var ipUdpRemoteEsp32 = ""
    private val IMAGE_TYPE_LINE_CONTOURS = 0
    private val IMAGE_TYPE_LINE_BINARY = 1
    private val IMAGE_TYPE_LINE_GRAY = 2
    private val IMAGE_TYPE_POINT_BINARY = 3
    private val IMAGE_TYPE_POINT_GRAY = 4
    private var nImageTypeSelect: Int = IMAGE_TYPE_LINE_CONTOURS

    /**
     * These three arrays are parallel: index i holds one device's name, IP and state from its
     * pairing request. They are cleared on each bind and again when a device pairs.
     */
    private var mainStartDeviceNameArray = arrayOf<String>()
    private var mainStartDeviceIpArray = arrayOf<String>()
    private var mainStartDeviceStateArray = arrayOf<String>()

    /**
     * Sent as one raw, unencrypted byte by dataSendRealTimeCmd; toByte keeps the low eight bits,
     * so the device sees these unsigned values.
     */
    private val MAIN_CMD_RT_RESET: Int = 135
    private val MAIN_CMD_RT_REPORT: Int = 136
    private val MAIN_CMD_RT_PRINT_PAUSE: Int = 137
    private val MAIN_CMD_RT_PRINT_RESUME: Int = 138
    private val MAIN_CMD_RT_PRINT_STOP: Int = 139
    private val MAIN_CMD_RT_UPLOAD_END: Int = 140

    private val cipherMessage = CipherMessage()
    private var dataInLastSystemState = ""
    /**
     * Filled from the "UBuf" status field: the count of packets the device has accepted, kept one
     * below the reported value.
     */
    private var dataInPackageOkCount = 0
    private var dataInCmdOkCount = 0
    private var dataInCmdErrorCount = 0
    private var dataInUploadCharOkCount = 0
    private var dataInUploadReady = false
    private var dataInWaitForIdleOk = false
    /**
     * Positions hold x, y, z; when a status reports only one of WPos or MPos, the other is derived
     * through dataInWcoDifference.
     */
    private var dataInWPos = arrayOf(0.0,0.0,0.0)
    private var dataInMPos = arrayOf(0.0,0.0,0.0)
    private var dataInWcoDifference = arrayOf(0.0,0.0,0.0)
    /**
     * Packets actually sent in the current stream; compared with dataInPackageOkCount to decide
     * when sending may continue and when it has finished.
     */
    private var dataOutPackageSendCount = 0
    private var dataOutUploadCharSendCount = 0
    private var dataOutUploadLoopComplete = false
    /**
     * Accumulates lines until a packet is full. After each successful send it restarts as the
     * header "<n>" carrying the next packet number.
     */
    private var dataOutPackageToSend = ""
    /**
     * Five slots copied from the first five "UBuf" values and read by dataStreamResendPackage with
     * !!. They start as null, so dataStreamReset or a status message must fill them before a
     * resend check runs.
     */
    private var dataOutPackageSendGroup = arrayOfNulls<Int>(5)
    /**
     * Copies of sent packets, oldest first, each starting "<n>"; dataStreamResendPackage looks up
     * packets here by number.
     */
    private var dataOutPackageResendList = arrayListOf<String>()
    /**
     * Highest percentage already reported, so the progress bar only moves forward.
     */
    private var dataStreamProgressBarValue = 0
    lateinit var codeSrcFilePath: String
    private var codeStreamItemList  = ArrayList<ImageToCodeItem>()
    private var codeStreamListSize  = 0
    private var codeStreamOkReceiveCount = 0
    private var codeReceiveCount  = 0
    /**
     * Holds the first five valid rows of the code file; a range run requires exactly five.
     */
    private var codeRangeList = ArrayList<Point>()

    private var listOfCodeStreamInBuf = ArrayList<Int>()
    private var codeStreamBufVoidAvailable = 1472
    private var codeStreamSpeed  = 100
    private var codeStreamMaxSpindle  = 10
    private var codeStreamPointTime  = 1
    /**
     * Time of the last unthrottled dataStreamUpdateRealTimeState call, used to limit how often it
     * runs.
     */
    private var mainControlStateUpdateTime = 0L

    override fun registerListener(listener: WifiServiceCallbackListener) {
        this.wifiListener = listener
    }

    /**
     * A "Start|name" request picks a device IP from the pairing lists by name; for example,
     * "Start|X" with X at index 1 is sent to mainStartDeviceIpArray[1]. Any other text is queued
     * for the paired device. The single-thread executor keeps those sends in call order.
     */
    override fun wifiServiceDataSend(data: String) {
        var sendData = data
        if (sendData.startsWith("Start")) {
            val dataTemp = sendData.split("|")
            // A Start without a device name is ignored.
            if (dataTemp.size < 2) return
            var ipTarget = ""
            for (i in mainStartDeviceNameArray.indices) {
                if (mainStartDeviceNameArray[i] == dataTemp[1]) {
                    ipTarget = mainStartDeviceIpArray[i]
                    break
                }
            }
            // UdpWaitForConnectThread starts before the pairing message goes out. If beaconUdpOn
            // is still false two seconds later, the connection is reset. An unknown name leaves
            // ipTarget empty, and nothing is sent.
            if (ipTarget.isNotEmpty() && beaconUdpBindOn) {
                UdpWaitForConnectThread().start()
                sendData = cipherMessage.encryptMsgCode("", 1)
                UdpSendThread(sendData, ipTarget).start()
            }
            return
        }

        if (beaconUdpBindOn) {
            if (sendData.startsWith(">")) {
                // Encrypted text gets its newline after encryption. Plain text gets one only if it
                // does not already end in one.
                sendData = "${cipherMessage.encryptMsgCode(sendData, 1)}\n"
            } else if (!sendData.endsWith("\n")) {
                sendData += "\n"
            }
            udpSendExecutor.execute(UdpSendThread(sendData, ipUdpRemoteEsp32))
        }
    }

    /**
     * Resets all connection state on both paths. A start then launches a fresh bind thread, and a
     * stop reports the device as off. The heartbeat, wait-for-connect, broadcast and bind threads
     * also call this with false, and closing the socket ends the old bind thread's blocking
     * receive.
     */
    override fun wifiServerDeviceConnect(isStart: Boolean) {
        // the stop goes out while the bind flag and the remote IP still hold
        if (!isStart) wifiServiceDataSend("VigoWorksStop")
        beaconUdpBindSocket?.close()
        beaconUdpBindOn = false
        beaconUdpBroadcast = false
        beaconUdpOn = false
        ipUdpRemoteEsp32 = ""
        ipUdpRemoteTemp = ""
        if (isStart) {
            UdpBindThread().start()
        } else {
            // Reached on every stop, including timeouts, so the listener must be registered by
            // then.
            wifiListener!!.onWifiToMainRespond("DeviceState:Off", 1)
            Log.i(
                "WifiService",
                "VigoWorksStop---------------  DeviceState:Off --"
            )
        }
    }

    override fun wifiServiceMsgFromImage(msg: String) {

        // Each command runs on its own thread so the binder call returns at once. The flag is set
        // before the byte is sent so that loops on other threads see it first. Unrecognised
        // messages do nothing.
        thread {

            when (msg) {
                "PrintPause" -> {
                    mainControlPause = true
                    dataSendRealTimeCmd(MAIN_CMD_RT_PRINT_PAUSE)
                }
                "PrintResume" -> {
                    mainControlPause = false
                    dataSendRealTimeCmd(MAIN_CMD_RT_PRINT_RESUME)
                }
                "PrintStop" -> {
                    mainControlAbort = true
                    dataSendRealTimeCmd(MAIN_CMD_RT_PRINT_STOP)
                }
                "RangeStop" -> {
                    mainControlAbort = true
                    dataSendRealTimeCmd(MAIN_CMD_RT_PRINT_STOP)
                }
            }
        }
    }

    /**
     * Stores the stream parameters, then parses the file off the calling thread. The listener
     * hears "ImageToCodeListOk" only when at least one point row follows the five range rows.
     */
    override fun toWifiDataStreamInit(path: String, type: Int , speed: Int , spindle: Int, pTime: Int ) {
        codeSrcFilePath = path
        nImageTypeSelect = type
        codeStreamSpeed = speed
        codeStreamMaxSpindle = spindle
        codeStreamPointTime = pTime
        thread {
            if (codeFileReadToList(codeSrcFilePath)) {
                wifiListener!!.onWifiToImageRespond("ImageToCodeListOk")
            }
        }
    }

    override fun toWifiDataStreamRangeStart(speed: Int, spindle: Int) {

        // A range run starts only when exactly five range points are loaded; otherwise the call
        // returns silently.
        if (codeRangeList.size == 5) {
            thread {
                Log.i("WifiService", "toWifiDataStreamRangeStart------dataStreamPrintRangeLoop-->${codeRangeList.size}")
                dataStreamPrintRangeLoop(speed, spindle)
            }
        }

    }

    override fun toWifiDataStreamPrintStart(
        speed: Int,
        spindle: Int,
        pointTime: Int,
        lineFixX: Double,
        lineFixY: Double
    ) {
        thread {
            // Print runs on its own thread, with the working type PRINT and the fixed range
            // arguments 1000 and 0.
            dataStreamPrintMainLoop(MAIN_CONTROL_WORKING_TYPE_PRINT,1000,0,speed,spindle,pointTime,lineFixX,lineFixY)
        }
    }

    /**
     * Returns false before pairing or on an IOException, and true once the datagram is handed to
     * the socket. Each call opens and closes its own socket.
     */
    private fun dataSendFinal(outline: String): Boolean {

        if (!beaconUdpOn) return false
        try {
            var msg = outline
            if (msg.startsWith(">")) {
                msg = cipherMessage.encryptMsgCode(msg,1)
            }
            if (!msg.endsWith("\n")) {
                msg += "\n"
            }
            DatagramSocket().use { socket ->
                socket.send(
                    DatagramPacket(
                        msg.toByteArray(Charsets.UTF_8),
                        msg.length,
                        InetAddress.getByName(ipUdpRemoteEsp32),
                        portUdpRemoteEsp32
                    )
                )
            }
            return true

        } catch (e: IOException) {
            e.printStackTrace()
        }
        return false
    }

    /**
     * Unlike dataSendFinal, this does not check beaconUdpOn, and any exception is printed and
     * swallowed.
     */
    private fun dataSendRealTimeCmd(cmdValue: Int) {
        try {
            val socket = DatagramSocket()
            val dataCmd = byteArrayOf(cmdValue.toByte())
            socket.use { it.send(DatagramPacket(dataCmd,dataCmd.size,InetAddress.getByName(ipUdpRemoteEsp32),portUdpRemoteEsp32)) }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Clears the abort and pause flags, the counters and the packet state for a new run.
     * Afterwards every group slot is 0 rather than null. The working type and the code lists are
     * left unchanged.
     */
    private fun dataStreamReset() {

        mainControlAbort = false
        mainControlPause = false
        dataStreamProgressBarValue = 0
        dataInPackageOkCount = 0
        dataInCmdOkCount = 0
        dataInCmdErrorCount = 0
        dataInUploadCharOkCount = 0
        dataInWaitForIdleOk = false
        dataOutPackageSendCount = 0
        dataOutUploadCharSendCount = 0
        dataOutPackageToSend = ""
        dataOutPackageResendList.clear()

        for (i in dataOutPackageSendGroup.indices) {
            dataOutPackageSendGroup[i] = 0
        }

    }

    /**
     * Does nothing if less than mSec ms have passed since its last run. In PRINT mode the progress
     * is (ok + error − 2) / list size; for example, 52 OK, 0 errors and 200 items give 50/200 =
     * 25%. The resend check runs after every unthrottled call, whatever the working type.
     */
    private fun dataStreamUpdateRealTimeState(mSec: Int) {
        val currTime = System.currentTimeMillis()
        if (currTime - mainControlStateUpdateTime < mSec) return
        mainControlStateUpdateTime = currTime

        when (mainControlWorkingType) {
            MAIN_CONTROL_WORKING_TYPE_PRINT -> {
                dataSendRealTimeCmd(MAIN_CMD_RT_REPORT)
                var cmdFinish = dataInCmdOkCount + dataInCmdErrorCount - 2
                val percent = (100.0 * cmdFinish / codeStreamListSize).toInt()
                Log.i("WifiService", "dataStreamUpdateRealTimeState------->$cmdFinish-$codeStreamListSize--${codeStreamItemList.size}--$percent--$dataStreamProgressBarValue")
                if (percent > dataStreamProgressBarValue) {
                    dataStreamProgressBarValue = percent
                    wifiListener!!.onWifiToImageProgressBarSet(dataStreamProgressBarValue)
                }
            }
            MAIN_CONTROL_WORKING_TYPE_RANGE -> {
                dataSendRealTimeCmd(MAIN_CMD_RT_REPORT)
            }
        }
        dataStreamResendPackage()
    }

    /**
     * gMin and gMax are the first slots holding the smallest and the largest value, and i0 is the
     * slot after gMin, wrapping 4 to 0. A resend fires when the spread exceeds 5, when the device
     * has acknowledged up to max − 1 but more than ok + 1 packets are out, or when the min slot
     * trails the next slot by more than one.
     */
    private fun dataStreamResendPackage() {
        // find minimum and maximum send package count in group
        var gMin = 0
        var gMax = 0
        for (i in 0..4) if (dataOutPackageSendGroup[i]!! < dataOutPackageSendGroup[gMin]!!) gMin = i
        var i0 = gMin + 1
        if (i0 >= 5) i0 -= 5
        for (i in 0..4) if (dataOutPackageSendGroup[i]!! > dataOutPackageSendGroup[gMax]!!) gMax = i
        val abMax = (dataOutPackageSendGroup[gMax]!! - dataOutPackageSendGroup[gMin]!!) > 5
        val toResend: Boolean =
            abMax || ((dataInPackageOkCount >= (dataOutPackageSendGroup[gMax]!! - 1)
                    && (dataOutPackageSendCount > dataInPackageOkCount + 1))
                    || dataOutPackageSendGroup[gMin]!! < dataOutPackageSendGroup[i0]!! - 1)

        if (toResend) {
            // The lost packet is taken to be min + 5, or gMin + 1 while that slot is still 0. For
            // example, group [3,4,5,6,7] with ok 6 and 9 sent gives 6 ≥ 6 and 9 > 7, so packet 8
            // is resent.
            var cmdPackageCount: Int? =
                if (dataOutPackageSendGroup[gMin] != null) dataOutPackageSendGroup[gMin]!! + 5 else null
            if (dataOutPackageSendGroup[gMin] == 0) cmdPackageCount = gMin + 1

            var strInfo: String
            var indexL: Int
            var packageNumber: Int
            for (i in dataOutPackageResendList.indices) {
                strInfo = dataOutPackageResendList[i]
                indexL = strInfo.indexOf(">")
                // The number is the text between the leading "<" and the first ">", so "<8>..."
                // yields 8. Only the first match is resent per call.
                packageNumber = strInfo.substring(1, indexL).toInt()
                if (cmdPackageCount != null && packageNumber == cmdPackageCount) {
                    dataSendFinal(dataOutPackageResendList[i])
                    return
                }
            }
        }
    }

    /**
     * Returns at once unless paused in PRINT mode. It then sends a report every 100 ms. After more
     * than 36000 polls, at least an hour, it gives up and turns the pause into an abort.
     */
    private fun dataStreamPrintPauseLoop() {
        var counter = 0
        if (mainControlPause && mainControlWorkingType == MAIN_CONTROL_WORKING_TYPE_PRINT) {
            do {
                Thread.sleep(100)
                dataSendRealTimeCmd(MAIN_CMD_RT_REPORT)
                counter++
                if (counter > 3600 * 10) {
                    mainControlAbort = true
                    mainControlPause = false
                    return
                }
                if (mainControlAbort) {
                    mainControlPause = false
                    return
                }
            } while (mainControlPause)
        }
    }

    /**
     * Polls every 200 ms until the device has acknowledged every sent packet. An upload then also
     * sends UPLOAD_END. More than 30000 polls (at least 100 minutes), or a switch to NONE, sets
     * the abort flag.
     */
    private fun dataStreamWaitToFinishSend() {
        var counter = 0
        do {
            Thread.sleep(200)
            if (mainControlWorkingType == MAIN_CONTROL_WORKING_TYPE_PRINT) {
                if (dataInPackageOkCount == dataOutPackageSendCount) {
                    dataOutPackageResendList.clear()
                    return
                }
            } else if (mainControlWorkingType == MAIN_CONTROL_WORKING_TYPE_UPLOAD) {
                if (dataInPackageOkCount == dataOutPackageSendCount) {
                    dataOutPackageResendList.clear()
                    dataSendRealTimeCmd(MAIN_CMD_RT_UPLOAD_END)
                    return
                }
            }
            dataStreamUpdateRealTimeState(250)
            counter++
            if (counter > 30000 || mainControlWorkingType == MAIN_CONTROL_WORKING_TYPE_NONE) {
                mainControlAbort = true
                return
            }
            // This check comes after the first sleep and state update, so even with an empty
            // resend list the method waits at least 200 ms.
            if (dataOutPackageResendList.size <= 0 || mainControlAbort) return
        } while (true)

    }

    /**
     * Waits for the control handler to set dataInWaitForIdleOk. It stops after more than 18000
     * polls of at least 100 ms each (30 minutes or more), or once the working type falls to NONE
     * (0).
     */
    private fun dataStreamPrintWaitForIdle() {
        Thread.sleep(50)
        var counter = 0
        do {
            dataStreamUpdateRealTimeState(100)
            counter++
            Thread.sleep(100)
        } while (!dataInWaitForIdleOk && counter <= 18000 && mainControlWorkingType > 0)
    }

    /**
     * Releases the caller once fewer than five packets are unacknowledged: with ok 10, package 14
     * passes (14 < 15) but 15 waits. Each release drops the oldest resend entry. Upload polls
     * every 50 ms and other modes every 250 ms.
     */
    @Throws(Exception::class)
    private fun dataStreamWaitToSend(currPackage: Int) {
        var counter = 0
        do {
            if (mainControlPause) {
                dataStreamPrintPauseLoop()
            }
            if (currPackage < dataInPackageOkCount + 5) {
                if (dataOutPackageResendList.size > 0)
                    dataOutPackageResendList.removeAt(0)
                return
            }

            if (mainControlWorkingType == MAIN_CONTROL_WORKING_TYPE_UPLOAD) {
                dataStreamUpdateRealTimeState(50)
                Thread.sleep(50)
            } else {
                dataStreamUpdateRealTimeState(250)
                Thread.sleep(250)
            }
            counter++
            if (counter > 30000 || mainControlWorkingType == MAIN_CONTROL_WORKING_TYPE_NONE) {
                mainControlAbort = true
                return
            }
        } while (!mainControlAbort)
    }

    /**
     * Lines are buffered until the buffer reaches 1408 characters, or until currLine is −1, which
     * flushes. For example, a 1400-character buffer plus a 20-character line makes 1420 and is
     * sent. Returns false on abort or on a failed send, and true when the line was only buffered
     * or the packet went out.
     */
    private fun dataStreamSendControl(line: String, currLine: Int): Boolean {
        if (mainControlAbort) {
            return false
        }

        var sentOut = false
        dataOutPackageToSend += line
        if (dataOutPackageToSend.length < 1408 && currLine != -1) {
            return true
        }

        // The first five packets are only spaced by 100 ms; after that each send waits for the
        // acknowledgement window.
        if (dataOutPackageSendCount >= 5) {
            dataStreamWaitToSend(dataOutPackageSendCount)
        } else {
            Thread.sleep(100)
        }

        // The packet joins the resend list before sending, so it can be found by number even if
        // the datagram is lost.
        dataOutPackageResendList.add(dataOutPackageToSend)
        if (dataSendFinal(dataOutPackageToSend)) {
            if (mainControlWorkingType == MAIN_CONTROL_WORKING_TYPE_UPLOAD) {
                // Upload progress counts only the payload after the "<n>" header.
                dataOutUploadCharSendCount += (dataOutPackageToSend.length - dataOutPackageToSend.indexOf(">") - 1)
            }
            dataOutPackageSendCount++
            dataOutPackageToSend = "<" + (dataOutPackageSendCount + 1).toString() + ">"
            sentOut = true
        }
        return sentOut
    }

    /**
     * Sends one message holding the speed, the spindle and the first four range points (the fifth
     * is not included). It then waits for an abort, a change of mode, or more than 3000 polls of
     * at least 250 ms. At the end it resets, completes the bar and reports "RangeStopOk".
     */
    private fun dataStreamPrintRangeLoop(rangeSpeed: Int, rangeSpindle: Int) {
        dataStreamReset()
        Log.i("WifiService", "dataStreamPrintRangeLoop-->${codeRangeList.size}")
        if (codeRangeList.size < 5) return
        mainControlWorkingType = MAIN_CONTROL_WORKING_TYPE_RANGE

        wifiListener!!.onWifiToImageProgressBarSet(0)
        var dataFinal = ""
        var rangeIndex = 0
        var x: String?
        var y: String?
        val df = DecimalFormat(".00")
        dataFinal += "" + rangeSpeed + "" + rangeSpindle + ")\n"
        do {
            x = df.format(codeRangeList[rangeIndex].x)
            y = df.format(codeRangeList[rangeIndex].y)
            dataFinal += "("
            when (rangeIndex) {
                0 -> dataFinal += ""
                1 -> dataFinal += ""
                2 -> dataFinal += ""
                3 -> dataFinal += ""
            }
            dataFinal += "" + x + "" + y + ")\n"
            rangeIndex++
        } while (rangeIndex < 4)

        dataSendFinal(dataFinal)
        Log.i("WifiService", "rangedata-->$dataFinal")
        var counter = 0
        while (!mainControlAbort) {
            dataStreamUpdateRealTimeState(250)
            Thread.sleep(250)
            counter++
            if (counter > 3000 || mainControlWorkingType != MAIN_CONTROL_WORKING_TYPE_RANGE) {
                mainControlAbort = true
                break
            }
            if (mainControlAbort) break

        }
        dataStreamPrintWaitForIdle()
        // The final reset also clears the abort flag that ended the wait, ready for the next run.
        dataStreamReset()
        wifiListener!!.onWifiToImageProgressBarSet(100)

        mainControlWorkingType = MAIN_CONTROL_WORKING_TYPE_NONE
        wifiListener!!.onWifiToImageRespond("RangeStopOk")
    }

    /**
     * The command is the text between the first ':' and the first ']'; "[X:ABC]" yields "ABC". A
     * message without ':' keeps its leading "[", and one with no ']' or with ':' after ']' is
     * ignored. The command is compared with strings from cipherMessage, and the first equal branch
     * wins.
     */
    private fun msgProcessUpload(msg: String) {
        var index = msg.indexOf(':')
        val indexEnd = msg.indexOf(']')
        if (indexEnd < 0 || index >= indexEnd) return
        val msgCommand = msg.substring(index + 1, indexEnd)
        when (msgCommand) {
            cipherMessage.decodeToReadableMsg(ubyteArrayOf(),0) -> {
                dataInUploadReady = true
            }
            cipherMessage.decodeToReadableMsg(ubyteArrayOf(),0) -> {
                mainControlWorkingType = MAIN_CONTROL_WORKING_TYPE_NONE
            }
            cipherMessage.decodeToReadableMsg(ubyteArrayOf(),0) -> {
                // While an abort is pending, the flag is cleared and the bare reply is sent.
                // Otherwise the reply carries the count of upload characters sent so far.
                if (mainControlAbort) {
                    mainControlAbort = false
                    dataSendFinal(cipherMessage.decodeToReadableMsg(ubyteArrayOf(),0))
                } else {
                    dataSendFinal("${cipherMessage.decodeToReadableMsg(ubyteArrayOf(),0)}$dataOutUploadCharSendCount")
                }
            }
            cipherMessage.decodeToReadableMsg(ubyteArrayOf(),0) -> {

            }
            cipherMessage.decodeToReadableMsg(ubyteArrayOf(),0) -> {
            }
            cipherMessage.decodeToReadableMsg(ubyteArrayOf(),0) -> {
            }
        }
    }

    /**
     * Uses the same command extraction as msgProcessUpload. The branches either set the idle flag
     * that dataStreamPrintWaitForIdle waits on, pass a start, pause or resume confirmation to the
     * listener, or end MONITOR mode with a full progress bar.
     */
    private fun msgProcessControlHandle(msg: String) {
        var index = msg.indexOf(':')
        val indexEnd = msg.indexOf(']')
        if (indexEnd < 0 || index >= indexEnd) return
        val msgCommand = msg.substring(index + 1, indexEnd)

        when (msgCommand) {
            cipherMessage.decodeToReadableMsg(ubyteArrayOf(),0) -> {
                dataInWaitForIdleOk = true
            }
            cipherMessage.decodeToReadableMsg(ubyteArrayOf(),0) -> {
                dataInWaitForIdleOk = true
            }
            cipherMessage.decodeToReadableMsg(ubyteArrayOf(),0) -> {
                dataInWaitForIdleOk = true
            }
            cipherMessage.decodeToReadableMsg(ubyteArrayOf(),0) -> {
                wifiListener!!.onWifiToImageRespond("PrintStartOk")
            }
            cipherMessage.decodeToReadableMsg(ubyteArrayOf(),0) -> {
                wifiListener!!.onWifiToImageRespond("PrintPauseOk")
            }
            cipherMessage.decodeToReadableMsg(ubyteArrayOf(),0) -> {
                wifiListener!!.onWifiToImageRespond("PrintResumeOk")
            }
            cipherMessage.decodeToReadableMsg(ubyteArrayOf(),0),
            cipherMessage.decodeToReadableMsg(ubyteArrayOf(),0)->{
                if (mainControlWorkingType == MAIN_CONTROL_WORKING_TYPE_MONITOR) {
                    mainControlWorkingType = MAIN_CONTROL_WORKING_TYPE_NONE
                    wifiListener!!.onWifiToImageProgressBarSet(100)
                }
            }
        }
    }

    /**
     * The caller guarantees a leading '<' and a '>', so the text between them is split on '|', and
     * the first part is stored as the system state.
     */
    private fun msgProcessUpdateStatus(msg: String) {
        val indexEnd = msg.indexOf('>')
        val msgUpData = msg.substring(1, indexEnd)
        val dataParts = msgUpData.split("|")
        if (dataParts.isEmpty()) return
        dataInLastSystemState = dataParts[0]

        for (i in dataParts.indices) {
            if (dataParts[i].startsWith("UBuf")) {
                val subData = dataParts[i].drop(5)
                if (subData.isNotEmpty()) {
                    // "UBuf" must carry at least nine integers: "UBuf:3,4,5,6,7,8,50,2,900" fills
                    // the groups with 3–7 and sets ok to 7, cmd OK to 50, errors to 2 and upload
                    // characters to 900. Any value that is not an integer leaves fewer than nine,
                    // and the whole field is ignored.
                    val parameterData = subData.split(",").take(9).mapNotNull { it.toIntOrNull() }
                    if (parameterData.size >= 9) {
                        for (sg in 0..4) {
                            dataOutPackageSendGroup[sg] = parameterData[sg]
                        }
                        dataInPackageOkCount = parameterData[5] - 1
                        dataInCmdOkCount  = parameterData[6]
                        dataInCmdErrorCount  = parameterData[7]
                        dataInUploadCharOkCount  = parameterData[8]
                    }
                }
            } else if (dataParts[i].startsWith("")) {
                val subData = dataParts[i].drop(4)
                if (subData.isNotEmpty()) {
                    val value = subData.toDoubleOrNull()
                    if (value != null && value <= 200 && value > -60) {
                    }
                }
            } else if (dataParts[i].startsWith("")) {
                if (mainControlWorkingType != MAIN_CONTROL_WORKING_TYPE_MONITOR)
                    mainControlWorkingType = MAIN_CONTROL_WORKING_TYPE_MONITOR
                val subData = dataParts[i].drop(5)
                if (subData.isNotEmpty()) {
                    val value = subData.toDoubleOrNull()
                }
            } else if (dataParts[i].startsWith("MPos")) {
                val subData = dataParts[i].drop(5)
                if (subData.isNotEmpty()) {
                    val xyzArray = subData.split(",").take(3).mapNotNull { it.toDoubleOrNull() }
                    if (xyzArray.size >= 3) {
                        for (p in 0..2) {
                            dataInMPos[p] = xyzArray[p]
                        }
                    }
                }
            } else if (dataParts[i].startsWith("WPos")) {
                val subData = dataParts[i].drop(5)
                if (subData.isNotEmpty()) {
                    val xyzArray = subData.split(",").take(3).mapNotNull { it.toDoubleOrNull() }
                    if (xyzArray.size >= 3) {
                        for (p in 0..2) {
                            dataInWPos[p] = xyzArray[p]
                        }
                    }
                }
            } else if (dataParts[i].startsWith("")) {
                val subData = dataParts[i].drop(5)
                if (subData.isNotEmpty()) {
                    val xyzArray = subData.split(",").take(3).mapNotNull { it.toDoubleOrNull() }
                    if (xyzArray.size >= 3) {
                        for (p in 0..2) {
                            dataInWcoDifference[p] = xyzArray[p]
                        }
                    }
                }
            }
        }
        // A status carrying only one position derives the other, for example MPos x 10 with a
        // difference of 2 gives WPos x 8. When both or neither are present, nothing is derived.
        if (msgUpData.contains("MPos") && !msgUpData.contains("WPos")) {
            for (p in dataInMPos.indices) {
                dataInWPos[p] = dataInMPos[p] - dataInWcoDifference[p]
            }
        } else if (msgUpData.contains("WPos") && !msgUpData.contains("MPos")) {
            for (p in dataInWPos.indices) {
                dataInMPos[p] = dataInWPos[p] + dataInWcoDifference[p]
            }
        }
        // Only PRINT and RANGE forward the work position's x and y to the listener.
        if (mainControlWorkingType == MAIN_CONTROL_WORKING_TYPE_PRINT
            || mainControlWorkingType == MAIN_CONTROL_WORKING_TYPE_RANGE) {
            wifiListener!!.onWifiToImageStateUpdate("state",dataInWPos[0], dataInWPos[1], "")
        }

    }

    /**
     * Text starting with ">" is decrypted after its newlines are removed, and spaces are stripped
     * from all messages. Bracketed messages go to one handler and return. A "[" without "]" falls
     * through to the checks for "<" status and "$" settings.
     */
    private fun msgProcessReceiveHandle(msgReceived: String) {
        if (mainControlShutdown) return
        var data = if (msgReceived.startsWith(">")) {
            cipherMessage.decryptMsgCode(msgReceived.replace("\n", ""),1)
        } else {
            msgReceived
        }
        data = data.replace(" ", "")

        if (data.startsWith("[")) {
            if (data.contains("]")) {
                when {
                    data.contains("") -> {
                        msgProcessUpload(data)
                    }
                    data.contains("") -> {
                        msgProcessControlHandle(data)
                    }
                    data.contains("") -> {
                        imageProcessClass.msgProcessWifiSettings(data)
                    }
                }
                return
            }
        }

        if (data.startsWith("<") && data.contains(">")) {
            msgProcessUpdateStatus(data)
        } else if (data.startsWith("$")) {
            imageProcessClass.msgProcessUpdateSettings(data)
        }

    }

    /**
     * A missing file returns false and leaves the previous lists in place. Rows with fewer than
     * three '|' parts are skipped. A malformed number throws NumberFormatException on the caller's
     * background thread. The method returns true only if at least one point row was read.
     */
    private fun codeFileReadToList(codeSrcFilePath: String): Boolean{
        val file = File(codeSrcFilePath)
        if (!file.exists()) return false
        codeRangeList.clear()
        codeStreamItemList.clear()
        // The file is written by ImageProcessClass.imageSaveListFile: first the five range lines
        // "x|y|0", then one "x|y|s" line for each point.
        file.forEachLine { line ->
            val item = line.split("|")
            if (item.size < 3) return@forEachLine
            if (codeRangeList.size < 5) {
                codeRangeList.add(Point(item[0].toDouble(), item[1].toDouble()))
            } else {
                codeStreamItemList.add(ImageToCodeItem(item[0].toFloat(), item[1].toFloat(), item[2].toShort()))
            }
        }
        codeStreamListSize = codeStreamItemList.size
        return codeStreamListSize > 0
    }

    private fun dataStreamPrintMainLoop(
        workingType: Int,
        rangeSpeed: Int,
        rangeSpindle: Int,
        speed: Int,
        spindle: Int,
        pTime: Int,
        lineFixX: Double,
        lineFixY: Double
    ) {

    }

    /**
     * While paired, it sends an encrypted keep-alive each second. The cycle counter is incremented
     * inside the log message, so that line drives the check. On every second cycle, if no datagram
     * arrived since the last check, it disconnects and stops.
     */
    inner class DeviceOnlineCheckThread : Thread() {
        override fun run() {
            var cycle = 0
            try {
                while (beaconUdpOn) {
                    val msgToAlive = cipherMessage.encryptMsgCode("",1)
                    DatagramSocket().use { socket ->
                        socket.send(
                            DatagramPacket(
                                msgToAlive.toByteArray(Charsets.UTF_8),
                                msgToAlive.length,
                                InetAddress.getByName(ipUdpRemoteEsp32),
                                portUdpRemoteEsp32
                            )
                        )
                    }
                    Log.i(
                        "WifiService",
                        "DeviceOnlineCheckThread--------------------------------data----   >$msgToAlive--len-->${msgToAlive.length}-->${cycle++}-->${deviceHeartbeatCheckCount}--"
                    )
                    Thread.sleep(1000)
                    if (cycle % 2 == 0) {
                        if (deviceHeartbeatCheckCount > 0) {
                            deviceHeartbeatCheckCount = 0
                            cycle = 0
                        } else {
                            deviceHeartbeatCheckCount = 0
                            wifiServerDeviceConnect(false)
                            break
                        }
                    }
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Gives a Start request two seconds to complete pairing before resetting the connection.
     */
    inner class UdpWaitForConnectThread : Thread() {
        override fun run() {
            try {
                Thread.sleep(2000)
                if (!beaconUdpOn) {
                    wifiServerDeviceConnect(false)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Started as its own thread for Start requests. wifiServiceDataSend instead passes it to the
     * executor as a Runnable, so run() executes on the executor's single thread and this Thread is
     * never started.
     */
    inner class UdpSendThread(val data: String, private val ipUdp: String) :
        Thread() {
        override fun run() {
            try {
                DatagramSocket().use { socket ->
                    socket.send(
                        DatagramPacket(
                            data.toByteArray(Charsets.UTF_8),
                            data.length,
                            InetAddress.getByName(ipUdp),
                            portUdpRemoteEsp32
                        )
                    )
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    inner class UdpBindThread : Thread() {
        override fun run() {
            var socket: DatagramSocket? = null
            try {
                // An unbound socket is created first because reuseAddress must be set before
                // binding.
                socket = DatagramSocket(null)
                beaconUdpBindSocket = socket
                socket.reuseAddress = true
                socket.bind(InetSocketAddress(portUdpRemoteEsp32))
                mainStartDeviceNameArray = arrayOf()
                mainStartDeviceIpArray = arrayOf()
                mainStartDeviceStateArray = arrayOf()
                beaconUdpBindOn = true
                UdpBroadcastThread().start()

                val recvBuffer = ByteArray(1024)
                val pack = DatagramPacket(recvBuffer, recvBuffer.size)
                var dataReceived: String
                // The broadcaster is started before the first receive. The loop runs until the
                // socket is closed or fails.
                receive@ while (true) {
                    socket.receive(pack)
                    if (pack.length == 0) {
                        Log.e("WifiService", "无法接收UDP数据或者接收到的UDP数据为空")
                        continue
                    }

                    val data = String(pack.data, 0, pack.length, Charsets.UTF_8)
                    dataReceived = data
                    ipUdpRemoteTemp =
                        pack.address.toString().replace("/", "")
                    // receive shrinks the packet length to the last datagram's size; without this
                    // reset, later datagrams would be truncated.
                    pack.length = 1024

                    // Once paired, each datagram counts as a heartbeat and is parsed. Before
                    // pairing, only ">" messages are considered.
                    if (beaconUdpOn) {
                        deviceHeartbeatCheckCount++
                        msgProcessReceiveHandle(dataReceived)
                        continue
                    }

                    if (!beaconUdpOn && dataReceived.startsWith(">")) {
                        beaconUdpBroadcast = false
                        val msg = cipherMessage.decryptMsgCode(dataReceived.replace("\n", ""),1)
                        if (msg.contains("STA:PairCodeRequest")) {
                            // "[STA:PairCodeRequest|name|state]" becomes ["STA:PairCodeRequest",
                            // "name", "state"]. A name already listed is skipped, so each device
                            // is reported to the listener once.
                            val msgList = msg.replace("[", "").replace("]", "").split("|")
                            if (msgList.size < 3) continue
                            for (name in mainStartDeviceNameArray) {
                                if (name == msgList[1]) {
                                    continue@receive
                                }
                            }
                            mainStartDeviceNameArray += msgList[1]
                            mainStartDeviceStateArray += msgList[2]
                            mainStartDeviceIpArray += pack.address.toString()
                                .replace("/", "")
                            wifiListener!!.onWifiToMainRespond(msg, 1)
                            Log.i(
                                "WifiService",
                                "onWifiDataReceived-   >" + msgList[1] + "--" + msgList[2] + "->" + pack.address.toString()
                                    .replace("/", "")
                            )
                        } else if (msg.contains("STA:WrongPairCode")) {
                        } else if (msg.contains("")) {
                            // This branch completes pairing: the latest sender becomes the
                            // destination, the candidate lists are cleared, the listener hears
                            // that the device is on, and the heartbeat starts.
                            beaconUdpOn = true
                            ipUdpRemoteEsp32 = ipUdpRemoteTemp
                            mainStartDeviceNameArray = arrayOf()
                            mainStartDeviceIpArray = arrayOf()
                            mainStartDeviceStateArray = arrayOf()
                            wifiListener!!.onWifiToMainRespond("DeviceState:On", 1)
                            DeviceOnlineCheckThread().start()
                        }
                    }
                }

            } catch (e: IOException) {
                e.printStackTrace()
                // a socket closed by wifiServerDeviceConnect has ended the connection already
                if (socket?.isClosed == false) wifiServerDeviceConnect(false)
            } finally {
                // Runs after either exit path, so the bound port is released even when the loop
                // ends on an exception.
                socket?.close()
            }
        }
    }

    /**
     * Sends the announcement at most three times, 500 ms apart; after the third send the count is
     * 3 and the loop stops. If no ">" reply has cleared the flag by then, it gives up and resets
     * the connection. If wifiServerDeviceConnect cleared the flag first, it exits without
     * resetting again.
     */
    inner class UdpBroadcastThread : Thread() {
        override fun run() {
            try {
                val socket = DatagramSocket()
                beaconUdpBroadcast = true
                var count = 0
                var dataTemp: String
                while (beaconUdpBroadcast) {
                    dataTemp = "VigoWorksStart"
                    socket.send(
                        DatagramPacket(
                            dataTemp.toByteArray(Charsets.UTF_8),
                            dataTemp.length,
                            InetAddress.getByName(""),
                            portUdpRemoteEsp32
                        )
                    )
                    Log.i(
                        "WifiService",
                        "beaconUdpBroadcast**************************************************" +
                                "-data-ip-port-->" + dataTemp + "---->" + portUdpRemoteEsp32
                    )
                    Thread.sleep(500)
                    count++
                    if (count > 2) {
                        break
                    }
                }
                socket.close()
                if (beaconUdpBroadcast) {
                    beaconUdpBroadcast = false
                    wifiServerDeviceConnect(false)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

}
