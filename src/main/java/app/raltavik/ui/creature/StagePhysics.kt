/*
 * Turns raw accelerometer samples into stage events and keeps the creature's vertical body state.
 * Each sample passes through onAccel: a slow low-pass estimate of gravity gives the lean and the
 * upside-down/righted detection, and whatever exceeds gravity in the raw magnitude is a jolt that
 * fires peaks and, when strong ones cluster, a shake. The listener is registered only between
 * attach() and detach(). grab, holdAt, release and step are driven by the view's touches and frame
 * loop; a fall only advances when step() is called, and a drop is reported only after a grab has
 * been released.
 */
package app.raltavik.ui.creature

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.SystemClock
import kotlin.math.abs
import kotlin.math.sqrt

/**
 * The phone's motion as the stage feels it. The accelerometer gives jolts (peaks, the dance beats),
 * hard shakes and turning the phone over and back; the stage's own touches give grab and drop. The
 * creature's lift and lean are kept here so [StageView] can draw them.
 */
class StagePhysics(context: Context) : SensorEventListener {

    private val sensors = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
    private var attached = false

    private var onPeak: ((Long) -> Unit)? = null
    var onShake: (() -> Unit)? = null
    var onUpsideDown: (() -> Unit)? = null
    var onRighted: (() -> Unit)? = null
    var onGrab: (() -> Unit)? = null
    var onDrop: ((hard: Boolean) -> Unit)? = null

    /** A jolt of the phone; t is SystemClock.uptimeMillis(), the clock of DanceSession. */
    fun setOnPeak(cb: ((t: Long) -> Unit)?) { onPeak = cb }

    // Gravity, low-passed from the raw samples.
    private var gx = 0f; private var gy = SensorManager.GRAVITY_EARTH; private var gz = 0f
    /**
     * Starts one gap in the past, so t - lastPeakAt is at least 180 for any t ≥ 0 and the very
     * first jolt can fire.
     */
    private var lastPeakAt = -PEAK_GAP_MS
    private val strongPeaks = ArrayDeque<Long>()
    /**
     * Set one cooldown back for the same reason, so the first shake is not held off.
     */
    private var lastShakeAt = -SHAKE_COOLDOWN_MS
    private var upsideDown = false
    /**
     * 0 means no flip is pending; a flip seen at uptime exactly 0 would be read as unset.
     */
    private var flipSince = 0L

    /** Sideways lean of the phone, -1..1 (gravity x over g), for the creature's sway. */
    var lean = 0f
        private set

    // ---- body: lift above the ground, in px -----------------------------

    /** Height of the creature above its resting place, px; 0 on the ground. */
    var lift = 0f
        private set
    var held = false
        private set
    private var vy = 0f
    /**
     * The lift at release, compared with hardPx in step() to decide whether the landing is hard.
     */
    private var fallFrom = 0f

    fun attach() {
        if (attached) return
        val acc = sensors?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) ?: return
        // attached stays false when registration fails, so a later attach() tries again.
        attached = sensors.registerListener(this, acc, SensorManager.SENSOR_DELAY_GAME)
    }

    fun detach() {
        if (!attached) return
        sensors?.unregisterListener(this)
        attached = false
    }

    override fun onSensorChanged(event: SensorEvent) {
        onAccel(event.values[0], event.values[1], event.values[2], SystemClock.uptimeMillis())
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit

    /** One accelerometer sample (m/s², device axes) at uptime [t]. */
    internal fun onAccel(x: Float, y: Float, z: Float, t: Long) {
        // Each sample moves the estimate 10% of the way toward the raw reading, so a held tilt
        // takes some tens of samples to show up.
        gx += (x - gx) * 0.1f; gy += (y - gy) * 0.1f; gz += (z - gz) * 0.1f
        lean = (gx / SensorManager.GRAVITY_EARTH).coerceIn(-1f, 1f)
        // What is left over gravity is the jolt of the hand.
        val jolt = abs(sqrt(x * x + y * y + z * z) - SensorManager.GRAVITY_EARTH)
        // A jolt within 180 ms of the last peak is ignored completely, including the shake check.
        if (jolt >= PEAK && t - lastPeakAt >= PEAK_GAP_MS) {
            lastPeakAt = t
            onPeak?.invoke(t)
            // A shake is a few strong jolts close together.
            if (jolt >= SHAKE) {
                strongPeaks.addLast(t)
                // The sample just added is never removed here, so first() always has an element.
                while (t - strongPeaks.first() > SHAKE_WINDOW_MS) strongPeaks.removeFirst()
                // Example: strong peaks at 0, 400 and 800 ms give size 3, so a shake fires.
                // Clearing the list means the next shake needs three fresh peaks and 2.5 s must
                // have passed.
                if (strongPeaks.size >= SHAKE_PEAKS && t - lastShakeAt >= SHAKE_COOLDOWN_MS) {
                    lastShakeAt = t
                    strongPeaks.clear()
                    onShake?.invoke()
                }
            }
        }
        // Turned over: gravity points up the screen for a while; righted once it points down again.
        val flipped = if (upsideDown) gy > RIGHTED_Y else gy < UPSIDE_DOWN_Y
        if (flipped) {
            if (flipSince == 0L) flipSince = t
            // The condition must hold without a break for 500 ms; any sample outside it resets
            // flipSince in the else branch.
            if (t - flipSince >= FLIP_HOLD_MS) {
                flipSince = 0L
                upsideDown = !upsideDown
                if (upsideDown) onUpsideDown?.invoke() else onRighted?.invoke()
            }
        } else flipSince = 0L
    }

    /** The finger picked the creature up. */
    internal fun grab() {
        if (held) return
        // Zeroing vy stops a fall in progress where it is.
        held = true; vy = 0f
        onGrab?.invoke()
    }

    /** While held, the finger sets the height (px, never below the ground). */
    internal fun holdAt(liftPx: Float) {
        // Has no effect unless grab() came first.
        if (held) lift = liftPx.coerceAtLeast(0f)
    }

    /** Let go: the creature falls from where it is. */
    internal fun release() {
        if (!held) return
        held = false; vy = 0f; fallFrom = lift
        // Let go on the ground, the drop is reported at once as soft. From any height, step()
        // reports it when the fall lands.
        if (lift <= 0f) onDrop?.invoke(false)
    }

    /** Advances the fall by [dt] seconds; [hardPx] is the height a drop counts as hard from. */
    internal fun step(dt: Float, hardPx: Float) {
        if (held || lift <= 0f) return
        // Acceleration scales with hardPx, so the fall time does not depend on screen size: from
        // rest, falling hardPx takes sqrt(2/9) ≈ 0.47 s.
        vy += FALL_G * hardPx * dt
        lift -= vy * dt
        if (lift <= 0f) {
            lift = 0f; vy = 0f
            // Hard when released at or above hardPx; e.g. hardPx 150 and a release at 160 reports
            // true.
            onDrop?.invoke(fallFrom >= hardPx)
        }
    }

    private companion object {
        const val PEAK = 3.2f              // m/s² over gravity: a bob of the phone
        const val PEAK_GAP_MS = 180L
        const val SHAKE = 12f              // m/s² over gravity: a real shake
        const val SHAKE_PEAKS = 3
        const val SHAKE_WINDOW_MS = 1000L
        const val SHAKE_COOLDOWN_MS = 2500L
        const val UPSIDE_DOWN_Y = -6f
        const val RIGHTED_Y = 5f
        const val FLIP_HOLD_MS = 500L
        const val FALL_G = 9f              // fall acceleration in "hard heights" per s²
    }
}
