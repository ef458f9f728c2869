package cn.ixsavex.vigoworks

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.Typeface
import android.os.AsyncTask
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.view.ScaleGestureDetector

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.graphics.values

import java.io.FileOutputStream
import java.io.IOException
import kotlin.math.min

private const val TAG = "ClipImageView"

class ClipImageView : AppCompatImageView {
  private lateinit var scaleGestureDetector: ScaleGestureDetector
  private val imageProcessClass = ImageProcessClass()
  private val paint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
  var clipWidth: Int = 300 //Default cropping area width and length
    set(value) {
      field = value
      if (isAttachedToWindow)
        postInvalidate()
    }
  //postInvalidate can be called directly in a non-UI thread
  var clipHeight: Int = 300
    set(value) {
      field = value
      if (isAttachedToWindow)
        postInvalidate()
    }
  var minScale: Float = 1f
  var maxScale: Float = 1f
  private var rectColor: Int = Color.BLACK
  var transMatrix = Matrix() //Image transformation matrices
  var scale = 1f
  var fileInPath: String = ""
  private var lastTouchX: Float = 0f //The initial clicked coordinates
  private var lastTouchY: Float = 0f
  private var imageInStartPos=PointF(0f,0f)
  private var paintClipCornerPos =
          arrayOf<PointF>(
                  PointF(0f, 0f),
                  PointF(0f, 0f),
                  PointF(0f, 0f),
                  PointF(0f, 0f))//The four corners of the trimming area are drawn for touch point judgment
  /**
   * -1 means no corner is held; 0 to 3 follow the order set in drawRect.
   */
  private var onCornerTouchingIndex = -1 //When the touch point is at a corner, the value of the corresponding corner array subscript
  private var touchingRoundLength = 50 //The touch point of the corner point I allow, as a dragging point. This value is the length of the I-shape
  private var isTouching = false
  val textInArrayList= arrayListOf<TextInImageItem>() //arraylist of textInImage
  private var onTextInImageTouchingIndex=-1
  var onTextInImageTriggeredIndex=-1
  var onTextTouchTime:Long=0L
  var onSaveClipImageListener :OnSaveClipImageListener?=null
  interface OnSaveClipImageListener {
    fun onImageFinishedSave()
  }

  private val scaleGestureDetectorListener = object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
    override fun onScale(detector: ScaleGestureDetector?): Boolean {
      var currentScale = detector?.scaleFactor ?: 1.0f//获取当前触摸的缩放因子，也就是两个手指的手势触摸的比例
      currentScale = scale * currentScale

      //限制缩放的最大和最小范围
      if (currentScale >= 1.0f)
        // Zooming in is capped at maxScale and zooming out is floored at minScale; with both at
        // their default of 1, the scale cannot change.
        currentScale = currentScale.coerceAtMost(maxScale)
      else
        currentScale = currentScale.coerceAtLeast(minScale)

      //相对当前缩放比例计算本次需要的缩放倍数
      var targetScale = 0f
      // Both branches reduce to currentScale / scale, e.g. scale 2 to 3 gives 1.5.
      // Post-multiplying it keeps the matrix's total zoom equal to currentScale.
      if (currentScale > scale)
        targetScale = 1 + (currentScale - scale) / scale
      else
        targetScale = 1 - (scale - currentScale) / scale


      transMatrix.postScale(targetScale, targetScale,
              detector?.focusX ?: 0f, detector?.focusY ?: 0f//设置缩放支点
      )
      postInvalidate()
      scale = currentScale
      return true
    }
  }

  constructor(context: Context, attributeSet: AttributeSet?) : super(context, attributeSet) {
    paint.strokeJoin = Paint.Join.ROUND
    scaleGestureDetector = ScaleGestureDetector(context, scaleGestureDetectorListener)
    if (attributeSet != null) {
      parseAttributeSet(attributeSet)
    }
    setBackgroundColor(Color.WHITE)
    onTextTouchTime=System.currentTimeMillis()
  }

  constructor(context: Context) : this(context, null)

  @Synchronized
  override fun layout(l: Int, t: Int, r: Int, b: Int) {
    super.layout(l, t, r, b)
    // Keeps the crop box no larger than the measured view after every layout pass.
    if (clipWidth > measuredWidth) clipWidth = measuredWidth
    if (clipHeight > measuredHeight) clipHeight = measuredHeight
  }

  @Synchronized
  override fun onTouchEvent(event: MotionEvent?): Boolean {
    // Any multi-touch event goes to the scale detector and stops panning, so the image never moves
    // while it is being zoomed.
    if ((if(event!=null) event.pointerCount else 1)>=2) {//Two or more touches
      isTouching=false//Shift drag that is left turned off and repositioned
      //处理缩放
      //当手指触摸上去并手指移动时候触发
      //在缩放过程中不允许移动
      return scaleGestureDetector.onTouchEvent(event)//返回缩放结果
    } else{
      when (event?.action) {
        MotionEvent.ACTION_DOWN ->
        {
          lastTouchX = event.x
          lastTouchY =event.y
          // Text boxes are tested first, so text takes priority over corners and panning. When
          // boxes overlap, the earliest item in the list wins.
          val inText= if(textInArrayList.isNotEmpty()) {
            var hit = false
            for (i in 0 until textInArrayList.size) {
              if (lastTouchX >= textInArrayList[i].borderMin.x && lastTouchX <= textInArrayList[i].borderMax.x &&
                      lastTouchY >=textInArrayList[i].borderMin.y && lastTouchY <= textInArrayList[i].borderMax.y) {
                onTextInImageTouchingIndex = i
                textInArrayList[i].offset = PointF(lastTouchX-textInArrayList[i].pos.x,
                        lastTouchY - textInArrayList[i].pos.y)
                onTextTouchTime=System.currentTimeMillis()
                hit= true
                break
              }
            }
            hit
          }else false
          if(!inText) {//Automatically activates an adjustment point that clicks on
            for (i in 0 until paintClipCornerPos.size) {
              // Each corner's hit box is a square 2 × touchingRoundLength wide (100 px), centred
              // on that corner.
              if (lastTouchX in (paintClipCornerPos[i].x - touchingRoundLength)..(paintClipCornerPos[i].x + touchingRoundLength) &&  //The touch point x belongs to the drag point of that edge
                      lastTouchY in (paintClipCornerPos[i].y - touchingRoundLength)..(paintClipCornerPos[i].y + touchingRoundLength)
              ) {
                onCornerTouchingIndex = i
                break
              }
            }
            // Panning starts only when the touch hit neither a text box nor a corner.
            if(onCornerTouchingIndex<0){
              isTouching=true //Shift drag that is left turned on
            }
          }
        }
        MotionEvent.ACTION_MOVE -> {
          if(isTouching&&event.pointerCount==1){
            val dx=event.x - lastTouchX
            val dy=event.y-lastTouchY
            transMatrix.postTranslate(dx,dy)
            lastTouchX=event.x
            lastTouchY=event.y
            postInvalidate()
          }else if (onCornerTouchingIndex >= 0) { //The touch point is on an adjustment point
            // Because the box stays centred, a change of dx in width moves each edge by dx / 2.
            // The box therefore grows at half the finger's speed.
            when (onCornerTouchingIndex) {
              0 -> {
                clipWidth -= (event.x - lastTouchX).toInt()
                clipHeight -= (event.y - lastTouchY).toInt()
              }
              1 -> {
                clipWidth += (event.x - lastTouchX).toInt()
                clipHeight -= (event.y - lastTouchY).toInt()
              }
              2 -> {
                clipWidth -= (event.x - lastTouchX).toInt()
                clipHeight += (event.y - lastTouchY).toInt()
              }
              3 -> {
                clipWidth += (event.x - lastTouchX).toInt()
                clipHeight += (event.y - lastTouchY).toInt()
              }
            }
            //Edge control
            if (clipWidth < touchingRoundLength * 2) clipWidth = touchingRoundLength * 2
            // The lower bound is applied first, so the view size wins if the view is smaller than
            // 100 px.
            if (clipWidth > this.width) clipWidth = this.width
            if (clipHeight < touchingRoundLength * 2) clipHeight = touchingRoundLength * 2
            if (clipHeight > this.height) clipHeight = this.height

            lastTouchX = event.x
            lastTouchY = event.y
          }else if(onTextInImageTouchingIndex>=0){ //Text arrayList
            lastTouchX = event.x
            lastTouchY =event.y
            // Subtracting the offset saved on ACTION_DOWN keeps the text from jumping so that its
            // anchor sits under the finger.
            textInArrayList[onTextInImageTouchingIndex].pos = PointF(event.x-textInArrayList[onTextInImageTouchingIndex].offset.x,
                    event.y-textInArrayList[onTextInImageTouchingIndex].offset.y)
            postInvalidate()
          }
        }
        MotionEvent.ACTION_UP -> {
          // A release within 200 ms of touching a text item counts as a tap on it.
          if(onTextInImageTouchingIndex>=0&&System.currentTimeMillis()-onTextTouchTime<200)
            onTextInImageTriggeredIndex=onTextInImageTouchingIndex //Triggered on touch-up
          isTouching=false
          onCornerTouchingIndex = -1
          onTextInImageTouchingIndex=-1
        }
      }
      return true
    }
  }

  @Synchronized
  override fun onDraw(canvas: Canvas?) {
    if (canvas != null) {
      val sc = canvas.saveCount
      // The matrix applies only to the image. The mask, corners and text are drawn after the
      // restore, in fixed view coordinates.
      canvas.save()
      canvas.concat(transMatrix)
      super.onDraw(canvas)
      canvas.restoreToCount(sc)

      // A zero size fits the box to the image's aspect ratio. For example, a 1000x2000 image in a
      // 1080x1920 view gives a ratio of 2 ≥ 1.78, so the box is 960x1920.
      if (clipWidth == 0 || clipHeight == 0) {
        Log.i(TAG,"onDraw---$imageMatrix")
        val bitmap= BitmapFactory.decodeFile(fileInPath)
        if (bitmap.height.toFloat() / bitmap.width >= this.height.toFloat() / this.width) { //Mobile image height higher following height
          clipHeight = this.height
          clipWidth = (bitmap.width.toFloat() / bitmap.height * clipHeight).toInt()
        } else {
          clipWidth = this.width
          clipHeight = (bitmap.height.toFloat() / bitmap.width * clipWidth).toInt()
        }
      }
      // The box is drawn centred using clipWidth / 2, so an odd size such as 301 is bumped to 302
      // to avoid losing a pixel, or cut to 300 when it already fills the view.
      if (clipWidth % 2 == 1) clipWidth += if (clipWidth < this.width) 1 else -1 //The actual width of clipwidth'clipheight'is even width/2 height / 2 is integer
      if (clipHeight % 2 == 1) clipHeight += if (clipHeight < this.height) 1 else -1

      drawMask(canvas) //Draw four shades around the pruning area
      drawRect(canvas) //Draw the corners of the trimming area
      drawText(canvas)
    }
  }

  /**
   * @method: drawing upper and lower left and right four shades
   */
  private fun drawMask(canvas: Canvas) {
    paint.style = Paint.Style.FILL
    paint.color = Color.parseColor("#A0000000")
    //Paint.Style.FILL filled in paint fill, paint color translucent, translucent background all over it, creating a cropping feel
    canvas.drawRect(0f, 0f, this.width.toFloat(), (this.height / 2 - clipHeight / 2).toFloat(), paint)
    canvas.drawRect(0f, (this.height / 2 + clipHeight / 2).toFloat(), this.width.toFloat(), this.height.toFloat(), paint)
    canvas.drawRect((this.width / 2 + clipWidth / 2).toFloat(), (this.height / 2 - clipHeight / 2).toFloat(), this.width.toFloat(), (this.height / 2 + clipHeight / 2).toFloat(), paint)
    canvas.drawRect(0f, (this.height / 2 - clipHeight / 2).toFloat(), (this.width / 2 - clipWidth / 2).toFloat(), (this.height / 2 + clipHeight / 2).toFloat(), paint)
  }

  /**
   * @method: Draw the corner of the trimming area
   */
  private fun drawRect(canvas: Canvas) {
    paint.style = Paint.Style.FILL_AND_STROKE
    paint.color = rectColor
    paint.strokeWidth = 4f
    // The stroke is centred on the path, so shifting by half its width keeps the border outside
    // the box.
    val offset = paint.strokeWidth / 2 //边框的width的一半是向外长的，所以除以2
    val startX = (this.width / 2 - clipWidth / 2 - offset)
    val startY = (this.height / 2 - clipHeight / 2 - offset)
    val endX = (this.width / 2 + clipWidth / 2 + offset)
    val endY = (this.height / 2 + clipHeight / 2 + offset)
    paintClipCornerPos[0] = PointF(startX, startY) //Subtract or add offset first, or else the calculation of the next corner point touch drag point is wrong
    paintClipCornerPos[1] = PointF(endX, startY)
    paintClipCornerPos[2] = PointF(startX, endY)
    paintClipCornerPos[3] = PointF(endX, endY)


    paint.style = Paint.Style.STROKE //Draw only four edges
    paint.color = Color.rgb(45, 130, 215)
    paint.strokeWidth = 10f
    val path = Path()
    // The L marks sit 3 px further out than the border. Each arm is touchingRoundLength long,
    // matching the size of the drag hit box.
    path.moveTo(startX - 3, startY + touchingRoundLength) //Draw an L-shaped mark at each corner, slightly outside the border
    path.lineTo(startX - 3, startY - 3)
    path.lineTo(startX + touchingRoundLength, startY - 3)
    path.moveTo(endX + 3, startY + touchingRoundLength)
    path.lineTo(endX + 3, startY - 3)
    path.lineTo(endX - touchingRoundLength, startY - 3)
    path.moveTo(startX - 3, endY - touchingRoundLength)
    path.lineTo(startX - 3, endY + 3)
    path.lineTo(startX + touchingRoundLength, endY + 3)
    path.moveTo(endX + 3, endY - touchingRoundLength)
    path.lineTo(endX + 3, endY + 3)
    path.lineTo(endX - touchingRoundLength, endY + 3)
    canvas.drawPath(path, paint)
  }

  private fun drawText(canvas: Canvas) {
    if (textInArrayList.isEmpty()) return
    paint.style = Paint.Style.FILL
    paint.color = Color.BLACK
    paint.strokeWidth = 1f
    paint.typeface = Typeface.DEFAULT
    paint.textSize = 100f
    paint.textAlign = Paint.Align.CENTER

    for (i in 0 until textInArrayList.size){
      // Each item's own size replaces the 100f default before it is measured.
      paint.textSize=textInArrayList[i].size.toFloat()
      // A position of (0,0) means the text is not yet placed, so it is put at the view centre. Its
      // hit box is then built from the text width and font metrics.
      if(textInArrayList[i].pos== PointF(0f,0f)) {
        textInArrayList[i].pos = PointF((width / 2 ).toFloat(), (height / 2).toFloat())
        textInArrayList[i].borderMin = PointF(width / 2 - paint.measureText(textInArrayList[i].text) / 2,
                height / 2 + paint.fontMetrics.top)
        textInArrayList[i].borderMax = PointF(width / 2 + paint.measureText(textInArrayList[i].text) / 2,
                height / 2 + paint.fontMetrics.bottom)
        textInArrayList[i].offset = PointF(0f,0f)
      }else{
        textInArrayList[i].borderMin = PointF(textInArrayList[i].pos.x - paint.measureText(textInArrayList[i].text) / 2,
                textInArrayList[i].pos.y + paint.fontMetrics.top)
        textInArrayList[i].borderMax = PointF(textInArrayList[i].pos.x + paint.measureText(textInArrayList[i].text) / 2,
                textInArrayList[i].pos.y + paint.fontMetrics.bottom)
      }
      canvas.drawText(textInArrayList[i].text ,textInArrayList[i].pos.x,textInArrayList[i].pos.y, paint)
    }
  }
  //获取bitmap为最终效果
  private fun finalDraw(){
    val bitmap=Bitmap.createBitmap(width,height,Bitmap.Config.ARGB_8888)
    Canvas(bitmap).drawColor(Color.TRANSPARENT)
    val  paint =Paint()
  }
  fun clipAndSaveImage(filePath: String) {
    //先保存，再刷新UI
    SaveTask(filePath).execute()
  }
  /**
   * Saving runs off the UI thread, and the listener fires on the UI thread only after the file is
   * written; a failed save does not fire it.
   */
  inner class SaveTask(private val filePath: String) : AsyncTask<Unit, Unit, Boolean>() {
    override fun doInBackground(vararg input : Unit): Boolean {
      return saveClipImage(filePath)
    }

    override fun onPostExecute(result: Boolean) {
      super.onPostExecute(result)
      if (result) onSaveClipImageListener?.onImageFinishedSave()
    }
  }
  /**
   *@method: get trimming area picture and save it; the lock keeps the UI thread's drawing and
   * touches off the view's state while it is rendered
   */
  @Synchronized
  private fun saveClipImage(filePath: String): Boolean {
    try {
      val bitmap = Bitmap.createBitmap(this.width, this.height, Bitmap.Config.ARGB_8888)
      // The whole view is rendered, including the mask, marks and text, and then the centred box
      // is cut out.
      draw(Canvas(bitmap))
      val matrix = Matrix()
      var bitmapClip = Bitmap.createBitmap(bitmap, width / 2 - clipWidth / 2, height / 2 - clipHeight / 2,
              clipWidth , clipHeight, matrix, true) //Draw the trimmed part of the canvas
      // If the displayed scale is below 1, the crop is scaled back up by its inverse. For example,
      // 0.5 × 1 gives × 2. Otherwise the matrix stays identity and the size is unchanged.
      if(imageMatrix.values()[0]*transMatrix.values()[0]<1)//素材长宽会放大，但是src长宽不变,这里需要重新调整素材图片大小
        //transMatrix.values()[0]是当前放大比率，但是有可能都小于1，导致都会缩放，所以需要合计放大比率，无效缩放则不处理
        //这里没有考虑x方向和y方向放大比例不一样，会导致最终素材图变形
        matrix.postScale((1f/imageMatrix.values()[0])/transMatrix.values()[0],(1f/imageMatrix.values()[0])/transMatrix.values()[0])
      bitmapClip = Bitmap.createBitmap(bitmapClip,0, 0, bitmapClip.width, bitmapClip.height, matrix, true)

      //Trim the border of the image
      bitmapClip = imageProcessClass.imageProcessCompactBorder(bitmapClip)
      // Integer division gives a whole-number factor, so upscaling happens only when both sides
      // are at most 1000. For example, 600x400 gives min(3, 5) = 3, producing 1800x1200.
      val scaleIn=min(2000 / bitmapClip.width, 2000 / bitmapClip.height)
      Log.i(TAG, "----test matrix9999:bitmapClip" + ":" + bitmapClip.width + ", " + bitmapClip.height+",scaleIn:$scaleIn")
      bitmapClip=if(scaleIn>1) {
        Bitmap.createScaledBitmap(bitmapClip , bitmapClip.width * scaleIn, bitmapClip.height * scaleIn, true)
      }else bitmapClip
      Log.i(TAG, "----test matrix9999 222 :bitmapClip" + ":" + bitmapClip.width + ", " + bitmapClip.height+",scaleIn:$scaleIn")
      // 创建输出流
      FileOutputStream(filePath).use { stream ->
        // Written as JPEG at quality 90.
        return bitmapClip.compress(Bitmap.CompressFormat.JPEG, 90, stream)
      }
    } catch (e: IOException) {
      e.printStackTrace()
    }
    return false
  }

//解析控件属性
  private fun parseAttributeSet(attributeSet: AttributeSet) {

  }
}
