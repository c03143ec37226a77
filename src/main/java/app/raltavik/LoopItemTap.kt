package app.raltavik

import app.raltavik.domain.InteractionType
import app.raltavik.domain.LoopKind

/** Тап по виду цикла: облачко с названием и старт цикла из меню. */
internal class LoopItemTap(
    private val activity: MainActivity,
    private val emoji: String,
    private val label: Int,
    private val kind: LoopKind,
) : () -> Unit {
    override fun invoke() {
        // Handled as a PLAY tap; both steps run only inside this block.
        activity.onIncompatibleTap(InteractionType.PLAY) {
            // label is a string resource id.
            activity.showActionCloud(emoji + " " + activity.getString(label))
            activity.startLoop(kind, "menu")
        }
    }
}
