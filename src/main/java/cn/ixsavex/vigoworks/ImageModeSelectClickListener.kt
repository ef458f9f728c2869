/*
 * Handles the mode button. The user picks one of the five modes, the choice is stored, and if Mid
 * holds a picture that is not blank, the service converts Mid into Out. The reply ImageConvertedOk
 * is handled in ImageActivity.imageServiceMsgReceive.
 */
package cn.ixsavex.vigoworks

import android.app.AlertDialog
import android.graphics.BitmapFactory
import android.os.RemoteException
import android.view.View
import android.widget.Toast
import org.jetbrains.anko.selector

internal class ImageModeSelectClickListener(private val activity: ImageActivity, private val imageModes: List<String>) :
    View.OnClickListener {

    override fun onClick(v: View?) {
        activity.selector(
            activity.getString(R.string.image_mode_selector),
            imageModes
        ) { _, i ->
            activity.buttonMode!!.text = imageModes[i]
            // Stored one-based: the third list item gives type 3. It is stored before the blank
            // check, so a rejected blank still changes the type.
            Definition.settingsImageTypeSelected = i + 1

            Toast.makeText(
                activity,
                activity.getString(R.string.image_mode_select_show) + ": " + activity.buttonMode!!.text,
                Toast.LENGTH_SHORT
            ).show()

            // With no Mid picture, only the label and the type change.
            if (activity.filePathImageMid.exists()) {
                //check if a blank image
                if (activity.imageProcessClass.imageCheckIfBlankImage(BitmapFactory.decodeFile(activity.filePathImageMid.toString()))) {
                    with(AlertDialog.Builder(activity)) {
                        setTitle(
                            activity.getString(R.string.text_warning)
                        )
                        setMessage(
                            activity.getString(R.string.image_mode_blank_image)
                        )
                        setPositiveButton(
                            activity.getString(R.string.text_ok)
                        ) { _, _ -> }
                        show()
                    }
                    activity.buttonMode?.text = activity.getString(R.string.button_mode_select)
                    return@selector
                }

                try {
                    // The job buttons and the mode button are disabled until the conversion reply
                    // arrives.
                    activity.buttonOk!!.isEnabled = false
                    activity.buttonRange!!.isEnabled = false
                    activity.buttonUpload!!.isEnabled = false
                    activity.buttonMode!!.isEnabled = false

                    activity.imageProgressBarModeSet(activity.getString(R.string.image_text_state_preparing), true)
                    activity.imageService.imageServiceImageConvert(
                        activity.filePathImageMid.toString(),
                        activity.filePathImageOut.toString()
                    )
                } catch (ex: RemoteException) {
                    ex.printStackTrace()
                    activity.imageProgressBarModeSet("", false)
                    activity.imageButtonStateSet(Definition.BUTTON_STATE_NEW_IMAGE)
                }
            }

        }
    }

}
