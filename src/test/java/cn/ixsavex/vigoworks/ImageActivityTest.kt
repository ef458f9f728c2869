/*
 * Drives ImageActivity through Robolectric against the real ImageService binder. The tests cover
 * the start state, picture import from new, album and camera, the five conversion modes, the laser
 * path preview, the output settings dialog, the settings screen round trip, the exit dialog,
 * update messages, the range run, and the control menu with touch jog. Each test calls open first,
 * which binds the service before the activity is set up. A test awaits background work by
 * disabling a button that the work re-enables, then pumping the main looper in waitUntil. UDP
 * traffic is checked on a loopback socket from engraverPort.
 */
package cn.ixsavex.vigoworks

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.media.ExifInterface
import android.net.Uri
import android.os.IBinder
import android.os.Looper
import android.provider.MediaStore
import android.view.KeyEvent
import android.view.MotionEvent
import android.widget.Button
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import androidx.core.content.FileProvider
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class ImageActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var binder: IBinder
    private lateinit var controller: ActivityController<ImageActivity>
    private lateinit var workspace: ImageActivity

    private fun open() {
        // FileProvider keeps its roots for the life of the process; each test has its own folders.
        ReflectionHelpers.getStaticField<MutableMap<*, *>>(FileProvider::class.java, "sCache").clear()
        // Binding comes before setup, so the activity's bindService receives this binder.
        binder = bindImageService()
        controller = Robolectric.buildActivity(ImageActivity::class.java).setup()
        workspace = controller.get()
    }

    private fun button(id: Int) = workspace.findViewById<Button>(id)

    private fun shown() = (workspace.imageViewPicShow!!.drawable as BitmapDrawable).bitmap

    /** A white picture, 60 wide and 40 high, with a black square and a gray bar. */
    private fun picture(): Bitmap {
        val picture = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888)
        picture.eraseColor(Color.WHITE)
        // The black square fills pixels 10 to 29 on both axes, 400 pixels in all. The gray bar
        // fills x 40 to 49 and y 5 to 34, 300 pixels in all.
        Canvas(picture).drawRect(10f, 10f, 30f, 30f, Paint().apply { color = Color.BLACK })
        Canvas(picture).drawRect(40f, 5f, 50f, 35f, Paint().apply { color = Color.GRAY })
        return picture
    }

    private fun Bitmap.writeJpeg(file: File, orientation: Int = ExifInterface.ORIENTATION_NORMAL) {
        file.outputStream().use { compress(Bitmap.CompressFormat.JPEG, 95, it) }
        // The EXIF orientation is added afterwards to the written file, in place, through
        // saveAttributes.
        ExifInterface(file.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "$orientation") }.saveAttributes()
    }

    /** The camera app writes the picture to the uri it was handed and answers RESULT_OK. */
    private fun takePhoto(picture: Bitmap) {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
        button(R.id.button_image_camera).performClick()
        answerCamera(picture)
    }

    private fun answerCamera(picture: Bitmap) {
        // Takes the capture intent that the activity started; its EXTRA_OUTPUT must be a uri of
        // the app's FileProvider.
        val started = shadowOf(workspace).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.action)
        val uri = started.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("cn.ixsavex.vigoworks.fileprovider", uri.authority)
        // The uri's last segment names the file in externalCacheDir, which is where the camera
        // would have written it.
        picture.writeJpeg(File(workspace.externalCacheDir, uri.lastPathSegment!!))
        // Disabled first so that waitUntil sees the import finish, when the activity enables mode
        // again.
        button(R.id.button_image_mode).isEnabled = false
        shadowOf(workspace).receiveResult(started.intent, Activity.RESULT_OK, null)
        waitUntil { button(R.id.button_image_mode).isEnabled }
    }

    /** Clicks the button and returns the permissions that it asks for with the request code. */
    private fun permissionsAskedBy(id: Int, requestCode: Int): Array<String> {
        button(id).performClick()
        val asked = shadowOf(workspace).lastRequestedPermission
        assertEquals(requestCode, asked.requestCode)
        // The permission request shows up as a started activity carrying the platform's request
        // action.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(workspace).nextStartedActivityForResult.intent.action)
        return asked.requestedPermissions
    }

    private fun selectMode(index: Int) {
        button(R.id.button_image_mode).performClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index)
        // Idling runs what the item click posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun convert(index: Int) {
        // Uses the same wait pattern as answerCamera: the conversion ends by enabling OK.
        button(R.id.button_image_ok).isEnabled = false
        selectMode(index)
        waitUntil { button(R.id.button_image_ok).isEnabled }
    }

    private fun laserPath() {
        button(R.id.button_image_ok).performClick()
        // Either range (path ready) or new (nothing to engrave, back to state one) ends the wait.
        waitUntil { button(R.id.button_image_range).isEnabled || button(R.id.button_image_new).isEnabled }
    }

    @Test
    fun opensInStateOneWithTheLogoAndTheBarsFromTheSavedSettings() {
        // The saved rate 3000 and spindle 40 must show up in the bars and their labels.
        app.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE).edit().putInt("OutputRate", 3000).putInt("OutputSpindle", 40).commit()
        open()

        assertEquals(R.drawable.vigoworks_logo, shadowOf(workspace.imageViewPicShow!!.drawable).createdFromResId)
        assertEquals(listOf(true, true, true, true, false, true, false, false, false),
            listOf(R.id.button_image_new, R.id.button_image_album, R.id.button_image_camera, R.id.button_image_control,
                R.id.button_image_mode, R.id.button_image_basic_settings, R.id.button_image_ok, R.id.button_image_range,
                R.id.button_image_upload).map { button(it).isEnabled })
        val rate = workspace.findViewById<SeekBar>(R.id.seekBar_image_rate)
        val spindle = workspace.findViewById<SeekBar>(R.id.seekBar_image_spindle)
        // Bar progress is the value minus an offset: 3000 − 100 = 2900 on the rate bar and 40 − 1
        // = 39 on the spindle bar. The maxima 7900 and 99 therefore stand for 8000 and 100.
        assertEquals(listOf(7900, 2900, 99, 39), listOf(rate.max, rate.progress, spindle.max, spindle.progress))
        assertTrue(workspace.findViewById<TextView>(R.id.textView_image_rate).text.endsWith(":3000"))
        assertTrue(workspace.findViewById<TextView>(R.id.textView_image_spindle).text.endsWith(":40"))
        // The service connection is reported on the main looper, so the looper is idled before the
        // binder is compared.
        shadowOf(Looper.getMainLooper()).idle()
        assertSame(binder, workspace.imageService.asBinder())
    }

    @Test
    fun newWritesAWhitePictureShowsItAndOpensTheCrop() {
        open()
        button(R.id.button_image_new).performClick()

        for (file in listOf(workspace.filePathImageMid, File(workspace.externalCacheDir, "PictureIn.jpg"))) {
            val written = BitmapFactory.decodeFile(file.path)
            assertEquals(500, written.width)
            assertEquals(Color.WHITE, written.getPixel(250, 250))
        }
        assertEquals(500, shown().height)
        assertTrue(button(R.id.button_image_mode).isEnabled)
        assertFalse(button(R.id.button_image_ok).isEnabled)
        // The crop request goes out with code 11.
        assertEquals(11, shadowOf(workspace).nextStartedActivityForResult.requestCode)
    }

    @Test
    fun albumAsksForTheStoragePermissionAndARefusalGivesTheDialog() {
        open()
        val asked = permissionsAskedBy(R.id.button_image_album, 1)

        assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), asked.toList())
        // The denial is fed to the same handler that the system would call.
        workspace.onRequestPermissionsResult(1, asked, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(workspace.getString(R.string.image_text_album_permission_denied), latestDialogTitle())
        // A denial starts no album pick.
        assertEquals(null, shadowOf(workspace).nextStartedActivityForResult)
    }

    /** The gallery's provider: one picture whose file path is in the data column. */
    class MediaProvider : ContentProvider() {
        /**
         * Set after setupContentProvider returns the instance; every query gets one row holding
         * this path.
         */
        var path = ""
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
            MatrixCursor(arrayOf(MediaStore.Images.Media.DATA)).apply { addRow(arrayOf(path)) }
        override fun getType(uri: Uri) = "image/jpeg"
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    @Test
    fun albumPicksAGalleryPictureAndImportsItTurnedByItsExifTag() {
        open()
        val file = File(app.cacheDir, "gallery.jpg")
        picture().writeJpeg(file, ExifInterface.ORIENTATION_ROTATE_90)
        // Registered under the authority media, so the content uri below resolves to this
        // provider's row.
        Robolectric.setupContentProvider(MediaProvider::class.java, "media").path = file.path
        // A file uri takes the scheme branch and yields the path without a query.
        assertEquals(file.path, GetPhotoFromAlbum.getRealPathFromUri(app, Uri.fromFile(file)))
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        button(R.id.button_image_album).performClick()

        val started = shadowOf(workspace).nextStartedActivityForResult
        assertEquals(1, started.requestCode)
        assertEquals(Intent.ACTION_PICK, started.intent.action)
        assertEquals("image/*", started.intent.type)
        shadowOf(workspace).receiveResult(started.intent, Activity.RESULT_OK,
            Intent().setData(Uri.parse("content://media/external/images/media/7")))
        waitUntil { button(R.id.button_image_mode).isEnabled }

        // ROTATE_90 turns the 60 by 40 picture into 40 by 60. A pixel (x, y) moves to (39 − y, x),
        // so the square's range 10 to 29 on both axes maps onto itself. (20, 20) therefore stays
        // dark in both file copies and in the shown bitmap.
        for (imported in listOf(File(workspace.externalCacheDir, "PictureIn.jpg"), workspace.filePathImageMid).map { BitmapFactory.decodeFile(it.path) } + shown()) {
            assertEquals(40, imported.width)
            assertEquals(60, imported.height)
            assertTrue(Color.red(imported.getPixel(20, 20)) < 60)
        }
    }

    @Test
    fun cameraAsksForBothPermissionsThenImportsTheCapturedPicture() {
        open()
        val asked = permissionsAskedBy(R.id.button_image_camera, 2)
        // The camera needs the storage permission as well as the camera permission, and both are
        // asked for together under code 2.
        assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA), asked.toList())
        shadowOf(app).grantPermissions(*asked)
        // Granted in the shadow before the result handler is called, so any later permission check
        // sees both.
        workspace.onRequestPermissionsResult(2, asked, IntArray(2) { PackageManager.PERMISSION_GRANTED })

        answerCamera(picture())

        // ORIENTATION_NORMAL leaves the 60 by 40 picture unturned.
        assertEquals(60, shown().width)
        assertEquals(40, BitmapFactory.decodeFile(workspace.filePathImageMid.path).height)
        // OK stays off until a mode is chosen.
        assertFalse(button(R.id.button_image_ok).isEnabled)
    }

    @Test
    fun eachModeConvertsThePictureAndShowsTheOutputInStateThree() {
        open()
        takePhoto(picture())
        val modes = listOf(R.string.image_mode_lineGray, R.string.image_mode_lineBinary, R.string.image_mode_pointGray,
            R.string.image_mode_pointBinary, R.string.image_mode_contours).map { workspace.getString(it) }

        for (index in 0..4) {
            convert(index)
            // settingsImageTypeSelected counts modes from 1, so list index 0 is type 1.
            assertEquals(index + 1, Definition.settingsImageTypeSelected)
            assertEquals(modes[index], button(R.id.button_image_mode).text)
            val output = BitmapFactory.decodeFile(workspace.filePathImageOut.path)
            assertEquals(output.width, shown().width)
            assertTrue(button(R.id.button_image_mode).isEnabled)
            assertFalse(button(R.id.button_image_range).isEnabled)
            // A red channel of 100 to 170 catches Color.GRAY's 136, and one below 60 counts the
            // black pixels.
            val grays = (0 until output.width).sumOf { x -> (0 until output.height).count { Color.red(output.getPixel(x, it)) in 100..170 } }
            val dark = (0 until output.width).sumOf { x -> (0 until output.height).count { Color.red(output.getPixel(x, it)) < 60 } }
            // Gray keeps the gray bar, binary turns it white and trims the border, contours outline both shapes.
            val binary = index == 1 || index == 3
            // Index 3, point binary, expects [false, true, false]: no gray bar, the black pixels
            // kept, and a width of at most 40. Index 4, contours, expects [false, true, true].
            assertEquals(listOf(!binary && index != 4, true, !binary), listOf(grays > 250, dark >= 400, output.width > 40))
        }
    }

    @Test
    fun aBlankPictureGivesTheWarningAndResetsTheMode() {
        open()
        button(R.id.button_image_new).performClick()
        // Picks index 1, line binary, on the all-white picture from new.
        selectMode(1)

        assertEquals(workspace.getString(R.string.text_warning), latestDialogTitle())
        assertEquals(workspace.getString(R.string.button_mode_select), button(R.id.button_image_mode).text)
        // Allows half a second for any background write to land before checking that none
        // happened.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(workspace.filePathImageOut.exists())
        assertFalse(button(R.id.button_image_ok).isEnabled)
    }

    @Test
    fun laserPathFillsTheListsAndShowsThePreviewAndCancelShowsTheOutputAgain() {
        open()
        takePhoto(picture())
        for (index in listOf(0, 2, 4)) {
            convert(index)
            // Cleared so that the size check counts only this run's points.
            Definition.imageToCodePosList.clear()
            laserPath()

            assertTrue(button(R.id.button_image_range).isEnabled)
            assertEquals(workspace.getString(R.string.button_image_start), button(R.id.button_image_ok).text)
            assertTrue(Definition.imageToCodePosList.size > 4)
            // The range list holds five points for each of these modes.
            assertEquals(5, Definition.imageToCodeRangeList.size)
            // The preview is the same bitmap object that the paint view built, not a copy.
            assertSame(workspace.paintView.paintViewGetPreview(), shown())
        }
        // In this state the basic settings button acts as cancel and shows the output again.
        button(R.id.button_image_basic_settings).performClick()
        assertEquals(BitmapFactory.decodeFile(workspace.filePathImageOut.path).width, shown().width)
        assertEquals(workspace.getString(R.string.button_image_ok), button(R.id.button_image_ok).text)
        assertFalse(button(R.id.button_image_range).isEnabled)
    }

    @Test
    fun aPictureWithNothingToEngraveEndsInStateOne() {
        open()
        // An even light gray picture that line binary mode turns into nothing to engrave.
        takePhoto(Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(235, 235, 235)) })
        convert(1)
        laserPath()

        assertEquals(R.drawable.vigoworks_logo, shadowOf(workspace.imageViewPicShow!!.drawable).createdFromResId)
        assertFalse(button(R.id.button_image_mode).isEnabled)
        assertFalse(button(R.id.button_image_range).isEnabled)
    }

    @Test
    fun outputSettingsTakeTheValuesInRangeKeepTheOthersAndAreReadOnTheNextOpen() {
        open()
        takePhoto(picture())
        // Progress 1900 stands for rate 2000 with the offset of 100, as the dialog's first field
        // shows.
        workspace.findViewById<SeekBar>(R.id.seekBar_image_rate).progress = 1900
        button(R.id.button_image_basic_settings).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        fun field(id: Int) = dialog.findViewById<EditText>(id)
        assertEquals("2000", field(R.id.editTextNumber_bs_rate).text.toString())

        // Rate 3000 and ptime 50 are in range and are taken. Spindle 101, repeat 21 and an empty
        // dpm are refused, so the earlier 20, 1 and 5 stay.
        field(R.id.editTextNumber_bs_rate).setText("3000")
        field(R.id.editTextNumber_bs_spindle).setText("101")
        field(R.id.editTextNumber_bs_dpm).setText("")
        field(R.id.editTextNumber_bs_ptime).setText("50")
        field(R.id.editTextNumber_bs_repeat).setText("21")
        // A lone dot is typed before 20, to exercise text that is no number.
        field(R.id.editTextNumber_bs_size_y).setText(".")
        field(R.id.editTextNumber_bs_size_y).setText("20")
        field(R.id.editTextNumber_bs_xaxisfix).setText("-1.5")
        // Size x follows size y at the picture's 60 to 40 ratio: 20 × 60 / 40 = 30.00.
        assertEquals("30.00", field(R.id.editTextNumber_bs_size_x).text.toString())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        val expected = listOf(3000, 20, 5, 50, 1, 30f, 20f, -1.5f)
        fun taken() = with(Definition) { listOf(settingsOutputRate, settingsOutputSpindle, settingsOutputDpm,
            settingsOutputPointTime, settingsOutputRepeat, settingsOutputSize.x, settingsOutputSize.y, settingsOutputXAxisFix) }
        assertEquals(expected, taken())
        // Accepting the dialog moves the rate bar to 3000 − 100 = 2900.
        assertEquals(2900, workspace.findViewById<SeekBar>(R.id.seekBar_image_rate).progress)
        button(R.id.button_image_basic_settings).performClick()
        // A dot alone for size y must leave every taken value as it was.
        ShadowAlertDialog.getLatestAlertDialog().findViewById<EditText>(R.id.editTextNumber_bs_size_y).setText(".")
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals(expected, taken())
        // Overwritten in memory, so the next activity must read the saved values back for the
        // check to pass.
        Definition.settingsOutputPointTime = 1
        Definition.settingsOutputRate = 100
        Robolectric.buildActivity(ImageActivity::class.java).setup()
        assertEquals(expected, taken())
    }

    @Test
    fun moreSettingsLetsTheServiceGoAndBindsItAgainOnTheResult() {
        open()
        shadowOf(Looper.getMainLooper()).idle()
        button(R.id.button_image_basic_settings).performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        val started = shadowOf(workspace).nextStartedActivityForResult
        assertEquals(SettingsActivity::class.java.name, started.intent.component!!.className)
        // Settings opens under code 4 after the activity unbinds, so exactly one connection is
        // unbound and none is bound.
        assertEquals(4, started.requestCode)
        assertEquals(1, shadowOf(app).unboundServiceConnections.size)
        assertTrue(shadowOf(app).boundServiceConnections.isEmpty())
        // Even a cancelled result binds the service again.
        shadowOf(workspace).receiveResult(started.intent, Activity.RESULT_CANCELED, null)
        assertEquals(1, shadowOf(app).boundServiceConnections.size)
    }

    @Test
    fun theBackKeyAsksAndDisconnectLeavesAndStopsTheConnection() {
        open()
        shadowOf(Looper.getMainLooper()).idle()
        // Registered after idling, so imageService is connected.
        val answers = workspace.imageService.listenAnswers()
        val back = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)

        // onKeyDown consumes back and shows the exit dialog instead of leaving.
        assertTrue(workspace.onKeyDown(KeyEvent.KEYCODE_BACK, back))
        assertEquals(workspace.getString(R.string.image_text_exit_msg), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The negative button keeps the screen open.
        assertFalse(workspace.isFinishing)
        workspace.onKeyDown(KeyEvent.KEYCODE_BACK, back)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(workspace.isFinishing)
        controller.destroy()

        // Destroying the screen after the confirmed exit delivers the device-off answer with type
        // 1 and leaves one unbound connection.
        assertEquals("DeviceState:Off|1", answers.poll(5, TimeUnit.SECONDS))
        assertEquals(1, shadowOf(app).unboundServiceConnections.size)
    }

    @Test
    fun aNewVersionMessageShowsTheUpdateDialogOnlyForANewerAppOrFirmware() {
        open()
        shadowOf(Looper.getMainLooper()).idle()
        // The activity's listener, as registered on the binder, is called directly, as the service
        // would call it.
        val listener = ReflectionHelpers.getField<ImageCallbackListener>(binder, "imageListener")
        // The firmware in each message is compared against this hardware version, 2.0.
        Definition.localHardwareVersion = 2.0f
        fun updateMessage(app: String, firmware: String): String? {
            val before = ShadowAlertDialog.getLatestAlertDialog()
            listener.onActivityRespond("NewVersion:0|$app|$firmware|http://localhost/update", 2)
            shadowOf(Looper.getMainLooper()).idle()
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            if (dialog == before) return null
            assertEquals(workspace.getString(R.string.text_update), shadowOf(dialog).title)
            return shadowOf(dialog).message.toString()
        }

        // With firmware 2.0, equal to the hardware version, and app 1.4, no dialog appears.
        assertEquals(null, updateMessage("1.4", "2.0"))
        assertTrue(updateMessage("1.5", "2.0")!!.endsWith(" v1.5 is available."))
        // Only the firmware is newer, so the message names it alone.
        assertEquals("firmware v2.1 is available.", updateMessage("1.4", "2.1"))
        assertTrue(updateMessage("1.6", "3.0")!!.endsWith(" v1.6 and firmware v3.0 are available."))
    }

    @Test
    fun rangeTurnsToStateSixAndPollsTheEngraverUntilStop() {
        open()
        takePhoto(picture())
        convert(4)
        laserPath()

        // The socket is opened before range is clicked, so the first datagram is not missed.
        engraverPort().use { engraver ->
            button(R.id.button_image_range).performClick()
            assertEquals(workspace.getString(R.string.button_image_stop), button(R.id.button_image_ok).text)
            assertFalse(button(R.id.button_image_range).isEnabled)
            assertFalse(button(R.id.button_image_new).isEnabled)
            // Decoded as ISO_8859_1, so a single non-text byte reads back as one char.
            assertEquals("\u0088", engraver.next(Charsets.ISO_8859_1))
            // The OK button, now labelled stop, ends the range. The loop skips datagrams until the
            // one compared here arrives; if it never arrives, the 5 s timeout fails the test.
            button(R.id.button_image_ok).performClick()
            while (engraver.next(Charsets.ISO_8859_1) != "\u008B") continue
        }
        // The engraver's idle report ends the range.
        Definition.mainControlWorkingType = 0
        waitUntil { button(R.id.button_image_range).isEnabled }
        assertEquals(workspace.getString(R.string.button_image_start), button(R.id.button_image_ok).text)
    }

    @Test
    fun theControlMenuAndTheTouchJogReachTheEngraverPort() {
        open()
        shadowOf(Looper.getMainLooper()).idle()
        // Set by reflection so that the binder treats its UDP link as up.
        ReflectionHelpers.setField(binder, "flagUdpBindOn", true)
        // The engraver is reported idle, as at the end of the range test.
        Definition.mainControlWorkingType = 0
        fun menuClick(id: Int): String {
            button(R.id.button_image_control).performClick()
            val menu = ShadowPopupMenu.getLatestPopupMenu()
            val item = menu.menu.findItem(id)
            shadowOf(menu).onMenuItemClickListener.onMenuItemClick(item)
            // The title is read after the click, so it shows the label for the next toggle.
            return item.title.toString()
        }
        // Each touch is at y 100; only x changes across the jog.
        fun touch(action: Int, x: Float) = workspace.imageViewPicShow!!.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 100f, 0))

        val sent = engraverPort().use { engraver ->
            assertEquals(workspace.getString(R.string.button_laser_off), menuClick(R.id.action_laser))
            assertTrue(workspace.imageControlLaserOn)
            assertEquals(workspace.getString(R.string.button_laser_on), menuClick(R.id.action_laser))
            menuClick(R.id.action_set_home)
            menuClick(R.id.action_go_home)
            touch(MotionEvent.ACTION_DOWN, 100f)
            // More than 100 ms pass between the down event and the first move.
            Thread.sleep(110)
            touch(MotionEvent.ACTION_MOVE, 140f)
            touch(MotionEvent.ACTION_MOVE, 145f)
            touch(MotionEvent.ACTION_UP, 145f)
            // Reads exactly seven datagrams in arrival order, each within the 5 s timeout.
            List(7) { engraver.next() }
        }

        assertEquals(listOf("(W5)\n", "M5\n", "G92X0Y0\n", "G90G0X0Y0\n", "5)\n", "2.00.00\n", "\n"), sent)
        // Two laser clicks leave the laser off again.
        assertFalse(workspace.imageControlLaserOn)
    }
}
