/*
 * Reads the id from a file in filesDir, first writing a fresh random UUID there if the file is
 * absent.
 */
package cn.ixsavex.vigoworks

import android.content.Context
import java.io.File
import java.util.UUID

/**
 * A random id made on the first start of this installation and kept in the app's files, so every
 * later start reads the same one.
 */
object InstallationId {
    private const val INSTALLATION = "INSTALLATION"

    /**
     * Synchronized so that two first calls cannot write different ids.
     */
    @Synchronized
    fun id(context: Context): String {
        val installation = File(context.filesDir, INSTALLATION)
        if (!installation.exists()) {
            installation.writeText(UUID.randomUUID().toString())
        }
        return installation.readText()
    }
}
