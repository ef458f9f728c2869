/*
 * The scheme is checked before the content resolver is touched, so a file uri never costs a query.
 */
package cn.ixsavex.vigoworks

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.MediaStore

/**
 * Turns the uri that the album pick returns into a file path: a file uri gives its path, a media
 * content uri the path in its data column. Null when neither holds one.
 */
object GetPhotoFromAlbum {

    fun getRealPathFromUri(context: Context, uri: Uri): String? {
        if (ContentResolver.SCHEME_FILE == uri.scheme) {
            return uri.path
        }
        // A null or empty cursor falls through to null, and a missing data column throws. The use
        // block closes the cursor even on the early return.
        context.contentResolver.query(uri, arrayOf(MediaStore.Images.Media.DATA), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA))
            }
        }
        return null
    }
}
