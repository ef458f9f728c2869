package cn.ixsavex.vigoworks

import android.app.AlertDialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.os.RemoteException
import android.text.InputType
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.Switch
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import org.jetbrains.anko.sdk27.coroutines.onCheckedChange

class SettingsActivity : AppCompatActivity() {
	private var flagImageServiceBindOn: Boolean = false
	private var context:Context? = null
	private var buttonOk: Button? = null
	private var textViewTitle: TextView? = null
	private var editTextStepX: EditText? = null
	private var editTextStepY: EditText? = null
	private var editTextRateX: EditText? = null
	private var editTextRateY: EditText? = null
	private var editTextAccelX: EditText? = null
	private var editTextAccelY: EditText? = null
	private var switchDirX: Switch? = null
	private var switchDirY: Switch? = null

	private var buttonReset: Button? = null
	private var buttonUnlock: Button? = null
	private var buttonRestore: Button? = null
	private var buttonNetworkSettings: Button? = null
	private var buttonSend: Button? = null
	private var radioGroupModel: RadioGroup? = null
	private var textViewSSID: TextView? = null
	private var textViewPassword: TextView? = null
	private var editTextSSID: EditText? = null
	internal var editTextSizeX: EditText? = null
	internal var editTextSizeY: EditText? = null
	private var editTextPassword: EditText? = null
	private var editTextLowLaser: EditText? = null

	private var linearLayoutNetwork: LinearLayout? = null
	private var textViewInfo: TextView? = null
	private var cipherMessage = CipherMessage()
	internal lateinit var imageService: ImageAidlInterface

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		supportActionBar?.hide()
		setContentView(R.layout.activity_settings)
		context = applicationContext

		uiInit()

		flagImageServiceBindOn = bindService(Intent(this, ImageService::class.java), imageConnection, Context.BIND_AUTO_CREATE)

		editTextLowLaser!!.setText(intent.extras!!.getInt("settingsLowLaser").toString())
		editTextSizeX!!.setText(intent.extras!!.getFloat("settingsMaxSizeX").toString())
		editTextSizeY!!.setText(intent.extras!!.getFloat("settingsMaxSizeY").toString())
	}

	private fun uiInit(){
		textViewTitle = findViewById(R.id.textView_settings_title)
		editTextStepX = findViewById(R.id.editText_settings_step_x)
		editTextStepY = findViewById(R.id.editText_settings_step_y)
		editTextRateX = findViewById(R.id.editText_settings_rate_x)
		editTextRateY = findViewById(R.id.editText_settings_rate_y)
		editTextAccelX = findViewById(R.id.editText_settings_accel_x)
		editTextAccelY = findViewById(R.id.editText_settings_accel_y)
		switchDirX = findViewById(R.id.switch_settings_dir_x)
		switchDirY = findViewById(R.id.switch_settings_dir_y)

		editTextStepX?.setText(Definition.settingsMachineStep.x.toString())
		editTextStepY?.setText(Definition.settingsMachineStep.y.toString())
		editTextRateX?.setText(Definition.settingsMachineRate.x.toString())
		editTextRateY?.setText(Definition.settingsMachineRate.y.toString())
		editTextAccelX?.setText(Definition.settingsMachineAccel.x.toString())
		editTextAccelY?.setText(Definition.settingsMachineAccel.y.toString())
		switchDirX?.isChecked = (Definition.settingsMachineDir and 1) > 0
		switchDirY?.isChecked = (Definition.settingsMachineDir and 2) > 0

		buttonOk = findViewById(R.id.button_settings_ok)
		buttonReset = findViewById(R.id.button_settings_reset)
		buttonUnlock = findViewById(R.id.button_settings_unlock)
		buttonRestore = findViewById(R.id.button_settings_restore)
		buttonNetworkSettings = findViewById(R.id.button_settings_network)
		buttonSend = findViewById(R.id.button_settings_send)


		radioGroupModel = findViewById(R.id.radioGroup_settings_model)
		textViewSSID = findViewById(R.id.textView_settings_ssid)
		textViewPassword = findViewById(R.id.textView_settings_password)

		linearLayoutNetwork = findViewById(R.id.linearLayout_settings_network)
		textViewInfo = findViewById(R.id.textView_settings_info)

		buttonOk!!.text = getString(R.string.text_ok)
		textViewTitle!!.text = getString(R.string.button_image_settings)
		textViewSSID!!.text = getString(R.string.settings_text_ssid)
		textViewPassword!!.text = getString(R.string.settings_text_pswd)
		findViewById<TextView>(R.id.textView_settings_select).text = getString(R.string.settings_text_select)
		findViewById<TextView>(R.id.textView_settings_size).text = getString(R.string.settings_text_size)
		findViewById<TextView>(R.id.textView_settings_low_laser).text = getString(R.string.settings_text_laser)
		findViewById<TextView>(R.id.textView_setting_low_laser_name).text = getString(R.string.settings_text_laser_value)
		buttonReset!!.text = getString(R.string.settings_button_reset)
		buttonUnlock!!.text = getString(R.string.settings_button_unlock)
		buttonRestore!!.text = getString(R.string.settings_button_restore)
		buttonNetworkSettings!!.text = getString(R.string.settings_button_network)
		buttonSend!!.text = getString(R.string.settings_button_send)

		editTextSizeX = findViewById(R.id.editText_settings_sizeX)
		editTextSizeY = findViewById(R.id.editText_settings_sizeY)
		editTextSSID = findViewById(R.id.editText_settings_ssid)
		editTextPassword = findViewById(R.id.editText_settings_password)
		editTextLowLaser = findViewById(R.id.editText_settings_low_laser)
		editTextSizeX!!.inputType = InputType.TYPE_CLASS_NUMBER
		editTextSizeY!!.inputType = InputType.TYPE_CLASS_NUMBER
		editTextSizeX!!.gravity = Gravity.CENTER
		editTextSizeY!!.gravity = Gravity.CENTER
		editTextLowLaser!!.inputType = InputType.TYPE_CLASS_NUMBER
		editTextLowLaser!!.gravity = Gravity.CENTER

		linearLayoutNetwork!!.visibility = View.GONE
		textViewInfo!!.visibility = View.GONE

		buttonOk?.setOnClickListener {
			var settingMessage = getString(R.string.settings_text_wrong_start)
			var settingError = 0

			if(editTextLowLaser!!.text.isEmpty() || (editTextLowLaser!!.text.toString().toIntOrNull() !in 1..Definition.DEFAULT_MAX_LOW_LASER)){
				settingMessage += getString(R.string.settings_text_wrong_laser)

				editTextLowLaser!!.setText(Definition.settingsLowLaserValue.toString())

				settingError++
			}

			if(editTextSizeX!!.text.isEmpty() || (editTextSizeX!!.text.toString().toDouble() !in 1.0..1000.0)){
				if(settingError > 0)
					settingMessage += ", "
				settingMessage += getString(R.string.settings_text_wrong_size_x)
				editTextSizeX!!.setText(Definition.settingsMechanicalMaxSize.x.toString())
				settingError++
			}

			if(editTextSizeY!!.text.isEmpty() || (editTextSizeY!!.text.toString().toDouble() !in 1.0..1000.0)){
				if(settingError > 0)
					settingMessage += ", "
				settingMessage += getString(R.string.settings_text_wrong_size_y)
				editTextSizeY!!.setText(Definition.settingsMechanicalMaxSize.y.toString())
				settingError++
			}

			if(editTextStepX!!.text.isEmpty() || ((editTextStepX!!.text.toString().toFloatOrNull() ?: 0f) <= 0)){
				if(settingError > 0)
					settingMessage += ", "
				settingMessage += "step of x"
				editTextStepX!!.setText(Definition.settingsMachineStep.x.toString())
				settingError++
			}

			if(editTextStepY!!.text.isEmpty() || ((editTextStepY!!.text.toString().toFloatOrNull() ?: 0f) <= 0)){
				if(settingError > 0)
					settingMessage += ", "
				settingMessage += "step of y"
				editTextStepY!!.setText(Definition.settingsMachineStep.y.toString())
				settingError++
			}

			if(editTextRateX!!.text.isEmpty() || ((editTextRateX!!.text.toString().toFloatOrNull() ?: 0f) <= 0)){
				if(settingError > 0)
					settingMessage += ", "
				settingMessage += "max rate of x"
				editTextRateX!!.setText(Definition.settingsMachineRate.x.toString())
				settingError++
			}

			if(editTextRateY!!.text.isEmpty() || ((editTextRateY!!.text.toString().toFloatOrNull() ?: 0f) <= 0)){
				if(settingError > 0)
					settingMessage += ", "
				settingMessage += "max rate of y"
				editTextRateY!!.setText(Definition.settingsMachineRate.y.toString())
				settingError++
			}

			if(editTextAccelX!!.text.isEmpty() || ((editTextAccelX!!.text.toString().toFloatOrNull() ?: 0f) <= 0)){
				if(settingError > 0)
					settingMessage += ", "
				settingMessage += "acceleration of x"
				editTextAccelX!!.setText(Definition.settingsMachineAccel.x.toString())
				settingError++
			}

			if(editTextAccelY!!.text.isEmpty() || ((editTextAccelY!!.text.toString().toFloatOrNull() ?: 0f) <= 0)){
				if(settingError > 0)
					settingMessage += ", "
				settingMessage += "acceleration of y"
				editTextAccelY!!.setText(Definition.settingsMachineAccel.y.toString())
				settingError++
			}

			if(settingError > 0){
				AlertDialog.Builder(this)
						.setTitle(settingMessage + " " + getString(R.string.settings_text_wrong_use_default))
						.setPositiveButton(getString(R.string.text_ok)) { _, _ ->
							settingsOk()
							settingBackToStartActivity()
						}
						.show()
			}else {
				settingsOk()
				settingBackToStartActivity()
			}
		}

		buttonReset?.setOnClickListener {
			var string = ""
			val c: Char = Definition.MAIN_CMD_RT_RESET.toChar()
			string += c
			imageService.imageServiceDataSend(string)
		}

		buttonUnlock?.setOnClickListener {
			val string = ""
			imageService.imageServiceDataSend(string)
		}

		buttonRestore?.setOnClickListener {
			val string = ""
			imageService.imageServiceDataSend(string)
		}

		buttonNetworkSettings?.setOnClickListener {
			textViewInfo!!.text = getString(R.string.text_network_info)
			linearLayoutNetwork!!.visibility = View.VISIBLE
			textViewInfo!!.visibility = View.VISIBLE
		}

		buttonSend?.setOnClickListener{
			settingsNetworkInfoSend()
		}

		radioGroupModel!!.onCheckedChange{group, _ ->
			when (group!!.checkedRadioButtonId) {
				R.id.radioButton_settings_2939x -> modelSelectSet(290, 390, 80.0F, 80.0F, 12000f, 12000f, 1200f, 1200f, 0)
				R.id.radioButton_settings_4050x -> modelSelectSet(400, 500, 80.0F, 80.0F, 12000f, 12000f, 1200f, 1200f, 0)
				R.id.radioButton_settings_l3x -> modelSelectSet(285, 395, 80.0F, 80.0F, 12000f, 12000f, 1200f, 1200f, 0)
				R.id.radioButton_settings_l7x -> modelSelectSet(190, 320, 80.0F, 80.0F, 12000f, 12000f, 1200f, 1200f, 2)
			}
		}
	}

	internal fun settingsOk(){
		var dir = 0
		val stepX = editTextStepX?.text.toString().toFloat()
		val stepY = editTextStepY?.text.toString().toFloat()
		val rateX = editTextRateX?.text.toString().toFloat()
		val rateY = editTextRateY?.text.toString().toFloat()
		val accelX = editTextAccelX?.text.toString().toFloat()
		val accelY = editTextAccelY?.text.toString().toFloat()
		if(switchDirX?.isChecked == true)	dir = 1
		if(switchDirY?.isChecked == true)	dir += 2
		settingsMachineDataSend(stepX, stepY, rateX, rateY, accelX, accelY, dir, false)
	}

	private fun settingsMachineDataSend(stepx: Float, stepy: Float, ratex: Float, ratey: Float, accx: Float, accy: Float, dir: Int, isShow: Boolean){
		object : Thread() {
			override fun run() {
				imageService.imageServiceDataSend("\$100=$stepx\n")
				sleep(100)
				imageService.imageServiceDataSend("\$101=$stepy\n")
				sleep(100)

				imageService.imageServiceDataSend("\$110=$ratex\n")
				sleep(100)
				imageService.imageServiceDataSend("\$111=$ratey\n")
				sleep(100)

				imageService.imageServiceDataSend("\$120=$accx\n")
				sleep(100)
				imageService.imageServiceDataSend("\$121=$accy\n")
				sleep(100)

				imageService.imageServiceDataSend("\$3=$dir\n")
				sleep(100)
				imageService.imageServiceDataSend("\$\$\n")

				if(isShow){
					runOnUiThread{
						AlertDialog.Builder(this@SettingsActivity)
								.setTitle(getString(R.string.settings_text_model_set_up_ok))
								.setPositiveButton(getString(R.string.text_ok)) { _, _ ->

								}
								.show()
					}
				}
			}
		}.start()
	}

	private fun modelSelectSet(sizex: Int, sizey: Int, stepx: Float, stepy: Float, ratex: Float, ratey: Float, accx: Float, accy: Float, dir: Int){
		settingsMachineDataSend(stepx, stepy, ratex, ratey, accx, accy, dir, true)
		editTextStepX?.setText(stepx.toString())
		editTextStepY?.setText(stepy.toString())
		editTextRateX?.setText(ratex.toString())
		editTextRateY?.setText(ratey.toString())
		editTextAccelX?.setText(accx.toString())
		editTextAccelY?.setText(accy.toString())
		switchDirX?.isChecked = (dir and 1)>0
		switchDirY?.isChecked = (dir and 2)>0
		editTextSizeX!!.setText(sizex.toString())
		editTextSizeY!!.setText(sizey.toString())
	}

	private fun settingsNetworkInfoSend(){
		if(editTextSSID!!.text.isEmpty() || editTextPassword!!.text.isEmpty()){
			AlertDialog.Builder(this)
					.setTitle(getString(R.string.settings_text_net_send_error))
					.setPositiveButton(getString(R.string.text_ok)) { _, _ ->

					}
					.show()
		}else{
			imageService.imageServiceDataSend(cipherMessage.decodeToReadableMsg(ubyteArrayOf(),0).toString() + editTextSSID!!.text.toString())
			imageService.imageServiceDataSend(cipherMessage.decodeToReadableMsg(ubyteArrayOf(),0).toString() + editTextPassword!!.text.toString())
			AlertDialog.Builder(this)
					.setTitle(getString(R.string.settings_text_net_send_ok))
					.setPositiveButton(getString(R.string.text_ok)) { _, _ ->

					}
					.show()
			linearLayoutNetwork!!.visibility = View.GONE
			textViewInfo!!.visibility = View.GONE
		}
	}

	internal fun settingBackToStartActivity(){
		val resultIntent = Intent(context, MainActivity::class.java)
		val bundle = Bundle()
		bundle.putInt("settingsLowLaser", editTextLowLaser!!.text.toString().toInt())//保存输入的激光值
		bundle.putFloat("settingsMaxSizeX", editTextSizeX!!.text.toString().toFloat())//保存x轴尺寸
		bundle.putFloat("settingsMaxSizeY", editTextSizeY!!.text.toString().toFloat())//保存y轴尺寸
		resultIntent.putExtras(bundle)
		setResult(Definition.RESULT_ACTIVITY_SETTINGS, resultIntent)
		finish()
	}

	override fun onDestroy() {
		Log.i("SettingsActivity", "WifiService unBind!")
		if (flagImageServiceBindOn) {
			unbindService(imageConnection)
			flagImageServiceBindOn = false
		}
		super.onDestroy()
	}

	private val imageConnection = object : ServiceConnection {
		override fun onServiceConnected(componentName: ComponentName, iBinder: IBinder) {
			imageService = ImageAidlInterface.Stub.asInterface(iBinder)
			try {
				imageService.registerListener(object : ImageCallbackListener.Stub() {
					@Throws(RemoteException::class)
					override fun onImageProgressBarSet(value: Int) {

					}

					@Throws(RemoteException::class)
					override fun onActivityRespond(data: String, respondType: Int) {

					}

					@Throws(RemoteException::class)
					override fun onMachineStateUpdate(state: String, x: Float, y: Float, laserVal: String) {

					}
				})
			} catch (e: RemoteException) {
				e.printStackTrace()
			}
		}

		override fun onServiceDisconnected(componentName: ComponentName) {}
	}
}
