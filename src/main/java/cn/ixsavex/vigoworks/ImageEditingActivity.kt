/*
 * Reads the in and out paths and the clip size from the intent that startCropImage builds, sets up
 * the ClipImageView with them, and wires four buttons to it. OK asks the view to clip and save.
 * Only the view's save-finished callback sets the result and finishes, so the caller receives the
 * out path after the file is written. Cancel finishes with no result set, which reaches the caller
 * as RESULT_CANCELED. Typed text is queued on the view's list and drawn on the next invalidate.
 */
package cn.ixsavex.vigoworks

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.PointF
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity

/**
 * Crop and text screen: shows the in picture in a ClipImageView, lets the user add texts, and on
 * OK saves the clipped picture to the out path and returns RESULT_OK.
 */
class ImageEditingActivity : AppCompatActivity() {
    private var clipImageView: ClipImageView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_image_editing)
        // Both paths are required: an intent that lacks either extra fails here.
        val filePathIn = intent.getStringExtra(EXTRA_IN_PATH)!!
        val filePathOut = intent.getStringExtra(EXTRA_OUT_PATH)!!

        clipImageView = findViewById(R.id.clipImageView_editing)
        clipImageView!!.fileInPath = filePathIn
        // A missing width or height falls back to 300.
        clipImageView!!.clipWidth = intent.getIntExtra(EXTRA_WIDTH, 300)
        clipImageView!!.clipHeight = intent.getIntExtra(EXTRA_HEIGHT, 300)
        clipImageView!!.minScale = 0.5f
        clipImageView!!.maxScale = 4f
        clipImageView!!.setImageBitmap(BitmapFactory.decodeFile(filePathIn))
        clipImageView!!.onSaveClipImageListener = object : ClipImageView.OnSaveClipImageListener {
            override fun onImageFinishedSave() {
                setResult(Activity.RESULT_OK, Intent().putExtra(EXTRA_OUT_PATH, filePathOut))
                finish()
            }
        }

        findViewById<Button>(R.id.button_editing_ok).setOnClickListener {
            clipImageView!!.clipAndSaveImage(filePathOut)
        }
        findViewById<Button>(R.id.button_editing_cancel).setOnClickListener { finish() }
        findViewById<Button>(R.id.button_editing_text).setOnClickListener {
            val editTextText = findViewById<EditText>(R.id.editText_editing_text)
            if (editTextText.text.isNotEmpty()) {
                // A position of (0,0) makes ClipImageView place the text at its centre.
                clipImageView!!.textInArrayList.add(
                    TextInImageItem(editTextText.text.toString(), 100, PointF(0f, 0f), PointF(0f, 0f), PointF(0f, 0f), PointF(0f, 0f))
                )
                // The field is cleared and the view invalidated, so the added text is drawn at
                // once and the next text can be typed.
                editTextText.setText("")
                clipImageView!!.invalidate()
            }
        }
    }

    companion object {
        private const val EXTRA_IN_PATH = "inPath"
        private const val EXTRA_OUT_PATH = "outPath"
        private const val EXTRA_WIDTH = "width"
        private const val EXTRA_HEIGHT = "height"

        /**
         * The request code comes back to the caller's onActivityResult together with the out path
         * extra.
         */
        fun startCropImage(activity: Activity, requestCode: Int, inPath: String, outPath: String, width: Int, height: Int) {
            val intent = Intent(activity, ImageEditingActivity::class.java)
            intent.putExtra(EXTRA_IN_PATH, inPath)
            intent.putExtra(EXTRA_OUT_PATH, outPath)
            intent.putExtra(EXTRA_WIDTH, width)
            intent.putExtra(EXTRA_HEIGHT, height)
            activity.startActivityForResult(intent, requestCode)
        }
    }
}
