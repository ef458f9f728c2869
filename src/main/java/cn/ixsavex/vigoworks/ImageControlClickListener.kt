/*
 * Shows the manual control popup: laser on/off, set the current position as home, and go to home.
 * Each item sends its command through the activity's service.
 */
package cn.ixsavex.vigoworks

import android.view.View
import android.widget.PopupMenu

internal class ImageControlClickListener(val activity: ImageActivity) : View.OnClickListener {

    override fun onClick(v: View?) {
        val popMenu = PopupMenu(activity, activity.buttonImageControl)
        popMenu.menuInflater.inflate(R.menu.popup_menu, popMenu.menu)
        popMenu.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.action_laser -> {
                    // The item title shows the current laser state. Turning on sends the low laser
                    // value and flips the title and the shared flag.
                    if (item.title == activity.getString(R.string.button_laser_on)) {
                        activity.imageService.imageServiceDataSend("(W${activity.imageControlLowLaserVal})\n")
                        item.title = activity.getString(R.string.button_laser_off)
                        activity.imageControlLaserOn = true
                    } else if (item.title == activity.getString(R.string.button_laser_off)) {
                        // M5 is the G-code command that turns the spindle or laser off.
                        activity.imageService.imageServiceDataSend("M5\n")
                        item.title = activity.getString(R.string.button_laser_on)
                        activity.imageControlLaserOn = false
                    }
                }
                R.id.action_set_home -> {
                    // In G-code, G92 X0 Y0 declares the current position as the origin.
                    activity.imageService.imageServiceDataSend("G92X0Y0\n")
                }
                R.id.action_go_home -> {
                    // Absolute mode (G90) followed by a rapid move (G0) to the origin.
                    activity.imageService.imageServiceDataSend("G90G0X0Y0\n")
                }
            }
            true
        }

        // Before showing, the laser item at menu index 1 is retitled from imageControlLaserOn. The
        // menu layout must keep that item at index 1.
        if (activity.imageControlLaserOn) {
            val laserMenuItem = popMenu.menu.getItem(1)
            laserMenuItem.title = activity.getString(R.string.button_laser_off)
        } else {
            val laserMenuItem = popMenu.menu.getItem(1)
            laserMenuItem.title = activity.getString(R.string.button_laser_on)
        }

        popMenu.show()
    }

}
