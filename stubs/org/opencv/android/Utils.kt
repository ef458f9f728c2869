// Stand-in for OpenCV's Android Utils, whose library is built for Android's natives: it copies the
// pixels between an Android Bitmap and a served OpenCV Mat (CV_8UC4 in RGBA order, as the real one).
package org.opencv.android

import android.graphics.Bitmap
import android.graphics.Color
import org.opencv.core.CvType
import org.opencv.core.Mat

object Utils {

    @JvmStatic
    fun bitmapToMat(bmp: Bitmap, mat: Mat) {
        val pixels = IntArray(bmp.width * bmp.height)
        // getPixels gives un-premultiplied colors, while the real one by default copies
        // premultiplied bytes, so translucent pixels differ.
        bmp.getPixels(pixels, 0, bmp.width, 0, 0, bmp.width, bmp.height)
        val data = ByteArray(pixels.size * 4)
        for (i in pixels.indices) {
            data[i * 4] = Color.red(pixels[i]).toByte()
            data[i * 4 + 1] = Color.green(pixels[i]).toByte()
            data[i * 4 + 2] = Color.blue(pixels[i]).toByte()
            data[i * 4 + 3] = Color.alpha(pixels[i]).toByte()
        }
        mat.create(bmp.height, bmp.width, CvType.CV_8UC4)
        mat.put(0, 0, data)
    }

    /** Takes a CV_8U Mat of 1 (gray), 3 (RGB) or 4 (RGBA) channels of the bitmap's size. */
    @JvmStatic
    fun matToBitmap(mat: Mat, bmp: Bitmap) {
        require(mat.cols() == bmp.width && mat.rows() == bmp.height) { "Mat and Bitmap sizes differ" }
        // Depth is not checked, unlike the real one, which asserts 8-bit types.
        val channels = mat.channels()
        val data = ByteArray(mat.total().toInt() * channels)
        mat.get(0, 0, data)
        val pixels = IntArray(mat.total().toInt()) { i ->
            val at = { c: Int -> data[i * channels + c].toInt() and 0xFF }
            if (channels == 1) Color.rgb(at(0), at(0), at(0))
            else Color.argb(if (channels == 4) at(3) else 255, at(0), at(1), at(2))
        }
        bmp.setPixels(pixels, 0, bmp.width, 0, 0, bmp.width, bmp.height)
    }
}
