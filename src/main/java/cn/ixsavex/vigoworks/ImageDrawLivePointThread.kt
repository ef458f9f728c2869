/*
 * Polls PaintView every 20 ms for the live-position bitmap and shows it on the UI thread once
 * ready. It gives up after 501 tries, about 10 s.
 */
package cn.ixsavex.vigoworks

internal class ImageDrawLivePointThread(val activity: ImageActivity) : Thread() {

    override fun run() {
        var n = 0

        do {
            sleep(20)
            val imagePreview = activity.paintView.paintViewGetLiveBitmap()
            if (imagePreview != null) {
                activity.runOnUiThread { activity.imageViewPicShow?.setImageBitmap(imagePreview) }
                break
            } else {
                n += 1
            }
        } while (n <= 500)
    }

}
