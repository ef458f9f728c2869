package cn.ixsavex.vigoworks

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

/**
 * Keeps X at Y times the picture's ratio. A ratio of 0 or below leaves X alone.
 */
internal class ImageSizeTextWatcher(private val imageRatio: Double, private val editTextSizeX: EditText, private val editTextSizeY: EditText) :
    TextWatcher {

    override fun afterTextChanged(s: Editable) {
        if (s.isNotEmpty()) {
            if (imageRatio > 0) {
                // Reads Y, not s. With Y "10" and ratio 1.5, X is set to 15 in
                // dataValueDecimalFormat. A Y that is not yet a number, such as ".", leaves X alone.
                editTextSizeX.setText(
                    Definition.dataValueDecimalFormat.format(
                        (editTextSizeY.text.toString().toDoubleOrNull() ?: return) * imageRatio
                    )
                )
            }
        }
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }
}
