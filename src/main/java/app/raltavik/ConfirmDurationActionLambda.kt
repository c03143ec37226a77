/*
 * Works as a no-argument function that starts a duration action for the interaction type it was
 * given.
 */
package app.raltavik

import app.raltavik.domain.InteractionType

internal class ConfirmDurationActionLambda(
    private val activity: MainActivity,
    private val type: InteractionType
) : () -> Unit {
    override fun invoke(): Unit = activity.startDurationAction(type)
}
