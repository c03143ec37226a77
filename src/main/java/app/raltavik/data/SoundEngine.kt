package app.raltavik.data

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool
import java.io.File
import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.pow
import kotlin.math.sin

/**
 * Sound cues the app plays for actions. There are no bundled audio files:
 * each cue is synthesized as a tiny WAV (short sine tones with a
 * plucked-string envelope) and cached, then loaded into a SoundPool.
 */
class SoundEngine(context: Context, private val prefs: Prefs) {

    enum class Sfx {
        CARESS, FEED, PLAY, TALK, SING, REST, WAKE, PRAISE, SUNLIGHT, EXPLORE, GIFT,
        SOOTHE, ANNOY, TICKLE, MOMENT, CHOICE, SETTLE,
        STUDY_START, STUDY_DONE, POMODORO_BREAK, GOOD_MORNING, SNORE,
        MG_POP, MG_COMBO, MG_MISS, MG_CHEER, MG_AMBIENT, MG_TICK, CAMERA,
        /** A sustained musical note. */
        NOTE,
        /** One percussion hit. */
        BEAT
    }

    private val pool = SoundPool.Builder()
        .setMaxStreams(8)
        .setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build()
        )
        .build()

    private val ids = HashMap<Sfx, Int>()

    init {
        val dir = File(context.cacheDir, "sfx-v3").apply { mkdirs() }
        Sfx.values().forEach { sfx ->
            val file = File(dir, "${sfx.name.lowercase()}.wav")
            // Any existing file of 200 bytes or more is reused as is, so changes to synth take
            // effect only under a new directory or file name. A 44-byte header alone, or a
            // truncated write, gets regenerated. The smallest cue, MG_TICK, is 2646 samples, or
            // 5336 bytes.
            if (!file.exists() || file.length() < 200) {
                // A failed write is swallowed and loading is still attempted. If the cue never
                // loads, it gets no id, and play and loop then do nothing for it.
                runCatching { writeWav(file, synth(sfx)) }
            }
            // SoundPool loads asynchronously, so a play issued right after construction may
            // produce no sound.
            runCatching { ids[sfx] = pool.load(file.absolutePath, 1) }
        }
    }

    fun play(sfx: Sfx, volume: Float = 0.6f, rate: Float = 1f) {
        if (!prefs.soundEnabled) return
        val id = ids[sfx] ?: return
        // SoundPool accepts playback rates only from 0.5 to 2.0, hence the clamp.
        pool.play(id, volume, volume, 1, 0, rate.coerceIn(0.5f, 2f))
    }

    /**
     * Start a cue looping continuously. Returns the streamId, or 0 if the
     * sound is off or the cue isn't loaded. The caller stops it with
     * [stopStream].
     */
    fun loop(sfx: Sfx, volume: Float = 0.3f): Int {
        if (!prefs.soundEnabled) return 0
        val id = ids[sfx] ?: return 0
        // Priority 0 is below the one-shot cues' priority 1, so when all 8 streams are busy, a
        // loop is the first stream to be stopped.
        return pool.play(id, volume, volume, 0, -1, 1f)   // loop = -1
    }

    fun stopStream(streamId: Int) {
        // 0 is what loop returns when nothing started, so it is ignored here.
        if (streamId != 0) runCatching { pool.stop(streamId) }
    }

    fun release() {
        pool.release()
    }

    // ------------------------------------------------------------------
    // Tone synthesis. Each sound is a short phrase of sine-wave notes,
    // written to a WAV file and loaded into the SoundPool.
    // ------------------------------------------------------------------

    private fun semi(n: Int) = A4 * 2.0.pow(n / 12.0)
    /**
     * Sample count is SR × ms / 1000; for example, 360 ms gives 7938 samples.
     */
    private fun buffer(ms: Int) = ShortArray(SR * ms / 1000)

    /** One sine-wave note with a quick attack and exponential decay so notes don't click. */
    private fun tone(
        buf: ShortArray,
        f: Double,
        offsetMs: Int,
        durMs: Int,
        amp: Double = 0.24
    ) {
        val start = SR * offsetMs / 1000
        val len = SR * durMs / 1000
        val decay = durMs / 1000.0
        for (i in 0 until len) {
            val idx = start + i
            // Notes running past the buffer end are cut off rather than throwing. Every cue is
            // sized so its last note ends inside the buffer; for example, SETTLE ends at 6 × 140 +
            // 520 = 1360 ms of 1500.
            if (idx >= buf.size) break
            val t = i.toDouble() / SR
            // Fast attack, then a decay scaled to the note's length.
            val env = exp(-3.5 * t / decay) * (1 - exp(-t * 240.0))
            val v = sin(2 * PI * f * t) * env * amp
            // The existing sample is scaled back to the -1..1 range, the new note is added, and
            // the sum is clamped. Overlapping notes then saturate instead of wrapping past the
            // Short range into loud clicks.
            buf[idx] = (buf[idx] / 32767.0 + v)
                .coerceIn(-1.0, 1.0).let { (it * 32767).toInt().toShort() }
        }
    }

    // n = semitones above A4 (negative = below)
    private fun synth(sfx: Sfx): ShortArray = when (sfx) {
        Sfx.CARESS -> buffer(360).also {           // warm two-note wobble
            tone(it, semi(4), 0, 200, 0.16)
            tone(it, semi(-1), 90, 260, 0.14)
        }
        Sfx.FEED -> buffer(320).also {             // happy two-tap
            tone(it, semi(0), 0, 120, 0.2)
            tone(it, semi(7), 70, 210, 0.2)
        }
        Sfx.PLAY -> buffer(440).also {             // rising jingle
            tone(it, semi(0), 0, 120, 0.18)
            tone(it, semi(4), 90, 120, 0.18)
            tone(it, semi(9), 190, 220, 0.18)
        }
        Sfx.TALK -> buffer(180).also {             // tiny "boop"
            tone(it, semi(2), 0, 120, 0.14)
        }
        Sfx.SING -> buffer(1000).also {            // ascending arpeggio
            tone(it, semi(0), 0, 240, 0.15)
            tone(it, semi(4), 200, 240, 0.14)
            tone(it, semi(7), 400, 240, 0.14)
            tone(it, semi(12), 600, 360, 0.15)
            tone(it, semi(7), 620, 300, 0.07)
        }
        Sfx.REST -> buffer(560).also {             // sleepy descending pair
            tone(it, semi(2), 0, 280, 0.16)
            tone(it, semi(-5), 190, 340, 0.16)
        }
        Sfx.WAKE -> buffer(440).also {             // quick ding-ding
            tone(it, semi(-5), 0, 190, 0.16)
            tone(it, semi(2), 150, 270, 0.18)
        }
        Sfx.PRAISE -> buffer(600).also {           // victory fanfare
            tone(it, semi(0), 0, 120, 0.18)
            tone(it, semi(4), 90, 120, 0.18)
            tone(it, semi(7), 180, 120, 0.18)
            tone(it, semi(12), 280, 280, 0.2)
        }
        Sfx.SUNLIGHT -> buffer(720).also {         // sparkling chord strike
            tone(it, semi(0), 0, 520, 0.11)
            tone(it, semi(7), 0, 520, 0.11)
            tone(it, semi(16), 60, 500, 0.11)
        }
        Sfx.EXPLORE -> buffer(380).also {          // little trudge + skip
            tone(it, semi(2), 0, 150, 0.18)
            tone(it, semi(9), 130, 230, 0.18)
        }
        Sfx.GIFT -> buffer(460).also {             // chime flourish
            tone(it, semi(12), 0, 90, 0.16)
            tone(it, semi(16), 90, 90, 0.16)
            tone(it, semi(19), 190, 240, 0.18)
        }
        Sfx.SOOTHE -> buffer(860).also {           // gentle double-swell
            tone(it, semi(-5), 0, 440, 0.14)
            tone(it, semi(0), 280, 480, 0.14)
        }
        Sfx.ANNOY -> buffer(260).also {            // harsh low buzzer
            tone(it, semi(-5), 0, 120, 0.22)
            tone(it, semi(-3), 110, 140, 0.2)
        }
        Sfx.TICKLE -> buffer(420).also {           // silly skipping notes
            tone(it, semi(7), 0, 140, 0.14)
            tone(it, semi(11), 130, 140, 0.14)
            tone(it, semi(14), 240, 180, 0.13)
        }
        Sfx.MOMENT -> buffer(600).also {           // shimmering question
            tone(it, semi(7), 0, 260, 0.18)
            tone(it, semi(11), 220, 340, 0.16)
        }
        Sfx.CHOICE -> buffer(150).also {           // soft confirm blip
            tone(it, semi(9), 0, 100, 0.16)
        }
        Sfx.SETTLE -> buffer(1500).also {           // long rising ascent
            intArrayOf(0, 4, 7, 12, 16, 19, 24).forEachIndexed { i, st ->
                tone(it, semi(st), i * 140, 520, 0.15)
            }
        }
        Sfx.STUDY_START -> buffer(360).also {       // crisp ready ping
            tone(it, semi(12), 0, 60, 0.10)
            tone(it, semi(14), 110, 70, 0.09)
            tone(it, semi(16), 220, 90, 0.08)
        }
        Sfx.STUDY_DONE -> buffer(900).also {        // victory bell, full ring
            tone(it, semi(4), 0, 260, 0.16)
            tone(it, semi(9), 220, 260, 0.16)
            tone(it, semi(12), 440, 420, 0.18)
        }
        Sfx.POMODORO_BREAK -> buffer(900).also {    // gentle two-tone cue
            tone(it, semi(7), 0, 480, 0.17)
            tone(it, semi(12), 220, 600, 0.15)
            tone(it, semi(16), 360, 450, 0.09)
        }
        Sfx.GOOD_MORNING -> buffer(420).also {       // soft ascending wake
            tone(it, semi(0), 0, 220, 0.18)
            tone(it, semi(4), 200, 240, 0.16)
        }
        Sfx.SNORE -> buffer(900).also {              // low, drawn-out snore
            tone(it, semi(-12), 0, 380, 0.14)
            tone(it, semi(-10), 380, 380, 0.12)
        }
        Sfx.MG_POP -> buffer(160).also {    // tiny high pip for a correct tap
            tone(it, semi(12), 0, 70, 0.18)
            tone(it, semi(19), 45, 90, 0.14)
        }
        Sfx.MG_COMBO -> buffer(360).also {   // bright three-note streak chime
            tone(it, semi(7), 0, 90, 0.16)
            tone(it, semi(12), 90, 90, 0.16)
            tone(it, semi(16), 180, 150, 0.17)
        }
        Sfx.MG_MISS -> buffer(300).also {    // soft descending "buzz" — gentle, not scolding
            tone(it, semi(2), 0, 140, 0.12)
            tone(it, semi(-2), 120, 180, 0.11)
        }
        Sfx.MG_CHEER -> buffer(1100).also {  // triumphant rising sweep for the final score
            intArrayOf(0, 4, 7, 12, 16, 19, 24).forEachIndexed { i, st ->
                tone(it, semi(st), i * 90, 420, 0.16)
            }
        }
        Sfx.MG_AMBIENT -> buffer(2400).also { // soft music bed
            tone(it, semi(-12), 0, 2400, 0.05)
            tone(it, semi(-8), 0, 2400, 0.04)
            tone(it, semi(-5), 0, 2400, 0.04)
            tone(it, semi(0), 600, 1800, 0.03)
        }
        Sfx.MG_TICK -> buffer(120).also {    // single soft metronome tick
            tone(it, semi(9), 0, 90, 0.16)
        }
        Sfx.CAMERA -> buffer(240).also {    // quick double "shutter" click
            // A bright high tick plus a snap, like a phone camera shutter.
            tone(it, semi(14), 0, 45, 0.24)
            tone(it, semi(19), 35, 90, 0.22)
            tone(it, semi(12), 90, 70, 0.15)
        }
        // A short pure tone, left to ring.
        Sfx.NOTE -> buffer(700).also {
            tone(it, semi(0), 0, 650, 0.17)
            tone(it, semi(12), 0, 420, 0.04)   // a whisper of octave for color
        }
        // A soft, low percussive thump.
        Sfx.BEAT -> buffer(160).also {
            // semi(-26) is 440 × 2^(-26/12), about 98 Hz.
            tone(it, semi(-26), 0, 140, 0.30)
            tone(it, semi(-14), 0, 60, 0.10)
            tone(it, semi(24), 0, 25, 0.05)    // tiny high click for definition
        }
    }

    private fun writeWav(f: File, pcm: ShortArray) {
        // Samples are written as 16-bit little-endian, low byte first, as WAV PCM requires.
        val data = ByteArray(pcm.size * 2)
        pcm.forEachIndexed { i, s ->
            data[i * 2] = (s.toInt() and 0xFF).toByte()
            data[i * 2 + 1] = ((s.toInt() shr 8) and 0xFF).toByte()
        }
        val header = ByteArray(44)
        fun put(off: Int, s: String) = s.forEachIndexed { i, c -> header[off + i] = c.code.toByte() }
        fun putInt(off: Int, v: Int) = (0..3).forEach { header[off + it] = ((v shr (8 * it)) and 0xFF).toByte() }
        fun putShort(off: Int, v: Int) {
            header[off] = (v and 0xFF).toByte(); header[off + 1] = ((v shr 8) and 0xFF).toByte()
        }
        // The RIFF size counts everything after its own field, which is 36 header bytes plus the
        // data. For 7938 samples that is 36 + 15876 = 15912.
        put(0, "RIFF"); putInt(4, 36 + data.size); put(8, "WAVE"); put(12, "fmt ")
        // The format is PCM (1), mono (1 channel), at SR samples per second.
        putInt(16, 16); putShort(20, 1); putShort(22, 1); putInt(24, SR)
        // Byte rate is SR × 2, or 44100; block align is 2 bytes, at 16 bits per sample.
        putInt(28, SR * 2); putShort(32, 2); putShort(34, 16); put(36, "data")
        putInt(40, data.size)
        f.writeBytes(header + data)
    }

    private companion object {
        /**
         * SR drives both the synthesized sample counts and the WAV header, so the two always
         * agree. Changing it only affects newly written files.
         */
        const val SR = 22050
        const val A4 = 440.0
    }
}
