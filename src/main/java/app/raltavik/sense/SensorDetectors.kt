package app.raltavik.sense

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.sqrt

/**
 * Pure signal detectors behind [SensorInteractionEngine]: a rocking motion in a window of
 * accelerometer magnitudes, and a clap, blow or hum in one mic frame.
 */
object SensorDetectors {

    data class RockReading(val isRock: Boolean, val amplitude: Double)

    enum class AudioClass { NONE, CLAP, BLOW, HUM }

    data class AudioReading(val cls: AudioClass, val confidence: Double)

    /**
     * [samples] are |a| in m/s² (gravity included) at [rateHz]. A rock is a slow periodic swing
     * (0.5..2 Hz) whose peak-to-peak [RockReading.amplitude] reaches [ROCK_MIN_AMP].
     */
    fun detectRock(samples: FloatArray, rateHz: Double): RockReading {
        val n = samples.size
        if (n < 8) return RockReading(false, 0.0)
        // Mean removal drops gravity; a 5-sample moving average drops hand jitter.
        val mean = samples.average()
        val x = DoubleArray(n) { i ->
            var s = 0.0; var c = 0
            for (j in maxOf(0, i - 2)..minOf(n - 1, i + 2)) { s += samples[j] - mean; c++ }
            s / c
        }
        val rms = sqrt(x.sumOf { it * it } / n)
        // Peak-to-peak of a sine with this RMS.
        val amplitude = 2.0 * sqrt(2.0) * rms
        val minLag = (rateHz / ROCK_MAX_HZ).toInt().coerceAtLeast(1)
        val maxLag = minOf((rateHz / ROCK_MIN_HZ).toInt(), n * 2 / 3)
        val periodicity = bestAutocorrelation(x, 0, n, minLag, maxLag)
        return RockReading(amplitude >= ROCK_MIN_AMP && periodicity >= ROCK_MIN_PERIODICITY, amplitude)
    }

    /**
     * Classifies one 16-bit PCM [frame]: CLAP is a short loud transient, HUM a voiced tone with a
     * pitch of 70..500 Hz, BLOW loud aperiodic noise whose energy sits below ~500 Hz.
     */
    fun classifyAudio(frame: ShortArray, sampleRate: Int): AudioReading {
        val n = frame.size
        if (n < BLOCK * 4) return AudioReading(AudioClass.NONE, 0.0)
        val mean = frame.sumOf { it.toDouble() } / n
        val x = DoubleArray(n) { (frame[it] - mean) / 32768.0 }
        val rms = sqrt(x.sumOf { it * it } / n)
        if (rms < SILENCE_RMS && x.maxOf { abs(it) } < CLAP_MIN_PEAK) return AudioReading(AudioClass.NONE, 0.0)

        // Transient: energy in few short blocks, well above the rest of the frame.
        val blocks = DoubleArray(n / BLOCK) { b ->
            var s = 0.0
            for (i in b * BLOCK until (b + 1) * BLOCK) s += x[i] * x[i]
            sqrt(s / BLOCK)
        }
        val peakIdx = blocks.indices.maxByOrNull { blocks[it] } ?: 0
        val peak = blocks[peakIdx]
        val loud = blocks.count { it > peak / 4 }
        val median = blocks.sorted()[blocks.size / 2]
        if (peak >= CLAP_MIN_PEAK_RMS && loud <= CLAP_MAX_BLOCKS && peakIdx < blocks.size - 1 && median < peak / 6) {
            return AudioReading(AudioClass.CLAP, (0.6 + 0.35 * (1 - median * 6 / peak)).coerceIn(0.5, 0.95))
        }

        // Voicing: normalised autocorrelation peak over the pitch range.
        val voiced = bestAutocorrelation(x, 0, n, sampleRate / HUM_MAX_HZ, sampleRate / HUM_MIN_HZ)
        if (voiced >= HUM_MIN_PERIODICITY && rms >= HUM_MIN_RMS) {
            return AudioReading(AudioClass.HUM, voiced.coerceIn(0.5, 0.95))
        }

        // Low-frequency share through a one-pole low-pass at LOW_CUT_HZ.
        val a = 1 - exp(-2 * PI * LOW_CUT_HZ / sampleRate)
        var y = 0.0; var low = 0.0
        for (v in x) { y += a * (v - y); low += y * y }
        val lowShare = low / (rms * rms * n)
        if (rms >= BLOW_MIN_RMS && voiced < BLOW_MAX_PERIODICITY && lowShare >= BLOW_MIN_LOW_SHARE) {
            return AudioReading(AudioClass.BLOW, (lowShare + rms).coerceIn(0.5, 0.95))
        }
        return AudioReading(AudioClass.NONE, 0.0)
    }

    /** Highest normalised autocorrelation of x[from, to) over lags minLag..maxLag. */
    private fun bestAutocorrelation(x: DoubleArray, from: Int, to: Int, minLag: Int, maxLag: Int): Double {
        var best = 0.0
        for (lag in minLag..maxLag) {
            if (to - from - lag < 2) break
            var xy = 0.0; var xx = 0.0; var yy = 0.0
            for (i in from until to - lag) {
                xy += x[i] * x[i + lag]; xx += x[i] * x[i]; yy += x[i + lag] * x[i + lag]
            }
            if (xx > 0 && yy > 0) best = maxOf(best, xy / sqrt(xx * yy))
        }
        return best
    }

    // Rock
    private const val ROCK_MIN_HZ = 0.5
    private const val ROCK_MAX_HZ = 2.0
    private const val ROCK_MIN_AMP = 1.5            // m/s² peak-to-peak
    private const val ROCK_MIN_PERIODICITY = 0.5

    // Audio (levels are linear, full scale = 1)
    private const val BLOCK = 128                   // 8 ms at 16 kHz
    private const val SILENCE_RMS = 0.01            // -40 dBFS
    private const val CLAP_MIN_PEAK = 0.1
    private const val CLAP_MIN_PEAK_RMS = 0.08
    private const val CLAP_MAX_BLOCKS = 3
    private const val HUM_MIN_HZ = 70
    private const val HUM_MAX_HZ = 500
    private const val HUM_MIN_PERIODICITY = 0.8
    private const val HUM_MIN_RMS = 0.02
    private const val LOW_CUT_HZ = 500.0
    private const val BLOW_MIN_RMS = 0.03
    private const val BLOW_MAX_PERIODICITY = 0.6
    private const val BLOW_MIN_LOW_SHARE = 0.45
}
