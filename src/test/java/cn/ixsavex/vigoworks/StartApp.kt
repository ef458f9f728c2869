/*
 * Starts the app's launcher screen under Robolectric and records what it shows. It first calls
 * setActiveNetwork and bindImageService. It then builds the launcher activity through setup and
 * drains the main looper. It walks the decor view to print texts, prints the latest alert dialog,
 * and draws the screen into a PNG.
 */
package cn.ixsavex.vigoworks

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/**
 * The README's start: Robolectric boots the app as its host, the real ImageService is bound, the
 * manifest's launcher activity is started, its texts are printed and a screenshot is saved.
 * Run with: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        setActiveNetwork(ConnectivityManager.TYPE_MOBILE, "MOBILE")
        bindImageService()
        val app = RuntimeEnvironment.getApplication()
        // getLaunchIntentForPackage gives null when the manifest declares no launcher activity,
        // and the !! then fails the test here.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val launcher = Class.forName(launch.component!!.className).asSubclass(Activity::class.java)
        val activity = Robolectric.buildActivity(launcher, launch).setup().get()
        // Runs the tasks queued on the main looper, so work posted during setup has taken effect
        // before the screen is read.
        shadowOf(Looper.getMainLooper()).idle()

        val screen = activity.window.decorView
        printTexts(screen)
        ShadowAlertDialog.getLatestAlertDialog()?.let {
            println("Dialog: " + shadowOf(it).title + ": " + shadowOf(it).message)
        }
        // The decor view must already have a size, since createBitmap throws on a zero width or
        // height.
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        // The relative path resolves against the working directory, which is the project root
        // under Maven.
        val file = File("target/start-screen.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: " + file.absolutePath)
    }

    private fun printTexts(view: View) {
        // isShown is true only when this view and all its ancestors are visible, so texts in
        // hidden parents are skipped.
        if (view is TextView && view.isShown && view.text.isNotEmpty()) println(view.text)
        // Depth first in child order, so texts print in the order the views are laid out in the
        // tree.
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
