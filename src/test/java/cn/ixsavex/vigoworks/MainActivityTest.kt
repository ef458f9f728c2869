package cn.ixsavex.vigoworks

import android.net.ConnectivityManager
import android.os.Looper
import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startShowsTheMainScreenAndBindsImageService() {
        setActiveNetwork(ConnectivityManager.TYPE_MOBILE, "MOBILE")
        bindImageService()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals("Vigo Works for Android", activity.findViewById<TextView>(R.id.textView_title).text)
        assertEquals(activity.getString(R.string.button_connect), activity.findViewById<Button>(R.id.button_main_connect).text)
        assertEquals(activity.getString(R.string.main_text_about), activity.findViewById<Button>(R.id.button_main_about).text)
        assertTrue(activity.flagImageServiceBindOn)
        assertTrue(activity.imageService is ImageAidlBinder)
        assertEquals(InstallationId.id(activity), Definition.localDeviceUUID)
    }
}
