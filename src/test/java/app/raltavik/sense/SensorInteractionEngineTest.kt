/*
 * Checks that the app's sensor engine turns raw accelerometer, step-counter and microphone input
 * into the right SensorSignal, or into none. setUp enables motion and mic sensing, grants the
 * audio permission, and collects every signal the engine emits into signals. tearDown detaches the
 * engine and clears the audio source. Each helper registers a shadow sensor or audio source,
 * attaches the engine, pushes samples, then idles the main looper so the engine's verdict is
 * delivered.
 */
package app.raltavik.sense

import android.Manifest
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import app.raltavik.RaltavikApp
import java.time.Duration
import java.util.Random
import kotlin.math.PI
import kotlin.math.sin
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class SensorInteractionEngineTest {

    private val app get() = RuntimeEnvironment.getApplication() as RaltavikApp
    private val signals = mutableListOf<SensorSignal>()
    /**
     * The fixed seed makes every run feed the same noise, so results repeat.
     */
    private val rnd = Random(7)

    @Before
    fun setUp() {
        app.prefs.motionSenseEnabled = true
        app.prefs.micSenseEnabled = true
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // onSignal is replaced in every test, and tearDown detaches the engine before the next one
        // starts.
        app.sensors.onSignal = { signals += it }
    }

    @After
    fun tearDown() {
        app.sensors.detach()
        ShadowAudioRecord.clearSource()
    }

    // ── accelerometer ────────────────────────────────────────────────────────────────────

    private fun feedAccel(z: (Double) -> Double) {
        val sm = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        shadowOf(sm).addSensor(accel)
        // The sensor is added before attach so that it exists when the engine registers its
        // listeners.
        app.sensors.attach()
        // 3 s at 50 Hz, the window the engine judges.
        for (i in 0 until 150) {
            // x carries small Gaussian noise and y stays 0, so z is the curve being judged; sample
            // i sits at i/50 s.
            val v = floatArrayOf(0.05f * rnd.nextGaussian().toFloat(), 0f, z(i / 50.0).toFloat())
            shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accel).setValues(v).build())
        }
        // 400 ms of looper time lets the engine's pending work run and post its signal.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
    }

    @Test
    fun rockingThePhoneSignalsRock() {
        // Gravity 9.81 plus a swing of 3.0 at 0.8 Hz gives about 2.4 full cycles over the 3 s
        // window.
        feedAccel { t -> 9.81 + 3.0 * sin(2 * PI * 0.8 * t) }
        assertEquals(listOf("rock"), signals.map { it.wire })
        assertEquals("accel_rock", signals[0].sensor)
    }

    @Test
    fun aStillPhoneSignalsNothing() {
        // Noise of 0.03 around gravity is a hundredth of the rocking amplitude.
        feedAccel { 9.81 + 0.03 * rnd.nextGaussian() }
        assertTrue(signals.isEmpty())
    }

    // ── step counter ─────────────────────────────────────────────────────────────────────

    @Test
    fun aWalkIsSignalledButStepsTakenWhileDetachedAreNot() {
        app.prefs.pedometerEnabled = true
        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION)
        val sm = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val counter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER)
        shadowOf(sm).addSensor(counter)
        fun count(total: Float) {
            shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(counter).setValues(floatArrayOf(total)).build())
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        }
        app.sensors.attach()
        // A rise from 100 to 112, twelve steps, yields one walk signal.
        count(100f); count(112f)
        assertEquals(listOf("walk"), signals.map { it.wire })
        app.sensors.detach()
        app.sensors.attach()
        // After re-attaching, the counter reads 500 then 503; the count staying at one means
        // neither the jump from 112 nor the three new steps produced a signal.
        count(500f); count(503f)
        assertEquals(1, signals.size)
    }

    // ── microphone ───────────────────────────────────────────────────────────────────────

    /** Plays [frames] of 2048 samples into the engine's mic, then silence; returns the signals. */
    private fun hear(vararg frames: ShortArray): List<String> {
        // All frames are joined into one stream that successive reads drain through the shared
        // pos.
        val stream = frames.flatMap { it.asList() }.toShortArray()
        var pos = 0
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(data: ShortArray, off: Int, size: Int, blocking: Boolean): Int {
                // The 2 ms wait on each read paces the stream instead of letting the reader drain
                // it at once.
                Thread.sleep(2)
                // Past the end of the stream, reads fill zeros, so the engine hears silence after
                // the frames; the full size is always reported.
                for (k in 0 until size) data[off + k] = if (pos < stream.size) stream[pos++] else 0
                return size
            }
        })
        app.sensors.attach()
        val until = System.currentTimeMillis() + 4_000
        // Polls for up to 4 s of wall time for the first signal, idling the looper so posts from
        // the reading thread are delivered.
        while (signals.isEmpty() && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
        // Long enough for the mic to hear all of it and for the merge window to close.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        return signals.map { it.wire }
    }

    /**
     * Samples are clamped to ±1 and scaled to 16-bit; for example, 0.5 becomes 16383.
     */
    private fun frame(f: (Int) -> Double) = ShortArray(2048) { (f(it).coerceIn(-1.0, 1.0) * 32767).toInt().toShort() }

    /**
     * The frame is near silent for 600 samples, then a 0.8 burst decays with a time constant of 80
     * samples.
     */
    private fun clap() = frame { i -> if (i < 600) 0.002 * rnd.nextGaussian() else 0.8 * rnd.nextGaussian() * Math.exp(-(i - 600) / 80.0) }

    @Test
    fun aClapSignalsClap() {
        assertEquals(listOf("clap"), hear(clap()))
    }

    @Test
    fun blowingSignalsBlow() {
        // Breath on the mic: loud noise with its energy low in the spectrum.
        var y = 0.0
        // y carries over between frames, so the four frames form one continuous low-passed noise.
        val blow = { frame { y = 0.95 * y + 0.08 * rnd.nextGaussian(); y } }
        assertEquals(listOf("blow"), hear(blow(), blow(), blow(), blow()))
    }

    @Test
    fun hummingSignalsHum() {
        var n = 0
        // n runs across all eight frames, keeping the tone continuous: 150 Hz with a weaker 300 Hz
        // component, at the 16000 rate written into the phase.
        val hum = { frame { n++; 0.25 * sin(2 * PI * 150 * n / 16000) + 0.08 * sin(2 * PI * 300 * n / 16000) } }
        assertEquals(listOf("hum"), hear(*Array(8) { hum() }))
    }

    @Test
    fun silenceSignalsNothing() {
        // Noise of 0.001 is about 33 in sample units and must stay under every detector.
        assertTrue(hear(*Array(8) { frame { 0.001 * rnd.nextGaussian() } }).isEmpty())
    }
}
