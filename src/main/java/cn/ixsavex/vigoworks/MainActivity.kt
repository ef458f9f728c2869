/*
 * Runs the app's main screen: it sets up the views, binds to ImageService over AIDL and registers
 * a callback listener. That listener forwards type-1 responses to the UI thread, and
 * wifiDataReceiveProcess routes each one. A message can fill a single-choice device list dialog,
 * switch the connect button between its connect and disconnect states and open ImageActivity, or
 * compare an announced app version. The connect and about buttons send command strings through
 * imageService.imageServiceDataSend, but only while flagImageServiceBindOn is set.
 * mainStartListIsShow and arrayStartList are shared by the list helpers. Returning from
 * ImageActivity rebinds the service and replays a device-off message.
 */
package cn.ixsavex.vigoworks

import android.app.AlertDialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.ActivityInfo
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.IBinder
import android.os.RemoteException
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.SocketException
import java.util.Enumeration

class MainActivity : AppCompatActivity() {

    private var textViewTitle: TextView? = null
    private var imageView: ImageView? = null
    var buttonConnect: Button? = null
    private var buttonAbout: Button? = null
    var textViewInfo: TextView? = null
    var context: Context? = null
    /**
     * Supplies the strings that incoming messages are matched against, and the upgrade link, in
     * wifiDataReceiveProcess.
     */
    private val cipherMessage: CipherMessage = CipherMessage()
    /**
     * Refers to the InstallationId object itself; onCreate reads its id into
     * Definition.localDeviceUUID.
     */
    private val installationId: InstallationId = InstallationId
    /**
     * Assigned only in onServiceConnected; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var imageService: ImageAidlInterface
    private var listViewStartList: ListView? = null
    /**
     * True while the start-list dialog is open, so further discovery messages append to it instead
     * of opening a second dialog; every exit path of that dialog resets it.
     */
    private var mainStartListIsShow: Boolean = false
    /**
     * Arrays have a fixed size, so every change replaces this reference and builds a new adapter
     * around it.
     */
    private var arrayStartList = emptyArray<String>() //初始化为空
    private var viewStartList: View? = null
    /**
     * Holds the return value of bindService and is cleared on unbind; both buttons check it before
     * calling imageService.
     */
    var flagImageServiceBindOn: Boolean = false
    /**
     * Written when device state messages arrive and polled by DeviceConnectThread.
     */
    var beaconDeviceOn: Boolean = false

    /**
     * Lets content extend under a transparent status bar. From Lollipop on it sets a fullscreen
     * layout flag and a transparent bar colour; on KitKat it falls back to translucent status and
     * navigation flags.
     */
    private fun steepStatusBar() {
        //透明状态栏
        if (Build.MODEL != null && Build.MODEL.contains("")) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
        // 判断sdk版本
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val window = window
                val decorView = window.decorView
                val option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                decorView.systemUiVisibility = option
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                window.statusBarColor = Color.TRANSPARENT
            } else {
                val window = window
                val attributes = window.attributes
                val flagTranslucentStatus = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                val flagTranslucentNavigation =
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
                // The flags are ORed into the existing value so earlier window flags survive. The
                // edited attributes only take effect once they are assigned back to the window.
                attributes.flags = attributes.flags or flagTranslucentStatus
                attributes.flags = attributes.flags or flagTranslucentNavigation
                window.attributes = attributes
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        //隐藏标题工具栏
        supportActionBar?.hide()
        //加载界面
        setContentView(R.layout.activity_main)
        //程序方向(纵向)
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
        //初始化
        context = applicationContext
        // The views looked up here are dereferenced with !! by the click handlers and by
        // wifiDataReceiveProcess, so this has to run before any of those can fire.
        mainUiInit() //用户界面
        // The result is ignored here; the call still caches the local IP and MAC into Definition,
        // or shows the no-connection warning.
        networkStartCheck() //网络检查
        // Binding is asynchronous: imageService is set later in
        // imageConnection.onServiceConnected, not by the time this call returns.
        mainImageServiceInit(true) //Service初始化
        //使用本机安装ID作为设备标识
        Definition.localDeviceUUID = installationId.id(applicationContext)
    }

    private fun mainUiInit() {
        //--Title--
        textViewTitle = findViewById(R.id.textView_title)
        textViewTitle!!.setTypeface(null, Typeface.BOLD_ITALIC)
        textViewTitle!!.textSize = 28F
        textViewTitle!!.gravity = Gravity.CENTER
        textViewTitle!!.text = "Vigo Works for Android"
        //--Image--
        imageView = findViewById<ImageView>(R.id.imageView_main_image)
        // findViewById returns null when the layout has no view with this id, so the logo is only
        // set if the view exists.
        if (imageView != null) {
            imageView!!.setImageDrawable(resources.getDrawable(R.drawable.vigoworks_logo))
        }
        //--Process Bar--
        findViewById<ProgressBar>(R.id.progressBar_main).max = 100
        findViewById<ProgressBar>(R.id.progressBar_main).progress = 100
        findViewById<ProgressBar>(R.id.progressBar_main_bottom).max = 100
        findViewById<ProgressBar>(R.id.progressBar_main_bottom).progress = 100
        //--Info--
        textViewInfo = findViewById<TextView>(R.id.textView_info)
        // The info view starts empty and hidden; later messages write into it but do not make it
        // visible again.
        textViewInfo!!.text = ""
        textViewInfo!!.visibility = View.GONE
        //--Button--
        buttonConnect = findViewById<Button>(R.id.button_main_connect)
        buttonConnect!!.text = getString(R.string.button_connect)
        buttonAbout = findViewById<Button>(R.id.button_main_about)
        // The action depends on the button's current label, which wifiDataReceiveProcess switches.
        // With the connect label the button is disabled and "ConnectStart" is sent, and it stays
        // disabled until a device state reply re-enables it. The && is evaluated left to right, so
        // when unbound the network check (and its dialog) is skipped.
        buttonConnect?.setOnClickListener(View.OnClickListener {
            if (flagImageServiceBindOn && networkStartCheck()) {
                if (buttonConnect!!.text == getString(R.string.button_connect)) {
                    buttonConnect!!.setEnabled(false)
                    imageService.imageServiceDataSend("ConnectStart")
                } else if (buttonConnect!!.text == getString(R.string.button_disconnect)) {
                    imageService.imageServiceDataSend("ConnectStop")
                }
            } else {
                // Only the unbound case gets a toast here; a failed network check has already
                // shown its own warning dialog.
                if (!flagImageServiceBindOn)
                    Toast.makeText(this, "Service Error!\nRestart this program.", Toast.LENGTH_SHORT).show()
            }
        })
        // The neutral button asks the service for an update check; the reply, a message containing
        // "NewAppVersion", is handled in wifiDataReceiveProcess.
        buttonAbout?.setOnClickListener(View.OnClickListener {
            AlertDialog.Builder(this)
            .setTitle(getString(R.string.main_text_about))
            .setMessage("Vigo Works for Android v1.4 \nBuild:20220222\nPowered by ACMELAB\nhttp://www.acmelab.example")
            .setPositiveButton(getString(R.string.text_ok)) { _, _ -> }
            .setNeutralButton(getString(R.string.main_text_check_update)) { _, _ ->
                if (networkStartCheck()) {
                    if (flagImageServiceBindOn) imageService.imageServiceDataSend("MainUpdateCheck")
                    else Toast.makeText(this, "Service Error!\nRestart this program.", Toast.LENGTH_SHORT).show()
                }
            }
            .show()
        })
    }

    /**
     * Installs an empty single-choice adapter on the freshly inflated list. The ListView's choice
     * mode, not the item click listener, records the selection that the OK button later reads
     * through checkedItemPosition.
     */
    private fun mainStartListInit() {
        arrayStartList = emptyArray<String>()
        val adapter: ArrayAdapter<String> =
            ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, arrayStartList)
        listViewStartList?.setAdapter(adapter)
        listViewStartList?.setOnItemClickListener(AdapterView.OnItemClickListener { parent, _, index, _ ->
            val itemValue: String = parent.getItemAtPosition(index) as String //物品的值
            val itemId: Long = parent.getItemIdAtPosition(index) //物品的ID
        })
        listViewStartList?.itemsCanFocus = false //设置物品可聚焦(不可)
        listViewStartList?.setChoiceMode(ListView.CHOICE_MODE_SINGLE) //设置选中模式(单选)
    }

    /**
     * Adds a name unless it is already present, which is found by a linear scan with ==, and keeps
     * the current selection. For example, from an empty list with nothing checked (-1), appending
     * "A" checks index 0. Appending "B" keeps index 0 checked. Appending "A" again returns early
     * and changes nothing.
     */
    private fun mainStartListAppend(newOne: String) {
        //检查是否已存在
        for (i in arrayStartList.indices) {
            if (arrayStartList[i] == newOne) {
                return
            }
        }
        //保存起始列表
        arrayStartList = arrayStartList.plus(newOne)
        //起始列表适配器
        val adapter: ArrayAdapter<String> =
            ArrayAdapter(this, android.R.layout.simple_list_item_single_choice, arrayStartList)
        //将数组通过适配器绑定值到界面相对应的控件上 (a new adapter clears the choice, so it is kept)
        val checkedPosition = listViewStartList!!.checkedItemPosition
        // Because of the !! a few lines above, this must only run after mainStartListShow has
        // created listViewStartList.
        listViewStartList?.setAdapter(adapter)

        //初始选中第一项
        listViewStartList?.setItemChecked(if (checkedPosition < 0) 0 else checkedPosition, true)
    }

    /**
     * Empties the backing array and rebinds, so the next dialog and its duplicate check start from
     * nothing.
     */
    private fun mainStartListClear() {
        arrayStartList = emptyArray<String>()
        //起始列表适配器
        val adapter: ArrayAdapter<String> =
            ArrayAdapter(this, android.R.layout.simple_list_item_single_choice, arrayStartList)
        //将数组通过适配器绑定值到界面相对应的控件上
        listViewStartList?.setAdapter(adapter)
    }

    /**
     * Inflates a fresh list view for each dialog and resets it through mainStartListInit. OK sends
     * "Start|" followed by the checked item. Cancel, and a cancel by back press or touch outside,
     * send "ConnectStop". All three exits clear the list and reset mainStartListIsShow.
     */
    private fun mainStartListShow(newOne: String) {
        //通过LayoutInflater来加载一个xml的布局文件作为一个View对象
        viewStartList = null
        listViewStartList = null
        viewStartList = View.inflate(this@MainActivity, R.layout.layout_start_list, null)
        listViewStartList = viewStartList!!.findViewById<ListView>(R.id.listView_start_list)
        //初始化列表
        mainStartListInit()
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.main_text_online_list))
            .setView(viewStartList)
            .setPositiveButton(getString(R.string.text_ok)) { _, _ ->
                //发送Start消息
                imageService.imageServiceDataSend("Start|" + listViewStartList?.getItemAtPosition(listViewStartList!!.checkedItemPosition))
                //清除当前列表
                mainStartListClear()
                //更改标志
                mainStartListIsShow = false
            }
            .setNegativeButton(getString(R.string.text_cancel)) { _, _ ->
                //发送ConnectStop消息
                imageService.imageServiceDataSend("ConnectStop")
                //清除当前列表
                mainStartListClear()
                //更改标志
                mainStartListIsShow = false
            }
            .setOnCancelListener { //发送ConnectStop消息
                // AlertDialog buttons dismiss rather than cancel, so this listener only runs for
                // back press or an outside touch; it repeats the Cancel button's steps.
                imageService.imageServiceDataSend("ConnectStop")
                //清除当前列表
                mainStartListClear()
                //更改标志
                mainStartListIsShow = false
            }
            .show()
    }

    /**
     *      ImageService接口初始化
     * isStart[true:start/false:close]
     */
    private fun mainImageServiceInit(isStart: Boolean) {
        //启动Service
        if (isStart) {
            //Service连接
            val intent = Intent(this@MainActivity, ImageService::class.java)
            // bindService returns true when the system accepts the binding, before
            // onServiceConnected has run.
            flagImageServiceBindOn = bindService(intent, imageConnection, Context.BIND_AUTO_CREATE)
        } else {
            //断开连接
            if (flagImageServiceBindOn) {
                // Guarded by the flag because unbindService throws IllegalArgumentException for a
                // connection that is not bound.
                unbindService(imageConnection)
                flagImageServiceBindOn = false
            }
        }
    }

    /**
     * Unbinds before super.onDestroy so the connection does not outlive the activity.
     */
    override fun onDestroy() {
        mainImageServiceInit(false)
        super.onDestroy()
    }

    /**
     * Routes one message from the service. Each branch is chosen by comparing the message with
     * strings from cipherMessage. A match by contains adds a device to the start list. A match by
     * startsWith is a device state change, where the ending picks on or off. "NewAppVersion"
     * triggers the update dialog. Branches are tested in order, so a message caught by the first
     * test never reaches the later ones. Every path ends by writing the raw message into
     * textViewInfo.
     */
    fun wifiDataReceiveProcess(msg: String) {
        if (msg.contains(cipherMessage.decodeToReadableMsg(ubyteArrayOf(), 0))) {
            // Brackets are stripped and the rest is split on "|". For example, "[X|name|mac]"
            // gives ["X","name","mac"] and newOne becomes "name". With fewer than three fields
            // newOne stays "" and that empty name is still appended.
            val listTmp:List<String> = msg.replace("[", "").replace("]", "").split("|")
            var newOne: String = ""
            if (listTmp.size >= 3) {
                newOne = listTmp.get(1)
                val mac = listTmp[2]
            }
            //未显示出来显示
            if (mainStartListIsShow == false) {
                // The dialog is shown first because it creates listViewStartList, which
                // mainStartListAppend dereferences with !!. It also resets arrayStartList, so the
                // first name lands in an empty list.
                mainStartListShow(newOne)
                mainStartListIsShow = true
            }
            //设备列表
            mainStartListAppend(newOne)
        } else if (msg.startsWith(cipherMessage.decodeToReadableMsg(ubyteArrayOf(), 0))) {
            if (msg.endsWith(cipherMessage.decodeToReadableMsg(ubyteArrayOf(), 0))) {
                // The on state also switches the button to disconnect and opens ImageActivity; the
                // off state restores the connect label.
                beaconDeviceOn = true
                buttonConnect!!.text = getString(R.string.button_disconnect)
                //跳转
                goImageActivity(0)
            } else if (msg.endsWith(cipherMessage.decodeToReadableMsg(ubyteArrayOf(), 0))) {
                beaconDeviceOn = false
                buttonConnect!!.text = getString(R.string.button_connect)
            }
            // Re-enabled in either case, undoing the disable done when "ConnectStart" was sent.
            buttonConnect!!.setEnabled(true)
        } else if (msg.contains("NewAppVersion")) {
            // Takes everything after the first ':'. For example, "NewAppVersion:1.5" gives idx 14
            // and "1.5". Without a colon, indexOf gives -1, idx becomes 0 and the whole message is
            // parsed. Both versions are compared as floats, and a non-numeric value makes toFloat
            // throw NumberFormatException, which is not caught here.
            val idx = msg.indexOf(":") +1
            val newAppVersion = msg.substring(idx)
            if (newAppVersion.toFloat() > BuildConfig.VERSION_NAME.toFloat()) {
                AlertDialog.Builder(this)
                    .setTitle(getString(R.string.text_update))
                    .setMessage("Vigo Works for Android v" + newAppVersion + " " + getString(R.string.text_update_new_app))
                    .setPositiveButton(getString(R.string.text_upgrade)) { _, _ ->
                        val url: String = cipherMessage.decodeToReadableMsg(ubyteArrayOf(), 0)
                        // startActivity throws ActivityNotFoundException when no app can open the
                        // link; the catch turns that into a toast.
                        try {
                            val intent = Intent(Intent.ACTION_VIEW)
                            intent.addCategory(Intent.CATEGORY_BROWSABLE)
                            intent.data = Uri.parse(url)
                            startActivity(intent)
                        } catch (e: Exception) {
                            Toast.makeText(this, "Cannot open the upgrade link.", Toast.LENGTH_SHORT).show()
                        }
                    }
                    .setNegativeButton(getString(R.string.text_cancel)) { _, _ -> }
                    .show()
            } else {
                AlertDialog.Builder(this)
                    .setTitle(getString(R.string.text_update))
                    .setMessage(getString(R.string.text_update_to_date))
                    .setPositiveButton(getString(R.string.text_ok)) { _, _ -> }
                    .show()
            }
        } else {
            //Other
        }
        textViewInfo!!.setText(msg)
    }

    /**
     * Connects the bound ImageService to this activity: on connection it wraps the binder and
     * registers the callback listener through which all service responses arrive.
     */
    private val imageConnection = object : ServiceConnection {
        override fun onServiceConnected(componentName: ComponentName, iBinder: IBinder) {
            //iBinder=绑定成功之后返回的IBinder对象
            //构造一个AIDL的代理对象
            imageService = ImageAidlInterface.Stub.asInterface(iBinder)
            //向AIDL监听器添加一个绑定监听
            try {
                //这里通过aidl直接注册监听对象
                imageService.registerListener(object : ImageCallbackListener.Stub() {
                    // Accepted but ignored; this screen does not show machine state.
                    override fun onMachineStateUpdate(state: String, x: Float, y: Float, laserVal: String) {
                        //Nothing
                    }

                    // Binder callbacks may arrive off the main thread, so only respondType 1 is
                    // handled and it is posted with runOnUiThread before any view is touched;
                    // other types are dropped.
                    override fun onActivityRespond(data: String, respondType: Int) {
                        //监听器的事件处理
                        //更新UI显示
                        if (respondType == 1) {
                            runOnUiThread(Runnable {
                                //数据接收显示
                                textViewInfo!!.text = data
                                wifiDataReceiveProcess(data)})
                        }
                    }

                    override fun onImageProgressBarSet(value: Int) {
                        //Nothing
                    }
                })
            } catch (e: RemoteException) {
                // A failed registration is only logged, so the service stays bound but this screen
                // will receive no responses.
                e.printStackTrace()
            }
        }

        override fun onServiceDisconnected(componentName: ComponentName) {
            //Nothing
        }
    }

    //跳转到ImageActivity
    private fun goImageActivity(imageType: Int) {
        // Uses the REQUEST_ACTIVITY_IMAGE request code so onActivityResult can tell that
        // ImageActivity returned.
        startActivityForResult(Intent(context, ImageActivity::class.java), Definition.REQUEST_ACTIVITY_IMAGE);
    }

    /**
     * 跳转后的界面返回时触发的函数
     *
     * @param requestCode 请求码
     * @param resultCode  结果码
     * @param data        返回的结果
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // When ImageActivity returns, the service is unbound and bound again, which produces a new
        // connection and a fresh listener registration.
        when(requestCode) {
            Definition.REQUEST_ACTIVITY_IMAGE -> {
                //退回则关闭Service连接
                mainImageServiceInit(false)
                //开启Service
                mainImageServiceInit(true)
            } else -> {
            //Nothing
            }
        }
        super.onActivityResult(requestCode, resultCode, data)

        // Runs for every result code and request code. It passes "DeviceState:Off" through
        // wifiDataReceiveProcess, which at least writes it into textViewInfo.
        wifiDataReceiveProcess("DeviceState:Off") //退出ImageActivity
    }

    //检查网络是否连接。
    internal fun networkStartCheck(): Boolean {
        // Passes only when the active, connected network's type name contains "WIFI". It then
        // stores the IPv4 text and MAC string in Definition for use elsewhere.
        if (networkTypeCheck(applicationContext).contains("WIFI")) {
            //Get Local IPv4
            val ip = networkGetLocalIPv4()
            // The !! throws NullPointerException if no non-loopback IPv4 address was found.
            val ipAddress = ip!!.getHostAddress()
            Definition.localInfoAppIp = ipAddress
            //Get Local Mac ID
            val mac = networkGetLocalMac()
            // A null MAC becomes the text "null" here, because Kotlin's toString on a null
            // reference returns that string.
            Definition.localInfoAppMac = mac.toString()
            return true
        } else {
            AlertDialog.Builder(this)
                .setTitle(getString(R.string.text_warning))
                .setMessage(getString(R.string.text_warning_no_connection))
                .setPositiveButton(getString(R.string.text_ok)) { _, _ -> }
                .show()
            return false
        }
    }

    //检查网络是什么类型,并且是否为连接状态,返回网络类型字符串
    private fun networkTypeCheck(context: Context): String {
        // activeNetworkInfo is null when there is no default network; that case, and an
        // unconnected network, both give "" so the WIFI test fails.
        val info: NetworkInfo? =
            (context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo
        return if (info != null && info.isConnected) info.typeName else ""
    }

    //获取本地IPv4地址
    private fun networkGetLocalIPv4(): InetAddress? {
        var ipv4: InetAddress? = null
        try {
            val networkInterface: Enumeration<NetworkInterface> = NetworkInterface.getNetworkInterfaces()
            while (networkInterface.hasMoreElements()) {
                val ni = networkInterface.nextElement()
                val address: Enumeration<InetAddress> = ni.getInetAddresses()
                while (address.hasMoreElements()) {
                    val ip = address.nextElement()
                    if (!ip.isLoopbackAddress() && ip is Inet4Address) {
                        ipv4 = ip
                    }
                }
            }
        } catch (ex: SocketException) {
            ex.printStackTrace()
            Log.e("Wifi error", ex.toString())
        }
        return ipv4
    }

    //获取本地Mac地址
    private fun networkGetLocalMac(): String? {
        var mac: String? = null
        try {
            val network = NetworkInterface.getByInetAddress(networkGetLocalIPv4())
            val macs = network.hardwareAddress
            if (macs != null) {
                val buf = StringBuffer()
                for (i in macs.indices) {
                    if (i != 0) {
                        buf.append(':')
                    }
                    // toInt sign-extends negative bytes, so the mask keeps only the low 8 bits.
                    // For example, byte -1 becomes 255, which is "ff", and byte 10 becomes "a",
                    // which is padded to "0a".
                    var str = Integer.toHexString(macs.get(i).toInt() and 0xFF)
                    if (str.length == 1) {
                        str = "0$str"
                    }
                    buf.append(str)
                }
                mac = buf.toString().uppercase()
            }
        } catch (ex: SocketException) {
            ex.printStackTrace()
            Log.e("Wifi error", ex.toString())
        }
        return mac //将获取的mac返回
    }

    //将默认画廊资源拷贝一份到外部存储中
    private fun mainStartToPrepareDefaultGallery() {
        val copyDefaultGalleryToExternalThread: Thread = object : Thread() {
                override fun run() {
                    val VIGOWORKS_DIR = "" + Environment.getExternalStorageDirectory().getPath() + "/VigoWorks"
                    val allpath = File(VIGOWORKS_DIR)
                    if (!allpath.exists()) {
                        allpath.mkdir()
                        runOnUiThread(Runnable {
                            Toast.makeText(
                                this@MainActivity.getApplicationContext(),
                                "",
                                Toast.LENGTH_SHORT
                            ).show()
                        })
                        sleep(1000)
                    } else {
                        var fileListOk = true
                        try {
                            // Any existing folder with fewer than 36 entries forces a full recopy.
                            if (allpath.listFiles().size < 36) {
                                //文件数目小于36时,不允许跳过拷贝步骤
                                fileListOk = false
                            }
                        } catch (e: IOException) {
                            e.printStackTrace()
                            runOnUiThread(Runnable {
                                Toast.makeText(
                                    this@MainActivity.getApplicationContext(),
                                    "Gallery...check file IOException",
                                    Toast.LENGTH_SHORT
                                ).show()
                            })
                        }
                        runOnUiThread(Runnable {
                            Toast.makeText(this@MainActivity.getApplicationContext(),
                                "Gallery...fileListOk:$fileListOk", Toast.LENGTH_SHORT).show()
                        })
                        if (fileListOk) {
                            return
                        }
                        sleep(1000) //休眠1秒
                    }
                    try {
                        var pic_id = 0
                        while (pic_id < 36) {
                            val resourceId: Int
                            if (pic_id < 10) { //因为画廊默认存储文件命名pic00~pic35
                                resourceId = resources.getIdentifier(
                                    "" + pic_id,
                                    "drawable",
                                    context!!.getPackageName()
                                )
                            } else {
                                resourceId = resources.getIdentifier(
                                    "" + pic_id,
                                    "drawable",
                                    context!!.getPackageName()
                                )
                            }
                            val fileOut: File
                            // Pads the number to two digits: pic_id 7 gives "pic07.jpg" and pic_id
                            // 12 gives "pic12.jpg", covering pic00 to pic35.
                            if (pic_id < 10) { //因为画廊默认存储文件命名pic00~pic35
                                fileOut = File(
                                    Environment.getExternalStorageDirectory().getPath() + "/VigoWorks/pic0" + pic_id + ".jpg"
                                )
                            } else {
                                fileOut = File(
                                    Environment.getExternalStorageDirectory().getPath() + "/VigoWorks/pic" + pic_id + ".jpg"
                                )
                            }
                            // Any existing file is deleted first, so each copy is written from
                            // scratch.
                            if (fileOut.exists()) {
                                fileOut.delete()
                            }
                            val pictureBmp: Bitmap = BitmapFactory.decodeResource(resources, resourceId)
                            val outputStream: FileOutputStream = FileOutputStream(fileOut)
                            // Writes each picture as JPEG at quality 90.
                            if (pictureBmp.compress(Bitmap.CompressFormat.JPEG, 90, outputStream)) { //压缩格式
                                outputStream.flush()
                                outputStream.close()
                            }
                            pic_id++
                        }
                        // 当文件很少时或执行到这一步,通知系统去重新获取媒体资源,更新
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            val scanIntent =
                                Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
                            val uri = Uri.parse("file://" + Environment.getExternalStorageDirectory())
                            scanIntent.setData(uri)
                            sendBroadcast(scanIntent)
                        } else {
                            val intent = Intent()
                            intent.action = Intent.ACTION_MEDIA_MOUNTED
                            intent.data =
                                Uri.parse("file://" + Environment.getExternalStorageDirectory())
                            sendBroadcast(intent)
                        }
                        runOnUiThread(Runnable {
                            Toast.makeText(
                                this@MainActivity.getApplicationContext(),
                                "Gallery...copy files successful",
                                Toast.LENGTH_SHORT
                            ).show()
                        })
                    } catch (e: FileNotFoundException) {
                        e.printStackTrace()
                        runOnUiThread(Runnable {
                            Toast.makeText(
                                this@MainActivity.getApplicationContext(),
                                "Gallery...copy files error FileNotFoundException",
                                Toast.LENGTH_SHORT
                            ).show()
                        })
                    } catch (e: IOException) {
                        e.printStackTrace()
                        runOnUiThread(Runnable {
                            Toast.makeText(
                                this@MainActivity.getApplicationContext(),
                                "Gallery...copy files error IOException",
                                Toast.LENGTH_SHORT
                            ).show()
                        })
                    }
                }
            }
        copyDefaultGalleryToExternalThread.start()
    }

    /**
     * Gives the connect attempt up to about one second: it checks beaconDeviceOn every 100 ms, for
     * at most 10 rounds, and stops early once the flag is set. Then, on the UI thread, it shows
     * the disconnect label if the device came on and re-enables the button either way.
     */
    inner class DeviceConnectThread : Thread() {
        override fun run() {
            //快速返回状态
            for (i in 0..9) {
                sleep(100)
                if (beaconDeviceOn) break
            }
            runOnUiThread(Runnable {
                if(beaconDeviceOn){
                    buttonConnect!!.text = getString(R.string.button_disconnect)
                }
                buttonConnect!!.setEnabled(true)
            })
        }
    }

    /**
     * The body is empty, so calling this has no effect.
     */
    private fun deviceConnectPairCodeSet() {
    }
}
