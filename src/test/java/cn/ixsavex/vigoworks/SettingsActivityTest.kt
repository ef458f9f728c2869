/*
 * Drives the machine settings screen under Robolectric, opening it each time from the workspace's
 * output settings dialog after the engraver's settings report has gone through the parser. Screen
 * actions are then checked by what a socket on the engraver's port receives, the dialogs that
 * appear, the result handed back to the workspace and the preferences it saves. openFromWorkspace
 * sets the binder, workspace and started fields, and engraver and the result checks read them, so
 * every test calls it first.
 */
package cn.ixsavex.vigoworks

import android.app.AlertDialog
import android.content.Context
import android.os.IBinder
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.Switch
import java.net.DatagramSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    private lateinit var binder: IBinder
    private lateinit var workspace: ImageActivity
    /**
     * The launch the workspace made: its intent builds the settings screen, and the same intent
     * later carries the result back.
     */
    private lateinit var started: ShadowActivity.IntentForResult

    /**
     * The engraver's report of its machine values goes through the app's parser, then the
     * workspace's output settings dialog goes on to the machine settings with its More button.
     */
    private fun openFromWorkspace(): SettingsActivity {
        // $3=2 sets only the second bit, which the screen shows as Y direction on and X off.
        // Checking the X switch later turns it into $3=3.
        for (line in listOf("$100=80.0", "$101=81.0", "$110=9000.0", "$111=9100.0", "$120=700.0", "$121=710.0", "$3=2"))
            ImageProcessClass().msgProcessUpdateSettings(line)
        binder = bindImageService()
        workspace = Robolectric.buildActivity(ImageActivity::class.java).setup().get()
        workspace.findViewById<Button>(R.id.button_image_basic_settings).performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        // Runs the pending main-thread work from the dialog click so the launched settings
        // activity is recorded before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        started = shadowOf(workspace).nextStartedActivityForResult
        // The workspace must receive the result under this request code.
        assertEquals(4, started.requestCode)
        return Robolectric.buildActivity(SettingsActivity::class.java, started.intent).setup().get()
    }

    /** A socket on the engraver's port; the binder sends to it once a connection left its socket on. */
    private fun engraver(): DatagramSocket {
        // Skips a real connection, and the returned socket must be closed, which every caller does
        // with use.
        ReflectionHelpers.setField(binder, "flagUdpBindOn", true)
        return engraverPort()
    }

    private fun SettingsActivity.field(id: Int) = findViewById<EditText>(id)

    @Test
    fun opensWithTheWorkspaceValuesAndTheMachineValuesAndTheNetworkPanelHidden() {
        val settings = openFromWorkspace()

        // 5 and 300.0 are the workspace's own values. The rest come from the parsed report: step_y
        // is $101, rate_x is $110 and accel_y is $121.
        assertEquals("5", settings.field(R.id.editText_settings_low_laser).text.toString())
        assertEquals("300.0", settings.field(R.id.editText_settings_sizeX).text.toString())
        assertEquals("300.0", settings.field(R.id.editText_settings_sizeY).text.toString())
        assertEquals("81.0", settings.field(R.id.editText_settings_step_y).text.toString())
        assertEquals("9000.0", settings.field(R.id.editText_settings_rate_x).text.toString())
        assertEquals("710.0", settings.field(R.id.editText_settings_accel_y).text.toString())
        assertFalse(settings.findViewById<Switch>(R.id.switch_settings_dir_x).isChecked)
        assertTrue(settings.findViewById<Switch>(R.id.switch_settings_dir_y).isChecked)
        assertEquals(View.GONE, settings.findViewById<View>(R.id.linearLayout_settings_network).visibility)
    }

    @Test
    fun okSendsTheMachineValuesInOrderAndTheWorkspaceTakesAndSavesTheResult() {
        val settings = openFromWorkspace()
        settings.field(R.id.editText_settings_low_laser).setText("20")
        settings.field(R.id.editText_settings_sizeX).setText("400")
        settings.field(R.id.editText_settings_step_x).setText("100")
        settings.findViewById<Switch>(R.id.switch_settings_dir_x).isChecked = true

        // Reads eight packets: the six $1xx values in report order, then $3, then the $$ query.
        // Editing step_x to 100 shows up as $100=100.0.
        val sent = engraver().use { engraver ->
            settings.findViewById<Button>(R.id.button_settings_ok).performClick()
            List(8) { engraver.next() }
        }

        assertEquals(listOf("$100=100.0\n", "$101=81.0\n", "$110=9000.0\n", "$111=9100.0\n", "$120=700.0\n", "$121=710.0\n", "$3=3\n", "$$\n"), sent)
        assertTrue(settings.isFinishing)
        assertEquals(2, shadowOf(settings).resultCode)
        // The shadow does not deliver results, so result code 2 and the screen's intent are handed
        // to the workspace by hand for it to apply and save.
        shadowOf(workspace).receiveResult(started.intent, 2, shadowOf(settings).resultIntent)
        assertEquals(20, Definition.settingsLowLaserValue)
        assertEquals(400f, Definition.settingsMechanicalMaxSize.x)
        // Y stays at 300 because only X was edited.
        assertEquals(300f, Definition.settingsMechanicalMaxSize.y)
        val saved = workspace.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE)
        assertEquals(20, saved.getInt("LowLaserValue", 0))
        assertEquals(400f, saved.getFloat("MechanicalSizeX", 0f))
    }

    @Test
    fun wrongFieldsAreNamedInOneDialogGetTheirDefaultsBackAndOkOnItGoesOn() {
        val settings = openFromWorkspace()
        // Zero, 2000, an empty field and a lone dot are each rejected. A single title names all
        // four fields in screen order rather than one dialog per field.
        settings.field(R.id.editText_settings_low_laser).setText("0")
        settings.field(R.id.editText_settings_sizeX).setText("2000")
        settings.field(R.id.editText_settings_step_x).setText("")
        settings.field(R.id.editText_settings_step_y).setText(".")

        settings.findViewById<Button>(R.id.button_settings_ok).performClick()

        assertEquals("Wrong value: low laser, size of x, step of x, step of y set back to the default.", latestDialogTitle())
        assertFalse(settings.isFinishing)
        assertEquals("5", settings.field(R.id.editText_settings_low_laser).text.toString())
        assertEquals("300.0", settings.field(R.id.editText_settings_sizeX).text.toString())
        // The restored step_x of 80.0 equals the reported $100.
        assertEquals("80.0", settings.field(R.id.editText_settings_step_x).text.toString())
        val first = engraver().use { engraver ->
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            engraver.next()
        }
        assertEquals("$100=80.0\n", first)
        assertEquals(2, shadowOf(settings).resultCode)
        assertEquals(300f, shadowOf(settings).resultIntent.extras!!.getFloat("settingsMaxSizeX"))
    }

    @Test
    fun aModelButtonFillsItsPresetSendsItAndShowsTheSetUpDialog() {
        val settings = openFromWorkspace()
        val outputDialog = ShadowAlertDialog.getLatestAlertDialog()

        val sent = engraver().use { engraver ->
            settings.findViewById<RadioButton>(R.id.radioButton_settings_l7x).performClick()
            List(8) { engraver.next() }
        }

        // The preset fills 190 by 320 with a Y rate of 12000.0 and leaves X direction off. The
        // packets still carry the reported $100 and $3=2.
        assertEquals("190", settings.field(R.id.editText_settings_sizeX).text.toString())
        assertEquals("320", settings.field(R.id.editText_settings_sizeY).text.toString())
        assertEquals("12000.0", settings.field(R.id.editText_settings_rate_y).text.toString())
        assertFalse(settings.findViewById<Switch>(R.id.switch_settings_dir_x).isChecked)
        assertEquals(listOf("$100=80.0\n", "$3=2\n", "$$\n"), listOf(sent[0], sent[6], sent[7]))
        // The set-up dialog can appear after the click returns, so the test waits until the latest
        // dialog is no longer the output settings one.
        waitUntil { ShadowAlertDialog.getLatestAlertDialog() != outputDialog }
        assertEquals("Model set up", latestDialogTitle())
    }

    @Test
    fun theNetworkPanelShowsAndSendWithAnEmptyPasswordGivesTheError() {
        val settings = openFromWorkspace()
        settings.findViewById<Button>(R.id.button_settings_network).performClick()
        assertEquals(View.VISIBLE, settings.findViewById<View>(R.id.linearLayout_settings_network).visibility)

        settings.field(R.id.editText_settings_ssid).setText("workshop")
        // Only the SSID is filled, so the password is empty.
        settings.findViewById<Button>(R.id.button_settings_send).performClick()

        assertEquals("SSID and password must not be empty.", latestDialogTitle())
        // The panel stays open after the error, so the user can fix the fields.
        assertEquals(View.VISIBLE, settings.findViewById<View>(R.id.linearLayout_settings_network).visibility)
    }

    @Test
    fun resetUnlockAndRestoreHandTheirCommandsToTheService() {
        val settings = openFromWorkspace()

        val sent = engraver().use { engraver ->
            listOf(R.id.button_settings_reset, R.id.button_settings_unlock, R.id.button_settings_restore).map {
                settings.findViewById<Button>(it).performClick()
                engraver.next()
            }
        }

        assertEquals(listOf("\u0087", "\n", "\n"), sent)
    }
}
