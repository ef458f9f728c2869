package cn.ixsavex.vigoworks

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.PointF
import android.util.Log
import java.io.File
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.text.DecimalFormat
import java.util.concurrent.Executors
import kotlin.math.sqrt
import org.opencv.android.Utils
import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.core.Scalar
import org.opencv.imgproc.Imgproc

class ImageAidlBinder(private val imageService: ImageService) : ImageAidlInterface.Stub() {
    private var imageListener: ImageCallbackListener? = null
    private var imageProcessClass = ImageProcessClass()
    private var imageContoursList = ArrayList<MatOfPoint2f>()


    private var sqlProcess = SqlProcess()


    @Volatile private var flagUdpBindOn = false
    @Volatile private var flagUdpConnOn = false
    @Volatile private var udpBindSocket: DatagramSocket? = null
    // one thread sends the messages in the order they are given
    private val udpSendExecutor = Executors.newSingleThreadExecutor()
    private var udpConnRemoteIp = ""
    private var udpConnTempIp = ""
    private var udpConnRemotePort = 33696
    private var mainStartDeviceNameArray = arrayOf<String>()
    private var mainStartDeviceIpArray = arrayOf<String>()
    private var mainStartDeviceStateArray = arrayOf<String>()

    @Volatile private var flagUdpBroadcastOn = false


    private val cipherMessage: CipherMessage = CipherMessage()

    private var dataInLastSystemState = ""
    private var dataInWPos = arrayOf(0.0, 0.0, 0.0)
    private var dataInMPos = arrayOf(0.0, 0.0, 0.0)
    private var dataInWcoDifference = arrayOf(0.0, 0.0, 0.0)
    @Volatile private var mainControlAbort = false
    @Volatile private var mainControlPause = false
    private var mainControlShutdown = false
    private var mainControlStateUpdateTime = 0L
    private var dataStreamProgressBarValue = 0
    private var dataInPackageOkCount = 0
    private var dataInCmdOkCount = 0
    private var dataInCmdErrorCount = 0
    private var dataInUploadCharOkCount = 0
    private var dataInUploadReady = false
    private var dataInWaitForIdleOk = false
    private var dataOutPackageSendCount = 0
    private var dataOutUploadCharSendCount = 0
    private var dataOutPackageToSend = ""
    private var dataOutPackageSendGroup = arrayOfNulls<Int>(5)
    private var dataOutPackageResendList = ArrayList<String>()
    private var dataOutUploadLoopComplete = false
    private var codeStreamSpeed = 100
    private var codeStreamMaxSpindle = 10
    private var codeStreamPointTime = 1
    private var codeStreamListSize = 0

    private var dataResendCounter = 0
    private var dataResendRecorder = arrayOf(0, 0, 0, 0, 0)
    private var onlineHeartbeatReceiveCounter = 0

    inner class UdpBindThread : Thread() {
        override fun run() {
            var udpSocket: DatagramSocket? = null
            try {
                val udpPort: Int = udpConnRemotePort
                udpSocket = DatagramSocket(null)
                udpBindSocket = udpSocket
                udpSocket.setReuseAddress(true)
                udpSocket.bind(InetSocketAddress(udpPort))
                mainStartDeviceNameArray = arrayOf()
                mainStartDeviceIpArray = arrayOf()
                mainStartDeviceStateArray = arrayOf()
                flagUdpBindOn = true
                UdpBroadcastThread().start()
                val udpBuffer = ByteArray(1024)
                val udpPacket: DatagramPacket = DatagramPacket(udpBuffer, udpBuffer.size)
                receive@ while (true) {
                    udpSocket.receive(udpPacket)
                    if (udpPacket.length == 0) {
                        Log.e(
                            "ImageService",
                            "无法接收UDP数据或者接收到的UDP数据为空"
                        )
                        continue
                    }
                    //解析接收数据
                    val rmsg: String =
                        String(udpPacket.data, 0, udpPacket.length, Charsets.UTF_8)
                    udpConnTempIp = udpPacket.address.toString().replace("/", "")
                    udpPacket.length = udpBuffer.size
                    if (!flagUdpConnOn) {
                        if (rmsg.startsWith(">")) {
                            flagUdpBroadcastOn = false
                            val handledRmsg =
                                cipherMessage.decryptMsgCode(
                                    rmsg.replace("\n", ""),
                                    1
                                )
                            if (handledRmsg.contains(
                                    cipherMessage.decodeToReadableMsg(
                                        ubyteArrayOf(),
                                        0
                                    )
                                )
                            ) {
                                val replyFields: List<String> =
                                    handledRmsg.replace("[", "").replace("]", "")
                                        .split("|")
                                if (replyFields.size < 3) {
                                    continue@receive
                                }
                                for (index in mainStartDeviceNameArray.indices) {
                                    if (mainStartDeviceNameArray[index] == replyFields[1]) {
                                        continue@receive
                                    }
                                }
                                mainStartDeviceNameArray = mainStartDeviceNameArray + replyFields[1]
                                mainStartDeviceStateArray = mainStartDeviceStateArray + replyFields[2]
                                mainStartDeviceIpArray =
                                    mainStartDeviceIpArray + udpPacket.address.toString()
                                    .replace("/", "")
                                imageListener!!.onActivityRespond(
                                    handledRmsg,
                                    1
                                )
                            } else if (handledRmsg.contains(
                                    cipherMessage.decodeToReadableMsg(
                                        ubyteArrayOf(),
                                        0
                                    )
                                )
                            ) {
                            } else if (handledRmsg.contains(
                                    cipherMessage.decodeToReadableMsg(
                                        ubyteArrayOf(),
                                        0
                                    )
                                )
                            ) {
                                flagUdpConnOn = true
                                udpConnRemoteIp = udpConnTempIp
                                mainStartDeviceNameArray = arrayOf()
                                mainStartDeviceIpArray = arrayOf()
                                mainStartDeviceStateArray = arrayOf()
                                imageListener!!.onActivityRespond(
                                    "DeviceState:On",
                                    1
                                )
                                wifiOnlineCheckStart()
                                val aRmsg: List<String> =
                                    handledRmsg.replace("[", "").replace("]", "")
                                        .split("|")
                                if (aRmsg.size >= 6) {
                                    var hW = 0.0f
                                    if (aRmsg[1].startsWith("")) {
                                        hW = aRmsg[1].drop(1).toFloatOrNull() ?: 0.0f
                                    }
                                    Definition.localHardwareVersion = hW
                                    Definition.localHardwareName = aRmsg[2]
                                    Definition.localHardwareMac = aRmsg[3]
                                    Definition.localHardwarePreSavedId = aRmsg[4]
                                    val triggerMode = aRmsg[5].toIntOrNull() ?: -1
                                    Definition.localHardwareTriggerMode =
                                        if (triggerMode >= 0) triggerMode else -1
                                    if (Definition.localLastConnHardwareMac.isEmpty() ||
                                        Definition.localLastConnHardwareMac != Definition.localHardwareMac
                                    ) {
                                        val versionResult =
                                            sqlProcess.sqlNewVersionAutoCheck("", 0)
                                        imageListener!!.onActivityRespond(
                                            "NewVersion:$versionResult",
                                            2
                                        )
                                        Definition.localLastConnHardwareMac =
                                            Definition.localHardwareMac
                                    }
                                    dataSendFinal("\$\$\n")
                                }
                            }
                        }
                    } else {
                        if (udpConnTempIp != udpConnRemoteIp) {
                            continue
                        }
                        onlineHeartbeatReceiveCounter++
                        try {
                            msgProcessReceiveHandle(rmsg)
                        } catch (e: NumberFormatException) {
                            Log.e("ImageService", "UDP数据格式错误", e)
                        } catch (e: IndexOutOfBoundsException) {
                            Log.e("ImageService", "UDP数据格式错误", e)
                        }
                    }
                }
            } catch (e: IOException) {
                e.printStackTrace()
                // a socket closed by startDeviceConnect has ended the connection already
                if (udpSocket?.isClosed == false) startDeviceConnect(false)
            } finally {
                udpSocket?.close()
            }
        }
    }

    inner class UdpWaitForConnectThread : Thread() {

        override fun run() {

            try {
                //等待一段时间再次检查
                sleep(2000)
                if (!flagUdpConnOn) {
                    startDeviceConnect(false)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    inner class UdpSendThread(val data: String, private val ipUdp: String) : Thread() {
        override fun run() {
            try {
                val socket = DatagramSocket()

                val sendPacket: DatagramPacket =
                    DatagramPacket(
                        data.toByteArray(),
                        data.length,
                        InetAddress.getByName(ipUdp),
                        udpConnRemotePort
                    )
                socket.use { it.send(sendPacket) }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

    }

    inner class UdpBroadcastThread : Thread() {
        override fun run() {
            try {
                val socket = DatagramSocket()
                flagUdpBroadcastOn = true
                var checkCounter = 0
                while (flagUdpBroadcastOn) {
                    val task = "VigoWorksStart"
                    val sendPacket: DatagramPacket =
                        DatagramPacket(
                            task.toByteArray(),
                            task.length,
                            InetAddress.getByName(""),
                            udpConnRemotePort
                        )
                    socket.send(sendPacket)
                    sleep(500)
                    checkCounter++
                    if (checkCounter > 2) {
                        break
                    }
                }
                socket.close()

                if (flagUdpBroadcastOn) {
                    flagUdpBroadcastOn = false
                    startDeviceConnect(false)
                }

            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

    }


    private fun wifiOnlineCheckStart() {
        val checkThread: Thread = object : Thread() {
            override fun run() {
                var onlineHeartbeatSendCounter = 0
                try {
                    while (flagUdpConnOn) {
                        if (Definition.mainControlWorkingType == Definition.MAIN_CONTROL_WORKING_TYPE_NONE
                            || Definition.mainControlWorkingType == Definition.MAIN_CONTROL_WORKING_TYPE_MONITOR
                        ) {
                            dataSendRealTimeCmd(Definition.MAIN_CMD_RT_REPORT)
                            onlineHeartbeatSendCounter++
                        }
                        sleep(1000)
                        //离线报错检测
                        if (Definition.mainControlWorkingType == Definition.MAIN_CONTROL_WORKING_TYPE_UPLOAD
                            || Definition.mainControlWorkingType == Definition.MAIN_CONTROL_WORKING_TYPE_PRINT
                            || Definition.mainControlWorkingType == Definition.MAIN_CONTROL_WORKING_TYPE_RANGE
                        ) {
                            if (onlineHeartbeatSendCounter > 2 && onlineHeartbeatReceiveCounter > 0) {
                                onlineHeartbeatReceiveCounter = 0
                                onlineHeartbeatSendCounter = 0
                            }
                            //长时加工中，不做心跳检测
                            if (onlineHeartbeatSendCounter > 30) {
                                if (onlineHeartbeatReceiveCounter > 0) {
                                    onlineHeartbeatReceiveCounter = 0
                                    onlineHeartbeatSendCounter = 0
                                    continue
                                }
                                startDeviceConnect(false)
                                break
                            }
                            if (onlineHeartbeatSendCounter == 5) {
                                imageListener!!.onActivityRespond(
                                    "OfflineWarning",
                                    2
                                )
                            }
                        } else {
                            // in normal state more than 2 unanswered heartbeats means offline
                            if (onlineHeartbeatSendCounter > 2) {
                                if (onlineHeartbeatReceiveCounter > 0) {
                                    onlineHeartbeatReceiveCounter =
                                        0
                                    onlineHeartbeatSendCounter = 0
                                    continue
                                }
                                startDeviceConnect(false)
                                break
                            }
                        }
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }
        checkThread.start()
    }

    override fun wifiServiceMsgFromImage(msg: String) {

        val cmdThread: Thread = object : Thread() {
            override fun run() {
                when (msg) {
                    "PrintStop" -> {
                        mainControlAbort = true
                        dataSendRealTimeCmd(Definition.MAIN_CMD_RT_PRINT_STOP)
                    }
                    "PrintResume" -> {
                        mainControlPause = false
                        dataSendRealTimeCmd(Definition.MAIN_CMD_RT_PRINT_RESUME)
                    }
                    "PrintPause" -> {
                        mainControlPause = true
                        dataSendRealTimeCmd(Definition.MAIN_CMD_RT_PRINT_PAUSE)
                    }
                    "RangeStop" -> {
                        mainControlAbort = true
                        dataSendRealTimeCmd(Definition.MAIN_CMD_RT_PRINT_STOP)
                    }
                }
            }
        }
        cmdThread.start()
    }

    override fun imageServiceImageInput(
        filePathIn: String,
        filePathOut: String,
        filePathMid: String
    ) {
        val thread: Thread = object : Thread() {
            override fun run() {
                try {
                    imageProcessClass.imageProcessInputRotate(filePathIn, filePathOut, filePathMid)
                    imageListener!!.onActivityRespond("ImageInputOk", 2)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        thread.start()
    }

    override fun imageServiceImageConvert(filePathIn: String, filePathOut: String) {
        val thread: Thread = object : Thread() {
            override fun run() {
                try {
                    when (Definition.settingsImageTypeSelected) {
                        Definition.IMAGE_TYPE_LINE_GRAY -> imageConvertGray(
                            filePathIn,
                            filePathOut
                        )
                        Definition.IMAGE_TYPE_LINE_BINARY -> imageConvertBinary(
                            filePathIn,
                            filePathOut
                        )
                        Definition.IMAGE_TYPE_POINT_GRAY -> imageConvertGray(filePathIn, filePathOut)
                        Definition.IMAGE_TYPE_POINT_BINARY -> imageConvertBinary(
                            filePathIn,
                            filePathOut
                        )
                        Definition.IMAGE_TYPE_LINE_CONTOURS -> imageConvertContours(
                            filePathIn,
                            filePathOut
                        )
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        thread.start()
    }


    private fun imageConvertGray(fileIn: String, fileOut: String) {
        val sourceBitmap = BitmapFactory.decodeFile(fileIn)
        val convertBitmap: Bitmap = imageProcessClass.imageCvToGray(sourceBitmap)
        imageProcessClass.saveBitmap(
            convertBitmap,
            File(fileIn),
            File(fileOut)
        )
        imageListener!!.onActivityRespond("ImageConvertedOk", 2)
    }


    private fun imageConvertBinary(fileIn: String, fileOut: String) {
        val sourceBitmap = BitmapFactory.decodeFile(fileIn)
        val convertBitmap: Bitmap = imageProcessClass.imageCvToBinary(sourceBitmap)
        imageProcessClass.saveBitmap(convertBitmap, File(fileIn), File(fileOut))
        imageListener!!.onActivityRespond("ImageConvertedOk", 2)
    }

    private fun imageConvertContours(fileIn: String, fileOut: String) {


        var sourceBitmap = BitmapFactory.decodeFile(fileIn)
        //限制处理体积 1500 * 1500 像素
        val allPixels = sourceBitmap.width * sourceBitmap.height
        val ratio = sqrt(allPixels.toDouble() / 1500.0 / 1500.0)
        if (ratio > 1) {
            sourceBitmap = Bitmap.createScaledBitmap(
                sourceBitmap,
                (sourceBitmap.width.toDouble() / ratio).toInt(),
                (sourceBitmap.height.toDouble() / ratio).toInt(), true
            )
        }

        val convertBitmap: Bitmap = imageCvToContours(sourceBitmap)


        imageProcessClass.saveBitmap(
            convertBitmap,
            File(fileIn),
            File(fileOut)
        )
        imageListener!!.onActivityRespond("ImageConvertedOk", 2)
    }

    private fun imageCvToContours(bitmapIn: Bitmap): Bitmap {
        val matIn = Mat()
        //颜色取反
        Utils.bitmapToMat(
            imageProcessClass.imageColorReverse(imageProcessClass.imageCvToGray(bitmapIn)),
            matIn
        )
        val matOut = imageCvFindContours(imageProcessClass.imageCvFilter(matIn), 1)

        val bitmapOut: Bitmap =
            Bitmap.createBitmap(matOut.width(), matOut.height(), Bitmap.Config.RGB_565)
        Utils.matToBitmap(matOut, bitmapOut)
        return imageProcessClass.imageColorReverse(bitmapOut)
    }

    private fun imageCvFindContours(matIn: Mat, borderWidth: Int): Mat {
        imageContoursList.clear()
        val gray: Mat = Mat()
        val src: Mat = Mat()

        //固定阈值
        Imgproc.threshold(
            matIn, gray, 100.0, 255.0,
            Imgproc.THRESH_BINARY
        )

        Core.copyMakeBorder(
            gray, src, borderWidth, borderWidth, borderWidth, borderWidth,
            Core.BORDER_CONSTANT, Scalar(0.0, 0.0, 0.0)
        )
        val hierarchy: Mat = Mat()
        val contours: MutableList<MatOfPoint> = ArrayList()
        Imgproc.findContours(
            src,
            contours,
            hierarchy,
            Imgproc.RETR_TREE,
            Imgproc.CHAIN_APPROX_NONE
        )
        val hierarchyTemp = Mat()

        for (i in contours.indices) {

            if (Imgproc.contourArea(contours[i]) > 2) //若当前轮廓大于2，则处理一下
            {
                val contoursNew = imageProcessClass.imageSmoothContours(contours[i])
                imageContoursList.add(contoursNew)
                hierarchyTemp.push_back(hierarchy.col(i))
            }
        }

        val hierarchyKept = hierarchyTemp.clone()

        val matContours: Mat = Mat.zeros(src.size(), CvType.CV_8UC3)
        val color: Scalar = Scalar(255.0, 255.0, 255.0)
        for (i in contours.indices) {

            Imgproc.drawContours(
                matContours, contours, i, color, 2, Imgproc.LINE_8,
                hierarchyKept, 0, Point()
            )

        }

        contours.clear()
        return matContours
    }


    override fun imageServiceImageToCode(
        filePathOut: String,
        pathCode: String,
        type: Int,
        height: Int,
        width: Int,
        rate: Int,
        spindle: Int,
        dpm: Int,
        time: Int
    ) {


        val thread: Thread = object : Thread() {
            override fun run() {

                try {
                    when (Definition.settingsImageTypeSelected) {
                        Definition.IMAGE_TYPE_LINE_GRAY -> imageToCodePointLine(filePathOut)
                        Definition.IMAGE_TYPE_LINE_BINARY -> imageToCodePointLine(filePathOut)
                        Definition.IMAGE_TYPE_POINT_GRAY -> imageToCodePointLine(filePathOut)
                        Definition.IMAGE_TYPE_POINT_BINARY -> imageToCodePointLine(filePathOut)
                        Definition.IMAGE_TYPE_LINE_CONTOURS -> imageToCodeContours(filePathOut)
                    }

                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        thread.start()
    }

    private fun imageToCodePointLine(filePathOut: String) {
        //over travel length for the output rate
        var overTravelLength =
            Definition.settingsOutputRate * 0.5f * Definition.settingsOutputRate / 3600f / 1200f
        if (Definition.settingsImageTypeSelected == Definition.IMAGE_TYPE_LINE_GRAY && overTravelLength > 12f / Definition.settingsOutputDpm) {
            overTravelLength = 12f / Definition.settingsOutputDpm
        }

        if (overTravelLength > 6f) {
            overTravelLength = 6f
        }

        val pixelImageType = if (Definition.settingsImageTypeSelected == Definition.IMAGE_TYPE_LINE_GRAY
            || Definition.settingsImageTypeSelected == Definition.IMAGE_TYPE_POINT_GRAY
        ) Definition.IMAGE_TYPE_GRAY else Definition.IMAGE_TYPE_BINARY

        Definition.imageToCodePosList.clear()
        Definition.imageToCodeRangeList.clear()

        val srcBmp = BitmapFactory.decodeFile(filePathOut)
        val codeScale = Definition.settingsOutputSize.y.toDouble() / srcBmp!!.height.toDouble()
        //calculate precision
        var codePercent: Int
        val heightRealDpm = srcBmp.height
        val widthRealDpm = srcBmp.width
        val heightCode = (Definition.settingsOutputSize.y * Definition.settingsOutputDpm).toInt()
        val widthCode = (widthRealDpm * 1.0 / heightRealDpm * heightCode + 0.5).toInt()

        val precisionY = (heightRealDpm - 1).toDouble() / (heightCode - 1).toDouble()
        val widthLastIndex = widthRealDpm - 1
        val widthCodeLastIndex = widthCode - 1
        val precisionX = widthLastIndex.toDouble() / widthCodeLastIndex.toDouble()



        var flagDataScatter = 0
        var flagDataDensity = 0


        val pixelArray = IntArray(widthRealDpm * heightRealDpm)
        srcBmp.getPixels(pixelArray, 0, widthRealDpm, 0, 0, widthRealDpm, heightRealDpm)
        //扫描方向 0 正向 1 逆向
        var scanDirection = 0
        var lastTimeMillis: Long = 0

        for (line in 0 until heightCode) {

            //calculate the line Y
            var electricLineY = line * precisionY
            val heightLineWhiteCount = Math.floor(electricLineY).toInt()
            electricLineY -= heightLineWhiteCount

            //fullfill small gap, avoid mess point error
            if (electricLineY < 0.001) {
                electricLineY = 0.0
            }
            if (electricLineY == 0.0) {
                flagDataScatter = 1
            } else if (electricLineY > 0 && electricLineY < 1) {
                flagDataScatter = 2
            }

            val pointLineY = heightLineWhiteCount + electricLineY
            //last point and current point x,y
            var lastElectricLineX = 0.0
            var lastElectricLineY = 0.0
            var elcicPointNowX = 0.0
            var elcicPointNowY = pointLineY
            var strokeOn = false
            var lineHaveData = false
            var lastCol = 0
            for (code in 0 until widthCode) {

                val timeMillis = System.currentTimeMillis()
                if (timeMillis - lastTimeMillis > 50) {
                    codePercent =
                        (((line + 1) * widthCode + code + 1) * 100.0 / (widthCode * heightCode)).toInt()
                    imageListener!!.onImageProgressBarSet(codePercent)
                    lastTimeMillis = timeMillis
                }

                var electricColX = code * precisionX
                var widthColWhiteCount = Math.floor(electricColX).toInt()
                electricColX -= widthColWhiteCount

                //fullfill small gap, avoid mess point error
                if (electricColX < 0.001) {
                    electricColX = 0.0
                }
                if (electricColX == 0.0) {
                    flagDataDensity = 1
                } else if (electricColX > 0 && electricColX < 1) {
                    flagDataDensity = 2
                }


                //确认前进还是后撤
                val scanDirStep = if (scanDirection == 0) {
                    1
                } else {
                    -1
                }

                //如果逆向，就要把对应的点反转一下
                if (scanDirection != 0) {
                    widthColWhiteCount = widthLastIndex - widthColWhiteCount
                }

                val colorGrayArray = IntArray(4) { 255 }
                val rowOffset = widthRealDpm * heightLineWhiteCount
                if (pixelImageType == Definition.IMAGE_TYPE_GRAY && pixelArray[rowOffset + widthColWhiteCount].and(0xff) < 255
                    || pixelImageType == Definition.IMAGE_TYPE_BINARY && pixelArray[rowOffset + widthColWhiteCount].and(0xff) == 0
                ) {
                    colorGrayArray[0] = pixelArray[rowOffset + widthColWhiteCount].and(0xff)
                }
                if (flagDataDensity == 2 && (pixelImageType == Definition.IMAGE_TYPE_GRAY && pixelArray[rowOffset + widthColWhiteCount + scanDirStep].and(0xff) < 255
                            || pixelImageType == Definition.IMAGE_TYPE_BINARY && pixelArray[rowOffset + widthColWhiteCount + scanDirStep].and(0xff) == 0)
                ) {
                    colorGrayArray[1] = pixelArray[rowOffset + widthColWhiteCount + scanDirStep].and(0xff)
                }
                if (flagDataScatter == 2) {
                    val nextRowOffset = (heightLineWhiteCount + 1) * widthRealDpm
                    if (pixelImageType == Definition.IMAGE_TYPE_GRAY && pixelArray[nextRowOffset + widthColWhiteCount].and(0xff) < 255
                        || pixelImageType == Definition.IMAGE_TYPE_BINARY && pixelArray[nextRowOffset + widthColWhiteCount].and(0xff) == 0
                    ) {
                        colorGrayArray[2] = pixelArray[nextRowOffset + widthColWhiteCount].and(0xff)
                    }
                    if (flagDataDensity == 2 && (pixelImageType == Definition.IMAGE_TYPE_GRAY && pixelArray[nextRowOffset + widthColWhiteCount + scanDirStep].and(0xff) < 255
                                || pixelImageType == Definition.IMAGE_TYPE_BINARY && pixelArray[nextRowOffset + widthColWhiteCount + scanDirStep].and(0xff) == 0)
                    ) {
                        colorGrayArray[3] = pixelArray[nextRowOffset + widthColWhiteCount + scanDirStep].and(0xff)
                    }
                }

                //计算灰度平均值，看有没有数据
                var sumGray = 0
                var countGray = 0
                for (grayIndex in 0..3) {
                    if (colorGrayArray[grayIndex] < 255) {
                        sumGray += colorGrayArray[grayIndex]
                        countGray++
                    }
                }

                val flagHaveData: Boolean
                var colorGrayAverage: Int
                if (countGray == 0) {
                    colorGrayAverage = 255
                    flagHaveData = false
                } else {
                    colorGrayAverage = sumGray / countGray
                    elcicPointNowX = widthColWhiteCount.toDouble()

                    if (flagDataScatter == 1 && flagDataDensity == 1) {
                        elcicPointNowX += electricColX * scanDirStep
                    } else if (flagDataScatter == 1 && flagDataDensity == 2) {
                        if (colorGrayArray[0] < 255 && colorGrayArray[1] < 255) {
                            elcicPointNowX += electricColX * scanDirStep
                        } else if (colorGrayArray[1] < 255) {
                            elcicPointNowX += scanDirStep
                        }
                    } else if (flagDataScatter == 2 && flagDataDensity == 2) {
                        //四点有数据
                        if (countGray == 1) {
                            if (colorGrayArray[1] < 255 && colorGrayArray[3] < 255) {
                                elcicPointNowX += scanDirStep
                            }
                        } else if (countGray == 2) {
                            if (colorGrayArray[0] >= 255 || colorGrayArray[2] >= 255) {
                                if (colorGrayArray[1] < 255 && colorGrayArray[3] < 255) {
                                    elcicPointNowX += scanDirStep
                                } else {
                                    elcicPointNowX += electricColX * scanDirStep
                                }
                            }
                        } else if (countGray == 3 || countGray == 4) {
                            elcicPointNowX += electricColX * scanDirStep
                        }
                    }
                    elcicPointNowY = pointLineY
                    flagHaveData = true
                }

                if (flagHaveData) {
                    if (!strokeOn) {
                        //stroke start: look back for the farthest data pixel
                        val searchLimit = Math.ceil(precisionX).toInt()
                        var searchX = elcicPointNowX
                        var searchStep = 0
                        var searchGray = 255
                        var searchFound = false
                        while (searchStep < searchLimit) {
                            searchStep++
                            val searchCol = widthColWhiteCount - scanDirStep * searchStep
                            if (searchCol < 0 || searchCol > widthLastIndex) {
                                break
                            }
                            if (pixelImageType == Definition.IMAGE_TYPE_GRAY && pixelArray[rowOffset + searchCol].and(0xff) < 255
                                || pixelImageType == Definition.IMAGE_TYPE_BINARY && pixelArray[rowOffset + searchCol].and(0xff) == 0
                            ) {
                                searchX = searchCol.toDouble()
                                searchGray = pixelArray[rowOffset + searchCol].and(0xff)
                                searchFound = true
                            }
                        }
                        var searchNextX: Double
                        var searchNextGray: Int
                        if (flagDataScatter == 2) {
                            val nextRowOffset = (heightLineWhiteCount + 1) * widthRealDpm
                            val nextSearchLimit = Math.ceil(precisionX).toInt()
                            searchNextX = elcicPointNowX
                            var nextSearchStep = 0
                            searchNextGray = 255
                            while (nextSearchStep < nextSearchLimit) {
                                nextSearchStep++
                                val searchCol = widthColWhiteCount - scanDirStep * nextSearchStep
                                if (searchCol < 0 || searchCol > widthLastIndex) {
                                    break
                                }
                                if (pixelImageType == Definition.IMAGE_TYPE_GRAY && pixelArray[nextRowOffset + searchCol].and(0xff) < 255
                                    || pixelImageType == Definition.IMAGE_TYPE_BINARY && pixelArray[nextRowOffset + searchCol].and(0xff) == 0
                                ) {
                                    searchNextGray = pixelArray[searchCol + nextRowOffset].and(0xff)
                                    searchNextX = searchCol.toDouble()
                                    searchFound = true
                                }
                            }
                        } else {
                            searchNextX = elcicPointNowX
                            searchNextGray = 255
                        }
                        if (searchFound) {
                            colorGrayAverage =
                                (searchGray + (searchNextGray - searchGray) * electricLineY).toInt()
                            elcicPointNowX = searchX + (searchNextX - searchX) * electricLineY
                        }

                        if (Definition.settingsImageTypeSelected == Definition.IMAGE_TYPE_POINT_GRAY) {
                            Definition.imageToCodePosList.add(
                                ImageToCodeItem(
                                    elcicPointNowX.toFloat(),
                                    elcicPointNowY.toFloat(),
                                    imageProcessClass.imagePackageGrayAndDirToShort(colorGrayAverage, scanDirStep)
                                )
                            )
                        } else if (Definition.settingsImageTypeSelected == Definition.IMAGE_TYPE_POINT_BINARY) {
                            Definition.imageToCodePosList.add(
                                ImageToCodeItem(
                                    elcicPointNowX.toFloat(),
                                    elcicPointNowY.toFloat(),
                                    imageProcessClass.imagePackageGrayAndDirToShort(0, scanDirStep)
                                )
                            )
                        } else if (Definition.settingsImageTypeSelected == Definition.IMAGE_TYPE_LINE_GRAY) {
                            if (code < widthCodeLastIndex) {
                                if (!lineHaveData) {
                                    imageGetListOfOverTravel(
                                        true, true, overTravelLength, elcicPointNowX,
                                        elcicPointNowY, scanDirStep, codeScale.toFloat()
                                    )
                                }
                                Definition.imageToCodePosList.add(
                                    ImageToCodeItem(
                                        elcicPointNowX.toFloat(),
                                        elcicPointNowY.toFloat(),
                                        imageProcessClass.imagePackageGrayAndDirToShort(255, scanDirStep)
                                    )
                                )
                            }
                        } else if (Definition.settingsImageTypeSelected == Definition.IMAGE_TYPE_LINE_BINARY) {
                            if (code < widthCodeLastIndex && !lineHaveData) {
                                imageGetListOfOverTravel(
                                    true, false, overTravelLength, elcicPointNowX,
                                    elcicPointNowY, scanDirStep, codeScale.toFloat()
                                )
                            }
                            Definition.imageToCodePosList.add(
                                ImageToCodeItem(
                                    elcicPointNowX.toFloat(),
                                    elcicPointNowY.toFloat(),
                                    imageProcessClass.imagePackageGrayAndDirToShort(255, scanDirStep)
                                )
                            )
                        }
                        lastElectricLineX = elcicPointNowX
                        lastElectricLineY = elcicPointNowY
                        lastCol = widthColWhiteCount
                        lineHaveData = true
                        strokeOn = true
                    } else {
                        if (Definition.settingsImageTypeSelected == Definition.IMAGE_TYPE_POINT_GRAY) {
                            Definition.imageToCodePosList.add(
                                ImageToCodeItem(
                                    elcicPointNowX.toFloat(),
                                    elcicPointNowY.toFloat(),
                                    imageProcessClass.imagePackageGrayAndDirToShort(colorGrayAverage, scanDirStep)
                                )
                            )
                        } else if (Definition.settingsImageTypeSelected == Definition.IMAGE_TYPE_POINT_BINARY) {
                            Definition.imageToCodePosList.add(
                                ImageToCodeItem(
                                    elcicPointNowX.toFloat(),
                                    elcicPointNowY.toFloat(),
                                    imageProcessClass.imagePackageGrayAndDirToShort(0, scanDirStep)
                                )
                            )
                        } else if (Definition.settingsImageTypeSelected == Definition.IMAGE_TYPE_LINE_GRAY) {
                            Definition.imageToCodePosList.add(
                                ImageToCodeItem(
                                    elcicPointNowX.toFloat(),
                                    elcicPointNowY.toFloat(),
                                    imageProcessClass.imagePackageGrayAndDirToShort(colorGrayAverage, scanDirStep)
                                )
                            )
                        } else if (Definition.settingsImageTypeSelected == Definition.IMAGE_TYPE_LINE_BINARY && code == widthCodeLastIndex) {
                            Definition.imageToCodePosList.add(
                                ImageToCodeItem(
                                    elcicPointNowX.toFloat(),
                                    elcicPointNowY.toFloat(),
                                    imageProcessClass.imagePackageGrayAndDirToShort(0, scanDirStep)
                                )
                            )
                        }
                        lastElectricLineX = elcicPointNowX
                        lastElectricLineY = elcicPointNowY
                        lastCol = widthColWhiteCount
                    }
                } else if (strokeOn) {
                    //stroke end: look ahead from the last column for the farthest data pixel
                    val searchLimit = Math.ceil(precisionX).toInt()
                    var searchX = lastElectricLineX
                    var searchFound = false
                    var searchGray = 255
                    var searchStep = 0
                    while (searchStep < searchLimit) {
                        searchStep++
                        val searchCol = lastCol + scanDirStep * searchStep
                        if (searchCol < 0 || searchCol > widthLastIndex) {
                            break
                        }
                        if (pixelImageType == Definition.IMAGE_TYPE_GRAY && pixelArray[rowOffset + searchCol].and(0xff) < 255
                            || pixelImageType == Definition.IMAGE_TYPE_BINARY && pixelArray[rowOffset + searchCol].and(0xff) == 0
                        ) {
                            searchX = searchCol.toDouble()
                            searchGray = pixelArray[rowOffset + searchCol].and(0xff)
                            searchFound = true
                        }
                    }
                    var searchNextX: Double
                    var searchNextGray: Int
                    if (flagDataScatter == 2) {
                        val nextRowOffset = (heightLineWhiteCount + 1) * widthRealDpm
                        val nextSearchLimit = Math.ceil(precisionX).toInt()
                        searchNextX = lastElectricLineX
                        searchNextGray = 255
                        var nextSearchStep = 0
                        while (nextSearchStep < nextSearchLimit) {
                            nextSearchStep++
                            val searchCol = lastCol + scanDirStep * nextSearchStep
                            if (searchCol < 0 || searchCol > widthLastIndex) {
                                break
                            }
                            if (pixelImageType == Definition.IMAGE_TYPE_GRAY && pixelArray[nextRowOffset + searchCol].and(0xff) < 255
                                || pixelImageType == Definition.IMAGE_TYPE_BINARY && pixelArray[nextRowOffset + searchCol].and(0xff) == 0
                            ) {
                                searchNextGray = pixelArray[searchCol + nextRowOffset].and(0xff)
                                searchNextX = searchCol.toDouble()
                                searchFound = true
                            }
                        }
                    } else {
                        searchNextGray = 255
                        searchNextX = lastElectricLineX
                    }
                    if (searchFound) {
                        elcicPointNowX = searchX + (searchNextX - searchX) * electricLineY
                        val endGray =
                            (searchGray + (searchNextGray - searchGray) * electricLineY).toInt()
                        val lastIndex = Definition.imageToCodePosList.size - 1
                        when (Definition.settingsImageTypeSelected) {
                            Definition.IMAGE_TYPE_LINE_GRAY -> {
                                Definition.imageToCodePosList[lastIndex].x = elcicPointNowX.toFloat()
                                Definition.imageToCodePosList[lastIndex].y = lastElectricLineY.toFloat()
                                Definition.imageToCodePosList[lastIndex].s =
                                    imageProcessClass.imagePackageGrayAndDirToShort(endGray, scanDirStep)
                            }
                            Definition.IMAGE_TYPE_LINE_BINARY -> {
                                Definition.imageToCodePosList.add(
                                    ImageToCodeItem(
                                        elcicPointNowX.toFloat(),
                                        lastElectricLineY.toFloat(),
                                        imageProcessClass.imagePackageGrayAndDirToShort(0, scanDirStep)
                                    )
                                )
                            }
                            Definition.IMAGE_TYPE_POINT_GRAY -> {
                                Definition.imageToCodePosList[lastIndex].x = elcicPointNowX.toFloat()
                                Definition.imageToCodePosList[lastIndex].y = lastElectricLineY.toFloat()
                                Definition.imageToCodePosList[lastIndex].s =
                                    imageProcessClass.imagePackageGrayAndDirToShort(endGray, scanDirStep)
                            }
                            Definition.IMAGE_TYPE_POINT_BINARY -> {
                                Definition.imageToCodePosList[lastIndex].x = elcicPointNowX.toFloat()
                                Definition.imageToCodePosList[lastIndex].y = lastElectricLineY.toFloat()
                                Definition.imageToCodePosList[lastIndex].s =
                                    imageProcessClass.imagePackageGrayAndDirToShort(0, scanDirStep)
                            }
                        }
                    } else {
                        if (Definition.settingsImageTypeSelected == Definition.IMAGE_TYPE_LINE_BINARY) {
                            Definition.imageToCodePosList.add(
                                ImageToCodeItem(
                                    lastElectricLineX.toFloat(),
                                    lastElectricLineY.toFloat(),
                                    imageProcessClass.imagePackageGrayAndDirToShort(0, scanDirStep)
                                )
                            )
                        }
                        elcicPointNowX = lastElectricLineX
                    }
                    strokeOn = false
                    elcicPointNowY = lastElectricLineY
                }

                if (code == widthCodeLastIndex && lineHaveData) {
                    when (Definition.settingsImageTypeSelected) {
                        Definition.IMAGE_TYPE_LINE_GRAY -> imageGetListOfOverTravel(
                            false, true, overTravelLength, elcicPointNowX,
                            elcicPointNowY, scanDirStep, codeScale.toFloat()
                        )
                        Definition.IMAGE_TYPE_LINE_BINARY -> imageGetListOfOverTravel(
                            false, false, overTravelLength, elcicPointNowX,
                            elcicPointNowY, scanDirStep, codeScale.toFloat()
                        )
                    }
                }
            }
            if (lineHaveData) {
                scanDirection = scanDirection xor 1
            }
        }


        imageListener!!.onImageProgressBarSet(100)
        imageFinalCodeListProcess(codeScale.toFloat())

    }


    //provide for liner processing
    private fun imageToCodeContours(filePathOut: String) {

        if (imageContoursList.size == 0) {
            return
        }

        Definition.imageToCodePosList.clear()
        Definition.imageToCodeRangeList.clear()

        val srcBmp = BitmapFactory.decodeFile(filePathOut)
        //calculate precision
        var codePercent = 0
        val codeScale = Definition.settingsOutputSize.y.toDouble() / srcBmp!!.height.toDouble()
        //line count Pixel point gap limit settings
        val minElectricLength = 0.4 * 0.4 / (codeScale * codeScale)

        //initial last electric point
        var lastLineElcicPointX = 0.0
        var lastLineElcicPointY = 0.0
        var contourPointStartX = 0.0
        var contourPointStartY = 0.0
        val pointCount = imageContoursList.size
        val contourListLimit = imageContoursList.size
        var lastTimeMillis: Long = 0
        for (line in 0 until contourListLimit) {
            val point = imageContoursList[line].toArray()
            val pointAll = point.size
            for (pt in 0 until pointAll) {
                val timeMillis = System.currentTimeMillis()
                if (timeMillis - lastTimeMillis > 50) {
                    val codePercentValue =
                        ((line + 1) * point.size + pt + 1) * 100.0 / (pointCount * point.size)
                    if (codePercentValue > codePercent) {
                        codePercent = codePercentValue.toInt()
                        imageListener!!.onImageProgressBarSet(codePercent)
                    }
                    lastTimeMillis = timeMillis
                }

                //建立坐标
                val elcicPointX = point[pt].x
                val elcicPointY = point[pt].y


                if (pt == 0) {
                    Definition.imageToCodePosList.add(
                        ImageToCodeItem(
                            elcicPointX.toFloat(),
                            elcicPointY.toFloat(),
                            255.toShort()
                        )
                    )
                    contourPointStartX = elcicPointX
                    lastLineElcicPointX = contourPointStartX
                    contourPointStartY = elcicPointY
                    lastLineElcicPointY = contourPointStartY
                } else if (pt == point.size - 1) {
                    //最后一个点，那么终点的坐标就为起点
                    Definition.imageToCodePosList.add(
                        ImageToCodeItem(
                            contourPointStartX.toFloat(),
                            contourPointStartY.toFloat(),
                            0.toShort()
                        )
                    )
                } else {
                    //比较两点的距离，距离过小，就要放弃当前点
                    val distanceX = elcicPointX - lastLineElcicPointX
                    val distanceY = elcicPointY - lastLineElcicPointY
                    if (distanceX * distanceX + distanceY * distanceY >= minElectricLength) {
                        Definition.imageToCodePosList.add(
                            ImageToCodeItem(
                                elcicPointX.toFloat(),
                                elcicPointY.toFloat(),
                                0.toShort()
                            )
                        )

                        lastLineElcicPointY = elcicPointY
                        lastLineElcicPointX = elcicPointX
                    }
                }

            }


        }

        imageFinalCodeListProcess(codeScale.toFloat())

    }

    private fun imageGetListOfOverTravel(
        isStart: Boolean,
        isGrey: Boolean,
        overTravel: Float,
        x: Double,
        y: Double,
        rowXDirection: Int,
        codeScale: Float

    ) {
        //add over travel list
        val overTravPixel = (Definition.settingsOutputDpm * overTravel).toInt()

        val overTravelAdd = overTravel / codeScale / overTravPixel
        var overTraPixX: Float

        if (isGrey) {
            for (ip in 0 until overTravPixel) {
                if (isStart) {
                    overTraPixX =
                        x.toFloat() - (overTravPixel - ip) * rowXDirection * overTravelAdd
                } else {
                    overTraPixX =
                        x.toFloat() + (ip + 1) * rowXDirection * overTravelAdd
                }
                Definition.imageToCodePosList.add(
                    ImageToCodeItem(
                        overTraPixX, y.toFloat(),
                        imageProcessClass.imagePackageGrayAndDirToShort(
                            255,
                            rowXDirection
                        )
                    )
                )
            }
        } else {
            if (isStart) {
                overTraPixX =
                    x.toFloat() - rowXDirection * overTravel / codeScale
            } else {
                overTraPixX =
                    x.toFloat() + rowXDirection * overTravel / codeScale
            }
            Definition.imageToCodePosList.add(
                ImageToCodeItem(
                    overTraPixX, y.toFloat(),
                    imageProcessClass.imagePackageGrayAndDirToShort(
                        255,
                        rowXDirection
                    )
                )
            )
        }
    }

    private fun imageFinalCodeListProcess(codeScale: Float) {
        if (Definition.imageToCodePosList.size > 0) {
            imageListener!!.onImageProgressBarSet(0)
            //find max min
            var xMin: Float = Definition.imageToCodePosList[0].x
            var xMax: Float = Definition.imageToCodePosList[0].x
            var yMin: Float = Definition.imageToCodePosList[0].y
            var yMax: Float = Definition.imageToCodePosList[0].y


            for (l in Definition.imageToCodePosList.indices) {
                if (Definition.imageToCodePosList[l].x < xMin) {
                    xMin = Definition.imageToCodePosList[l].x
                } else if (Definition.imageToCodePosList[l].x > xMax) {
                    xMax = Definition.imageToCodePosList[l].x
                }
                if (Definition.imageToCodePosList[l].y < yMin) {
                    yMin = Definition.imageToCodePosList[l].y
                } else if (Definition.imageToCodePosList[l].y > yMax) {
                    yMax = Definition.imageToCodePosList[l].y
                }
            }
            val xChart = xMax - xMin
            val yChart = yMax - yMin

            val chartPositionXOffset =
                -Definition.settingsOutputStartPos.x * xChart
            var chartPositionYOffset =
                -Definition.settingsOutputStartPos.y * yChart
            chartPositionYOffset += yChart

            val rangeLT =
                PointF(
                    (xMin + chartPositionXOffset - xMin) * codeScale,
                    (chartPositionYOffset - yMax + yMin) * codeScale
                )
            val rangeRB =
                PointF(
                    (xMax + chartPositionXOffset - xMin) * codeScale,
                    (chartPositionYOffset - yMin + yMin) * codeScale
                )

            //get range list
            Definition.imageToCodeRangeList.clear()
            Definition.imageToCodeRangeList.add(
                ImageToCodeItem(
                    rangeLT.x,
                    rangeRB.y,
                    0.toShort()
                )
            )
            Definition.imageToCodeRangeList.add(
                ImageToCodeItem(
                    rangeRB.x,
                    rangeRB.y,
                    0.toShort()
                )
            )
            Definition.imageToCodeRangeList.add(
                ImageToCodeItem(
                    rangeRB.x,
                    rangeLT.y,
                    0.toShort()
                )
            )
            Definition.imageToCodeRangeList.add(
                ImageToCodeItem(
                    rangeLT.x,
                    rangeLT.y,
                    0.toShort()
                )
            )
            Definition.imageToCodeRangeList.add(
                ImageToCodeItem(
                    xChart * codeScale,
                    yChart * codeScale,
                    0.toShort()
                )
            )


            var lastProgress = 0

            //update all list
            var lastTimeMillis: Long = 0
            for (l in Definition.imageToCodePosList.indices) {
                val timeMillis = System.currentTimeMillis()
                if (timeMillis - lastTimeMillis > 200) {
                    val codePercent = (l + 1) * 100.0 / Definition.imageToCodePosList.size

                    if (codePercent > lastProgress) {
                        lastProgress = codePercent.toInt()
                        imageListener!!.onImageProgressBarSet(lastProgress)
                    }
                    lastTimeMillis = timeMillis
                }

                val fixedX =
                    ((Definition.imageToCodePosList[l].x + chartPositionXOffset - xMin) * codeScale)
                val fixedY =
                    ((chartPositionYOffset - Definition.imageToCodePosList[l].y + yMin) * codeScale)
                Definition.imageToCodePosList[l].x = fixedX
                Definition.imageToCodePosList[l].y = fixedY
            }

            imageListener!!.onImageProgressBarSet(100)
            imageListener!!.onActivityRespond("ImageToCodeListOk", 2)

        } else {
            imageListener!!.onActivityRespond("ImageToCodeListFail", 2)
            return
        }

    }


    private fun dataSendFinal(lineIn: String): Boolean {
        if (!flagUdpConnOn) {
            return false
        }
        try {
            var taskOut = lineIn
            if (taskOut.startsWith(">")) {
                taskOut = cipherMessage.encryptMsgCode(taskOut, 1)
            }
            if (!taskOut.endsWith("\n")) {
                taskOut = "$taskOut\n"
            }
            val udpClient = DatagramSocket()
            val sendPacket: DatagramPacket =
                DatagramPacket(
                    taskOut.toByteArray(Charsets.UTF_8),
                    taskOut.length,
                    InetAddress.getByName(udpConnRemoteIp),
                    udpConnRemotePort
                )
            udpClient.use { it.send(sendPacket) }
            return true
        } catch (e: IOException) {
            e.printStackTrace()
        }

        return false
    }

    private fun dataSendRealTimeCmd(cmdCode: Int) {
        try {
            val udpClient = DatagramSocket()
            val cmd = byteArrayOf(cmdCode.toByte())
            val sendPacket =
                DatagramPacket(
                    cmd,
                    cmd.size,
                    InetAddress.getByName(udpConnRemoteIp),
                    udpConnRemotePort
                )
            udpClient.use { it.send(sendPacket) }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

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
        for (k in dataOutPackageSendGroup.indices) {
            dataOutPackageSendGroup[k] = 0
        }
        dataResendCounter = 0
        for (k in dataResendRecorder.indices) {
            dataResendRecorder[k] = 0
        }
    }

    private fun dataStreamUpdateRealTimeState(mSec: Int) {

        val timeMillis = System.currentTimeMillis()
        if (timeMillis - mainControlStateUpdateTime >= mSec) {
            mainControlStateUpdateTime = timeMillis
            when (Definition.mainControlWorkingType) {
                Definition.MAIN_CONTROL_WORKING_TYPE_PRINT -> {
                    dataSendRealTimeCmd(Definition.MAIN_CMD_RT_REPORT)
                    var codeCursor = dataInCmdOkCount + dataInCmdErrorCount - 2
                    if ((Definition.settingsImageTypeSelected == Definition.IMAGE_TYPE_POINT_GRAY
                                || Definition.settingsImageTypeSelected == Definition.IMAGE_TYPE_POINT_BINARY) && codeCursor > 0
                    ) {
                        codeCursor /= 2
                    }
                    if (codeCursor > Definition.imageToCodePosList.size) {
                        codeCursor = Definition.imageToCodePosList.size
                    }
                    var value: Int = codeCursor * 100 / Definition.imageToCodePosList.size
                    if (value > dataStreamProgressBarValue) {
                        dataStreamProgressBarValue = value
                        imageListener!!.onImageProgressBarSet(dataStreamProgressBarValue)
                    }

                }
                Definition.MAIN_CONTROL_WORKING_TYPE_RANGE -> {
                    dataSendRealTimeCmd(Definition.MAIN_CMD_RT_REPORT)
                }
            }

            dataStreamResendPackage()
        }
    }


    private fun dataStreamResendPackage() {
        var groupMinIndex = 0
        var groupMaxIndex = 0
        var groupLastIndex = 0
        for (k in 0 until dataOutPackageSendGroup.size) {
            if (dataOutPackageSendGroup.get(k)!! < dataOutPackageSendGroup.get(groupMinIndex)!!) {
                groupMinIndex = k
            }
        }
        groupLastIndex = groupMinIndex + 1
        if (groupLastIndex >= dataOutPackageSendGroup.size) {
            groupLastIndex -= dataOutPackageSendGroup.size
        }
        for (k in 0 until dataOutPackageSendGroup.size) {
            if (dataOutPackageSendGroup.get(k)!! > dataOutPackageSendGroup.get(groupMaxIndex)!!) {
                groupMaxIndex = k
            }
        }
        // if gap > 5
        var resendAllow = false
        if (dataOutPackageSendGroup.get(groupMaxIndex)!! - dataOutPackageSendGroup.get(
                groupMinIndex
            )!! < 6
        ) {
            if (dataInPackageOkCount >= dataOutPackageSendGroup.get(groupMaxIndex)!! - 1
                && dataOutPackageSendCount > dataInPackageOkCount + 1
            ) {
                resendAllow = true
            } else if (dataOutPackageSendGroup.get(groupMinIndex)!! < dataOutPackageSendGroup.get(
                    groupLastIndex
                )!! - 1
            ) {
                resendAllow = true
            }
        } else {
            resendAllow = true
        }

        if (resendAllow) {
            //package number to resend
            var index: Int? = dataOutPackageSendGroup.get(groupMinIndex)?.plus(5)
            if (dataOutPackageSendGroup.get(groupMinIndex) == 0) {
                index = groupMinIndex + 1
            }
            for (indexTask in 0 until dataOutPackageResendList.size) {
                val indexTaskFind =
                    dataOutPackageResendList[indexTask].substring(
                        1,
                        dataOutPackageResendList[indexTask].indexOf(">")
                    )
                        .toInt()
                if (index != null && indexTaskFind == index) {
                    //resend
                    dataSendFinal(dataOutPackageResendList[indexTask])
                    dataResendRecorder[dataResendCounter] = index
                    dataResendCounter++
                    if (dataResendCounter >= dataResendRecorder.size) {
                        if (dataResendRecorder[dataResendRecorder.size - 1] == dataResendRecorder[0]) {
                            imageListener!!.onActivityRespond(
                                "ConnUnstableWarning",
                                2
                            )
                        }
                        dataResendCounter -= dataResendRecorder.size
                    }
                    break
                }
            }
        }
    }

    private fun dataStreamPrintPauseLoop() {
        if (mainControlPause) {
            if (Definition.mainControlWorkingType == Definition.MAIN_CONTROL_WORKING_TYPE_PRINT) {
                var pauseCounter = 0
                while (true) {
                    Thread.sleep(100)
                    pauseCounter++
                    dataSendRealTimeCmd(Definition.MAIN_CMD_RT_REPORT)
                    if (pauseCounter > 36000) {
                        mainControlPause = false
                        mainControlAbort = true
                        break
                    }
                    if (mainControlAbort) {
                        mainControlPause = false
                        break
                    }

                    if (!mainControlPause) {
                        break
                    }
                }
            }
        }
    }

    private fun dataStreamWaitToFinishSend() {
        var waitCounter = 0
        while (true) {
            Thread.sleep(200)

            if (Definition.mainControlWorkingType == Definition.MAIN_CONTROL_WORKING_TYPE_PRINT) {
                if (dataInPackageOkCount == dataOutPackageSendCount) {
                    dataOutPackageResendList.clear()
                    break
                }
            } else if (Definition.mainControlWorkingType == Definition.MAIN_CONTROL_WORKING_TYPE_UPLOAD) {
                if (dataInPackageOkCount == dataOutPackageSendCount) {
                    dataOutPackageResendList.clear()
                    dataSendRealTimeCmd(Definition.MAIN_CMD_RT_UPLOAD_END)
                    break
                }
            }
            dataStreamUpdateRealTimeState(250)
            waitCounter++
            if (waitCounter > 30 * 1000) {
                mainControlAbort = true
                break
            } else if (Definition.mainControlWorkingType == Definition.MAIN_CONTROL_WORKING_TYPE_NONE) {
                mainControlAbort = true
                break
            }
            if (dataOutPackageResendList.size <= 0 || mainControlAbort) {
                break
            }
        }

    }

    private fun dataStreamPrintWaitForIdle() {
        var waitCounter = 0
        Thread.sleep(50)
        while (true) {
            dataStreamUpdateRealTimeState(100)
            waitCounter++
            Thread.sleep(100)

            if (dataInWaitForIdleOk) {
                break
            }
            if (waitCounter > 1000 * 30 * 60 / 100) {
                break
            } else if (Definition.mainControlWorkingType <= Definition.MAIN_CONTROL_WORKING_TYPE_NONE) {
                break
            }
        }
    }

    private fun dataStreamWaitToSend(currPackage: Int) {
        var waitCounter = 0

        while (true) {

            if (mainControlPause) {
                dataStreamPrintPauseLoop()
            }

            if (currPackage < dataInPackageOkCount + 5) {
                if (dataOutPackageResendList.size > 0) {
                    dataOutPackageResendList.removeAt(0)
                }
                break
            } else {
                if (Definition.mainControlWorkingType == Definition.MAIN_CONTROL_WORKING_TYPE_UPLOAD) {
                    dataStreamUpdateRealTimeState(50)
                    Thread.sleep(50)
                } else {
                    dataStreamUpdateRealTimeState(250)
                    Thread.sleep(250)
                }

                waitCounter++
                if (waitCounter > 1000 * 30) {
                    mainControlAbort = true
                    break
                } else if (Definition.mainControlWorkingType == Definition.MAIN_CONTROL_WORKING_TYPE_NONE) {
                    mainControlAbort = true
                    break
                }
                if (mainControlAbort) {
                    break
                }
            }

        }
    }

    private fun dataStreamSendControl(
        line: String,
        currLine: Int
    ): Boolean {
        if (mainControlAbort) {
            return false
        }
        dataOutPackageToSend += line
        if (dataOutPackageToSend.length >= 1408 || currLine == -1) {
            if (dataOutPackageSendCount >= 5) {
                dataStreamWaitToSend(dataOutPackageSendCount)
            } else {
                Thread.sleep(100)
            }
            dataOutPackageResendList.add(dataOutPackageToSend)
            if (dataSendFinal(dataOutPackageToSend)) {
                if (Definition.mainControlWorkingType == Definition.MAIN_CONTROL_WORKING_TYPE_UPLOAD) {
                    dataOutUploadCharSendCount += dataOutPackageToSend.length - dataOutPackageToSend.indexOf(
                        ">"
                    ) - 1
                }
                dataOutPackageSendCount++
                dataOutPackageToSend =
                    "<" + (dataOutPackageSendCount + 1).toString() + ">"
            } else {
                return false
            }
        }

        return true
    }

    private fun dataStreamPrintMainLoop(workingType: Int) {


        var outRate = Definition.settingsOutputRate
        var outPower = Definition.settingsLowLaserValue
        val maxRate = Definition.settingsOutputRate
        var maxPower = Definition.settingsOutputSpindle * 10
        var outPointTime = Definition.settingsOutputPointTime
        val fixX = Definition.settingsOutputXAxisFix

        dataStreamReset()
        imageListener!!.onImageProgressBarSet(0)

        val format = DecimalFormat(".00")
        if (workingType == Definition.MAIN_CONTROL_WORKING_TYPE_PRINT) {
            Definition.mainControlWorkingType = Definition.MAIN_CONTROL_WORKING_TYPE_PRINT
            dataSendFinal(
                cipherMessage.decodeToReadableMsg(
                    ubyteArrayOf(),
                    0
                ) + Definition.settingsImageTypeSelected.toString()
            )
            dataOutPackageToSend = "<1>"
        } else if (workingType == Definition.MAIN_CONTROL_WORKING_TYPE_UPLOAD) {
            dataOutUploadLoopComplete = false
            Definition.mainControlWorkingType = Definition.MAIN_CONTROL_WORKING_TYPE_UPLOAD
            imageListener!!.onImageProgressBarSet(0)

            dataSendFinal(
                cipherMessage.decodeToReadableMsg(
                    ubyteArrayOf(),
                    0
                )
            )
            dataInUploadReady = false
            for (i in 0..39) {
                Thread.sleep(50)
                if (dataInUploadReady) {
                    break
                }
                if (i == 39) {
                    Definition.mainControlWorkingType = Definition.MAIN_CONTROL_WORKING_TYPE_NONE
                    return
                }
            }

            //在接收到准备好了之后再进行上传
            //简单设置速率功率
            dataOutPackageToSend = "<1>"
            var strWrite =
                "" + outRate.toString() + "" + outPower.toString() + "\n"
            for (index in 0..3) {
                val strX: String = format.format(Definition.imageToCodeRangeList.get(index).x)
                val strY: String = format.format(Definition.imageToCodeRangeList.get(index).y)
                when (index) {
                    0 -> strWrite += ""
                    1 -> strWrite += ""
                    2 -> strWrite += ""
                    3 -> strWrite += ""
                }
                strWrite += "" + strX + "" + strY + "\n"
            }
            dataStreamSendControl(strWrite, 0)
        }


        //for buffer first data
        var strX: String = format.format(Definition.imageToCodePosList.get(0).x)
        var strY: String = format.format(Definition.imageToCodePosList.get(0).y)
        dataStreamSendControl("" + strX + "" + strY + "", 0)
        val listSize = Definition.imageToCodePosList.size

        if (Definition.settingsImageTypeSelected == Definition.IMAGE_TYPE_POINT_BINARY || Definition.settingsImageTypeSelected == Definition.IMAGE_TYPE_POINT_GRAY) {
            val pointLimit = Definition.imageToCodePosList.size
            val formatTime = DecimalFormat("0.000")
            dataStreamSendControl("", 0)
            for (line in 0 until pointLimit) {
                if (mainControlAbort) {
                    break
                }
                strX = format.format(Definition.imageToCodePosList[line].x)
                strY = format.format(Definition.imageToCodePosList[line].y)

                val strWriteBin: String = "" + strX + "" + strY + ""
                val spindle: Short
                if (Definition.settingsImageTypeSelected == Definition.IMAGE_TYPE_POINT_GRAY) {
                    spindle =
                        imageProcessClass.dataStreamProcessGraySpindle(
                            Definition.imageToCodePosList[line].s,
                            maxPower,
                            0
                        )
                } else {
                    spindle = maxPower.toShort()
                }

                if (!dataStreamSendControl(strWriteBin, line)) {
                    mainControlAbort = true
                    break
                }
                if (!dataStreamSendControl(
                        "" + formatTime.format(
                            outPointTime / 1000.0
                        ) + "" + spindle.toInt() + "\n", line
                    )
                ) {
                    mainControlAbort = true
                    break
                }
                if (Definition.mainControlWorkingType == Definition.MAIN_CONTROL_WORKING_TYPE_UPLOAD) {
                    var codePercent: Int =
                        (line * 100.0 / listSize).toInt()
                    imageListener!!.onImageProgressBarSet(codePercent)
                }

            }

        } else {
            if (Definition.settingsImageTypeSelected == Definition.IMAGE_TYPE_LINE_BINARY || Definition.settingsImageTypeSelected == Definition.IMAGE_TYPE_LINE_GRAY) {
                if (Definition.settingsImageTypeSelected == Definition.IMAGE_TYPE_LINE_GRAY) {
                    dataStreamSendControl("" + maxRate + "", 0)
                } else {
                    dataStreamSendControl("" + maxRate + "" + maxPower + "\n", 0)
                }
                val pointLimit = Definition.imageToCodePosList.size
                for (line in 0 until pointLimit) {
                    if (mainControlAbort) {
                        break
                    }
                    val dirXFix: Int =
                        if ((Definition.imageToCodePosList[line].s.toInt() and 0x4000) == 0x4000) {
                            -1
                        } else {
                            1
                        }
                    strX = format.format(Definition.imageToCodePosList[line].x + dirXFix * fixX)
                    strY =
                        format.format(Definition.imageToCodePosList[line].y + dirXFix * 0.0)
                    val strWriteBin: String =
                        if ((Definition.imageToCodePosList[line].s.toInt() and 0x7ff) == 255) {
                            if (Definition.settingsImageTypeSelected == Definition.IMAGE_TYPE_LINE_GRAY) {
                                "" + strX + "" + strY + ""
                            } else {
                                "" + strX + "" + strY + "\n"
                            }
                        } else {
                            if (Definition.settingsImageTypeSelected == Definition.IMAGE_TYPE_LINE_GRAY) {
                                "" + strX + "" + strY + "" + imageProcessClass.dataStreamProcessGraySpindle(
                                    Definition.imageToCodePosList[line].s, maxPower, 0
                                ).toInt() + "\n"
                            } else {
                                "" + strX + "" + strY + "\n"
                            }

                        }

                    if (!dataStreamSendControl(strWriteBin, line)) {
                        mainControlAbort = true
                        break
                    }
                    if (Definition.mainControlWorkingType == Definition.MAIN_CONTROL_WORKING_TYPE_UPLOAD) {
                        var codePercent: Int =
                            (line * 100.0 / listSize).toInt()
                        imageListener!!.onImageProgressBarSet(codePercent)
                    }


                }
            } else {
                val pointLimit = Definition.imageToCodePosList.size
                dataStreamSendControl("" + maxRate + "" + maxPower + "\n", 0)
                for (line in 0 until pointLimit) {
                    if (mainControlAbort) {
                        break
                    }
                    strX = format.format(Definition.imageToCodePosList[line].x)
                    strY = format.format(Definition.imageToCodePosList[line].y)

                    val strWriteBin: String =
                        if (Definition.imageToCodePosList[line].s == 255.toShort()) {
                            "" + strX + "" + strY + "\n"
                        } else {
                            "" + strX + "" + strY + "" + maxPower + "\n"
                        }

                    if (!dataStreamSendControl(strWriteBin, line)) {
                        mainControlAbort = true
                        break
                    }
                    if (Definition.mainControlWorkingType == Definition.MAIN_CONTROL_WORKING_TYPE_UPLOAD) {
                        var codePercent: Int =
                            (line * 100.0 / listSize).toInt()
                        imageListener!!.onImageProgressBarSet(codePercent)
                    }

                }
            }
        }


        if (workingType == Definition.MAIN_CONTROL_WORKING_TYPE_PRINT) {
            if (!mainControlAbort) {
                strX = cipherMessage.decodeToReadableMsg(
                    ubyteArrayOf(),
                    0
                )
                dataStreamSendControl(
                    "" + cipherMessage.encryptMsgCode(
                        strX,
                        1
                    ) + "\n", -1
                )
                dataStreamWaitToFinishSend()
            }

            dataStreamPrintWaitForIdle()
                imageListener!!.onImageProgressBarSet(100)
            Definition.mainControlWorkingType = Definition.MAIN_CONTROL_WORKING_TYPE_NONE
            if (mainControlAbort) {
                dataStreamReset()
                imageListener!!.onActivityRespond("PrintStopOk", 2)
            } else {
                dataStreamReset()
                imageListener!!.onActivityRespond("PrintEndOk", 2)
            }

        } else if (workingType == Definition.MAIN_CONTROL_WORKING_TYPE_UPLOAD) {
            dataStreamSendControl("", -1)
            dataOutUploadLoopComplete = true
            dataStreamWaitToFinishSend()
        }
    }


    private fun dataStreamPrintRangeLoop(rangeSpeed: Int, rangeSpindle: Int) {

        dataStreamReset()
        if (Definition.imageToCodeRangeList.size < 5) {
            return
        }
        Definition.mainControlWorkingType = Definition.MAIN_CONTROL_WORKING_TYPE_RANGE
        imageListener!!.onImageProgressBarSet(-1)
        val format = DecimalFormat(".00")

        var strWrite = "" + rangeSpeed + "" + rangeSpindle + ")\n"
        for (index in 0..3) {
            val strX: String = format.format(Definition.imageToCodeRangeList.get(index).x)
            val strY: String = format.format(Definition.imageToCodeRangeList.get(index).y)
            strWrite += "("
            when (index) {
                0 -> strWrite += ""
                1 -> strWrite += ""
                2 -> strWrite += ""
                3 -> strWrite += ""
            }
            strWrite += "" + strX + "" + strY + ")\n"
        }

        dataSendFinal(strWrite)
        var heartBeatSend = 0
        while (true) {
            if (mainControlAbort) {
                break
            }
            dataStreamUpdateRealTimeState(250)
            Thread.sleep(250)
            heartBeatSend++
            if (heartBeatSend > 3 * 1000) {
                mainControlAbort = true
                break
            } else if (Definition.mainControlWorkingType != Definition.MAIN_CONTROL_WORKING_TYPE_RANGE) {
                mainControlAbort = true
                break
            }

        }
        dataStreamPrintWaitForIdle()
        dataStreamReset()
        imageListener!!.onImageProgressBarSet(100)
        Definition.mainControlWorkingType = Definition.MAIN_CONTROL_WORKING_TYPE_NONE

        imageListener!!.onActivityRespond("RangeStopOk", 2)
    }


    override fun toWifiDataStreamPrintStart(
        workType: Int,
        speed: Int,
        spindle: Int,
        pointTime: Int,
        lineFixX: Double,
        lineFixY: Double
    ) {
        val thread: Thread = object : Thread() {
            override fun run() {


                dataStreamPrintMainLoop(workType)
            }
        }
        thread.start()
    }

    override fun toWifiDataStreamRangeStart(speed: Int, spindle: Int) {
        if (Definition.imageToCodeRangeList.size == 5) {
            val thread: Thread = object : Thread() {
                override fun run() {

                    dataStreamPrintRangeLoop(speed, spindle)
                }
            }
            thread.start()
        }
    }

    private fun msgProcessUpload(msg: String) {
        val prefix: Int = msg.indexOf(':') + 1
        val suffix: Int = msg.indexOf(']')
        val msgCommand = msg.substring(prefix, suffix)

        if (msgCommand == cipherMessage.decodeToReadableMsg(
                ubyteArrayOf(),
                0
            )
        ) {
            dataInUploadReady = true
            imageListener!!.onActivityRespond("UploadReady", 2)

        } else if (msgCommand == cipherMessage.decodeToReadableMsg(
                ubyteArrayOf(),
                0
            )
        ) {
            Definition.mainControlWorkingType = Definition.MAIN_CONTROL_WORKING_TYPE_NONE
            dataStreamReset()
            imageListener!!.onImageProgressBarSet(100)
            imageListener!!.onActivityRespond("UploadComplete", 2)

        } else if (msgCommand == cipherMessage.decodeToReadableMsg(
                ubyteArrayOf(),
                0
            )
        ) {

            if (mainControlAbort) {
                mainControlAbort = false
                dataSendFinal(
                    cipherMessage.decodeToReadableMsg(
                        ubyteArrayOf(),
                        0
                    )
                )
            } else {
                dataSendFinal(
                    cipherMessage.decodeToReadableMsg(
                        ubyteArrayOf(),
                        0
                    ) + dataOutUploadCharSendCount
                )
            }

            imageListener!!.onImageProgressBarSet(100)

        } else if (msgCommand == cipherMessage.decodeToReadableMsg(
                ubyteArrayOf(),
                0
            )
        ) {

            imageListener!!.onActivityRespond("UploadCancel", 2)

        } else if (msgCommand == cipherMessage.decodeToReadableMsg(
                ubyteArrayOf(),
                0
            )
        ) {
            imageListener!!.onActivityRespond("UploadFailed", 2)
        } else if (msgCommand == cipherMessage.decodeToReadableMsg(
                ubyteArrayOf(),
                0
            )
        ) {

            imageListener!!.onActivityRespond("UploadFailed", 2)
        } else {
            imageListener!!.onActivityRespond("UploadFailed", 2)
        }
    }

    private fun msgProcessControlHandle(msg: String) {
        val prefix: Int = msg.indexOf(':') + 1
        val suffix: Int = msg.indexOf(']')
        val msgCommand = msg.substring(prefix, suffix)

        if (msgCommand == cipherMessage.decodeToReadableMsg(
                ubyteArrayOf(),
                0
            )
        ) {
            //ack
            dataInWaitForIdleOk = true
        } else if (msgCommand == cipherMessage.decodeToReadableMsg(
                ubyteArrayOf(),
                0
            )
        ) {
            //ack
            dataInWaitForIdleOk = true
        } else if (msgCommand == cipherMessage.decodeToReadableMsg(
                ubyteArrayOf(),
                0
            )
        ) {
            //ack
            dataInWaitForIdleOk = true
        } else if (msgCommand == cipherMessage.decodeToReadableMsg(
                ubyteArrayOf(),
                0
            )
        ) {
            imageListener!!.onActivityRespond("PrintStartOk", 2)
        } else if (msgCommand == cipherMessage.decodeToReadableMsg(
                ubyteArrayOf(),
                0
            )
        ) {
            imageListener!!.onActivityRespond("PrintPauseOk", 2)
        } else if (msgCommand == cipherMessage.decodeToReadableMsg(
                ubyteArrayOf(),
                0
            )
        ) {
            imageListener!!.onActivityRespond("PrintResumeOk", 2)
        } else if (msgCommand == cipherMessage.decodeToReadableMsg(
                ubyteArrayOf(),
                0
            ) || msgCommand == cipherMessage.decodeToReadableMsg(
                ubyteArrayOf(),
                0
            )
        ) {
            if (Definition.mainControlWorkingType == Definition.MAIN_CONTROL_WORKING_TYPE_MONITOR) {
                Definition.mainControlWorkingType = Definition.MAIN_CONTROL_WORKING_TYPE_NONE
                imageListener!!.onImageProgressBarSet(100)
            }

        }
    }

    private fun msgProcessUpdateStatus(msg: String) {
        val suffix: Int = msg.indexOf('>')
        val taskMatch: String = msg.substring(1, suffix)

        val taskRxList: List<String> = taskMatch.split("|")
        if (taskRxList.isEmpty()) {
            return
        }
        dataInLastSystemState = taskRxList[0] //task name here

        for (task in taskRxList.indices) {
            if (taskRxList[task].startsWith("UBuf")) {
                val taskRemain: String = taskRxList[task].substring(5)
                if (taskRemain.length > 0) {
                    val subList: List<String> = taskRemain.split(",")
                    if (subList.size >= 9) {

                        for (k in 0..4) {
                            dataOutPackageSendGroup[k] = subList[k].toInt()
                        }
                        dataInPackageOkCount = subList[5].toInt() - 1

                        dataInCmdOkCount = subList[6].toInt()
                        dataInCmdErrorCount = subList[7].toInt()
                        dataInUploadCharOkCount = subList[8].toInt()
                    }
                }
            } else if (taskRxList[task].startsWith("")) {
                val taskRemain: String = taskRxList[task].substring(4)
                if (taskRemain.isNotEmpty()) {

                    val z: Double = taskRemain.toDouble()

                    if (z <= 200 && z > -60) {
                    }
                }
            } else if (taskRxList[task].startsWith("")) {
                if (Definition.mainControlWorkingType != Definition.MAIN_CONTROL_WORKING_TYPE_MONITOR) {
                    Definition.mainControlWorkingType = Definition.MAIN_CONTROL_WORKING_TYPE_MONITOR

                    if(taskRxList[task].contains("")){
                        imageListener!!.onImageProgressBarSet(0)
                    }else{
                        imageListener!!.onImageProgressBarSet(0)
                    }
                }

                val taskRemain: String = taskRxList[task].substring(5)
                if (taskRemain.length > 0) {
                    val progress = taskRemain.toDouble().toInt()
                    if (progress in 0..100) {
                        imageListener!!.onImageProgressBarSet(progress)
                    }

                }
            } else if (taskRxList[task].startsWith("MPos")) {
                val taskRemain: String = taskRxList[task].substring(5)
                if (taskRemain.length > 0) {
                    val subList: List<String> = taskRemain.split(",")
                    if (subList.size >= 3) {
                        for (k in 0..2) {
                            dataInMPos[k] = subList[k].toDouble()
                        }
                    }
                }
            } else if (taskRxList[task].startsWith("WPos")) {
                val taskRemain: String = taskRxList[task].substring(5)
                if (taskRemain.length > 0) {
                    val subList: List<String> = taskRemain.split(",")
                    if (subList.size >= 3) {
                        for (k in 0..2) {
                            dataInWPos[k] = subList[k].toDouble()
                        }
                    }
                }
            } else if (taskRxList[task].startsWith("")) {
                //get real time work coordinate difference
                val taskRemain: String = taskRxList[task].substring(5)
                if (taskRemain.length > 0) {
                    val subList: List<String> = taskRemain.split(",")
                    if (subList.size >= 3) {
                        for (k in 0..2) {
                            dataInWcoDifference[k] = subList[k].toDouble()
                        }
                    }
                }
            }
        }

        if (taskMatch.contains("MPos") && !taskMatch.contains("WPos")) {
            for (index in 0..2) {
                dataInWPos[index] = dataInMPos[index] - dataInWcoDifference[index]
            }
        } else if (taskMatch.contains("WPos") && !taskMatch.contains("MPos")) {
            for (index in 0..2) {
                dataInMPos[index] = dataInWPos[index] + dataInWcoDifference[index]
            }
        }

        if (Definition.mainControlWorkingType == Definition.MAIN_CONTROL_WORKING_TYPE_PRINT || Definition.mainControlWorkingType == Definition.MAIN_CONTROL_WORKING_TYPE_RANGE) {
            imageListener!!.onMachineStateUpdate(
                "state",
                dataInWPos[0].toFloat(),
                dataInWPos[1].toFloat(),
                ""
            )
        }

    }


    private fun msgProcessReceiveHandle(msg: String) {
        if (mainControlShutdown) {
            return
        }
        var handledMsg: String = if (msg.startsWith(">")) {
            cipherMessage.decryptMsgCode(
                msg.replace("\n", ""),
                1
            )
        } else {
            msg
        }
        //remove all of " "
        handledMsg = handledMsg.replace(" ", "")
        if (handledMsg.startsWith("[")) {
            if (handledMsg.contains("]")) {
                if (handledMsg.contains(
                        cipherMessage.decodeToReadableMsg(
                            ubyteArrayOf(),
                            0
                        )
                    )
                ) {
                    msgProcessUpload(handledMsg)
                } else if (handledMsg.contains(
                        cipherMessage.decodeToReadableMsg(
                            ubyteArrayOf(),
                            0
                        )
                    )
                ) {
                    msgProcessControlHandle(handledMsg)
                } else if (handledMsg.contains(
                        cipherMessage.decodeToReadableMsg(
                            ubyteArrayOf(),
                            0
                        )
                    )
                ) {
                    imageProcessClass.msgProcessWifiSettings(handledMsg)
                } else if (handledMsg.contains(
                        cipherMessage.decodeToReadableMsg(
                            ubyteArrayOf(),
                            0
                        )
                    )
                ) {
                    val aRmsg =
                        handledMsg.replace("[", "").replace("]", "").split("|")
                    if (aRmsg.size >= 3) {

                        Definition.localHardwareTriggerMode =
                            if(aRmsg[2].toInt() > 0) {
                                aRmsg[2].toInt()
                            }else 0
                        Definition.localHardwareMac = aRmsg[1]
                        sqlProcess.sqlProcessReportBlackMac()
                    }
                }


            } else {
                return
            }
        } else if (handledMsg.startsWith("<") && handledMsg.contains(">")) {
            msgProcessUpdateStatus(handledMsg)
        } else {
            if (handledMsg.startsWith("$")) {
                handledMsg = handledMsg.replace("\n", "").replace("\r", "")
                imageProcessClass.msgProcessUpdateSettings(handledMsg)
            }
        }
    }




    override fun registerListener(listener: ImageCallbackListener) {
        imageListener = listener
    }

    private fun startDeviceConnect(isStartState: Boolean) {
        // the stop goes out while the bind flag and the remote IP still hold
        if (!isStartState) imageServiceDataSend("VigoWorksStop")
        udpBindSocket?.close()
        flagUdpBindOn = false
        flagUdpBroadcastOn = false
        flagUdpConnOn = false
        udpConnRemoteIp = ""
        udpConnTempIp = ""

        if (isStartState) {
            UdpBindThread().start()
        } else {

            imageListener!!.onActivityRespond("DeviceState:Off", 1)
        }

    }

    override fun imageServiceDataSend(data: String) {

        if (data.startsWith("Start")) {

            val startFields: List<String> = data.split("|")
            if (startFields.size < 2) {
                return
            }
            var findIp = ""
            for (index in mainStartDeviceNameArray.indices) {
                if (mainStartDeviceNameArray[index] == startFields[1]) {
                    findIp = mainStartDeviceIpArray[index]
                    break
                }
            }

            if (findIp.isNotEmpty() && flagUdpBindOn) {
                val waitThread = UdpWaitForConnectThread()
                waitThread.start()
                val sendMessage =
                    cipherMessage.encryptMsgCode("", 1)
                val sendThread = UdpSendThread(sendMessage, findIp)
                sendThread.start()
            }
        } else if (data.startsWith("Connect")) {
            if (data.contains("ConnectStart")) {
                startDeviceConnect(true)
            } else if (data.contains("ConnectStop")) {
                startDeviceConnect(false)
            }
        } else if (data.contains("MainUpdateCheck")) {
            val threadCheck: Thread = object : Thread() {
                override fun run() {
                    val newVersionResult =
                        sqlProcess.sqlProcessVersionCheckInMain()
                    imageListener!!.onActivityRespond(
                        "NewAppVersion:" + newVersionResult,
                        1
                    )
                }
            }
            threadCheck.start()
        } else {
            if (flagUdpBindOn) {
                var task = data
                if (data.startsWith(">")) {
                    task =
                        cipherMessage.encryptMsgCode(data, 1) + "\n"
                } else if (!data.endsWith("\n")) {
                    task = "$data\n"
                }
                val sendThread = UdpSendThread(task, udpConnRemoteIp)
                udpSendExecutor.execute(sendThread)
            }
        }
    }
}
