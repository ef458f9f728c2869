package cn.ixsavex.vigoworks

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import kotlin.jvm.internal.Ref

/**
 * Keeps X at Y times the shared ratio. DoubleRef lets the owner change the ratio later and have
 * this watcher see it. A ratio of 0 or below leaves X alone.
 */
internal class ImageSizeTextWatcher(private val imageRatio: Ref.DoubleRef, private val editTextSizeX: EditText, private val editTextSizeY: EditText) :
    TextWatcher {

    override fun afterTextChanged(p0: Editable) {
        if (p0.isNotEmpty()) {
            if (imageRatio.element > 0) {
                // Reads Y, not p0. With Y "10" and ratio 1.5, X is set to 15 in
                // dataValueDecimalFormat. A Y that is not yet a number, such as ".", leaves X alone.
                editTextSizeX.setText(
                    Definition.dataValueDecimalFormat.format(
                        (editTextSizeY.text.toString().toDoubleOrNull() ?: return) * imageRatio.element
                    )
                )
            }
        }
    }

    override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
    }

    override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
    }
}
