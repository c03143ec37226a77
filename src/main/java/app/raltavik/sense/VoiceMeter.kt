package app.raltavik.sense

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import kotlin.math.log10
import kotlin.math.sqrt

/**
 * Reads the mic in real time and reports the speaking level 0..1 while the user
 * talks. Runs its own AudioRecord and posts the level to the main thread.
 */
class VoiceMeter(private val onLevel: (Float) -> Unit) {

    private var rec: AudioRecord? = null
    @Volatile private var running = false
    private var thread: Thread? = null
    private val main = Handler(Looper.getMainLooper())

    /**
     * Repeated calls while running are no-ops and report success.
     */
    fun start(): Boolean {
        if (running) return true
        val buf = AudioRecord.getMinBufferSize(SR, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        // A non-positive size is an error code for unsupported parameters, so no recorder is
        // built.
        if (buf <= 0) return false
        val r = try {
            // Twice the minimum buffer leaves slack so reads keep up with the mic.
            AudioRecord(MediaRecorder.AudioSource.MIC, SR, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, buf * 2)
        } catch (_: Exception) { return false }
        if (r.state != AudioRecord.STATE_INITIALIZED) { r.release(); return false }
        try {
            r.startRecording()
        } catch (_: Exception) {
            // Mic unavailable — non-fatal, no level is reported.
            r.release(); return false
        }
        // Running is set only after recording has started, so a failed start leaves the meter
        // stopped.
        rec = r; running = true
        thread = Thread({ loop(r, buf) }, "raltavik-voice").also { it.start() }
        return true
    }

    fun stop() {
        running = false
        // Waits at most 200 ms for the loop to notice the flag and leave its read.
        thread?.join(200)
        thread = null
        rec?.let { runCatching { it.stop() }; it.release() }
        rec = null
    }

    private fun loop(r: AudioRecord, bufBytes: Int) {
        // The buffer size is in bytes; 16-bit PCM holds two bytes per sample.
        val buf = ShortArray(bufBytes / 2)
        var smooth = 0f
        var floor = -55.0 // adaptive ambient floor (dBFS), rises only slowly
        var lastPost = 0L
        while (running) {
            val n = try { r.read(buf, 0, buf.size) } catch (_: Exception) { -1 }
            if (n > 0) {
                var sum = 0.0
                for (i in 0 until n) sum += buf[i].toDouble() * buf[i]
                val rms = sqrt(sum / n) / 32768.0              // 0..1 linear
                // Noise-floor tracking: the floor creeps up slowly and drops at once,
                // so steady background settles below the gate.
                val db = 20.0 * log10(rms.coerceAtLeast(1e-5))
                // The floor rises n/SR dB per read, which is 1 dB per second of audio, and never
                // above -30 dBFS.
                floor = minOf(db, floor + n / SR.toDouble()).coerceAtMost(-30.0)
                // Levels within 6 dB of the floor read 0, and 36 dB above it read 1. With floor
                // -55 and db -34, (21 - 6) / 30 = 0.5.
                val v = ((db - floor - 6.0) / 30.0).coerceIn(0.0, 1.0).toFloat()
                // Fast attack (60% new) and slow release (20% new), so the level jumps up on
                // speech and decays gently.
                smooth = if (v > smooth) smooth * 0.4f + v * 0.6f else smooth * 0.8f + v * 0.2f
                val now = System.currentTimeMillis()
                // Throttled to about 30 posts per second.
                if (now - lastPost >= 33) {
                    lastPost = now
                    val level = smooth
                    // Checked again on the main thread so no level arrives after stop().
                    main.post { if (running) onLevel(level) }
                }
            }
        }
    }

    private companion object { const val SR = 16000 }
}
