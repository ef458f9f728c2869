// Stand-in for Anko's RadioGroup.onCheckedChange (Anko is not served by any registry): the handler
// gets the group and the checked id on every change.
package org.jetbrains.anko.sdk27.coroutines

import android.widget.RadioGroup

/**
 * Calls handler directly, not in a coroutine as Anko does.
 */
fun RadioGroup.onCheckedChange(handler: (group: RadioGroup?, checkedId: Int) -> Unit) {
    setOnCheckedChangeListener { group, checkedId -> handler(group, checkedId) }
}
