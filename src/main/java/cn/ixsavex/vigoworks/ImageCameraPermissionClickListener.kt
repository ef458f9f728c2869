/*
 * Stateless singleton for dialog buttons; whichever button is pressed, no code runs.
 */
package cn.ixsavex.vigoworks

import android.content.DialogInterface

internal object ImageCameraPermissionClickListener : DialogInterface.OnClickListener {

    /**
     * Does nothing for any button.
     */
    override fun onClick(dialog: DialogInterface?, which: Int) {

    }

}
