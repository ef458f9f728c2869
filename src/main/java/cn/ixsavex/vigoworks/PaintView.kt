/*
 * Draws a scaled preview of a point list from Definition onto bitmaps, then can overlay a live
 * position marker, with each drawing done on a new background thread. paintViewPreview fits the
 * range from imageToCodeRangeList into the view and draws corner marks, coordinate labels and the
 * points in imageToCodePosList in the style picked by settingsImageTypeSelected.
 * paintViewLivePoint starts from the preview bitmap and reuses the scale and offsets set by the
 * last preview, so a preview (or paintViewStartBlank) must run first. One flag is shared by all
 * three drawing methods, and the two getters return null while any drawing thread is unfinished.
 */
package cn.ixsavex.vigoworks

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.Typeface
import android.util.Log
import cn.ixsavex.vigoworks.Definition.Companion.imageToCodePosList
import cn.ixsavex.vigoworks.Definition.Companion.imageToCodeRangeList
import cn.ixsavex.vigoworks.Definition.Companion.settingsImageTypeSelected

import java.text.DecimalFormat
import kotlin.math.min

class PaintView {
    /**
     * Set only by paintViewRescale; paintHeight is also used to flip y so that larger data y
     * values are drawn higher on the bitmap.
     */
    private var paintWidth = 0
    private var paintHeight = 0
    /**
     * Every data point is mapped as screenX = x * paintScale + xOffset and screenY = paintHeight -
     * (y * paintScale + yOffset).
     */
    private var xOffset = 0.0
    private var yOffset = 0.0
    private var paintScale = 1.0
    /**
     * Shared readiness flag: each drawing method clears it before starting its thread and sets it
     * when done, so it covers the preview and the live bitmap together.
     */
    private var paintViewBitmapOk = false
    /**
     * 100x100 placeholder, returned by paintViewGetPreview until a preview or blank drawing
     * replaces it.
     */
    private var paintViewBitmapPreview: Bitmap = Bitmap.createBitmap(
        100,
        100,
        Bitmap.Config.ARGB_8888
    )
    /**
     * 100x100 placeholder, replaced on each paintViewLivePoint run.
     */
    private var paintViewBitmapLive: Bitmap = Bitmap.createBitmap(
        100,
        100,
        Bitmap.Config.ARGB_8888
    )

    /**
     * Computes the scale and offsets that fit the data range into a width x height bitmap; entry 4
     * of the range list supplies the extent, and entries 0, 1 and 3 supply the span to center.
     */
    private fun paintViewRescale(width: Int, height: Int){
        paintWidth = width
        paintHeight = height

        // Pixels per data unit on each axis if the extent at entry 4 filled the whole bitmap.
        val scaleX = paintWidth/imageToCodeRangeList[4].x
        val scaleY = paintHeight/imageToCodeRangeList[4].y

        // Taking the smaller ratio keeps the aspect ratio, and 0.9 leaves a 10% margin; e.g.
        // 1000x800 with extent (200, 100) gives 5 and 8, so paintScale = 4.5.
        paintScale = min(scaleX*0.9, scaleY*0.9)

        // Centers the midpoint of entries 0 and 1 in x; paintWidth/2 is integer division. With
        // width 1000, scale 4.5 and x values 0 and 200, xOffset = 500 - 4.5 * 100 = 50.
        xOffset = paintWidth/2 - paintScale * (imageToCodeRangeList[0].x + imageToCodeRangeList[1].x) / 2
        // Same centering in y, using the midpoint of entries 3 and 0.
        yOffset = paintHeight/2 - paintScale * (imageToCodeRangeList[3].y + imageToCodeRangeList[0].y) / 2
    }

    /**
     * Builds a new preview bitmap of the given size on a background thread; the result is fetched
     * later through paintViewGetPreview.
     */
    fun paintViewPreview(width: Int, height: Int){
        // Cleared before the thread starts, so the getters return null until the new bitmap is
        // stored.
        paintViewBitmapOk = false

        val paintThread = object : Thread() {
            override fun run() {
                // Indexes 0 to 4 of the range list are read below; if either list is too short,
                // nothing is drawn and the old preview stays.
                if (
                    imageToCodeRangeList.size >= 5 &&
                    imageToCodePosList.size >= 4
                ) {
                    // Runs on the drawing thread, so the scale and offsets change only once this
                    // preview starts drawing.
                    paintViewRescale(width, height)

                    val bitmap: Bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                    val canvas = Canvas(bitmap) // 建立Canvas
                    canvas.drawColor(Color.TRANSPARENT)
                    val paint = Paint()
                    paint.typeface = Typeface.DEFAULT
                    paint.textSize = 30.0f
                    paint.isAntiAlias = true
                    paint.style = Paint.Style.STROKE
                    paint.strokeWidth = 4.0f
                    paint.color = Color.GRAY
                    // Gray L-shaped marks with 100-pixel arms are drawn at the first four range
                    // points; the arm directions below match the corner each point is drawn as.
                    val path = Path()
                    // Entry 0: arms point right and down, the shape of a top-left corner.
                    path.moveTo(
                        (imageToCodeRangeList[0].x * paintScale + xOffset).toFloat() + 100,
                        (paintHeight - (imageToCodeRangeList[0].y * paintScale + yOffset)).toFloat()
                    )
                    path.lineTo(
                        (imageToCodeRangeList[0].x * paintScale + xOffset).toFloat(),
                        (paintHeight - (imageToCodeRangeList[0].y * paintScale + yOffset)).toFloat()
                    )
                    path.lineTo(
                        (imageToCodeRangeList[0].x * paintScale + xOffset).toFloat(),
                        (paintHeight - (imageToCodeRangeList[0].y * paintScale + yOffset)).toFloat() + 100
                    )
                    // Entry 1: arms point left and down, the shape of a top-right corner.
                    path.moveTo(
                        (imageToCodeRangeList[1].x * paintScale + xOffset).toFloat() - 100,
                        (paintHeight - (imageToCodeRangeList[1].y * paintScale + yOffset)).toFloat()
                    )
                    path.lineTo(
                        (imageToCodeRangeList[1].x * paintScale + xOffset).toFloat(),
                        (paintHeight - (imageToCodeRangeList[1].y * paintScale + yOffset)).toFloat()
                    )
                    path.lineTo(
                        (imageToCodeRangeList[1].x * paintScale + xOffset).toFloat(),
                        (paintHeight - (imageToCodeRangeList[1].y * paintScale + yOffset)).toFloat() + 100
                    )
                    // Entry 2: arms point left and up, the shape of a bottom-right corner.
                    path.moveTo(
                        (imageToCodeRangeList[2].x * paintScale + xOffset).toFloat() - 100,
                        (paintHeight - (imageToCodeRangeList[2].y * paintScale + yOffset)).toFloat()
                    )
                    path.lineTo(
                        (imageToCodeRangeList[2].x * paintScale + xOffset).toFloat(),
                        (paintHeight - (imageToCodeRangeList[2].y * paintScale + yOffset)).toFloat()
                    )
                    path.lineTo(
                        (imageToCodeRangeList[2].x * paintScale + xOffset).toFloat(),
                        (paintHeight - (imageToCodeRangeList[2].y * paintScale + yOffset)).toFloat() - 100
                    )
                    // Entry 3: arms point right and up, the shape of a bottom-left corner.
                    path.moveTo(
                        (imageToCodeRangeList[3].x * paintScale + xOffset).toFloat() + 100,
                        (paintHeight - (imageToCodeRangeList[3].y * paintScale + yOffset)).toFloat()
                    )
                    path.lineTo(
                        (imageToCodeRangeList[3].x * paintScale + xOffset).toFloat(),
                        (paintHeight - (imageToCodeRangeList[3].y * paintScale + yOffset)).toFloat()
                    )
                    path.lineTo(
                        (imageToCodeRangeList[3].x * paintScale + xOffset).toFloat(),
                        (paintHeight - (imageToCodeRangeList[3].y * paintScale + yOffset)).toFloat() - 100
                    )
                    canvas.drawPath(path, paint)
                    paint.color = Color.BLUE
                    // The pattern ".00" always gives two decimals but no leading zero digit, so
                    // 0.5 prints as ".50".
                    val df = DecimalFormat(".00")
                    paint.style = Paint.Style.FILL
                    paint.textAlign = Paint.Align.LEFT
                    // Subtracting fontMetrics.bottom raises the baseline so the label sits just
                    // above the corner point, starting at it.
                    canvas.drawText(
                        "(" + df.format(imageToCodeRangeList[0].x) + "," + df.format(imageToCodeRangeList[0].y) + ")",
                        (imageToCodeRangeList[0].x * paintScale + xOffset).toFloat(),
                        (paintHeight - (imageToCodeRangeList[0].y * paintScale + yOffset)
                            - paint.fontMetrics.bottom).toFloat(),
                        paint
                    )
                    // fontMetrics.top is negative, so subtracting it moves the baseline down and
                    // the label sits just below the point.
                    canvas.drawText(
                        "(" + df.format(imageToCodeRangeList[3].x) + "," + df.format(imageToCodeRangeList[3].y) + ")",
                        (imageToCodeRangeList[3].x * paintScale + xOffset).toFloat(),
                        (paintHeight - (imageToCodeRangeList[3].y * paintScale + yOffset)
                            - paint.fontMetrics.top).toFloat(),
                        paint
                    )
                    // Right alignment makes the labels for entries 1 and 2 end at their points,
                    // keeping them inside the frame.
                    paint.textAlign = Paint.Align.RIGHT
                    canvas.drawText(
                        "(" + df.format(imageToCodeRangeList[1].x) + "," + df.format(imageToCodeRangeList[1].y) + ")",
                        (imageToCodeRangeList[1].x * paintScale + xOffset).toFloat(),
                        (paintHeight - (imageToCodeRangeList[1].y * paintScale + yOffset))
                            .toFloat() - paint.fontMetrics.bottom,
                        paint
                    )
                    canvas.drawText(
                        "(" + df.format(imageToCodeRangeList[2].x) + "," + df.format(imageToCodeRangeList[2].y) + ")",
                        (imageToCodeRangeList[2].x * paintScale + xOffset).toFloat(),
                        (paintHeight - (imageToCodeRangeList[2].y * paintScale + yOffset))
                            .toFloat() - paint.fontMetrics.top,
                        paint
                    )

                    // Data points are drawn with a thinner stroke than the corner marks.
                    paint.style = Paint.Style.STROKE
                    paint.strokeWidth = 1.0f

                                // Any other type value leaves only the marks and labels on the
                                // bitmap.
                                when (settingsImageTypeSelected) {          //image类型
                                    Definition.IMAGE_TYPE_LINE_GRAY -> {
                                        // Masking with 0xff reads the s value as 0 to 255, so a
                                        // negative byte such as -1 becomes 255.
                                        var beforeS = imageToCodePosList[0].s.toInt() and 0xff
                                        var x1 = (imageToCodePosList[0].x * paintScale + xOffset)
                                        var y1 =(paintHeight - (imageToCodePosList[0].y * paintScale + yOffset))
                                        var i = 1
                                        while (i < imageToCodePosList.size) {
                                            val s = imageToCodePosList[i].s.toInt() and 0xff
                                            val x2 =  (imageToCodePosList[i].x * paintScale + xOffset)
                                            val y2 =(paintHeight - (imageToCodePosList[i].y * paintScale + yOffset))
                                            // A value of 255 leaves the segment ending at this
                                            // point undrawn.
                                            if (s < 255) {
                                                // The segment color is the average of both end
                                                // values, e.g. 100 and 200 give gray 150.
                                                val color = (s + beforeS) / 2
                                                paint.color = Color.rgb(color, color, color)
                                                canvas.drawLine(
                                                    x1.toFloat(),
                                                    y1.toFloat(),
                                                    x2.toFloat(),
                                                    y2.toFloat(),
                                                    paint
                                                )
                                            }
                                            // The current point becomes the start of the next
                                            // segment, whether or not this segment was drawn.
                                            beforeS = s
                                            y1 = y2
                                            x1 = x2
                                            i++
                                        }
                                    }
                                    // An s value of 0 joins the point to the previous one, and any
                                    // other value starts a new stroke there; all strokes share one
                                    // path in dark gray.
                                    Definition.IMAGE_TYPE_LINE_BINARY -> {
                                        val path = Path()
                                        paint.color = Color.rgb(50, 50, 50)
                                        for (i in 0 until imageToCodePosList.size) {
                                            val x1 =
                                                (imageToCodePosList[i].x * paintScale + xOffset).toFloat()
                                            val y1 =
                                                (paintHeight - (imageToCodePosList[i].y * paintScale + yOffset)).toFloat()
                                            if ((imageToCodePosList[i].s.toInt() and 0xff) == 0) {
                                                path.lineTo(x1, y1)
                                            } else {
                                                path.moveTo(x1, y1)
                                            }
                                        }
                                        canvas.drawPath(path, paint)
                                    }
                                    // Each point is drawn as a 2-pixel dot whose gray level is its
                                    // s value.
                                    Definition.IMAGE_TYPE_POINT_GRAY -> {
                                        paint.strokeWidth = 2.0f
                                        for (i in 0 until imageToCodePosList.size) {
                                            val x1 =
                                                (imageToCodePosList[i].x * paintScale + xOffset).toFloat()
                                            val y1 =
                                                (paintHeight - (imageToCodePosList[i].y * paintScale + yOffset)).toFloat()
                                            val c =
                                                imageToCodePosList[i].s.toInt() and 0xff
                                            paint.color = Color.rgb(c, c, c)
                                            canvas.drawPoint(x1, y1, paint)
                                        }
                                    }
                                    // Each point is drawn as a 2-pixel dark-gray dot; s is not
                                    // read.
                                    Definition.IMAGE_TYPE_POINT_BINARY -> {
                                        paint.strokeWidth = 2.0f
                                        paint.color = Color.rgb(50, 50, 50)
                                        for (i in 0 until imageToCodePosList.size) {
                                            val x1 =
                                                (imageToCodePosList[i].x * paintScale + xOffset).toFloat()
                                            val y1 =
                                                (paintHeight - (imageToCodePosList[i].y * paintScale + yOffset)).toFloat()
                                            canvas.drawPoint(x1, y1, paint)
                                        }
                                    }
                                    // Drawn in exactly the same way as the binary line case.
                                    Definition.IMAGE_TYPE_LINE_CONTOURS -> {
                                        val path = Path()
                                        paint.color = Color.rgb(50, 50, 50)
                                        for (i in 0 until imageToCodePosList.size) {
                                            val x1 =
                                                (imageToCodePosList[i].x * paintScale + xOffset).toFloat()
                                            val y1 =
                                                (paintHeight - (imageToCodePosList[i].y * paintScale + yOffset)).toFloat()
                                            if ((imageToCodePosList[i].s.toInt() and 0xff) == 0) {
                                                path.lineTo(x1, y1)
                                            } else {
                                                path.moveTo(x1, y1)
                                            }
                                        }
                                        canvas.drawPath(path, paint)
                                    }
                                    else -> {

                                    }
                                }

                    // The bitmap is stored before the flag is set, so a getter that sees the flag
                    // as true gets this bitmap.
                    paintViewBitmapPreview = bitmap
                    paintViewBitmapOk = true
                } else {
                    // The flag is still set so callers stop getting null; they receive the
                    // previous preview.
                    paintViewBitmapOk = true
                }
            }
        }
        paintThread.start()
    }

    /**
     * Returns the preview, or null while any drawing thread started by this class is unfinished.
     */
    fun paintViewGetPreview():Bitmap?{ //得到预览图片
        return if(paintViewBitmapOk){
            paintViewBitmapPreview
        }
        else {
            null
        }
    }

    /**
     * Draws a red crosshair at livePoint onto a bitmap made from the current preview, on a
     * background thread; the result is read through paintViewGetLiveBitmap.
     */
    fun paintViewLivePoint(livePoint: PointF){ //根据当前位置绘图
        paintViewBitmapOk = false
        val drawThread = object : Thread() {
            override fun run() {
                // Built from whatever preview is stored when the thread runs, so a preview still
                // being drawn is not included.
                val bitmap: Bitmap = Bitmap.createBitmap(paintViewBitmapPreview)
                val canvas = Canvas(bitmap) // 建立Canvas
                canvas.drawColor(Color.TRANSPARENT)
                val paint = Paint()
                paint.isAntiAlias = true
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = 2.0f
                paint.color = Color.RED
                val path = Path()
                // Two 60-pixel red lines cross at the point, mapped with the scale and offsets
                // from the last paintViewRescale.
                path.moveTo(
                    (livePoint.x * paintScale + xOffset).toFloat() - 30,
                    (paintHeight - (livePoint.y * paintScale + yOffset)).toFloat()
                )
                path.lineTo(
                    (livePoint.x * paintScale + xOffset).toFloat() + 30,
                    (paintHeight - (livePoint.y * paintScale + yOffset)).toFloat()
                )
                path.moveTo(
                    (livePoint.x * paintScale + xOffset).toFloat(),
                    (paintHeight - (livePoint.y * paintScale + yOffset)).toFloat() - 30
                )
                path.lineTo(
                    (livePoint.x * paintScale + xOffset).toFloat(),
                    (paintHeight - (livePoint.y * paintScale + yOffset)).toFloat() + 30
                )
                canvas.drawPath(path, paint)
                paintViewBitmapLive = bitmap
                // Setting the flag here also makes paintViewGetPreview return non-null again.
                paintViewBitmapOk = true
            }
        }
        drawThread.start()

    }

    /**
     * Returns the last live bitmap, or null while any drawing thread is unfinished.
     */
    fun paintViewGetLiveBitmap():Bitmap?{
        return if(paintViewBitmapOk){
            paintViewBitmapLive
        }
        else{
            null
        }
    }

    private fun paintViewReadFile(filePath:String){
    }

    /**
     * Replaces the preview with a transparent bitmap of the given size labelled with its width and
     * height, without changing the scale or offsets.
     */
    fun paintViewStartBlank(width: Int, height: Int){
        paintViewBitmapOk = false
        val blankPaintThread = object : Thread() {
            override fun run() {
                val bitmap: Bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmap) // 建立Canvas
                canvas.drawColor(Color.TRANSPARENT)
                val paint = Paint()
                paint.typeface = Typeface.SANS_SERIF
                paint.textSize = 30.0f
                paint.isAntiAlias = true
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = 1.0f
                paint.color = Color.BLUE

                // The baseline at y = textSize (30) keeps the label's glyphs inside the top edge;
                // the STROKE style draws them as outlines.
                canvas.drawText(
                    "(W:$width,H:$height)",
                    (0.0f),
                    (paint.textSize),
                    paint
                )
                paintViewBitmapPreview = bitmap
                Log.i(
                    "PaintView",
                    "paint complete"
                )
                paintViewBitmapOk = true
            }
        }

        blankPaintThread.start()
    }
}
