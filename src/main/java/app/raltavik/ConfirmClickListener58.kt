package app.raltavik

import android.view.View
import android.widget.EditText
import android.widget.RadioButton

import androidx.appcompat.app.AlertDialog

/**
 * Keeps the text field, three radio buttons and dialog together for the confirm click.
 */
class ConfirmClickListener58(
    private val text: EditText,
    private val firstButton: RadioButton,
    private val secondButton: RadioButton,
    private val thirdButton: RadioButton,
    private val activity: MainActivity,
    private val dialog: AlertDialog
) : View.OnClickListener {
    /**
     * Every click forwards the same captured views plus the clicked view.
     */
    override fun onClick(view: View) {
        MainActivity.onConfirmDialogClick(
            text,
            firstButton,
            secondButton,
            thirdButton,
            activity,
            dialog,
            view,
        )
    }
}
