package app.raltavik.sense

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.hardware.camera2.CameraManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import app.raltavik.BuildConfig
import app.raltavik.data.Prefs
import app.raltavik.domain.InteractionCatalog
import app.raltavik.domain.InteractionDef
import kotlin.collections.ArrayDeque
import kotlin.math.sqrt
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Turns device sensors into interaction signals.
 *
 * This class owns the plumbing: which sensor maps to which interaction id, gating on that id
 * appearing in the interaction catalog, attaching only the sensors the user enabled, and
 * throttling/cooldown so the always-watching motion channel doesn't flood [onSignal].
 *
 * Lifecycle: [attach] when sampling should start, [detach] when it should stop.
 *
 * Sensors are framework-class-only. Mic hears blow/hum/clap; the accelerometer feels a rock;
 * the step counter feels walking; the light sensor reports lux; the proximity sensor feels a
 * cover; the camera torch (via CameraManager) sees light.
 */
class SensorInteractionEngine(
    private val appContext: Context,
    private val prefs: Prefs,
) {
    private val main = Handler(Looper.getMainLooper())
    /**
     * This is null when the service is absent, and every use checks for that.
     */
    private val sensorManager = appContext.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
    private val cameraManager = appContext.getSystemService(Context.CAMERA_SERVICE) as? CameraManager

    /** Called on the main thread with each merged signal. */
    var onSignal: ((SensorSignal) -> Unit)? = null

    /** Debounce-merge window: holds the highest-confidence signal until it is emitted. */
    private var pendingSignal: SensorSignal? = null

    /** Latest ambient light in lux (any thread); -1 until the first reading. */
    val lux = MutableStateFlow(-1f)

    /** True while something is held against the proximity sensor (any thread). */
    private val _covered = MutableStateFlow(false)
    val covered: StateFlow<Boolean> = _covered.asStateFlow()

    private var attached = false
    private var micThread: MicThread? = null

    // ── accelerometer ring (rock) ─────────────────────────────────────────────────────────
    private val rockBuffer = ArrayDeque<Float>()          // |a| samples, ~3 s window
    private var lastRockEmit = 0L

    // ── step counter (walk) ───────────────────────────────────────────────────────────────
    private var stepBaselineThisSession = -1L
    private var lastStepValue = -1L
    private var stepsSinceEmit = 0L                       // accumulated until STEP_BATCH is reached

    // ── torch (shine) ─────────────────────────────────────────────────────────────────────
    private var torchWasOn = false
    private var torchCallback: CameraManager.TorchCallback? = null

    private fun catalogSensors(): Map<String, InteractionDef> {
        return InteractionCatalog.sensorRows(BuildConfig.VERSION_CODE)
            .mapNotNull { d -> d.sensor?.let { it to d } }
            .toMap()
    }

    /**
     * Null means no runtime permission is required.
     */
    private fun hasPermission(perm: String?): Boolean =
        perm == null || ContextCompat.checkSelfPermission(appContext, perm) == PackageManager.PERMISSION_GRANTED

    /** Start sampling the sensors the user enabled. */
    fun attach() {
        // Repeated attach calls are ignored until detach.
        if (attached) return
        attached = true

        val sensors = catalogSensors()

        val micEff = prefs.micSenseEnabled && hasPermission(Manifest.permission.RECORD_AUDIO)
        // The mic thread starts if any mic_ interaction is catalogued.
        if (micEff && sensors.keys.any { it.startsWith("mic_") }) {
            micThread = MicThread().also { it.start() }
        }

        if (prefs.motionSenseEnabled && sensorManager != null) {
            if (sensors.containsKey("accel_rock")) register(Sensor.TYPE_ACCELEROMETER, SensorManager.SENSOR_DELAY_GAME)
            // Light and proximity need no catalog entry. They feed lux and covered rather than
            // signals.
            register(Sensor.TYPE_LIGHT, SensorManager.SENSOR_DELAY_NORMAL)
            register(Sensor.TYPE_PROXIMITY, SensorManager.SENSOR_DELAY_NORMAL)
        }
        if (prefs.pedometerEnabled && sensors.containsKey("pedometer") && hasPermission(activityRecognitionPerm()) && sensorManager != null) {
            register(Sensor.TYPE_STEP_COUNTER, SensorManager.SENSOR_DELAY_NORMAL)
        }
        if (prefs.torchSenseEnabled && sensors.containsKey("torch")) registerTorch()
    }

    /** Stop everything. */
    fun detach() {
        attached = false
        // Cancels any queued submit and the delayed merge emit, so no signal reaches onSignal
        // after detach.
        main.removeCallbacksAndMessages(null)
        micThread?.stopMic(); micThread = null
        sensorManager?.unregisterListener(sensorListener)
        try { torchCallback?.let { cameraManager?.unregisterTorchCallback(it) } } catch (_: Throwable) { /* unsupported */ }
        torchCallback = null
        rockBuffer.clear()
        // Steps taken while detached are not counted: the next reading sets a new baseline.
        stepBaselineThisSession = -1L
        pendingSignal = null
    }

    /**
     * This may be called from the mic thread, sensor callbacks or the torch callback. Posting to
     * main means pendingSignal is only ever read or written on the main thread.
     */
    private fun submit(sig: SensorSignal) {
        // Debounce-merge: hold signals for 350 ms then emit only the highest-confidence one.
        main.post {
            // Drops signals that reach the queue after detach, such as one the mic thread
            // submitted while stopping.
            if (!attached) return@post
            val cur = pendingSignal
            if (cur == null) {
                // The first signal opens a 350 ms window. Later signals replace it only with
                // strictly higher confidence, so on a tie the earlier one wins.
                pendingSignal = sig
                main.postDelayed({
                    pendingSignal?.let { onSignal?.invoke(it) }
                    pendingSignal = null
                }, CONFLICT_WINDOW_MS)
            } else {
                if (sig.confidence > cur.confidence) pendingSignal = sig
            }
        }
    }

    // ── sensors ──────────────────────────────────────────────────────────────────────────
    private fun register(type: Int, delay: Int) {
        val sm = sensorManager ?: return
        val s = sm.getDefaultSensor(type) ?: return
        sm.registerListener(sensorListener, s, delay)
    }

    private val sensorListener = object : SensorEventListener {
        override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}
        override fun onSensorChanged(e: SensorEvent) {
            when (e.sensor.type) {
                Sensor.TYPE_LIGHT -> lux.value = e.values[0]
                Sensor.TYPE_PROXIMITY -> {
                    // "Covered" only at zero distance; mid-range readings don't count.
                    val max = e.sensor.maximumRange.coerceAtLeast(1f)
                    // A reading counts as covered only when it is exactly zero. The range is
                    // raised to at least 1 so that a sensor reporting a maximum range of 0 can
                    // still read as covered.
                    _covered.value = (e.values[0] < max) && e.values[0] == 0f
                }
                Sensor.TYPE_ACCELEROMETER -> onAccel(e.values[0], e.values[1], e.values[2])
                Sensor.TYPE_STEP_COUNTER -> onStepCounter(e.values[0].toLong())
            }
        }
    }

    private fun onAccel(x: Float, y: Float, z: Float) {
        // This is the magnitude of the raw accelerometer vector, so gravity is included.
        val mag = sqrt(x * x + y * y + z * z)
        rockBuffer.addLast(mag)
        while (rockBuffer.size > ROCK_WINDOW) rockBuffer.removeFirst()
        // Detection waits until the window is full: 150 samples, which is 3 s at the 50 Hz rate
        // handed to the detector.
        if (rockBuffer.size < ROCK_WINDOW) return
        val now = System.currentTimeMillis()
        if (now - lastRockEmit < ROCK_COOLDOWN_MS) return
        val r = SensorDetectors.detectRock(rockBuffer.toFloatArray(), ROCK_RATE_HZ)
        if (r.isRock) {
            lastRockEmit = now
            // Clearing the buffer means the next rock also needs a fresh full window, not just the
            // 8 s cooldown.
            rockBuffer.clear()
            // Amplitude is scaled and clamped to 0.5..0.95. For example, 6 gives 0.75, 2 gives 0.5
            // and 10 gives 0.95.
            submit(SensorSignal("rock", "accel_rock", (r.amplitude / 8.0).coerceIn(0.5, 0.95)))
        }
    }

    private fun onStepCounter(cumulative: Long) {
        // The step counter is cumulative, so the first reading only sets the baseline and emits
        // nothing.
        if (stepBaselineThisSession < 0L) {
            stepBaselineThisSession = cumulative
            lastStepValue = cumulative
            return
        }
        // If the counter goes backwards, the delta is clamped to 0 so the accumulated steps never
        // shrink.
        val delta = (cumulative - lastStepValue).coerceAtLeast(0L)
        lastStepValue = cumulative
        stepsSinceEmit += delta
        if (stepsSinceEmit >= STEP_BATCH) {
            // A single jump can overshoot the batch. For example, 7 accumulated steps plus a delta
            // of 5 emits 12.
            val batch = stepsSinceEmit.toInt()
            stepsSinceEmit = 0L
            submit(SensorSignal("walk", "pedometer", 0.9, steps = batch))
        }
    }

    /**
     * Below Q, step counting needs no runtime permission, so null is returned.
     */
    private fun activityRecognitionPerm(): String? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) Manifest.permission.ACTIVITY_RECOGNITION
        else null

    // ── torch (CameraManager.TorchCallback — no CAMERA permission needed) ─────────────────
    private fun registerTorch() {
        val cm = cameraManager ?: return
        val callback = object : CameraManager.TorchCallback() {
            override fun onTorchModeChanged(cameraId: String, enabled: Boolean) {
                // Fires only when the torch turns on after being off. Repeated "on" callbacks do
                // not re-emit.
                if (enabled && !torchWasOn) submit(SensorSignal("shine", "torch", 0.85))
                torchWasOn = enabled
            }
        }
        // Callbacks run on main, which keeps torchWasOn single-threaded.
        try { cm.registerTorchCallback(callback, main) } catch (_: Throwable) { /* unsupported */ }
        torchCallback = callback
    }

    // ── mic: blow / hum / clap ───────────────────────────────────────────────────────────
    private inner class MicThread : Thread("raltavik-mic-sense") {
        @Volatile private var running = true
        private var record: AudioRecord? = null
        fun stopMic() { running = false; interrupt() }

        override fun run() {
            val minBuf = AudioRecord.getMinBufferSize(
                MIC_SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
            ).coerceAtLeast(MIC_FRAME * 2)
            val rec = try {
                AudioRecord(
                    MediaRecorder.AudioSource.MIC,
                    MIC_SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    minBuf,
                )
            } catch (_: Throwable) { return }
            // A constructor that fails without throwing leaves the record uninitialized. It is
            // released here, and the thread then ends without sampling.
            if (rec.state != AudioRecord.STATE_INITIALIZED) { rec.release(); return }
            record = rec

            val frame = ShortArray(MIC_FRAME)
            var lastClap = 0L; var lastBlow = 0L; var lastHum = 0L
            var blowRun = 0; var humRun = 0

            try {
                rec.startRecording()
                while (running && !isInterrupted) {
                    val n = rec.read(frame, 0, frame.size)
                    // Zero or negative results, which include error codes, skip classification for
                    // this read.
                    if (n <= 0) continue
                    // A partial read is trimmed so the classifier sees only real samples.
                    val buf = if (n == frame.size) frame else frame.copyOf(n)
                    val reading = SensorDetectors.classifyAudio(buf, MIC_SAMPLE_RATE)
                    val now = System.currentTimeMillis()
                    when (reading.cls) {
                        SensorDetectors.AudioClass.CLAP -> {
                            // Blow and hum need consecutive matching frames, and any other class
                            // resets both runs. A clap needs only one frame. Each frame is 2048 /
                            // 16000 = 128 ms.
                            blowRun = 0; humRun = 0
                            if (now - lastClap > CLAP_COOLDOWN_MS) {
                                lastClap = now
                                submit(SensorSignal("clap", "mic_clap", reading.confidence))
                            }
                        }
                        SensorDetectors.AudioClass.BLOW -> {
                            blowRun++; humRun = 0
                            if (blowRun >= BLOW_FRAMES && now - lastBlow > BLOW_COOLDOWN_MS) {
                                lastBlow = now; blowRun = 0
                                submit(SensorSignal("blow", "mic_blow", reading.confidence))
                            }
                        }
                        SensorDetectors.AudioClass.HUM -> {
                            humRun++; blowRun = 0
                            if (humRun >= HUM_FRAMES && now - lastHum > HUM_COOLDOWN_MS) {
                                lastHum = now; humRun = 0
                                submit(SensorSignal("hum", "mic_hum", reading.confidence))
                            }
                        }
                        else -> { blowRun = 0; humRun = 0 }
                    }
                }
            } catch (_: Throwable) { /* ignore */ }
            // stop() can throw if recording never started, so the record is still released after
            // it.
            try { rec.stop() } catch (_: Throwable) {}
            rec.release()
            record = null
        }
    }

    companion object {
        // Mic: consecutive-frame gates and cooldowns
        private const val MIC_SAMPLE_RATE = 16000
        private const val MIC_FRAME = 2048
        private const val CLAP_COOLDOWN_MS = 1_200L
        private const val BLOW_FRAMES = 3            // ~384 ms of sustained gate
        private const val BLOW_COOLDOWN_MS = 6_000L
        private const val HUM_FRAMES = 6             // ~768 ms
        private const val HUM_COOLDOWN_MS = 8_000L

        // Accelerometer: 50 Hz, 3 s window, cooldown between rocks
        private const val ROCK_RATE_HZ = 50.0
        private const val ROCK_WINDOW = 150          // 3 s
        private const val ROCK_COOLDOWN_MS = 8_000L

        // Step counter
        private const val STEP_BATCH = 10L

        // Merge window: signals within this gap fire only the highest-confidence one
        private const val CONFLICT_WINDOW_MS = 350L
    }
}
