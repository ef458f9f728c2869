/*
 * Background poller that waits for PaintView's code preview bitmap. When it appears, it is shown
 * on the UI thread, progress clears and the buttons move to CODE_READY.
 */
package cn.ixsavex.vigoworks

internal class ImageCodePreviewThread(val activity: ImageActivity) : Thread() {

    override fun run() {
        var n = 0

        do {
            sleep(200)
            val imagePreview = activity.paintView.paintViewGetPreview()
            if (imagePreview != null) {
                activity.runOnUiThread {
                    activity.imageViewPicShow?.setImageBitmap(imagePreview)
                    activity.imageProgressBarModeSet("", false)
                    activity.imageButtonStateSet(Definition.BUTTON_STATE_CODE_READY)
                }
                break
            } else {
                n += 1
            }
        } while (n <= 500)
    }

}
