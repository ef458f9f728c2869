/*
 * Drives the image workspace's New button into the crop screen, then checks what the crop screen
 * does with text, box resizing, panning, zooming, saving and cancelling. Every test must call
 * openCropFromNew first, because it fills workspace and started, and the tests later use both to
 * hand the crop result back with receiveResult. The ClipImageView extensions build raw
 * MotionEvents and feed them straight to onTouchEvent. drawFrame runs a draw pass by hand before a
 * touch needs the box as drawn. Saving does not finish the crop screen at once, so those tests
 * wait on isFinishing with waitUntil before reading the result.
 */
package cn.ixsavex.vigoworks

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.drawable.BitmapDrawable
import android.view.MotionEvent
import android.widget.Button
import android.widget.EditText
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowActivity

@RunWith(RobolectricTestRunner::class)
class ImageEditingActivityTest {
    /**
     * Set by openCropFromNew; the tests read its mid picture file and hand crop results back to
     * it.
     */
    private lateinit var workspace: ImageActivity
    /**
     * The crop request the workspace started; its intent builds the crop screen and later routes
     * the result back to the workspace.
     */
    private lateinit var started: ShadowActivity.IntentForResult

    /** New in the workspace writes the white picture and starts the crop screen on it. */
    private fun openCropFromNew(): ImageEditingActivity {
        bindImageService()
        workspace = Robolectric.buildActivity(ImageActivity::class.java).setup().get()
        workspace.findViewById<Button>(R.id.button_image_new).performClick()
        started = shadowOf(workspace).nextStartedActivityForResult
        // The request code is pinned at 11, and the later receiveResult calls and the reopening
        // check in the cancel test rely on that same code.
        assertEquals(11, started.requestCode)
        return Robolectric.buildActivity(ImageEditingActivity::class.java, started.intent).setup().get()
    }

    /** The host's frame: Robolectric lays views out but never draws them. */
    private fun ClipImageView.drawFrame() = draw(Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)))

    /**
     * Each event is obtained with down time and event time 0 and no meta state; a single pointer
     * is all the one-finger gestures need.
     */
    private fun ClipImageView.touch(action: Int, x: Float, y: Float) =
        onTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))

    private fun ClipImageView.drag(fromX: Float, fromY: Float, toX: Float, toY: Float) {
        touch(MotionEvent.ACTION_DOWN, fromX, fromY)
        touch(MotionEvent.ACTION_MOVE, toX, toY)
        touch(MotionEvent.ACTION_UP, toX, toY)
    }

    /** Two fingers on a line through the centre move from the given distance apart to the other. */
    private fun ClipImageView.pinch(fromSpan: Float, toSpan: Float) {
        val pointers = Array(2) { MotionEvent.PointerProperties().apply { id = it } }
        // Pointer 0 sits at width/2 - span/2 and pointer 1 at width/2 + span/2 on the centre row,
        // so the distance between them is exactly span.
        fun event(action: Int, span: Float, time: Long) = MotionEvent.obtain(0, time, action, 2, pointers,
            Array(2) { MotionEvent.PointerCoords().apply { x = width / 2f + (it - 0.5f) * span; y = height / 2f } }, 0, 0, 1f, 1f, 0, 0, 0, 0)
        // Only the second pointer, index 1, is reported going down, shifted into the action's
        // pointer index bits.
        onTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), fromSpan, 0))
        // Five moves step the span linearly at 20 ms intervals; pinching from 100 to 4000 passes
        // through 880, 1660, 2440, 3220 and 4000.
        for (step in 1..5) onTouchEvent(event(MotionEvent.ACTION_MOVE, fromSpan + (toSpan - fromSpan) * step / 5, step * 20L))
        onTouchEvent(event(MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), toSpan, 200))
    }

    @Test
    fun newLeadsToASavedCropWithItsTextThatTheWorkspaceTrimsAndShows() {
        val crop = openCropFromNew()
        crop.findViewById<EditText>(R.id.editText_editing_text).setText("VW")
        crop.findViewById<Button>(R.id.button_editing_text).performClick()
        crop.findViewById<Button>(R.id.button_editing_ok).performClick()
        // OK does not finish the crop screen at once, so the result is read only once it is
        // finishing.
        waitUntil { crop.isFinishing }

        assertEquals(Activity.RESULT_OK, shadowOf(crop).resultCode)
        // Hands the crop result back with the original request intent, as happens on return to the
        // workspace.
        shadowOf(workspace).receiveResult(started.intent, shadowOf(crop).resultCode, shadowOf(crop).resultIntent)
        val shown = (workspace.imageViewPicShow!!.drawable as BitmapDrawable).bitmap
        val saved = BitmapFactory.decodeFile(workspace.filePathImageMid.path)
        assertEquals(saved.width, shown.width)
        assertEquals(saved.height, shown.height)
        // A pixel with red below 128 shows that the dark text reached the white picture.
        assertTrue((0 until shown.width).any { x -> (0 until shown.height).any { Color.red(shown.getPixel(x, it)) < 128 } })
        // A non-white pixel in the leftmost column shows that the blank margin was cut away, so
        // the content starts at the edge.
        assertTrue((0 until shown.height).any { Color.blue(shown.getPixel(0, it)) < 255 })
    }

    @Test
    @Config(qualifiers = "w321dp")
    fun aBoxDraggedToTheFullOddWidthOfTheViewIsSaved() {
        val crop = openCropFromNew()
        val clip = crop.findViewById<ClipImageView>(R.id.clipImageView_editing)
        // The w321dp qualifier gives the view an odd pixel width, which is confirmed here before
        // the box is stretched to it.
        assertEquals(1, clip.width % 2)
        clip.drawFrame()
        // The box is centred, so its right edge sits at (width + clipWidth) / 2; touching 2 px
        // past it grabs that edge.
        val right = (clip.width + clip.clipWidth) / 2f + 2
        // The drag starts at the box's lower right corner and runs 500 px past the right side down
        // to the view's bottom, so the box takes the view's full odd width.
        clip.drag(right, clip.height / 2f + clip.clipHeight / 2f, right + 500, clip.height.toFloat())
        crop.findViewById<Button>(R.id.button_editing_ok).performClick()
        waitUntil { crop.isFinishing }

        assertEquals(Activity.RESULT_OK, shadowOf(crop).resultCode)
    }

    @Test
    fun aCornerDragResizesTheClipBoxWithinItsBounds() {
        val clip = openCropFromNew().findViewById<ClipImageView>(R.id.clipImageView_editing)
        clip.drawFrame()
        // With the starting 288 × 282 box that the asserts below expect, these are the corner's
        // coordinates plus 2 px.
        val right = (clip.width + clip.clipWidth) / 2f + 2
        val bottom = (clip.height + clip.clipHeight) / 2f + 2

        // Pulling the corner in by 20 and 30 shrinks the box by the same amounts, to 268 × 252.
        clip.drag(right, bottom, right - 20, bottom - 30)
        assertEquals(288 - 20, clip.clipWidth)
        assertEquals(282 - 30, clip.clipHeight)
        clip.drawFrame()
        // Each drag starts where the previous one left the corner; overshooting by 500 clamps the
        // box to the view's size.
        clip.drag(right - 20, bottom - 30, right + 500, bottom + 500)
        assertEquals(clip.width, clip.clipWidth)
        assertEquals(clip.height, clip.clipHeight)
        clip.drawFrame()
        // Dragging from the far corner to the origin stops at the 100 × 100 minimum.
        clip.drag(clip.width.toFloat(), clip.height.toFloat(), 0f, 0f)
        assertEquals(100, clip.clipWidth)
        assertEquals(100, clip.clipHeight)
    }

    @Test
    fun oneFingerPansTwoZoomWithinTheScalesAndATouchedTextMovesAlone() {
        val crop = openCropFromNew()
        val clip = crop.findViewById<ClipImageView>(R.id.clipImageView_editing)
        // One finger moved 30 and 40 from the centre must show up only in the matrix's translation
        // entries, indices 2 and 5.
        clip.drag(clip.width / 2f, clip.height / 2f, clip.width / 2f + 30, clip.height / 2f + 40)
        val values = FloatArray(9).also { clip.transMatrix.getValues(it) }
        assertEquals(30f, values[2])
        assertEquals(40f, values[5])
        // A span ratio of 4000/100 = 40 would give scale 40, but the scale stops at 4.
        clip.pinch(100f, 4000f)
        assertEquals(4f, clip.scale)
        // From scale 4, a ratio of 200/4000 = 0.05 would give 0.2, which stops at the lower bound
        // of 0.5.
        clip.pinch(4000f, 200f)
        assertEquals(0.5f, clip.scale)
        clip.transMatrix.getValues(values)
        // Index 0 is the matrix's x scale, so the clamped scale must reach the matrix as well.
        assertEquals(0.5f, values[0], 1e-4f)
        val zoomed = Matrix(clip.transMatrix)

        crop.findViewById<EditText>(R.id.editText_editing_text).setText("VW")
        crop.findViewById<Button>(R.id.button_editing_text).performClick()
        clip.drawFrame()
        val text = clip.textInArrayList[0]
        // Touching 10 px above the text's position hits the text; moving by 15 and 5 must shift
        // its position by just that and leave the matrix as zoomed.
        clip.drag(text.pos.x, text.pos.y - 10, text.pos.x + 15, text.pos.y - 5)
        assertEquals(clip.width / 2f + 15, text.pos.x)
        assertEquals(clip.height / 2f + 5, text.pos.y)
        assertEquals(zoomed, clip.transMatrix)
    }

    @Test
    fun cancelLeavesTheMidPictureAsItWasAndALongPressOnSettingsReopensIt() {
        val crop = openCropFromNew()
        // The mid picture's bytes are captured before cancelling, to show that cancel writes
        // nothing.
        val before = File(workspace.filePathImageMid.path).readBytes()
        crop.findViewById<Button>(R.id.button_editing_cancel).performClick()

        assertTrue(crop.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(crop).resultCode)
        assertArrayEquals(before, File(workspace.filePathImageMid.path).readBytes())
        // The cancel goes back with no data, as the crop screen returns none.
        shadowOf(workspace).receiveResult(started.intent, Activity.RESULT_CANCELED, null)
        // A long press on the settings button must start the crop screen again, with the same
        // request code and extras that New used.
        workspace.findViewById<Button>(R.id.button_image_basic_settings).performLongClick()
        val again = shadowOf(workspace).nextStartedActivityForResult
        assertEquals(11, again.requestCode)
        // The extras are compared through their text form, since Bundle has no value equality.
        assertEquals(started.intent.extras.toString(), again.intent.extras.toString())
    }
}
