package app.raltavik.domain

/**
 * Presencia de la voz durante un canto: un nivel por frame dice si el niño está
 * cantando ESE instante. Sin micro no hay señal de voz y todo frame cuenta como
 * voz, así que la sesión se juzga por el TIEMPO sostenido.
 *
 * Puro y determinista: entra nivel + dt, sale actuación y tiempos.
 */
class SingSession(val withMic: Boolean) {

    var heldMs = 0L
        private set
    var phrases = 0
        private set
    var voicedMs = 0L
        private set
    private var voiced = false

    /** Consume un frame; [dtMs] = tiempo desde el frame anterior. */
    fun onFrame(level: Float, dtMs: Long) {
        heldMs += dtMs
        // Without a mic every frame counts as voiced, so voicedMs equals heldMs and phrases never
        // passes 1.
        val voicedNow = !withMic || level >= VOICE_THRESHOLD
        if (voicedNow) {
            voicedMs += dtMs
            // Frase = flanco mudo -> cantando.
            if (!voiced) phrases++
        }
        // The state is saved after counting, so only a mute-to-voiced edge adds a phrase. The
        // first voiced frame counts because voiced starts false.
        voiced = voicedNow
    }

    /** Demasiado breve para contar como canto. */
    val tooShort: Boolean get() = heldMs < MIN_MS || (withMic && voicedMs < 350L)

    /**
     * Actuación [0, 1]: con micro, combina qué PARTE del tiempo hubo canto
     * (plena desde el 60 %) con cuánto tiempo de voz hubo; sin micro, tiempo total.
     */
    fun performance(): Float = if (withMic) {
        // Example: voicedMs 3000 over heldMs 5000 gives coverage 0.6, scaled to 1 and weighted
        // 0.4. Endurance is 3000/6000 = 0.5, weighted 0.6. Result: 0.4 + 0.3 = 0.7.
        val coverage = if (heldMs <= 0L) 0f else voicedMs.toFloat() / heldMs
        val endurance = (voicedMs.toFloat() / GOOD_MS).coerceIn(0f, 1f)
        ((coverage / 0.6f).coerceAtMost(1f) * 0.4f +
            0.6f * endurance).coerceIn(0f, 1f)
    } else {
        (heldMs.toFloat() / GOOD_MS).coerceIn(0f, 1f)
    }

    /** Notas de la melodía que repite el pet de vuelta: acotado a la tanda. */
    fun replyNotes(): Int =
        (if (withMic) (phrases * 2) else (heldMs / 900).toInt()).coerceIn(3, 7)

    companion object {
        // Nivel a partir del cual el frame cuenta como voz.
        const val VOICE_THRESHOLD = 0.18f
        // Sostener esto ya vale un canto entero.
        const val GOOD_MS = 6000L
        // Tope de duración.
        const val MAX_MS = 12000L
        // Piso para contar como canto.
        const val MIN_MS = 700L
    }
}
