package app.raltavik.sense

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import app.raltavik.data.Prefs

/**
 * Short vibration cues. Every cue is silent while haptics are switched off in settings.
 */
class HapticEngine(context: Context, private val prefs: Prefs) {

    private val vibrator: Vibrator? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            (context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager)?.defaultVibrator
        else @Suppress("DEPRECATION") (context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator)

    /** Two soft pulses, lub-dub. */
    fun heartbeat() = play(longArrayOf(0, 40, 110, 60), intArrayOf(0, 160, 0, 110))

    /** One crisp pulse, e.g. for a hit on the beat. */
    fun tick() = play(longArrayOf(0, 18), intArrayOf(0, 200))

    private fun play(timings: LongArray, amplitudes: IntArray) {
        if (!prefs.hapticsEnabled) return
        val v = vibrator ?: return
        if (!v.hasVibrator()) return
        runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                v.vibrate(VibrationEffect.createWaveform(timings, amplitudes, -1))
            } else {
                @Suppress("DEPRECATION") v.vibrate(timings, -1)
            }
        }
    }
}
