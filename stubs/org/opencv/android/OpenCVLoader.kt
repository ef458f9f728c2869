// Stand-in for OpenCV's Android loader, whose library is built for Android's natives: it hands on
// to the served org.openpnp:opencv, which loads the JVM natives of this machine.
package org.opencv.android

import nu.pattern.OpenCV

object OpenCVLoader {
    @JvmStatic
    fun initDebug(): Boolean = runCatching { OpenCV.loadLocally() }.isSuccess
}
