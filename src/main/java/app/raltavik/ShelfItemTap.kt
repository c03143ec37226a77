package app.raltavik

import app.raltavik.domain.InteractionType

/** Тап по объекту полки = прямое взаимодействие. */
internal class ShelfItemTap(
    private val activity: MainActivity,
    private val type: InteractionType,
) : () -> Unit {
    override fun invoke() {
        // The type is fixed at construction, so every tap sends it.
        activity.onShelfObject(type)
    }
}
