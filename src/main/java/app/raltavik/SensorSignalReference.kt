/*
 * Function object that forwards every sensor signal it receives to the activity's onSensorSignal,
 * unchanged.
 */
package app.raltavik

import app.raltavik.sense.SensorSignal

internal class SensorSignalReference(
    private val receiver: MainActivity
) : (SensorSignal) -> Unit {
    override fun invoke(signal: SensorSignal): Unit = receiver.onSensorSignal(signal)
}
