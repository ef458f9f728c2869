/*
 * Holds mutable text with an Int size and four PointF fields.
 */
package cn.ixsavex.vigoworks

import android.graphics.PointF

class TextInImageItem(
    var text: String,
    var size:Int,
    var pos:PointF,
    var offset:PointF,
    var borderMin:PointF,
    var borderMax:PointF
) {
}
