package app.raltavik.sense

/**
 * One thing the user did to the device, as detected by a sensor.
 */
data class SensorSignal(
    /** The interaction's wire name. */
    val wire: String,
    /** Sensor registry id that produced the signal. */
    val sensor: String,
    /** 0..1 — how decisive the detector was. */
    val confidence: Double,
    /** Steps in this event; 0 for non-count sensors. */
    val steps: Int = 0,
)
