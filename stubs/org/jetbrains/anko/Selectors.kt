// Stand-in for Anko's selector (Anko is not served by any registry): a list dialog whose item
// clicks go to onClick with the chosen index.
package org.jetbrains.anko

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface

/**
 * Unlike Anko's, title has no null default here.
 */
fun Context.selector(
    title: CharSequence?,
    items: List<CharSequence>,
    onClick: (DialogInterface, Int) -> Unit
) {
    AlertDialog.Builder(this)
        .setTitle(title)
        .setItems(items.toTypedArray()) { dialog, which -> onClick(dialog, which) }
        .show()
}
