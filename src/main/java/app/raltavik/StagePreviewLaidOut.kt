/*
 * Sets the laid-out flag and calls maybeSwapStagePreview. StagePreviewReady shares both flags, so
 * whichever callback runs second finds both set.
 */
package app.raltavik

import android.widget.ImageView
import kotlin.jvm.internal.Ref

internal class StagePreviewLaidOut(
    private val laidOut: Ref.BooleanRef,
    private val ready: Ref.BooleanRef,
    private val img: ImageView,
    private val remove: Runnable,
) : () -> Unit {
    override fun invoke() {
        laidOut.element = true
        maybeSwapStagePreview(ready, laidOut, img, remove)
    }
}
