/*
 * Forwards each non-null closing reply from the repository to showClosingReply and ignores null
 * emissions.
 */
package app.raltavik

internal class DialogClosingObserver(private val activity: MainActivity) {
    suspend fun observe() {
        activity.repo.dialogClosing.collect { cr ->
            if (cr != null) activity.showClosingReply(cr)
        }
    }
}
