/*
 * Lets the user bring in a picture from the camera, the album or a blank canvas, and sends it
 * through a bound image service that imports, converts and turns it into machine code. It then
 * drives the job: range, print, upload, pause and stop, plus manual jogging and laser control. The
 * files move along one path. The source is written into PictureIn and PictureMid, the editor
 * rewrites Mid in place, a mode choice converts Mid into PictureOut, and OK turns Out into a code
 * list that is previewed and then run. The service answers with plain strings through
 * ImageServiceConnection. imageServiceMsgReceive maps those strings to imageButtonStateSet states,
 * and the click handlers read the button labels back to decide what to do. Settings live in the
 * Definition companion fields and are stored in the "MyPrefsFile" shared preferences.
 */
package cn.ixsavex.vigoworks

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PointF
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.PowerManager
import android.os.RemoteException
import android.provider.MediaStore
import android.util.Log
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import cn.ixsavex.vigoworks.Definition.Companion.imageToCodePosList
import cn.ixsavex.vigoworks.Definition.Companion.localHardwareVersion
import cn.ixsavex.vigoworks.Definition.Companion.mainControlWorkingType
import cn.ixsavex.vigoworks.Definition.Companion.settingsImageTypeSelected
import cn.ixsavex.vigoworks.Definition.Companion.settingsLowLaserValue
import cn.ixsavex.vigoworks.Definition.Companion.settingsMainWindow
import cn.ixsavex.vigoworks.Definition.Companion.settingsMechanicalMaxSize
import cn.ixsavex.vigoworks.Definition.Companion.settingsOutputDpm
import cn.ixsavex.vigoworks.Definition.Companion.settingsOutputPointTime
import cn.ixsavex.vigoworks.Definition.Companion.settingsOutputRate
import cn.ixsavex.vigoworks.Definition.Companion.settingsOutputRepeat
import cn.ixsavex.vigoworks.Definition.Companion.settingsOutputSize
import cn.ixsavex.vigoworks.Definition.Companion.settingsOutputSpindle
import cn.ixsavex.vigoworks.Definition.Companion.settingsOutputXAxisFix
import cn.ixsavex.vigoworks.Definition.Companion.textDecimalFormat
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.text.DecimalFormat

private const val TAG = "ImageActivity"

/**
 * View fields start as null and are filled by uiInit. Most methods use !! on them, so they may
 * only run after onCreate has called uiInit.
 */
class ImageActivity : AppCompatActivity() {
    /**
     * Set by the first goAlbum call, so the sample gallery copy is started at most once per
     * activity instance.
     */
    private var imageDefaultGalleryReady: Boolean = false
    /**
     * Last touch point from which a jog was sent. Each axis is moved forward only when that axis
     * passes its threshold.
     */
    private var posStartX = 0
    private var posStartY = 0
    private var posMoveX = 0
    private var posMoveY = 0
    /**
     * Created at the end of onCreate. It is acquired in imageWorkingStart and released on any
     * job-end message or in onDestroy.
     */
    private lateinit var wakeLock: PowerManager.WakeLock

    /**
     * Used only through decodeToReadableMsg in imageNewVersionCheck.
     */
    private val cipherMessage = CipherMessage()
    /**
     * Shared with ImageCodePreviewThread and ImageDrawLivePointThread, which poll it for finished
     * bitmaps.
     */
    internal var paintView = PaintView()
    internal var imageProcessClass = ImageProcessClass()
    /**
     * Low laser value put into the laser-on command by both the touch handler and the control
     * popup menu.
     */
    internal var imageControlLowLaserVal = 5
    /**
     * One-based number of the current run. Start resets it to 1, and each PrintEndOk raises it
     * until it reaches settingsOutputRepeat.
     */
    private var workingRepeatCounter = 1
    /**
     * Pattern ".00" gives two decimals and no leading zero: 0.75 becomes ".75", 2.0 becomes "2.00"
     * and -0.75 becomes "-.75".
     */
    private val decimalFormat = DecimalFormat(".00")
    /**
     * Time of the last jog sent during a drag; used for the 100 ms throttle in ACTION_MOVE.
     */
    private var onTouchCheckTime = System.currentTimeMillis()
    /**
     * Permissions the camera button checks. Only the missing ones are gathered in permissionTemp
     * and requested together.
     */
    private val permissionList = arrayOf(
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.CAMERA
    )
    private var permissionTemp: ArrayList<String> = ArrayList()
    /**
     * The same connection object must be passed to bindService and unbindService, so it is kept
     * for the activity's lifetime.
     */
    private val imageConnection = ImageServiceConnection(this)
    /**
     * True only after bindService returned true and before unbind. It guards sends from the touch
     * handler and the call to unbindService.
     */
    private var flagImageServiceBindOn: Boolean = false
    private var backTime = System.currentTimeMillis()
    private var workingTime = System.currentTimeMillis()
    /**
     * Progress prefix set by imageProgressBarModeSet and reused by imageProgressBarValueSet on
     * every progress update.
     */
    private var textViewTopRightInfoFormat = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_image)
        // Application context, used later for the settings intent and for the package name inside
        // the gallery thread.
        context = this.applicationContext
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        // Must run before imageButtonStateSet and before any listener fires, because it fills
        // every view field and loads the stored settings.
        uiInit()
        // Binding is asynchronous. imageService stays uninitialised until
        // ImageServiceConnection.onServiceConnected runs.
        imageServiceInit(true)
        imageModeSelect()
        // Four fixed working files in the app's external cache. Every new picture overwrites them,
        // so only one job's images exist at a time.
        fileCameraSaveIn = File(externalCacheDir!!.path + "/" + "PictureCamera.jpg")
        filePathImageIn = File(externalCacheDir!!.path + "/" + "PictureIn.jpg")
        filePathImageOut = File(externalCacheDir!!.path + "/" + "PictureOut.jpg")
        filePathImageMid = File(externalCacheDir!!.path + "/" + "PictureMid.jpg")
        val wm = windowManager
        // The screen size is kept for imageNewEditingStart, which asks the editor for 90% of the
        // width and 60% of the height.
        settingsMainWindow.x = wm.defaultDisplay.width
        settingsMainWindow.y = wm.defaultDisplay.height

        // The initial state shows the logo and enables only the picture sources, manual control
        // and settings.
        imageButtonStateSet(Definition.BUTTON_STATE_INIT)
        //防止锁屏
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        // SCREEN_DIM_WAKE_LOCK keeps the screen from turning off while it is held. Holding it is
        // left to imageWorkingStart.
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "MyWakelockTag")
    }

    override fun onDestroy() {
        // ConnectStop goes through the bound proxy, so it is sent before imageServiceInit(false)
        // unbinds.
        if (flagImageServiceBindOn) {
            imageService.imageServiceDataSend("ConnectStop")
        }
        imageServiceInit(false)
        // Released only if held, because releasing a reference-counted wake lock that is not held
        // throws.
        if(wakeLock.isHeld) wakeLock.release()
        super.onDestroy()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Back is consumed and replaced by a confirmation dialog, and only its positive button
        // finishes the activity. Other keys fall through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_DOWN) {
            AlertDialog.Builder(this@ImageActivity)
                .setTitle(getString(R.string.text_warning))
                .setMessage(getString(R.string.image_text_exit_msg))
                .setPositiveButton(getString(R.string.button_disconnect),
                    object : DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface, which: Int) {
                            finish()
                        }
                    })
                .setNegativeButton(getString(R.string.text_cancel), ImageKeyDownClickListener)
                .show()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }


    /**
     * Handles four request codes. Album and camera yield a source path to import. Settings reloads
     * values and rebinds the service. Editing shows the edited Mid image and returns early.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {


        var path: String
        if (requestCode == Definition.REQUEST_ACTIVITY_ALBUM && resultCode == RESULT_OK) {//从相册获取图片
            // The picked content Uri is turned into a file path because the service import takes a
            // path string.
            val uri: Uri = data!!.data!!
            path = GetPhotoFromAlbum.getRealPathFromUri(this, uri)!!
        }
        else if (requestCode == Definition.REQUEST_ACTIVITY_CAMERA && resultCode == RESULT_OK) {//获取相机图片
            // From Android N the camera wrote through a FileProvider Uri into fileCameraSaveIn, so
            // that file's path is used. Older versions read the path from the file Uri that
            // goCamera stored in uri.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                path = fileCameraSaveIn.toString()
            } else {
                path = uri.encodedPath!!
            }
        } else
            if (requestCode == Definition.REQUEST_ACTIVITY_SETTINGS) {
                // New values are taken only when SettingsActivity returned its own result code.
                // Their extras keys match the ones goSettingsActivity put in, and they are saved
                // to preferences at once.
                if (resultCode == Definition.RESULT_ACTIVITY_SETTINGS) {
                    val extras = data?.extras
                    settingsLowLaserValue = extras!!.getInt("settingsLowLaser")
                    settingsMechanicalMaxSize.x = extras.getFloat("settingsMaxSizeX")
                    settingsMechanicalMaxSize.y = extras.getFloat("settingsMaxSizeY")
                    imageSaveMoreUserSettings()
                }
                imageServiceInit(true)
                path = ""
            } else if (requestCode == Definition.REQUEST_ACTIVITY_EDITING && resultCode == RESULT_OK) {
                if (data != null) {
                    imageProcessClass.imageProcessCompact(filePathImageMid.toString())
                    imageOnShow(filePathImageMid.toString())
                }
                return
            } else
                path = ""
        super.onActivityResult(requestCode, resultCode, data)


        // An empty path means nothing to import. Otherwise progress turns indeterminate and the
        // service copies the source into In and Mid; its ImageInputOk reply shows In.
        if (path != "") {
            try {
                imageProgressBarModeSet(getString(R.string.image_text_state_preparing),true)
                // A negative value shows indeterminate progress with only the prefix text.
                imageProgressBarValueSet(-1)
                imageService.imageServiceImageInput(
                    path,filePathImageIn.toString(),filePathImageMid.toString()
                )
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }
    //----------------------------------------------------------------------------------------------


    private fun uiInit() {
        textViewTopLeft = findViewById(R.id.textView_image_top_left)
        textViewTopRight = findViewById(R.id.textView_image_top_right)
        imageViewPicShow = findViewById(R.id.imageView_main_image)
        textViewTopLeft!!.setText(getString(R.string.image_text_state_idle))
        textViewTopRight!!.setText("")
        buttonCamera = findViewById(R.id.button_image_camera)
        buttonAlbum = findViewById(R.id.button_image_album)
        buttonNew = findViewById(R.id.button_image_new)
        buttonImageControl = findViewById(R.id.button_image_control)
        buttonMode = findViewById(R.id.button_image_mode)
        buttonBasicSettings = findViewById(R.id.button_image_basic_settings)
        buttonOk = findViewById(R.id.button_image_ok)
        buttonRange = findViewById(R.id.button_image_range)
        buttonUpload = findViewById(R.id.button_image_upload)
        seekBarRate = findViewById(R.id.seekBar_image_rate)
        seekBarSpindle = findViewById(R.id.seekBar_image_spindle)
        textViewRate = findViewById(R.id.textView_image_rate)
        textViewSpindle = findViewById(R.id.textView_image_spindle)
        progressBarTop = findViewById(R.id.progressBar_image_top)
        progressBarBottom = findViewById(R.id.progressBar_image_bottom)
        buttonBasicSettings!!.setText(getString(R.string.button_image_settings))
        buttonImageControl!!.setText(getString(R.string.button_manual_control))
        buttonCamera!!.setText(getString(R.string.button_camera))
        buttonAlbum!!.setText(getString(R.string.button_album))
        buttonNew!!.setText(getString(R.string.button_new))
        buttonMode!!.setText(getString(R.string.button_mode_select))
        //------------------------------------------------------------------------------------------
        progressBarTop!!.setMax(100)
        progressBarTop!!.setProgress(100)
        progressBarBottom!!.setMax(100)
        progressBarBottom!!.setProgress(100)
        //------------------------------------------------------------------------------------------
        imageReadUserSettings()
        //------------------------------------------------------------------------------------------

        seekBarRate?.setMax(7900)
        // The spindle bar's progress 0..99 maps to a spindle value of 1..100.
        seekBarSpindle!!.setMax(99)
        seekBarRate!!.setProgress(settingsOutputRate - 100)
        seekBarSpindle!!.setProgress(settingsOutputSpindle - 1)
        textViewRate?.setText(getString(R.string.image_text_rate) + ":" + settingsOutputRate)
        textViewSpindle?.setText(getString(R.string.image_text_spindle) + ":" + settingsOutputSpindle)

        // The global rate changes on every move of the bar, not only on release. It is saved to
        // preferences only when the basic settings dialog is confirmed.
        seekBarRate?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                textViewRate?.setText(getString(R.string.image_text_rate) + ":" + (seekBar.progress + 100))
                settingsOutputRate = seekBar.progress + 100
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                textViewRate?.setText(getString(R.string.image_text_rate) + ":" + (seekBar.progress + 100))
                settingsOutputRate = seekBar.progress + 100

            }
        })

        // Same rule as the rate bar, with an offset of 1: progress 49 sets spindle 50.
        seekBarSpindle?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                textViewSpindle?.setText(getString(R.string.image_text_spindle) + ":" + (seekBar.progress + 1))
                settingsOutputSpindle = seekBar.progress + 1
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                textViewSpindle?.setText(getString(R.string.image_text_spindle) + ":" + (seekBar.progress + 1))
                settingsOutputSpindle = seekBar.progress + 1

            }
        })
        //------------------------------------------------------------------------------------------
        buttonBasicSettings?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // The label decides the action. The settings label opens the dialog. The cancel
                // label, set in CODE_READY, drops the code preview, shows Out again and returns to
                // CONVERTED.
                if (buttonBasicSettings!!.text == getString(R.string.button_image_settings)) {
                    imageBasicOutputSettings()
                } else {//取消此次编辑
                    imageOnShow(filePathImageOut.toString())
                    imageButtonStateSet(Definition.BUTTON_STATE_CONVERTED)
                }
            }
        })
        //------------------------------------------------------------------------------------------
        buttonBasicSettings?.setOnLongClickListener(object : View.OnLongClickListener {
            // A long press opens the editor on Mid; imageNewEditingStart checks that Mid exists
            // and the machine is idle.
            override fun onLongClick(view: View): Boolean {
                imageNewEditingStart()
                return true
            }
        })
        //------------------------------------------------------------------------------------------
        buttonImageControl?.setOnClickListener(ImageControlClickListener(this))
        //------------------------------------------------------------------------------------------
        buttonOk?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // OK has three roles, chosen by the label imageButtonStateSet last gave it:
                // generate code, start the print, or stop the current job.
                if (buttonOk!!.text == getString(R.string.button_image_ok)) {
                    // Needs a converted Out image. All buttons stay disabled until the service
                    // replies ImageToCodeListOk or ImageToCodeListFail.
                    if (filePathImageOut.exists()) {
                        try {
                            imageProgressBarModeSet(getString(R.string.image_text_state_preparing),false)
                            imageProgressBarValueSet(0)
                            imageButtonStateSet(Definition.BUTTON_STATE_DISABLE_ALL)
                            // Sends the Out path and the selected image mode. The other arguments
                            // are fixed literals here.
                            imageService.imageServiceImageToCode(
                                filePathImageOut.toString(),
                                "",
                                settingsImageTypeSelected,
                                0,
                                0,
                                0,
                                0,
                                1,1
                            )
                        } catch (e: RemoteException) {
                            e.printStackTrace()
                        }
                    }
                } else
                    if(buttonOk!!.text == getString(R.string.button_image_start)){
                        // Every Start press begins a new repeat series at run 1.
                        workingRepeatCounter = 1
                        imageWorkingStart()
                    }else
                        if(buttonOk!!.text == getString(R.string.button_image_stop)) {
                            // While ranging, the range button still shows the range label; while
                            // printing it shows pause or resume. That label tells which job this
                            // Stop belongs to.
                            if (buttonRange?.text == getString(R.string.button_image_range)) {
                                imageService.wifiServiceMsgFromImage("RangeStop")
                            } else {
                                imageService.wifiServiceMsgFromImage("PrintStop")
                            }
                        }
            }
        })
        //------------------------------------------------------------------------------------------
        buttonRange?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {

                // Cases are matched against the current label text, so the three resource strings
                // must differ.
                when (buttonRange!!.text) {
                    getString(R.string.button_image_range) -> {
                        // Ranging shows indeterminate progress and locks the UI in CODE_RANGE. It
                        // then asks the service to range at the rate on the bar (progress + 100),
                        // with a fixed second argument of 20.
                        imageProgressBarModeSet(getString(R.string.image_text_state_ranging),true)
                        imageButtonStateSet(Definition.BUTTON_STATE_CODE_RANGE)
                        imageService.toWifiDataStreamRangeStart(
                            seekBarRate!!.progress + 100,
                            20
                        )
                    }
                    getString(R.string.button_image_pause) -> {
                        // Pause and resume only send the request. The label flips when
                        // PrintPauseOk or PrintResumeOk comes back.
                        imageService.wifiServiceMsgFromImage("PrintPause")
                    }
                    getString(R.string.button_image_resume) -> {
                        imageService.wifiServiceMsgFromImage("PrintResume")
                    }
                }
            }
        })
        //------------------------------------------------------------------------------------------
        buttonUpload?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                try {
                    // Upload uses the print-start call with the UPLOAD type. It ends with
                    // UploadComplete, UploadCancel or UploadFailed, which all return the UI to
                    // CODE_READY.
                    imageProgressBarModeSet(getString(R.string.image_text_state_uploading),false)
                    imageProgressBarValueSet(0)
                    imageButtonStateSet(Definition.BUTTON_STATE_DISABLE_ALL)
                    imageService.toWifiDataStreamPrintStart(Definition.MAIN_CONTROL_WORKING_TYPE_UPLOAD, 0, 0, 1, 0.0, 0.0)
                } catch (e: RemoteException) {
                    e.printStackTrace()
                }
            }
        })
        //------------------------------------------------------------------------------------------
        buttonAlbum?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Storage permission is requested on demand. A grant continues in
                // onRequestPermissionsResult, which calls goAlbum.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(this@ImageActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED
                    ) {
                        ActivityCompat.requestPermissions(
                            this@ImageActivity, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), Definition.PERMISSIONS_REQUEST_ALBUM
                        )
                    } else {
                        goAlbum()
                    }
                }
            }
        })
        //------------------------------------------------------------------------------------------
        buttonCamera?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Cleared on every click, so only permissions missing at this moment are
                // requested.
                permissionTemp.clear()
                for (i in permissionList.indices) {
                    if (ContextCompat.checkSelfPermission(this@ImageActivity, permissionList[i]) != PackageManager.PERMISSION_GRANTED) {
                        permissionTemp.add(permissionList[i])
                    }
                }
                if (permissionTemp.isEmpty()) {
                    goCamera()
                } else {
                    val permissions = permissionTemp.toTypedArray()
                    ActivityCompat.requestPermissions(this@ImageActivity, permissions, Definition.PERMISSIONS_REQUEST_CAMERA)
                }
            }
        })
        //------------------------------------------------------------------------------------------
        buttonNew?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // A new picture is always a 500 by 500 white canvas.
                imageStartBlank(500, 500)
            }
        })
        //------------------------------------------------------------------------------------------
        imageViewPicShow?.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
                // Manual jogging works only when no machine job is active. Otherwise the event
                // goes to the activity's own onTouchEvent.
                if (mainControlWorkingType == Definition.MAIN_CONTROL_WORKING_TYPE_NONE) {
                    val posX = motionEvent.x.toInt()
                    val posY = motionEvent.y.toInt()
                    when (motionEvent.action) {
                        // Touch down records the start point and, if bound, sends the laser-on
                        // command with the low value. It marks the laser as on so the control menu
                        // offers "off".
                        MotionEvent.ACTION_DOWN -> {

                            posStartX = posX
                            posStartY = posY
                            posMoveX = 0
                            posMoveY = 0
                            if (flagImageServiceBindOn) {
                                imageService.imageServiceDataSend(
                                    "${imageControlLowLaserVal})\n"
                                )
                            }
                            imageControlLaserOn = true
                            return true
                        }
                        MotionEvent.ACTION_MOVE -> {
                            // throttle move commands to one every 100 ms
                            var posCurrentTime = System.currentTimeMillis()
                            if (posCurrentTime - onTouchCheckTime > 100) onTouchCheckTime =
                                posCurrentTime else return true
                            var x = posX - posStartX
                            // Screen y grows downward, so y is reversed and dragging up gives a
                            // positive step.
                            var y = posStartY - posY
                            // Dead zone of 10 px. Nothing is sent while both axes are under it. An
                            // axis under it is zeroed and keeps its start point, so slow drift
                            // builds up until it crosses 10.
                            if (Math.abs(x) < 10 && Math.abs(y) < 10) return true
                            if (Math.abs(x) >= 10) posStartX = posX else x = 0
                            if (Math.abs(y) >= 10) posStartY = posY else y = 0

                            try {
                                // Every 20 px is one unit. A 30 px drag right gives "1.50", and a
                                // 12 px drag up gives ".60"; the two strings are joined and sent.
                                val stepX = decimalFormat.format(x.toDouble() / 20f)
                                val stepY = decimalFormat.format(y.toDouble() / 20f)
                                if (flagImageServiceBindOn) {
                                    imageService.imageServiceDataSend(
                                        "$stepX$stepY\n"
                                    )
                                }
                                return true
                            } catch (e: RemoteException) {
                                e.printStackTrace()
                            }
                        }
                        MotionEvent.ACTION_UP -> {
                            // On release, a leftover movement is sent only if an axis moved at
                            // least 20 px since the last step. Smaller leftovers are dropped.
                            var x = posX - posStartX
                            var y = posStartY - posY
                            if (Math.abs(x) >= 20 || Math.abs(y) >= 20) {

                                if (Math.abs(x) >= 20) posStartX = posX else x = 0
                                if (Math.abs(y) >= 20) posStartY = posY else y = 0
                                try {
                                    val stepX = decimalFormat.format(x.toDouble() / 20f)
                                    val stepY = decimalFormat.format(y.toDouble() / 20f)
                                    if (flagImageServiceBindOn) {
                                        imageService.imageServiceDataSend(
                                            "$stepX$stepY\n"
                                        )
                                    }
                                } catch (e: RemoteException) {
                                    e.printStackTrace()
                                }
                            }
                            // After the last step an empty string is sent, and the laser flag is
                            // cleared so the menu offers "on" again.
                            if (flagImageServiceBindOn) {
                                imageService.imageServiceDataSend(
                                    ""
                                )
                            }
                            imageControlLaserOn = false
                        }
                    }
                    // Every event is consumed while idle, so the ImageView gets no further touch
                    // handling.
                    return true
                } else
                    return super@ImageActivity.onTouchEvent(motionEvent)
            }
        })
        //------------------------------------------------------------------------------------------
    }
    //===========================================================================================

    internal var textViewTopLeft: TextView? = null
    private var textViewTopRight: TextView? = null
    /**
     * Also set from ImageCodePreviewThread and ImageDrawLivePointThread, always through
     * runOnUiThread.
     */
    internal var imageViewPicShow: ImageView? = null
    private var buttonCamera: Button? = null
    private var buttonAlbum: Button? = null
    private var buttonNew: Button? = null
    internal var buttonImageControl: Button? = null
    internal var buttonMode: Button? = null
    private var buttonBasicSettings: Button? = null
    internal var buttonOk: Button? = null
    internal var buttonRange: Button? = null
    internal var buttonUpload: Button? = null
    private var seekBarRate: SeekBar? = null
    private var seekBarSpindle: SeekBar? = null
    private var textViewRate: TextView? = null
    private var textViewSpindle: TextView? = null
    private var progressBarTop: ProgressBar? = null
    private var progressBarBottom: ProgressBar? = null
    private var context: Context? = null

    //----------------------------------------------------------------------------------------------
    lateinit var uri: Uri
    /**
     * Target file for the camera's full-size photo. On Android N and later its path is also the
     * import source.
     */
    private lateinit var fileCameraSaveIn: File
    /**
     * Copy of the imported picture written by the service; it is shown when ImageInputOk arrives.
     */
    private lateinit var filePathImageIn: File
    /**
     * Converted picture written by the service. It is the input for code generation and is shown
     * again on cancel.
     */
    internal lateinit var filePathImageOut: File
    /**
     * Working picture: the editor rewrites it in place, and a mode choice converts it into Out.
     */
    internal lateinit var filePathImageMid: File

    /**
     * Shared by the touch handler and ImageControlClickListener so the menu's laser title matches
     * the last command sent.
     */
    internal var imageControlLaserOn = false

    /**
     * Set in ImageServiceConnection.onServiceConnected. Reading it before then throws, as it does
     * for any unset lateinit property.
     */
    internal lateinit var imageService: ImageAidlInterface

    /**
     * Does nothing if no code list exists. Otherwise it holds the wake lock, sets determinate
     * progress from 0 with the repeat prefix, locks the buttons and asks the service to print;
     * CODE_START follows on PrintStartOk.
     */
    private fun imageWorkingStart() {
        if(imageToCodePosList.isNotEmpty()) {
            try {
                //防止锁屏
                if(!wakeLock.isHeld) wakeLock.acquire()
                imageProgressBarModeSet(getString(R.string.image_text_state_working), false)
                imageProgressBarValueSet(0);
                imageButtonStateSet(Definition.BUTTON_STATE_DISABLE_ALL)
                imageService.toWifiDataStreamPrintStart(
                    Definition.MAIN_CONTROL_WORKING_TYPE_PRINT, 0, 0, 1, 0.0, 0.0
                )
            } catch (e: RemoteException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Sets the global rate, the bar (rate - 100) and the label together; the bar's listener then
     * writes the same value again.
     */
    private fun imageBasicSettingsSetRate(rate: Int) {
        settingsOutputRate = rate
        seekBarRate!!.setProgress(rate - 100)
        textViewRate?.setText(getString(R.string.image_text_rate) + ":" + rate)
    }

    private fun imageBasicSettingsSetSpindle(spindle: Int) {
        settingsOutputSpindle = spindle
        seekBarSpindle!!.setProgress(spindle - 1)
        textViewSpindle?.setText(getString(R.string.image_text_spindle) + ":" + spindle)
    }

    /**
     * Reads the bar, not the global. The two agree because the bar's listener writes the global on
     * every change.
     */
    private fun imageBasicSettingsGetRate(): Int {
        return seekBarRate!!.progress + 100
    }

    private fun imageBasicSettingsGetSpindle(): Int {
        return seekBarSpindle!!.progress + 1
    }

    /**
     * The list order sets the mode number: ImageModeSelectClickListener stores the chosen index +
     * 1, so the five modes are 1..5.
     */
    private fun imageModeSelect() {
        val imageModes =
            listOf(
                getString(R.string.image_mode_lineGray),
                getString(R.string.image_mode_lineBinary),
                getString(R.string.image_mode_pointGray),
                getString(R.string.image_mode_pointBinary),
                getString(R.string.image_mode_contours)
            )
        buttonMode?.setText(getString(R.string.button_mode_select))
        buttonMode?.setOnClickListener(ImageModeSelectClickListener(this, imageModes))
    }

    /**
     * true binds, creating the service if needed (BIND_AUTO_CREATE). false unbinds only when a
     * bind is recorded, so calling it twice is harmless.
     */
    private fun imageServiceInit(isStart: Boolean) {
        if (isStart) {
            val intent = Intent(this@ImageActivity, ImageService::class.java)
            // bindService returns false when the system cannot bind; the flag then stays false and
            // sends are skipped.
            flagImageServiceBindOn =
                bindService(intent, imageConnection, BIND_AUTO_CREATE)
        }
        else {
            if (flagImageServiceBindOn) {
                unbindService(imageConnection)
                flagImageServiceBindOn = false
            }
        }
    }

    /**
     * Opens the basic output settings dialog. It is prefilled from the current values, each
     * confirmed field is checked against its range, and everything is saved to preferences
     * afterwards.
     */
    private fun imageBasicOutputSettings() {
        val viewDialog: View =
            View.inflate(this@ImageActivity, R.layout.layout_basic_settings, null)
        val textViewBasicSettingsRate: TextView =
            viewDialog.findViewById(R.id.textView_bs_rate)
        val editTextBasicSettingsRate: EditText =
            viewDialog.findViewById(R.id.editTextNumber_bs_rate)
        val textViewBasicSettingsSpindle: TextView =
            viewDialog.findViewById(R.id.textView_bs_spindle)
        val editTextBasicSettingsSpindle: EditText =
            viewDialog.findViewById(R.id.editTextNumber_bs_spindle)
        val textViewBasicSettingsDpm: TextView =
            viewDialog.findViewById(R.id.textView_bs_dpm)
        val editTextBasicSettingsDpm: EditText =
            viewDialog.findViewById(R.id.editTextNumber_bs_dpm)
        val textViewBasicSettingsPointTime: TextView =
            viewDialog.findViewById(R.id.textView_bs_ptime)
        val editTextBasicSettingsPointTime: EditText =
            viewDialog.findViewById(R.id.editTextNumber_bs_ptime)
        val textViewBasicSettingsRepeat: TextView =
            viewDialog.findViewById(R.id.textView_bs_repeat)
        val editTextBasicSettingsRepeat: EditText =
            viewDialog.findViewById(R.id.editTextNumber_bs_repeat)
        val textViewBasicSettingsSizeX: TextView =
            viewDialog.findViewById(R.id.textView_bs_size_x)
        val editTextBasicSettingsSizeX: EditText =
            viewDialog.findViewById(R.id.editTextNumber_bs_size_x)
        val textViewBasicSettingsSizeY: TextView =
            viewDialog.findViewById(R.id.textView_bs_size_y)
        val editTextBasicSettingsSizeY: EditText =
            viewDialog.findViewById(R.id.editTextNumber_bs_size_y)
        val textViewBasicSettingsXAxisFix: TextView =
            viewDialog.findViewById(R.id.textView_bs_xaxisfix)
        val editTextBasicSettingsXAxisFix: EditText =
            viewDialog.findViewById(R.id.editTextNumber_bs_xaxisfix)

        // The width/height ratio of Mid drives the X field. An 800 by 400 picture gives 2.0; with
        // no Mid the ratio is 0.0 and X is left alone.
        val imageRatio = if (filePathImageMid.exists()) {
            val bitmapIn = BitmapFactory.decodeFile(filePathImageMid.toString())
            bitmapIn.width.toDouble() / bitmapIn.height.toDouble()
        } else 0.0
        //            -----------------------------------------
        textViewBasicSettingsRate.setText(getString(R.string.image_settings_rate))
        textViewBasicSettingsSpindle.setText(getString(R.string.image_settings_spindle))
        textViewBasicSettingsDpm.setText(getString(R.string.image_settings_dpm))
        textViewBasicSettingsPointTime.setText(getString(R.string.image_settings_point_time))
        textViewBasicSettingsRepeat.setText(getString(R.string.image_settings_repeat))
        textViewBasicSettingsSizeX.setText(getString(R.string.image_settings_size_x))
        textViewBasicSettingsSizeY.setText(getString(R.string.image_settings_size_y))
        textViewBasicSettingsXAxisFix.setText(getString(R.string.image_settings_xaxisfix))
//            -----------------------------------------
        editTextBasicSettingsRate.setText(imageBasicSettingsGetRate().toString())
        editTextBasicSettingsSpindle.setText(imageBasicSettingsGetSpindle().toString())
        editTextBasicSettingsDpm.setText(settingsOutputDpm.toString())
        editTextBasicSettingsPointTime.setText(settingsOutputPointTime.toString())
        editTextBasicSettingsRepeat.setText(settingsOutputRepeat.toString())
        editTextBasicSettingsSizeX.setText(settingsOutputSize.x.toString())
        editTextBasicSettingsSizeY.setText(settingsOutputSize.y.toString())
        editTextBasicSettingsXAxisFix.setText(settingsOutputXAxisFix.toString())
//---------------------------------------------------------------------------
        editTextBasicSettingsSizeY.addTextChangedListener(ImageSizeTextWatcher(imageRatio, editTextBasicSettingsSizeX, editTextBasicSettingsSizeY))
        editTextBasicSettingsSizeX.setEnabled(false)


        AlertDialog.Builder(this@ImageActivity).setTitle(getString(R.string.image_settings_text_basic))
            .setMessage(getString(R.string.image_settings_text_set_ok)).setView(viewDialog).setPositiveButton(getString(R.string.text_ok), object : DialogInterface.OnClickListener {
                // Each field is applied only if it is non-empty and within its range. An
                // out-of-range entry is silently dropped and the old value kept.
                override fun onClick(dialog: DialogInterface, which: Int) {
                    // Allowed range 1..15.
                    if (editTextBasicSettingsDpm.text.length > 0 && 1 <= editTextBasicSettingsDpm.text.toString().toInt() && 15 >= editTextBasicSettingsDpm.text.toString().toInt()) settingsOutputDpm = editTextBasicSettingsDpm.text.toString().toInt()

                    // Allowed range 1..200.
                    if (editTextBasicSettingsPointTime.text.length > 0 && 1 <= editTextBasicSettingsPointTime.text.toString().toInt() && 200 >= editTextBasicSettingsPointTime.text.toString().toInt()) settingsOutputPointTime = editTextBasicSettingsPointTime.text.toString().toInt()

                    // Allowed range 1..20.
                    if (editTextBasicSettingsRepeat.text.length > 0 && 1 <= editTextBasicSettingsRepeat.text.toString().toInt() && 20 >= editTextBasicSettingsRepeat.text.toString().toInt()) settingsOutputRepeat = editTextBasicSettingsRepeat.text.toString().toInt()

                    // Both sizes must lie in 1..1000; a Y that does not parse counts as 0 and is
                    // rejected.
                    if (editTextBasicSettingsSizeX.text.length > 0 && editTextBasicSettingsSizeY.text.length > 0 && (editTextBasicSettingsSizeY.text.toString().toFloatOrNull() ?: 0f) in 1f..1000f && editTextBasicSettingsSizeX.text.toString().toFloat() in 1f..1000f) settingsOutputSize =
                        PointF(
                            editTextBasicSettingsSizeX.text.toString().toFloat(),
                            editTextBasicSettingsSizeY.text.toString().toFloat()
                        )

                    // Goes through the setter so the bar and label follow; the bounds come from
                    // Definition.
                    if (editTextBasicSettingsRate.text.length > 0 && Definition.DEFAULT_MIN_RATE <= editTextBasicSettingsRate.text.toString().toInt() && Definition.DEFAULT_MAX_RATE >= editTextBasicSettingsRate.text.toString().toInt()) imageBasicSettingsSetRate(
                        editTextBasicSettingsRate.text.toString().toInt()
                    )

                    if (editTextBasicSettingsSpindle.text.length > 0 && Definition.DEFAULT_MIN_SPINDLE <= editTextBasicSettingsSpindle.text.toString().toInt() && Definition.DEFAULT_MAX_SPINDLE >= editTextBasicSettingsSpindle.text.toString().toInt()) imageBasicSettingsSetSpindle(
                        editTextBasicSettingsSpindle.text.toString().toInt()
                    )

                    // The X-axis correction is accepted only within -2..2.
                    if (editTextBasicSettingsXAxisFix.text.length > 0 && editTextBasicSettingsXAxisFix.text.toString().toFloat() >= -2 && editTextBasicSettingsXAxisFix.text.toString().toFloat() <= 2 ) settingsOutputXAxisFix = editTextBasicSettingsXAxisFix.text.toString().toFloat()


                    // Saves every basic value, changed or not, after the checks above.
                    imageSaveBasicUserSettings()
                }
            }).setNegativeButton(getString(R.string.text_cancel), null).setNeutralButton(getString(R.string.image_settings_set_more),object : DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface, which: Int) {
                            // The neutral button leaves for the full settings screen.
                            goSettingsActivity(1);
                        }
                    }).show();
    }

    /**
     * Passes the low laser value and the machine size, under the keys onActivityResult reads back.
     * It unbinds the service while SettingsActivity is open; onActivityResult binds it again.
     */
    private fun goSettingsActivity(imageType: Int) {
        val activityIntent: Intent = Intent(context, SettingsActivity::class.java);
        val bundle = Bundle();
        bundle.putInt("settingsLowLaser", settingsLowLaserValue);
        bundle.putFloat("settingsMaxSizeX", settingsMechanicalMaxSize.x);
        bundle.putFloat("settingsMaxSizeY", settingsMechanicalMaxSize.y);
        activityIntent.putExtras(bundle);
        startActivityForResult(activityIntent, Definition.REQUEST_ACTIVITY_SETTINGS);
        imageServiceInit(false)
    }

    private fun goAlbum() {
        // The flag is set right away, so a second album visit does not start another copy even
        // while the first is still running.
        if(!imageDefaultGalleryReady) {
            imageStartToPrepareDefaultGallery()
            imageDefaultGalleryReady = true
        }
        val intent = Intent()
        intent.action = Intent.ACTION_PICK
        intent.type = "image/*"
        startActivityForResult(intent, Definition.REQUEST_ACTIVITY_ALBUM)
    }

    private fun goCamera() {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(this@ImageActivity, "cn.ixsavex.vigoworks.fileprovider", fileCameraSaveIn)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } else {
            // Before N a plain file Uri works. It is kept in uri so onActivityResult can read its
            // path.
            uri = Uri.fromFile(fileCameraSaveIn)
        }
        // EXTRA_OUTPUT makes the camera write the full image into fileCameraSaveIn instead of
        // returning a thumbnail.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
        startActivityForResult(intent, Definition.REQUEST_ACTIVITY_CAMERA)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            // The album asks for a single permission, so only the first result is checked. A
            // denial shows a dialog whose OK button uses ImageAlbumPermissionClickListener.
            Definition.PERMISSIONS_REQUEST_ALBUM -> if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                goAlbum()
            } else AlertDialog.Builder(this)
                .setTitle(getString(R.string.image_text_album_permission_denied))
                .setPositiveButton(getString(R.string.text_ok), ImageAlbumPermissionClickListener).show()

            Definition.PERMISSIONS_REQUEST_CAMERA -> {
                // The camera opens only if every requested permission was granted. A dialog
                // appears for each denied one for which the system says a rationale should be
                // shown.
                var allGranted = true
                for (i in grantResults.indices) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        allGranted = false
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                            AlertDialog.Builder(this)
                                .setTitle(getString(R.string.image_text_camera_permission_denied))
                                .setPositiveButton(getString(R.string.text_ok), ImageCameraPermissionClickListener)
                                .show()
                        }
                    }
                }
                if (allGranted) goCamera()
            }
            else -> {
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }


    /**
     * Runs on ImageInputOk. If In exists it is shown, the UI moves to NEW_IMAGE and progress
     * clears to idle.
     */
    private fun imageServiceInputOk() {
        if(filePathImageIn.exists()) {
            imageViewPicShow!!.setImageBitmap(BitmapFactory.decodeFile(filePathImageIn.toString()))
            imageButtonStateSet(Definition.BUTTON_STATE_NEW_IMAGE)
            imageProgressBarModeSet("",false)
        }
    }

    /**
     * Service messages are plain strings. Exact matches drive the UI states; any message
     * containing "NewVersion" is handled after the when.
     */
    internal fun imageServiceMsgReceive(msg: String) {
        when (msg) {
            "ImageConvertedOk" -> {
                // Conversion finished: Out is shown and OK is enabled for code generation.
                imageOnShow(filePathImageOut.toString())
                imageProgressBarModeSet("",false)
                imageButtonStateSet(Definition.BUTTON_STATE_CONVERTED)
            }
            "PrintStartOk"-> {
                // The print was accepted, so OK becomes Stop and the range button becomes Pause.
                imageButtonStateSet(Definition.BUTTON_STATE_CODE_START)
            }
            "PrintPauseOk"-> {
                imageButtonStateSet(Definition.BUTTON_STATE_SUSPEND)
            }
            "PrintResumeOk"-> {
                imageButtonStateSet(Definition.BUTTON_STATE_RESUME)
            }
            "ConnUnstableWarning"->{
                // Only warns; the state does not change.
                Toast.makeText(this,getString(R.string.image_text_warning_unstable_connection),Toast.LENGTH_LONG).show()
            }
            "PrintStopOk","PrintEndOk","RangeStopOk", "UploadComplete","UploadCancel","UploadFailed" -> {
                imageProgressBarModeSet("", false)
                imageButtonStateSet(Definition.BUTTON_STATE_CODE_READY)
                if(wakeLock.isHeld) wakeLock.release()
                // Repeat example with settingsOutputRepeat 3: Start sets the counter to 1; the
                // first end raises it to 2 and restarts; the second raises it to 3 and restarts;
                // the third stops, because 3 < 3 fails.
                if(msg == "PrintEndOk"&& settingsOutputRepeat>1 && workingRepeatCounter<settingsOutputRepeat){
                    workingRepeatCounter++
                    imageWorkingStart()
                }
            }
            "ImageToCodeListOk"->{
                // The code list is ready. The preview is drawn, and ImageCodePreviewThread clears
                // this indeterminate progress once the bitmap is shown.
                imageCodePreview()
                imageProgressBarModeSet(getString(R.string.image_text_state_preparing),true)
            }
            "ImageToCodeListFail"->{
                // Failure falls back to INIT, which also puts the logo back in place of the
                // picture.
                imageButtonStateSet(Definition.BUTTON_STATE_INIT)
            }
            "ImageInputOk"->{
                imageServiceInputOk()
            }else -> {
        }
        }
        if(msg.contains("NewVersion")){
            // Takes the text after the first ':'. With no ':', indexOf gives -1, the index becomes
            // 0, and the whole message is passed on.
            val index = msg.indexOf(":")+1;
            val versionIn = msg.substring(index)
            imageNewVersionCheck(versionIn)
        }
    }

    /**
     * Expects four '|'-separated fields: a token as an integer, the app version and the firmware
     * version as floats, and a text field. Fewer than four fields ends the check.
     */
    private fun imageNewVersionCheck(versionIn: String){
        val dataSplit = ArrayList<String>(versionIn.split("|"))
        if(dataSplit.size<4)return
        val tokenValue = dataSplit[0].toInt()
        val versionValue = dataSplit[1].toFloat()
        val firmwareValue = dataSplit[2].toFloat();
        val hardwareFwUri = dataSplit[3]
        // A positive token makes it send, through the service, the decoded text followed by the
        // token digits.
        if (tokenValue > 0) {
            val tokenValueMsg = (cipherMessage.decodeToReadableMsg(ubyteArrayOf(), 0) + tokenValue)
            imageService.imageServiceDataSend(tokenValueMsg)
        }
        // updateType is 0 for none, 1 for the app, 2 for the firmware and 3 for both. App 1.5 >
        // 1.4 sets 1, then firmware 2.1 > 2.0 turns it into 3.
        var updateType = 0
        var updateMsg = ""
        // The comparison parses BuildConfig.VERSION_NAME as a float, so the version name must be a
        // plain number such as "1.4".
        if (versionValue > BuildConfig.VERSION_NAME.toFloat()) {
            updateType = 1
            updateMsg = "Vigo Works for Android v" + versionValue + " "
        }
        if (firmwareValue > localHardwareVersion) {
            if (updateType == 1) {
                updateType = 3
                updateMsg += getString(R.string.image_text_update_msg_and) + " "
            } else {
                updateType = 2
            }
            updateMsg += getString(R.string.image_text_update_msg_firmware) + "" + firmwareValue + " "
        }
        // Chooses the plural wording for both updates and the singular wording otherwise.
        if (updateType > 0) {
            updateMsg += if (updateType == 3) { getString(R.string.image_text_update_msg_are_both)  + " "
            }else{
                getString(R.string.image_text_update_msg_is)  + " "
            }
            updateMsg += getString(R.string.image_text_update_msg_available);
            AlertDialog.Builder(this@ImageActivity)
                .setTitle(getString(R.string.text_update))
                .setMessage(updateMsg)
                .setPositiveButton(getString(R.string.text_upgrade), object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface, which: Int) {
                        if (updateType > 1) {
                            cipherMessage.decodeToReadableMsg(ubyteArrayOf(), 0)
                        }
                        // Only app updates (1 or 3) open a browsable ACTION_VIEW intent on the
                        // decoded text parsed as a Uri. Any failure to start it is caught and
                        // ignored.
                        if (updateType == 1 || updateType == 3) {
                            val updateLink = cipherMessage.decodeToReadableMsg(ubyteArrayOf(), 0)
                            try {
                                val intent: Intent = Intent(Intent.ACTION_VIEW);
                                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                                intent.setData(Uri.parse(updateLink));
                                startActivity(intent);
                            } catch (e: Exception) {
                            }
                        }
                    }
                })
                .setNegativeButton(getString(R.string.text_cancel), ImageNewVersionCheckClickListener)
                .show();
        }
    }
    /**
     * Negative means unknown progress and shows only the prefix. Zero or more sets both bars and
     * shows prefix + value + "% ". For example, 42 gives the prefix followed by "42% ".
     */
    internal fun imageProgressBarValueSet(progValue:Int) {
        if (progValue < 0) {
            imageProgressBarModeSet(textViewTopRightInfoFormat,true)
            textViewTopRight!!.setText(textViewTopRightInfoFormat)
        } else {
            progressBarBottom!!.setProgress(progValue)
            progressBarTop!!.setProgress(progValue)
            // Zero marks the start of a measured run, so the bars switch back to determinate.
            if (progValue == 0){
                imageProgressBarModeSet(textViewTopRightInfoFormat,false)
            }
            textViewTopRight!!.setText(textViewTopRightInfoFormat + progValue + "%"+" ")
        }
    }

    /**
     * When repeats are on and the text is the working label, the run count goes in front: repeat 3
     * on run 2 gives the repeat label, ":2/3 ", then the working label.
     */
    internal fun imageProgressBarModeSet(infoFormat:String,indeterminate:Boolean) {
        textViewTopRightInfoFormat = if(settingsOutputRepeat>1&&infoFormat==getString(R.string.image_text_state_working)){
            getString(R.string.image_text_state_repeat)+":"+workingRepeatCounter+"/"+settingsOutputRepeat+" "+infoFormat
        }else{
            infoFormat
        }
        progressBarTop!!.setIndeterminate(indeterminate)
        progressBarBottom!!.setIndeterminate(indeterminate)
        // Determinate mode resets the bars to full until the first value arrives.
        if (!indeterminate) {
            progressBarTop!!.setProgress(100)
            progressBarBottom!!.setProgress(100)
        }
        // An empty text means idle: the right text is cleared and the left text shows the idle
        // label.
        if(infoFormat.isEmpty()){
            textViewTopRight!!.setText("")
            textViewTopLeft!!.setText(getString(R.string.image_text_state_idle))
        }
    }

    private fun imageOnShow(pathIn: String) {
        try {

            imageViewPicShow!!.setImageBitmap(BitmapFactory.decodeFile(pathIn))
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }


    /**
     * Deletes all three working files so no earlier conversion or code input stays behind. The
     * blank is written to In and Mid only, so OK stays disabled until a mode is chosen.
     */
    private fun imageStartBlank(widthIn: Int, heightIn: Int){
        if(filePathImageIn.exists())filePathImageIn.delete()
        if(filePathImageMid.exists())filePathImageMid.delete()
        if(filePathImageOut.exists())filePathImageOut.delete()
        Log.i(TAG,"imageStartBlank---"+filePathImageIn.exists())
        // A white ARGB_8888 canvas is saved as JPEG at quality 90.
        val blankImage = Bitmap.createBitmap(widthIn,heightIn,Bitmap.Config.ARGB_8888)
        val canvas = Canvas(blankImage)
        canvas.drawColor(Color.WHITE)
        try {
            val fos = FileOutputStream(filePathImageIn)
            if (blankImage.compress(Bitmap.CompressFormat.JPEG, 90, fos)) {
                fos.flush()
                fos.close()
            }
            val fos1 = FileOutputStream(filePathImageMid)
            if (blankImage.compress(Bitmap.CompressFormat.JPEG, 90, fos1)) {
                fos1.flush()
                fos1.close()
            }
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        // If the blank was written, it is shown and the editor opens straight away.
        if(filePathImageIn.exists()) {
            imageOnShow(filePathImageIn.toString())
            imageButtonStateSet(Definition.BUTTON_STATE_NEW_IMAGE)
            imageNewEditingStart()
        }
    }

    private fun imageNewEditingStart(){
        // The editor opens only while the machine is idle and Mid exists; otherwise a toast asks
        // for a picture.
        if(mainControlWorkingType == Definition.MAIN_CONTROL_WORKING_TYPE_NONE && filePathImageMid.exists()) {
            // On a 1080 by 2340 screen the editor is asked for 972 by 1404.
            val intDesireWidth:Int = (settingsMainWindow.x*0.9).toInt()
            val intDesireHeight:Int = (settingsMainWindow.y*0.6).toInt()

            // Input and output are both Mid, so the editor overwrites it. The result returns as
            // REQUEST_ACTIVITY_EDITING.
            ImageEditingActivity.startCropImage(
                this,
                Definition.REQUEST_ACTIVITY_EDITING,
                filePathImageMid.toString(),
                filePathImageMid.toString(),
                intDesireWidth,
                intDesireHeight
            )
        }else{
            Toast.makeText(applicationContext,"No picture exist, please import a new picture" ,Toast.LENGTH_SHORT).show()
        }
    }

    private fun imageCodeViewUpdate(filePath: String){
        ImageCodeViewUpdateThread().start()
    }


    /**
     * The preview is sized to the ImageView's current on-screen size; a background thread then
     * polls paintView for the bitmap.
     */
    private fun imageCodePreview(){
        var widthAct = imageViewPicShow!!.width
        var heightAct = imageViewPicShow!!.height
        paintView.paintViewPreview(widthAct,heightAct)
        ImageCodePreviewThread(this).start()
    }

    private fun imageDrawLivePoint(livePoint:PointF){
        // The left label shows the running text followed by the live X and Y in textDecimalFormat.
        textViewTopLeft!!.setText(" " + getString(R.string.image_text_state_running) + "" + textDecimalFormat.format(livePoint.x) + "" + textDecimalFormat.format(livePoint.y))
        paintView.paintViewLivePoint(livePoint)
        // Every position update starts a new polling thread for the live bitmap.
        ImageDrawLivePointThread(this).start()
    }

    internal fun imageUpdateState(state :String, livePoint: PointF, laserVal:String) {
        imageDrawLivePoint(livePoint)
    }

    /**
     * The UI state machine: each state sets which controls are enabled and which labels they
     * carry. The click handlers read those labels back to choose their action.
     */
    internal fun imageButtonStateSet(buttonState: Int) {
        when (buttonState) {
            //初始状态
            Definition.BUTTON_STATE_INIT -> {
                // Start state: the logo is shown, the mode and both bars are disabled, and OK,
                // range and upload stay off until there is a picture.
                imageViewPicShow?.setImageDrawable(getResources().getDrawable(R.drawable.vigoworks_logo))
                buttonCamera!!.setEnabled(true)
                buttonAlbum!!.setEnabled(true)
                buttonNew!!.setEnabled(true)
                buttonImageControl!!.setEnabled(true)
                buttonMode!!.setText(getString(R.string.button_mode_select))
                buttonMode!!.setEnabled(false)
                buttonOk!!.setText(getString(R.string.button_image_ok))
                buttonRange!!.setText(getString(R.string.button_image_range))
                buttonUpload!!.setText(getString(R.string.button_image_upload))
                buttonBasicSettings!!.setText(getString(R.string.button_image_settings))
                seekBarRate!!.setEnabled(false)
                seekBarSpindle!!.setEnabled(false)
                buttonOk!!.setEnabled(false)
                buttonRange!!.setEnabled(false)
                buttonUpload!!.setEnabled(false)
                buttonBasicSettings!!.setEnabled(true)
            }
            //绘画新图，添加图片
            Definition.BUTTON_STATE_NEW_IMAGE -> {
                // A picture is loaded: mode selection and both bars are enabled, but OK stays off
                // until a conversion succeeds.
                buttonCamera!!.setEnabled(true)
                buttonAlbum!!.setEnabled(true)
                buttonNew!!.setEnabled(true)
                buttonImageControl!!.setEnabled(true)
                buttonMode!!.setText(getString(R.string.button_mode_select))
                buttonMode!!.setEnabled(true)
                buttonOk!!.setText(getString(R.string.button_image_ok))
                buttonRange!!.setText(getString(R.string.button_image_range))
                buttonUpload!!.setText(getString(R.string.button_image_upload))
                buttonBasicSettings!!.setText(getString(R.string.button_image_settings))
                seekBarRate!!.setEnabled(true)
                seekBarSpindle!!.setEnabled(true)
                buttonOk!!.setEnabled(false)
                buttonRange!!.setEnabled(false)
                buttonUpload!!.setEnabled(false)
                buttonBasicSettings!!.setEnabled(true)
            }
            //在图片编辑状态
            Definition.BUTTON_STATE_CONVERTED -> {
                // Conversion done: OK (generate code) is enabled; range and upload stay off until
                // code exists.
                buttonCamera!!.setEnabled(true)
                buttonAlbum!!.setEnabled(true)
                buttonNew!!.setEnabled(true)
                buttonImageControl!!.setEnabled(true)
                buttonMode!!.setEnabled(true)
                buttonOk!!.setText(getString(R.string.button_image_ok))
                buttonRange!!.setText(getString(R.string.button_image_range))
                buttonUpload!!.setText(getString(R.string.button_image_upload))
                buttonBasicSettings!!.setText(getString(R.string.button_image_settings))
                seekBarRate!!.setEnabled(true)
                seekBarSpindle!!.setEnabled(true)
                buttonOk!!.setEnabled(true)
                buttonRange!!.setEnabled(false)
                buttonUpload!!.setEnabled(false)
                buttonBasicSettings!!.setEnabled(true)
            }
            //当编辑图片完全，点击运行状态 包含range状态和code上传状态
            Definition.BUTTON_STATE_CODE_READY -> {
                // Code ready: the picture sources are locked, OK becomes Start, settings becomes
                // Cancel, and range and upload are enabled.
                buttonCamera!!.setEnabled(false)
                buttonAlbum!!.setEnabled(false)
                buttonNew!!.setEnabled(false)
                buttonImageControl!!.setEnabled(true)
                buttonMode!!.setEnabled(false)
                buttonOk!!.setText(getString(R.string.button_image_start))
                buttonRange!!.setText(getString(R.string.button_image_range))
                buttonUpload!!.setText(getString(R.string.button_image_upload))
                buttonBasicSettings!!.setText(getString(R.string.button_image_cancel))
                seekBarRate!!.setEnabled(true)
                seekBarSpindle!!.setEnabled(true)
                buttonOk!!.setEnabled(true)
                buttonRange!!.setEnabled(true)
                buttonUpload!!.setEnabled(true)
                buttonBasicSettings!!.setEnabled(true)
            }
            //运行状态
            Definition.BUTTON_STATE_CODE_START -> {
                // Printing: OK becomes Stop and the range button becomes Pause. Only those two
                // stay enabled, and the bars are locked.
                buttonCamera!!.setEnabled(false)
                buttonAlbum!!.setEnabled(false)
                buttonNew!!.setEnabled(false)
                buttonImageControl!!.setEnabled(false)
                buttonMode!!.setEnabled(false)
                buttonOk!!.setText(getString(R.string.button_image_stop))
                buttonRange!!.setText(getString(R.string.button_image_pause))
                buttonUpload!!.setText(getString(R.string.button_image_upload))
                buttonBasicSettings!!.setText(getString(R.string.button_image_cancel))
                seekBarRate!!.setEnabled(false)
                seekBarSpindle!!.setEnabled(false)
                buttonOk!!.setEnabled(true)
                buttonRange!!.setEnabled(true)
                buttonUpload!!.setEnabled(false)
                buttonBasicSettings!!.setEnabled(false)
            }
            //range状态
            Definition.BUTTON_STATE_CODE_RANGE -> {
                // Ranging: OK becomes Stop and is the only enabled button. The range label is left
                // as is, which the Stop handler relies on.
                buttonCamera!!.setEnabled(false)
                buttonAlbum!!.setEnabled(false)
                buttonNew!!.setEnabled(false)
                buttonImageControl!!.setEnabled(false)
                buttonMode!!.setEnabled(false)
                buttonOk!!.setText(getString(R.string.button_image_stop))
                buttonRange!!.setText(getString(R.string.button_image_range))
                buttonUpload!!.setText(getString(R.string.button_image_upload))
                buttonBasicSettings!!.setText(getString(R.string.button_image_cancel))
                seekBarRate!!.setEnabled(false)
                seekBarSpindle!!.setEnabled(false)
                buttonOk!!.setEnabled(true)
                buttonRange!!.setEnabled(false)
                buttonUpload!!.setEnabled(false)
                buttonBasicSettings!!.setEnabled(false)
            }
            //暂停
            Definition.BUTTON_STATE_SUSPEND -> {
                // Paused: only the range button's label changes, to Resume.
                buttonRange!!.setText(getString(R.string.button_image_resume))
            }
            //继续
            Definition.BUTTON_STATE_RESUME -> {
                // Resumed: the label goes back to Pause.
                buttonRange!!.setText(getString(R.string.button_image_pause))
            }
            //等待运行状态
            Definition.BUTTON_STATE_DISABLE_ALL -> {
                // While waiting for a service reply: every control is disabled and all labels are
                // kept.
                buttonCamera!!.setEnabled(false)
                buttonAlbum!!.setEnabled(false)
                buttonNew!!.setEnabled(false)
                buttonImageControl!!.setEnabled(false)
                buttonMode!!.setEnabled(false)
                seekBarRate!!.setEnabled(false)
                seekBarSpindle!!.setEnabled(false)
                buttonOk!!.setEnabled(false)
                buttonRange!!.setEnabled(false)
                buttonUpload!!.setEnabled(false)
                buttonBasicSettings!!.setEnabled(false)
            }
            else -> {
            }
        }
    }

    /**
     * These keys must match the ones imageReadUserSettings reads. apply() writes in the
     * background.
     */
    private fun imageSaveBasicUserSettings() {
        val shareUser: SharedPreferences =
            this.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE)
        val editor: SharedPreferences.Editor = shareUser.edit()

        editor.putInt("OutputRate", settingsOutputRate)

        editor.putInt("OutputSpindle", settingsOutputSpindle)

        editor.putInt("OutputDpm", settingsOutputDpm)

        editor.putInt("OutputPointTime", settingsOutputPointTime)

        editor.putInt("OutputRepeat", settingsOutputRepeat)

        editor.putFloat("OutputSizeX", settingsOutputSize.x)

        editor.putFloat("OutputSizeY", settingsOutputSize.y)

        editor.putFloat("OutputXAxisFix", settingsOutputXAxisFix)

        editor.apply()
    }

    /**
     * Stores the values from SettingsActivity under their own keys in the same preferences file.
     */
    private fun imageSaveMoreUserSettings() {
        val shareUser: SharedPreferences =
            this.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE)
        val editor: SharedPreferences.Editor = shareUser.edit()

        editor.putInt("LowLaserValue", settingsLowLaserValue)

        editor.putFloat("MechanicalSizeX", settingsMechanicalMaxSize.x)

        editor.putFloat("MechanicalSizeY", settingsMechanicalMaxSize.y)

        editor.apply()
    }

    /**
     * Missing keys fall back to Definition defaults, or to repeat 1, an output size of 50 by 50, a
     * machine size of 300 by 300 and an X correction of 0.
     */
    private fun imageReadUserSettings() {
        val shareUser: SharedPreferences =this.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE)
        settingsOutputRate  = shareUser.getInt("OutputRate",Definition.DEFAULT_RATE)
        settingsOutputSpindle  = shareUser.getInt("OutputSpindle",Definition.DEFAULT_SPINDLE)
        settingsOutputDpm  = shareUser.getInt("OutputDpm",Definition.DEFAULT_DPM)
        settingsOutputPointTime  = shareUser.getInt("OutputPointTime",Definition.DEFAULT_POINT_TIME)
        settingsOutputRepeat  = shareUser.getInt("OutputRepeat",1)
        settingsLowLaserValue  = shareUser.getInt("LowLaserValue",Definition.DEFAULT_LOW_LASER)
        settingsOutputSize  = PointF(shareUser.getFloat("OutputSizeX",50.0f),shareUser.getFloat("OutputSizeY",50.0f));
        settingsMechanicalMaxSize  = PointF(shareUser.getFloat("MechanicalSizeX",300.0f),shareUser.getFloat("MechanicalSizeY",300.0f));
        settingsOutputXAxisFix  = shareUser.getFloat("OutputXAxisFix",0.0f)
    }

    /**
     * Removes every key, so the next read returns the defaults.
     */
    private fun imageClearUserSettings() {
        val shareUser: SharedPreferences =this.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE)
        val editor = shareUser.edit()
        editor.clear()
        editor.apply()
        Log.i(TAG,"")
    }
    /**
     * Runs off the main thread. It copies 36 bundled drawables into Pictures/VigoGallery, creating
     * the folders if needed, so the album picker has sample pictures.
     */
    private fun imageStartToPrepareDefaultGallery(){
        object : Thread() {
            override fun run() {
                val directoryPicture = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                val fileDirectoryPictures = File(directoryPicture.path)
                if(!fileDirectoryPictures.exists()){
                    fileDirectoryPictures.mkdir()
                }
                val fileDirectoryVigoGallery = File(directoryPicture.path+"/VigoGallery")
                if(!fileDirectoryVigoGallery.exists())
                {
                    fileDirectoryVigoGallery.mkdir()
                } else
                if (fileDirectoryVigoGallery.listFiles()!!.size >= 36)
                    return

                try {
                    // The drawables are looked up by the names "0" to "35".
                    for (i in 0..35) {
                        val resId = if (i < 10) {
                            resources.getIdentifier("" + i, "drawable", context!!.packageName)
                        } else {
                            resources.getIdentifier("" + i, "drawable", context!!.packageName)
                        }
                        // Names below 10 get a leading zero: 7 becomes pic07.jpg and 12 becomes
                        // pic12.jpg. Any existing file of that name is replaced.
                        val fileTemp =
                            if(i<10){File("" + directoryPicture.path + "/VigoGallery/pic0" + i + ".jpg")}else   {File("" + directoryPicture.path + "/VigoGallery/pic" + i + ".jpg")}
                        if (fileTemp.exists()) fileTemp.delete()
                        val bmp = BitmapFactory.decodeResource(resources, resId)
                        val fos = FileOutputStream(fileTemp)
                        if (bmp.compress(Bitmap.CompressFormat.JPEG, 90, fos)) {
                            fos.flush()
                            fos.close()
                        }
                    }
                    // Asks the media scanner to index external storage so the new files can show
                    // up in pickers.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        val intent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
                        intent.data = Uri.parse("file://" + Environment.getExternalStorageDirectory())
                        sendBroadcast(intent)
                    } else {
                        val intent = Intent()
                        intent.action = Intent.ACTION_MEDIA_MOUNTED
                        intent.data = Uri.parse("file://" + Environment.getExternalStorageDirectory())
                        sendBroadcast(intent)
                    }
                } catch (e: FileNotFoundException) {
                    e.printStackTrace()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }.start()
    }
}
