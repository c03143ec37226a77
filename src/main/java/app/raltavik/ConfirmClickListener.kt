/*
 * Holds the pomodoro launcher's topic field, its preset and style radios, and its dialog. On each
 * click it hands them all to MainActivity.onConfirmDialogClick, which reads the choices, saves
 * them to prefs, closes the dialog and starts the session.
 */
package app.raltavik

import android.view.View
import android.widget.EditText
import android.widget.RadioButton

import androidx.appcompat.app.AlertDialog

/**
 * Keeps the topic field, three radio buttons and dialog together for the pomodoro start click.
 */
class ConfirmClickListener(
    private val topicInput: EditText,
    private val sprintRadio: RadioButton,
    private val deepRadio: RadioButton,
    private val meditatingRadio: RadioButton,
    private val activity: MainActivity,
    private val dialog: AlertDialog
) : View.OnClickListener {
    /**
     * Every click forwards the same captured views plus the clicked view.
     */
    override fun onClick(view: View) {
        MainActivity.onConfirmDialogClick(
            topicInput,
            sprintRadio,
            deepRadio,
            meditatingRadio,
            activity,
            dialog,
            view,
        )
    }
}
