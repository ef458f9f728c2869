/*
 * Prepares photos and drawings for a machine that works from point lists. It turns EXIF-rotated
 * photos upright, converts bitmaps to grey, black-and-white or inverted colour, crops away the
 * white margin, detects all-white images, blurs OpenCV Mats, smooths closed contours, copies EXIF
 * tags between files, writes point lists to a text file and packs spindle values into shorts. Each
 * pixel method reads the whole bitmap into an IntArray in row-major order (index w*i+j), rewrites
 * it and builds a new bitmap. The grey and binary conversions both finish in
 * imageProcessCompactBorder, so what they return is already cropped. The class has no fields; the
 * only state written is Definition's settings, set by msgProcessUpdateSettings.
 */
package cn.ixsavex.vigoworks

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PointF
import android.media.ExifInterface
import android.os.Environment
import android.text.TextUtils
import android.util.Log
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.text.DecimalFormat
import org.opencv.android.Utils
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc

class ImageProcessClass {
    @Throws(IOException::class)
    fun imageProcessInputRotate(fileIn: String, fileOut: String, fileMid: String) {
        if (File(fileOut).exists()) {
            File(fileOut).delete()
        }

        val bitmapIn = BitmapFactory.decodeFile(fileIn)
        val exif = ExifInterface(fileIn)
        val exifOrientation = exif.getAttributeInt(
            ExifInterface.TAG_ORIENTATION,
            ExifInterface.ORIENTATION_NORMAL
        )

        var rotate = 0
        var outWidth = bitmapIn.width
        var outHeight = bitmapIn.height
        var outPointF = PointF(0f, 0f)
        when (exifOrientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> {
                //图片旋转90度，输出宽高与输入宽高交换
                rotate = 90
                outWidth = bitmapIn.height
                outHeight = bitmapIn.width
                // Rotating about the source centre keeps the image centred on it, so the rotated
                // box overhangs the swapped output size. For a 400x300 input the box spans x
                // 50..350 and y -50..350, and the shift of (-50, 50) moves it to 0..300 and
                // 0..400.
                outPointF = PointF((bitmapIn.height - bitmapIn.width).toFloat()/2, (bitmapIn.width - bitmapIn.height).toFloat()/2)
            }
            ExifInterface.ORIENTATION_ROTATE_180 -> {
                rotate = 180
                //这种情况下输出宽高与输入宽高一致
            }

            ExifInterface.ORIENTATION_ROTATE_270 -> {
                //图片旋转270度，输出宽高与输入宽高交换
                rotate = 270
                outWidth = bitmapIn.height
                outHeight = bitmapIn.width
                // A 270 degree turn about the centre gives the same bounding box as 90, so the
                // same shift applies.
                outPointF = PointF((bitmapIn.height - bitmapIn.width).toFloat()/2, (bitmapIn.width - bitmapIn.height).toFloat()/2)

            }
        }



        Log.i("ImageProcessClass", "imageInputRotate---rotate:" + rotate)

        val bitmapOut = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888)
        val paint = Paint()
        val canvas = Canvas(bitmapOut)
        val matrix = Matrix()
        // rotate around the source centre, then shift so the result fits the output size
        matrix.setRotate(rotate.toFloat(), bitmapIn.width / 2f, bitmapIn.height / 2f)
        matrix.postTranslate(outPointF.x, outPointF.y)
        canvas.drawBitmap(bitmapIn, matrix, paint)
        try {
            val outStream = FileOutputStream(fileOut)
            if (bitmapOut.compress(Bitmap.CompressFormat.JPEG, 90, outStream)) {
                outStream.flush()
                outStream.close()
            }
            // FileOutputStream truncates an existing fileMid, so unlike fileOut it needs no delete
            // first.
            val midStream = FileOutputStream(fileMid)
            if (bitmapOut.compress(Bitmap.CompressFormat.JPEG, 90, midStream)) {
                midStream.flush()
                midStream.close()
            }
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }


    /**
     * Weights the channels 0.3/0.59/0.11 and writes the result into all three channels, with alpha
     * forced opaque. For example, RGB (200,100,50) gives 60+59+5.5=124.5, which truncates to 124,
     * so the pixel becomes 0xFF7C7C7C. The result is then cropped to its non-white area.
     */
    fun imageCvToGray(bitmapIn: Bitmap) : Bitmap {
        val w = bitmapIn.width
        val h = bitmapIn.height

        val mpixels = IntArray(w * h)

        //得到原始图片的像素颜色
        bitmapIn.getPixels(mpixels, 0, w, 0, 0, w, h)

        var alpha = 0xFF shl 24
        var i = 0

        while (i < h) {
            var j = 0
            while (j < w) {
                var grey = mpixels[w * i + j]
                val red =
                    ((grey and 0x00FF0000) shr 16).toDouble()
                val green =
                    ((grey and 0x0000FF00) shr 8).toDouble()
                val blue = (grey and 0x000000FF).toDouble()
                //利用灰度计算公式将灰度值算出
                grey = (0.3 * red + 0.59 * green + 0.11 * blue).toInt()//浮点算法
                //将算出来的灰度值设置到原像素点上
                grey = alpha or (grey shl 16) or (grey shl 8) or grey
                //设置像素点
                mpixels[w * i + j] = grey
                j++
            }
            i++
        }
        //新建图片
        val bitmapOut = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)

        //设置图片的像素
        bitmapOut.setPixels(mpixels, 0, w, 0, 0, w, h)
        return imageProcessCompactBorder(bitmapOut)
    }


    /**
     * Uses the same grey formula, then sets every pixel below 125 to black and every other pixel
     * to white (16777215 is 0xFFFFFF). The pixel (200,100,50), with grey 124, becomes black. The
     * output is RGB_565 and cropped to its black content.
     */
    fun imageCvToBinary(bitmapIn: Bitmap): Bitmap {
        val w = bitmapIn.width
        val h = bitmapIn.height


        val mpixels = IntArray(w * h)

        //得到原始图片的像素颜色
        bitmapIn.getPixels(mpixels, 0, w, 0, 0, w, h)

        var alpha = 0xFF shl 24
        var i = 0
        while (i < h) {
            var j = 0
            while (j < w) {
                var grey = mpixels[w * i + j]
                val red =
                    ((grey and 0x00FF0000) shr 16).toDouble()
                val green =
                    ((grey and 0x0000FF00) shr 8).toDouble()
                val blue = (grey and 0x000000FF).toDouble()
                //利用灰度计算公式将灰度值算出
                grey = (0.3 * red + 0.59 * green + 0.11 * blue).toInt()//浮点算法
                //按阈值二值化
                grey = if (grey < 125) 0 else 16777215
                //设置像素点
                mpixels[w * i + j] = alpha or grey
                j++
            }
            i++
        }
        //新建图片
        val bitmapOut = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565)

        //设置图片的像素
        bitmapOut.setPixels(mpixels, 0, w, 0, 0, w, h)
        return imageProcessCompactBorder(bitmapOut)
    }


    /**
     * Returns true only when every pixel's RGB is 0xFFFFFF; alpha is ignored.
     */
    fun imageCheckIfBlankImage(bitmapIn: Bitmap): Boolean {
        val w = bitmapIn.width
        val h = bitmapIn.height

        val mpixels = IntArray(w * h)

        //得到原始图片的像素颜色
        bitmapIn.getPixels(mpixels, 0, w, 0, 0, w, h)

        var rgbMask = 0x00FFFFFF
        var ret = true
        var i = 0
        while (i < h) {
            var j = 0
            while (j < w) {
                val pixel = mpixels[w * i + j]
                val rgb = pixel and rgbMask
                // After masking, rgb cannot exceed rgbMask, so this test means "not pure white".
                if (rgb < rgbMask) {
                    ret = false
                    // The break leaves only the current row; later rows are still scanned, but ret
                    // cannot go back to true.
                    break
                }
                j++
            }
            i++
        }
        return ret
    }


    /**
     * The input is read as 3-channel BGR. The 5x5 Gaussian is given sigma 0, so OpenCV derives
     * sigma from the kernel size. A new Mat is returned and the input is not changed.
     */
    fun imageCvFilter(matIn: Mat): Mat {
        val matFilter: Mat = Mat()
        val matSrcGray: Mat = Mat()
        Imgproc.cvtColor(matIn, matSrcGray, Imgproc.COLOR_BGR2GRAY);//彩色转灰度图像
        Imgproc.GaussianBlur(matSrcGray, matFilter, Size(5.0, 5.0), 0.0);//高斯滤波模糊
        return matFilter
    }


    /**
     * Replaces each point of a closed contour with a weighted mean of itself and its two
     * neighbours, wrapping at both ends. Contours with fewer than 3 points yield an empty result.
     */
    fun imageSmoothContours(contoursIn: MatOfPoint): MatOfPoint2f {
        var point: MatOfPoint2f = MatOfPoint2f()
        var contoursArray = contoursIn.toArray()
        if (contoursArray.size < 3) return point
        var a = 0.333
        for (i in contoursArray.indices) {
            var x0 = contoursArray[i].x
            var y0 = contoursArray[i].y
            var x1 =  if (i == 0) contoursArray[contoursArray.size-1].x else contoursArray[i - 1].x
            var y1 =  if (i == 0) contoursArray[contoursArray.size-1].y else contoursArray[i - 1].y
            var x2 =  if (i == contoursArray.size-1) contoursArray[0].x else contoursArray[i + 1].x
            var y2 =  if (i == contoursArray.size-1) contoursArray[0].y else contoursArray[i + 1].y
            // 2*a*(x1+x2)/2 is a*(x1+x2), so the new x is 0.333*(prev+next)+0.334*x0. Points on a
            // straight line stay put, while a spike at x=10 between neighbours at 0 drops to 3.34.
            var t = Point(2*a*(x1+x2)/2 + (1-2*a)*x0, 2*a*(y1+y2)/2 + (1-2*a)*y0)
            point.push_back(MatOfPoint2f(t))
        }
        return point
    }


    /**
     * Inverts each RGB channel and forces alpha to opaque. For example, 0xFF102030 becomes
     * 0xFFEFDFCF, because the mask drops the borrow from the alpha byte. The output is RGB_565 and
     * is not cropped.
     */
    fun imageColorReverse(bitmapIn: Bitmap): Bitmap {
        val w = bitmapIn.width
        val h = bitmapIn.height

        val mpixels = IntArray(w * h)

        //得到原始图片的像素颜色
        bitmapIn.getPixels(mpixels, 0, w, 0, 0, w, h)

        var i = 0
        while (i < h) {
            var j = 0
            while (j < w) {
                val color = mpixels[w * i + j]
                mpixels[w * i + j] = ((0x00FFFFFF - color) and 0x00FFFFFF) or 0xFF000000.toInt()
                j++
            }
            i++
        }
        //新建图片
        val bitmapOut = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565)

        //设置图片的像素
        bitmapOut.setPixels(mpixels, 0, w, 0, 0, w, h)
        return bitmapOut
    }


    /**
     * Overwrites fileIn with its own white-border-cropped version as a JPEG at quality 90.
     */
    fun imageProcessCompact(fileIn: String) {
        val bitmapIn = BitmapFactory.decodeFile(fileIn)
        val bitmapOut = imageProcessCompactBorder(bitmapIn)
        try {
            val outStream = FileOutputStream(File(fileIn))
            if (bitmapOut.compress(Bitmap.CompressFormat.JPEG, 90, outStream)) {
                outStream.flush()
                outStream.close()
            }
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }


    /**
     * Finds the bounding box of all pixels that are not pure white and returns that sub-bitmap. If
     * no such pixel exists, all bounds stay 0 and a 1x1 crop of the top-left pixel is returned.
     */
    fun imageProcessCompactBorder(bitmapIn: Bitmap): Bitmap {
        val w = bitmapIn.width
        val h = bitmapIn.height

        val mpixels = IntArray(w * h)

        //得到原始图片的像素颜色
        bitmapIn.getPixels(mpixels, 0, w, 0, 0, w, h)
        var top = 0
        var bottom = 0
        var left = 0
        var right = 0
        var init = false

        for (i in 0 until h) {
            for (j in 0 until w) {
                val pixel = mpixels[w * i + j]
                val rgb = (pixel and 0x00FFFFFF)
                // any pixel that is not pure white belongs to the content area
                if (rgb != 0x00FFFFFF) {
                    // Rows are scanned top to bottom, so the first hit fixes top, and bottom
                    // follows the last row with a hit.
                    if (!init) {
                        top = i
                        bottom = i
                        left = j
                        right = j
                        init = true
                        continue
                    }
                    // Right can be missed only for a pixel that also lowers left. Since left <=
                    // right from the first hit onward, that cannot happen, so the else-if is
                    // enough. For example, hits at (row 2, col 5) and (row 7, col 3) give a 3x6
                    // crop starting at col 3, row 2.
                    if (left > j) {
                        left = j
                    } else if (right < j) {
                        right = j
                    }
                    bottom = i
                }
            }
        }
        return Bitmap.createBitmap(bitmapIn, left, top, right - left + 1, bottom - top + 1)
    }


    /**
     * The EXIF copy is in its own try, so a tag-copy failure leaves the written JPEG in place.
     * imageFilePathIn is used only as the EXIF source.
     */
    fun saveBitmap(bitmapIn: Bitmap, imageFilePathIn: File, imageFilePathOut: File) {
        if (imageFilePathOut.exists()) {
            imageFilePathOut.delete()
        }
        try {
            val outStream = FileOutputStream(imageFilePathOut)
            if (bitmapIn.compress(Bitmap.CompressFormat.JPEG, 90, outStream)) {
                outStream.flush()
                outStream.close()
            }
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        try {
            saveExif(imageFilePathIn.getPath(), imageFilePathOut.getPath())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @Throws(Exception::class)
    fun saveExif(oldFilePath: String, newFilePath: String) {
        val oldExif = ExifInterface(oldFilePath)
        val newExif = ExifInterface(newFilePath)
        val cls = ExifInterface::class.java
        val fields = cls.fields
        for (i in fields.indices) {
            val fieldName = fields[i].name
            if (!TextUtils.isEmpty(fieldName) && fieldName.startsWith("TAG")) {
                val fieldValue =
                    fields[i][cls]!!.toString()
                val attribute = oldExif.getAttribute(fieldValue)
                if (attribute != null) {
                    newExif.setAttribute(fieldValue, attribute)
                }
            }
        }
        newExif.saveAttributes()
    }


    /**
     * Converts the bitmap to a single-channel grey Mat with OpenCV and back into an RGB_565 bitmap
     * of the same size. Unlike imageCvToGray, it does not crop the border.
     */
    private fun imageCvToBinaryAAA(bitmapIn: Bitmap): Bitmap {
        val matIn = Mat()
        val mat = Mat()
        Utils.bitmapToMat(bitmapIn,matIn)
        //新建图片
        val bitmapOut = Bitmap.createBitmap(bitmapIn.width, bitmapIn.height, Bitmap.Config.RGB_565)
        //得到转换后的图片数据
        Imgproc.cvtColor(matIn, mat, Imgproc.COLOR_RGB2GRAY)//彩色转灰度图像
        Utils.matToBitmap(mat, bitmapOut)
        return bitmapOut
    }

    /**
     * Applies the smoothing of imageSmoothContours to each contour. Contours with fewer than 3
     * points are skipped, so output indices need not match input indices.
     */
    private fun imageGetSmoothContours(contoursIn: ArrayList<MatOfPoint>): ArrayList<MatOfPoint2f> {
        var point: MatOfPoint2f

        var contoursOut: ArrayList<MatOfPoint2f> = ArrayList<MatOfPoint2f>()
        for (i in 0..contoursIn.size - 1) {
            var contoursArray = contoursIn[i].toArray()
            if (contoursArray.size < 3) continue
            var a = 0.333
            val l = contoursArray.size
            val pArray = Array(l) { Point(0.0, 0.0) }
            point = MatOfPoint2f()
            // This loop's i shadows the outer contour index.
            for (i in contoursArray.indices) {
                var x0 = contoursArray[i].x
                var y0 = contoursArray[i].y
                var x1 =
                    if (i == 0) contoursArray[contoursArray.size - 1].x else contoursArray[i - 1].x
                var y1 =
                    if (i == 0) contoursArray[contoursArray.size - 1].y else contoursArray[i - 1].y
                var x2 = if (i == contoursArray.size - 1) contoursArray[0].x
                else contoursArray[i + 1].x
                var y2 = if (i == contoursArray.size - 1) contoursArray[0].y
                else contoursArray[i + 1].y
                pArray[i] = Point(2 * a * (x1 + x2) / 2 + (1 - 2 * a) * x0, 2 * a * (y1 + y2) / 2 + (1 - 2 * a) * y0)
                point.push_back(MatOfPoint2f(pArray[i]))
            }
            contoursOut.add(point)
        }
        return contoursOut
    }




    /**
     * Uses the same neighbour-averaging formula as imageSmoothContours, but needs at least 4
     * points.
     */
    private fun imageSmoothContoursByBSpline(contoursIn: MatOfPoint): MatOfPoint2f {
        var point: MatOfPoint2f = MatOfPoint2f()
        var contoursArray = contoursIn.toArray()
        if (contoursArray.size < 4) return point
        var a = 0.333
        for (i in contoursArray.indices) {
            var x0 = contoursArray[i].x
            var y0 = contoursArray[i].y
            var x1 =
                if (i == 0) contoursArray[contoursArray.size - 1].x else contoursArray[i - 1].x
            var y1 =
                if (i == 0) contoursArray[contoursArray.size - 1].y else contoursArray[i - 1].y
            var x2 = if (i == contoursArray.size - 1) contoursArray[0].x
            else contoursArray[i + 1].x
            var y2 = if (i == contoursArray.size - 1) contoursArray[0].y
            else contoursArray[i + 1].y
            var t = Point(2*a*(x1+x2)/2 + (1-2*a)*x0, 2*a*(y1+y2)/2 + (1-2*a)*y0)
            point.push_back(MatOfPoint2f(t))
        }
        return point
    }


    /**
     * Recreates pathCode and writes one "x|y|s" line per item: range items first with s fixed at
     * 0, then image positions with s in base 10. Coordinates are formatted with two decimals, so
     * x=3.14159 and y=2 become "3.14|2.00". Any exception is logged and returns false.
     */
    private fun imageSaveListFile(
        listImagePosItem: ArrayList<ImageToCodeItem>,
        listRangeItem: ArrayList<ImageToCodeItem>,
        pathCode: String
    ): Boolean {
        val file: File = File(pathCode)
        try {
            if (!file.exists()) {
                file.createNewFile() //如果文件不存在则创建文件
            } else {
                file.delete()
                file.createNewFile() //文件已存在则删除后重新创建
            }
            val randomAccessFile = RandomAccessFile(file, "rw")
            // DecimalFormat built from a pattern uses the default locale, so the decimal separator
            // can differ by device.
            val df: DecimalFormat = DecimalFormat("0.00")
            for (i in 0..listRangeItem.size - 1) {
                randomAccessFile.write((df.format(listRangeItem[i].x) + "|"
                        + df.format(listRangeItem[i].y) + "|0" + "\n"
                        ).toByteArray()
                )
            }
            for (i in 0..listImagePosItem.size - 1) {
                randomAccessFile.write((df.format(listImagePosItem[i].x) + "|"
                        + df.format(listImagePosItem[i].y) + "|"
                        + listImagePosItem[i].s.toString(10) + "\n").toByteArray()
                )
            }
            randomAccessFile.close()
            return true
        } catch (e: Exception) {
            Log.e("TestFile", "Error on write File:" + e)
            return false
        }
    }


    /* Checks if external storage is available for read and write */
    private fun isExternalStorageWritable(): Boolean {
        val state = Environment.getExternalStorageState()
        return Environment.MEDIA_MOUNTED == state
    }

    /* Checks if external storage is available to at least read */
    private fun isExternalStorageReadable(): Boolean {
        val state = Environment.getExternalStorageState()
        return Environment.MEDIA_MOUNTED == state ||
                Environment.MEDIA_MOUNTED_READ_ONLY == state
    }


    fun imagePackageGrayAndDirToShort(
        spindle: Int,
        dir: Int
    ): Short {
        // Keeps the low 11 bits of spindle and bit 14 of dir. The masks do not overlap, so + acts
        // as a bitwise or. For example, spindle 2047 with dir 0x4000 gives 0x47FF, and dir 1 adds
        // nothing.
        return ((spindle and 0x07FF) + (dir and 0x4000)).toShort()
    }


    fun dataStreamProcessGraySpindle(
        spindleIn: Short,
        spindleGrayMax: Int,
        spindleGrayMin: Int
    ): Short {
        // Takes the low 11 bits and inverts them against 255, so input 0 maps to spindleGrayMax
        // and 255 maps to spindleGrayMin. Inputs above 255 give a negative grayIn and land below
        // the minimum.
        val grayIn = (255 - (spindleIn.toInt() and 0x07FF))
        // Integer division truncates: with min 0, max 1000 and input 100, 155*1000/255 gives 607.
        return (grayIn * (spindleGrayMax - spindleGrayMin) / 255 + spindleGrayMin).toShort()
    }


    /**
     * Expects a "?key=value" message whose first character is skipped, so "#110=500" sets
     * settingsMachineRate.x to 500. Unknown keys are ignored. A message without '=' or with a
     * non-numeric value throws.
     */
    fun msgProcessUpdateSettings(msg: String) {
        val keyValue = msg.split("=")
        when (keyValue[0].substring(1)) {
            "3" -> { Definition.settingsMachineDir = keyValue[1].toInt() }
            "100" -> { Definition.settingsMachineStep.x = keyValue[1].toFloat() }
            "101" -> { Definition.settingsMachineStep.y = keyValue[1].toFloat() }
            "110" -> { Definition.settingsMachineRate.x = keyValue[1].toFloat() }
            "111" -> { Definition.settingsMachineRate.y = keyValue[1].toFloat() }
            "120" -> { Definition.settingsMachineAccel.x = keyValue[1].toFloat() }
            "121" -> { Definition.settingsMachineAccel.y = keyValue[1].toFloat() }
        }
    }


    fun msgProcessWifiSettings(msg: String) {
    }


    private fun codeFileReadToList(path: String): Boolean {
        return false
    }

    private fun imageProcessCodeList(
        listImagePosItem: ArrayList<ImageToCodeItem>,
        codeScale: Double,
        anglePI: Double
    ) {

    }

}
