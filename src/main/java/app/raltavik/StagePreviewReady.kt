/*
 * Sets the ready flag and calls maybeSwapStagePreview. StagePreviewLaidOut shares these flags, so
 * whichever callback runs second sees both set.
 */
package app.raltavik

import android.widget.ImageView
import kotlin.jvm.internal.Ref

internal class StagePreviewReady(
    private val ready: Ref.BooleanRef,
    private val laidOut: Ref.BooleanRef,
    private val img: ImageView,
    private val remove: Runnable,
) : () -> Unit {
    override fun invoke() {
        ready.element = true
        maybeSwapStagePreview(ready, laidOut, img, remove)
    }
}
