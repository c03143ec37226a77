package app.raltavik

import app.raltavik.domain.InteractionType

/** Пустой обработчик — заглушка под сигнатуру. */
internal object ActionDockNoOp : (InteractionType) -> Unit {
    /**
     * Ignores every interaction type, so anything routed here has no effect.
     */
    override fun invoke(type: InteractionType) {
    }
}
