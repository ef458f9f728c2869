/*
 * Binds ImageService from two different screens, checks that both get the same binder, and runs
 * one conversion through it end to end. A 60 × 60 white picture with a black square from 20 to 40
 * is written as PNG to the cache and converted with type 5 selected. The answer is taken from the
 * queue that listenAnswers returns, and only then is the output file read.
 */
package cn.ixsavex.vigoworks

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ImageServiceTest {

    @Test
    fun everyScreenGetsOneBinderThatConvertsWithOpenCv() {
        val app = RuntimeEnvironment.getApplication()
        val service = Robolectric.buildService(ImageService::class.java).create().get()
        val binder = service.onBind(Intent(app, MainActivity::class.java))
        assertSame(binder, service.onBind(Intent(app, SettingsActivity::class.java)))

        val picture = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888)
        picture.eraseColor(Color.WHITE)
        Canvas(picture).drawRect(20f, 20f, 40f, 40f, Paint().apply { color = Color.BLACK })
        val fileIn = File(app.cacheDir, "in.png")
        fileIn.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val fileOut = File(app.cacheDir, "out.png")
        val answers = (binder as ImageAidlInterface).listenAnswers()
        // The selected type is read from the shared Definition state, so it must be set before the
        // convert call.
        Definition.settingsImageTypeSelected = 5
        binder.imageServiceImageConvert(fileIn.path, fileOut.path)

        assertEquals("ImageConvertedOk|2", answers.poll(10, TimeUnit.SECONDS))
        val contours = BitmapFactory.decodeFile(fileOut.path)
        // Row 20 lies on the square's top edge, so a non-white pixel there shows that the output
        // kept the square's outline.
        assertTrue((0 until contours.width).any { contours.getPixel(it, 20) != Color.WHITE })
    }
}
