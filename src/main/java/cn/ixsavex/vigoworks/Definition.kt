/*
 * Gathers the app's constants and process-wide mutable state in one companion object, so any class
 * reads them as Definition.NAME without an instance. The constants fall into groups: defaults and
 * limits for machine settings, model, request and state codes, message and control strings, and
 * command values. The var fields hold connection details, machine settings and output parameters;
 * they start at defaults or sentinel values, stay set between calls and are shared by every caller
 * for the life of the process. The two lists at the end are fixed holders whose contents callers
 * fill and clear.
 */
package cn.ixsavex.vigoworks

import android.graphics.Point
import android.graphics.PointF
import android.os.Environment
import java.io.File
import java.text.DecimalFormat

class Definition {
    companion object {
        // release product application info
        const val APP_NAME: String = "Vigo Works for Android"
        const val COMPANY_NAME: String = "EXAMPLECORP"
        const val COMPANY_WEBSITE: String = "http://www.laser-maker.example"
        const val APP_BUILD_VERSION: String = "20220222"
        const val APP_SUB_VERSION: String = ""

        var localDeviceUUID: String = ""

        // common config constants
        const val WIFI_RX_BUFFER_SIZE = 1472
        /**
         * Besides bounding mechanical size, this value is also the starting value of
         * settingsMaxGraySpindle further down, so changing it moves that default too.
         */
        const val DEFAULT_MECHANICAL_MAX_SIZE: Int = 1000
        /**
         * Each default sits inside its own limits: spindle 20 within 1..100, rate 5000 within
         * 100..8000, low laser 5 under 80; keep that order if any of these numbers is changed.
         */
        const val DEFAULT_SPINDLE: Int = 20
        const val DEFAULT_MAX_SPINDLE: Int = 100
        const val DEFAULT_MIN_SPINDLE: Int = 1
        const val DEFAULT_LOW_LASER: Int = 5
        const val DEFAULT_MAX_LOW_LASER: Int = 80
        const val DEFAULT_RATE: Int = 5000
        const val DEFAULT_MAX_RATE: Int = 8000
        const val DEFAULT_MIN_RATE: Int = 100
        const val DEFAULT_DPM: Int = 5
        const val DEFAULT_POINT_TIME: Int = 1
        const val RESPONSE_OK = "ok"
        const val RESPONSE_ERROR = "error"
        
        // model definitions 
        const val MODEL_TYPE_L2X: Int = 1
        const val MODEL_TYPE_L3X: Int = 2
        const val MODEL_TYPE_L5X: Int = 3
        const val MODEL_TYPE_L7X: Int = 4

        // local data variables
        var localInfoAppIp: String = ""
        var localInfoAppMac: String = ""
        var localHardwareName: String = "None"
        var localHardwareMac: String = ""
        var localHardwarePreSavedId: String = ""
        var localInfoNewFirmwareUrl: String = ""
        var localLastConnHardwareMac: String = ""
        var localHardwareVersion: Float = 0.0F
        /**
         * Both start at -1, below any version number of zero or more, so a value still at -1 shows
         * that no version has been stored yet.
         */
        var newAppVersion: Float = -1.0F
        var newEspVersion: Float = -1.0F
        const val HARDWARE_BLACK_MAC_TRIGGER_TIME: Int = 100
        var localHardwareTriggerMode: Int = 0
        /**
         * Forces at least three integer digits and exactly two decimals, so 5.5 prints as "005.50"
         * and 123.456 as "123.46".
         */
        val textDecimalFormat = DecimalFormat("#000.00")
        /**
         * Keeps only the digits the value needs before the point but always two after it: 5.5
         * gives "5.50" and 0.125 gives "0.12" under the default half-even rounding.
         */
        val dataValueDecimalFormat = DecimalFormat("0.00")

        // activity result and request codes
        const val RESULT_ACTIVITY_IMAGE = 1
        const val RESULT_ACTIVITY_SETTINGS = 2
        const val REQUEST_ACTIVITY_IMAGE = 3
        const val REQUEST_ACTIVITY_SETTINGS = 4
        
        // service & activity request codes
        const val REQUEST_SERVICE_IMAGE = 5
        const val REQUEST_SERVICE_WIFI = 6

        // permission request codes
        const val REQUEST_ACTIVITY_ALBUM = 1
        const val PERMISSIONS_REQUEST_ALBUM = 1
        const val REQUEST_ACTIVITY_CAMERA = 2
        const val PERMISSIONS_REQUEST_CAMERA = 2
        const val REQUEST_ACTIVITY_EDITING = 11
        /**
         * Built once when the companion is first loaded, from the external storage path plus a
         * fixed name, so every capture that uses it writes to the same file.
         */
        val fileCameraSavePath: File = File(Environment.getExternalStorageDirectory().path + "/picture_in.jpg")
        // inner activity interact id constants
        const val INNER_ON_MAIN_ACTIVITY_RESPOND = 1
        const val INNER_ON_IMAGE_ACTIVITY_RESPOND = 2
        const val INNER_ON_SETTINGS_ACTIVITY_RESPOND = 3
        // tab button status code
        const val BUTTON_STATE_INIT = 1
        const val BUTTON_STATE_NEW_IMAGE = 2
        const val BUTTON_STATE_CONVERTED = 3
        const val BUTTON_STATE_CODE_READY = 4
        const val BUTTON_STATE_CODE_START = 5
        const val BUTTON_STATE_CODE_RANGE = 6
        const val BUTTON_STATE_SUSPEND = 7
        const val BUTTON_STATE_RESUME = 8
        const val BUTTON_STATE_DISABLE_ALL = 9
        // inner message id constants
        const val INNER_MAIN_TO_SERVICE_CONNECT_START = "ConnectStart"
        const val INNER_MAIN_TO_SERVICE_CONNECT_STOP = "ConnectStop"
        const val INNER_MAIN_TO_SERVICE_UPDATE_CHECK = "MainUpdateCheck"
        const val INNER_IMAGE_TO_SERVICE_MODE_SELECTED = "ImageModeSelected"
        const val INNER_SERVICE_TO_MAIN_NEW_APP_VERSION = "NewAppVersion"
        const val INNER_SERVICE_TO_IMAGE_UPDATE_HARD = "UpdateHard"
        const val INNER_SERVICE_TO_IMAGE_UPDATE_SOFT = "UpdateSoft"
        const val INNER_SERVICE_TO_IMAGE_UPDATE_BOTH = "UpdateBoth"
        const val INNER_SERVICE_TO_IMAGE_NEW_VERSION = "NewVersion"
        const val INNER_SERVICE_TO_IMAGE_OFFLINE_WARNING = "OfflineWarning"
        const val INNER_SERVICE_TO_IMAGE_CONN_UNSTABLE_WARNING = "ConnUnstableWarning"
        const val INNER_SERVICE_TO_IMAGE_CONVERTED_OK = "ImageConvertedOk"
        const val INNER_SERVICE_TO_IMAGE_INPUT_OK = "ImageInputOk"
        const val INNER_SERVICE_TO_IMAGE_CODE_LIST_OK = "ImageToCodeListOk"
        const val INNER_SERVICE_TO_IMAGE_CODE_LIST_FAIL = "ImageToCodeListFail"

        // client type constants
        const val CLIENT_BT = 2  // bluetooth client
        const val CLIENT_UDP = 1 // wifi udp client

        // image conversion types
        const val IMAGE_TYPE_LINE_GRAY = 1      // Line Direction Gray
        const val IMAGE_TYPE_LINE_BINARY = 2    // Line Direction Binary
        const val IMAGE_TYPE_POINT_GRAY = 3     // Point Direction Gray
        const val IMAGE_TYPE_POINT_BINARY = 4     // Point Direction Binary
        const val IMAGE_TYPE_LINE_CONTOURS = 5       // line direction contours
        const val IMAGE_TYPE_GRAY = 11          // Grayscale
        const val IMAGE_TYPE_BINARY = 12        // Binary
        const val SETTINGS_LANGUAGE_ENG = 1
        const val SETTINGS_LANGUAGE_CHS = 2

        // main system type constants
        const val MAIN_CMD_RESTORE_ALL: String = "(RST=A)"
        const val MAIN_CMD_RESTORE_GRBL: String = "(RST=G)"
        /**
         * Unlike the bracketed String commands above, these are held as Int codes rather than
         * text.
         */
        const val MAIN_CMD_RT_RESET: Int = 0x87
        const val MAIN_CMD_RT_REPORT: Int = 0x88
        const val MAIN_CMD_RT_PRINT_PAUSE: Int = 0x89
        const val MAIN_CMD_RT_PRINT_RESUME = 0x8A
        const val MAIN_CMD_RT_PRINT_STOP = 0x8B
        const val MAIN_CMD_RT_UPLOAD_END = 0x8C
        /**
         * The dollar sign is escaped so Kotlin does not read it as a string template; the stored
         * value is the two characters $ and X.
         */
        const val MAIN_CMD_UNLOCK: String = "\$X"
        const val CONTROL_UPLOAD_READY: String = "UploadReady"
        const val CONTROL_UPLOAD_COMPLETE: String = "UploadComplete"
        const val CONTROL_UPLOAD_CANCEL: String = "UploadCancel"
        const val CONTROL_UPLOAD_FAILED: String = "UploadFailed"
        const val CONTROL_PRINT_START_OK: String = "PrintStartOk"
        const val CONTROL_PRINT_PAUSE_OK: String = "PrintPauseOk"
        const val CONTROL_PRINT_RESUME_OK: String = "PrintResumeOk"
        const val CONTROL_PRINT_STOP_OK: String = "PrintStopOk"
        const val CONTROL_PRINT_END_OK: String = "PrintEndOk"
        const val CONTROL_RANGE_START_OK: String = "RangeStartOk"
        const val CONTROL_RANGE_STOP_OK: String = "RangeStopOk"
        // main system working type constants
        const val MAIN_CONTROL_WORKING_TYPE_NONE = 0
        const val MAIN_CONTROL_WORKING_TYPE_UPLOAD = 1
        const val MAIN_CONTROL_WORKING_TYPE_PRINT = 2
        const val MAIN_CONTROL_WORKING_TYPE_RANGE = 3
        const val MAIN_CONTROL_WORKING_TYPE_MONITOR = 4
        // main system control state code constants
        const val MAIN_CONTROL_STATE_IDLE = 0
        const val MAIN_CONTROL_STATE_RUN = 1
        const val MAIN_CONTROL_STATE_ABORT = 2
        const val MAIN_CONTROL_STATE_SHUTDOWN = 3
        const val MAIN_CONTROL_STATE_PAUSE = 4
        // Global Define
        var mainControlWorkingType = MAIN_CONTROL_WORKING_TYPE_NONE
        /**
         * Each PointF is mutable, so changing .x or .y on the shared instance changes it for every
         * holder, while assigning a new PointF only replaces this field.
         */
        var settingsMachineStep: PointF = PointF(0F, 0F)
        var settingsMachineRate: PointF = PointF(0F, 0F)
        var settingsMachineAccel: PointF = PointF(0F, 0F)
        /**
         * -1 marks that no direction has been stored yet.
         */
        var settingsMachineDir: Int = -1                    // current direction pin
        var settingsLowLaserValue: Int = DEFAULT_LOW_LASER  // current low laser value
        /**
         * 0 matches none of the IMAGE_TYPE constants, so it means no image type has been chosen
         * yet.
         */
        var settingsImageTypeSelected: Int = 0
        var settingsMinGraySpindle: Int = 0
        var settingsMaxGraySpindle: Int = DEFAULT_MECHANICAL_MAX_SIZE
        /**
         * Mechanical size is kept as float PointF while the window size is an integer Point,
         * though both start at 500 by 500.
         */
        var settingsMechanicalMaxSize: PointF = PointF(500F, 500F)
        var settingsMainWindow = Point(500, 500)
        var settingsOutputXAxisFix: Float = 0f
        var settingsOutputRepeat = 1
        var settingsOutputSize: PointF = PointF(50F, 50F)
        var settingsOutputRate = 1
        var settingsOutputSpindle = 1
        var settingsOutputDpm = 1
        var settingsOutputPointTime = 1
        var settingsOutputStartPos: PointF = PointF(0F, 1F)

        // temp list
        val imageToCodePosList: ArrayList<ImageToCodeItem> = arrayListOf()
        val imageToCodeRangeList: ArrayList<ImageToCodeItem> = arrayListOf()

    }
}
