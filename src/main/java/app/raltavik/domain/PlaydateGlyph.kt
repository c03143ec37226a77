package app.raltavik.domain

import java.util.Locale
import kotlin.math.abs

/**
 * Glifo óptico del playdate.
 *
 * El amigo se ve como una TIRA de celdas-color:
 * `anchor-start(0)` + 29 celdas de dato + `anchor-end(30)`; las celdas se leen
 * por COLOR.
 *
 * La palabra de 28 bits (`word = (payload << 8) | crc8(payload)`) se pinta
 * del bit más significativo al menos sobre las celdas 1..28: **1 = blanco,
 * 0 = negro**; la celda #29 es PARIDAD (XOR de las 28; UNA celda desconocida
 * se recupera sola).
 *
 * Este objeto es lógica PURA (sin Android).
 */
object PlaydateGlyph {

    /** Celdas-palabra: 20 bits de payload + 8 de CRC-8. */
    const val WORD_CELLS = 28
    /** Bits de la palabra: 20 de payload + 8 de CRC-8. */
    const val WORD_BITS = 28
    /** Largo del código (caracteres de [ALPHABET]). */
    const val CODE_LEN = 4
    /** Celdas de dato: la palabra de 28 + 1 de paridad (índices 1..29). */
    const val DATA_CELLS = 29
    /** Celda de paridad: XOR de las 28 de palabra; permite recuperar UNA celda desconocida. */
    const val PARITY_CELLS = 1
    /** Bits de payload de un código: 4 caracteres de 5 bits. */
    const val PAYLOAD_BITS = 20

    /** Clases de ancla devueltas por [classifyAnchor]. */
    const val ANCHOR_TOP_START = 0
    /**
     * These values match what classifyAnchor returns, not the order in which they are declared.
     */
    const val ANCHOR_BOTTOM_START = 2
    const val ANCHOR_TOP_END = 1
    const val ANCHOR_BOTTOM_END = 3

    /** Colores de ancla de la tira superior e inferior. */
    const val COLOR_TOP_START = -61424
    /**
     * Opaque ARGB values. For example, -61424 is 0xFFFF1010, the (255,16,16) that classifyAnchor
     * expects for the top start.
     */
    const val COLOR_TOP_END = -15663344
    const val COLOR_BOTTOM_START = -32768
    const val COLOR_BOTTOM_END = -14535698
    const val COLOR_UNKNOWN = -8355712
    /** Celdas de la tira: 2 anclas + 29 de dato. */
    const val CELLS = 31

    /** Nivel mínimo del canal dominante para clasificar un ancla. */
    private const val MIN_LEVEL = 50
    /** Zona muerta alrededor del corte adaptativo, como fracción del rango de luminancia. */
    private const val DEAD_BAND_NUM = 22
    private const val DEAD_BAND_DEN = 100
    /** Excursión mínima de luminancia (máximo − mínimo) para aceptar la tira. */
    const val MIN_STRIP_CONTRAST = 55
    /** Celdas mínimas en cada clase (negro y blanco) del corte adaptativo. */
    private const val MIN_CLASS_CELLS = 4

    /**
     * This is a classification result, so it never lands in the bit arrays. It shares -1 with
     * COLOR_BIT_ON only by value.
     */
    const val UNKNOWN = -1
    const val COLOR_BIT_ON = -1         // blanco = 1
    const val COLOR_BIT_OFF = -16777216 // negro  = 0
    /**
     * A pixel whose max channel is below BIT_LOW reads as 0. A pixel above BIT_HIGH can read as 1.
     * The gap between the two stays uncertain.
     */
    private const val BIT_HIGH = 165
    private const val BIT_LOW = 80

    /**
     * Alfabeto de 32 símbolos (5 bits por carácter), sin I/O/0/1.
     */
    const val ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"

    /**
     * Tira completa de [CELLS] colores: anclas en los extremos, palabra en
     * las celdas 1..28 y paridad en la 29.
     */
    fun encode(code: String, anchorStart: Int, anchorEnd: Int): IntArray {
        val word = wordFor(code)
        val out = IntArray(CELLS)
        out[0] = anchorStart
        out[CELLS - 1] = anchorEnd
        var parity = 0
        for (i in 0 until WORD_CELLS) {
            // i = 0 reads bit 27, so the most significant bit goes to cell 1.
            val bit = (word ushr (WORD_CELLS - 1 - i)) and 1
            out[i + 1] = if (bit == 1) COLOR_BIT_ON else COLOR_BIT_OFF
            parity = parity xor bit
        }
        // With this cell, the XOR of all 29 data cells is always 0. The decoders rely on that to
        // rebuild one missing cell.
        out[WORD_CELLS + 1] = if (parity == 1) COLOR_BIT_ON else COLOR_BIT_OFF
        return out
    }

    /** Tira con los colores de ancla superiores ([topStrip]) o inferiores. */
    fun encode(code: String, topStrip: Boolean = true): IntArray =
        if (topStrip) encode(code, COLOR_TOP_START, COLOR_TOP_END)
        else encode(code, COLOR_BOTTOM_START, COLOR_BOTTOM_END)

    /**
     * Los 28 bits de palabra, del más significativo al menos: payload de 20
     * bits ++ CRC-8 de ocho bits.
     */
    fun bitsFor(code: String): IntArray {
        val word = wordFor(code)
        return IntArray(WORD_CELLS) { k ->
            (word ushr (WORD_CELLS - 1 - k)) and 1
        }
    }

    private fun wordFor(code: String): Int {
        val payload = payloadOf(code)
        // The payload has 20 bits and the CRC fits in 8, so the word is under 2^28 and never
        // negative.
        return (payload shl 8) or crc8(payloadBytes(payload))
    }

    /** Payload de 20 bits de un código ([code]: 4 chars del [ALPHABET], mayúsc./minúsc.). */
    fun payloadOf(code: String): Int {
        // Locale.ROOT keeps case folding independent of the device locale, so lowercase codes are
        // accepted the same everywhere.
        val c = code.trim().uppercase(Locale.ROOT)
        require(c.length == CODE_LEN) { "el código tiene que ser de $CODE_LEN caracteres" }
        var v = 0
        for (ch in c) {
            val idx = ALPHABET.indexOf(ch)
            require(idx >= 0) { "carácter fuera del alfabeto: $ch" }
            // Four 5-bit indices are packed first-character-high. For example, "AAAB" gives 1 and
            // "9999" gives 0xFFFFF.
            v = (v shl 5) or idx
        }
        return v
    }

    /** Código ([CODE_LEN] chars) de un payload de 20 bits (inversa de [payloadOf]). */
    fun codeOf(payload: Int): String = buildString(CODE_LEN) {
        for (i in CODE_LEN - 1 downTo 0) append(ALPHABET[(payload ushr (i * 5)) and 0x1F])
    }

    /**
     * Decodifica la palabra: 28 bits (el más significativo primero, 1=blanco).
     * `null` si el largo no es 28, algún bit no es 0/1 o el CRC no cierra.
     */
    fun decodeBits(bits: IntArray): String? {
        if (bits.size != WORD_CELLS) return null
        var word = 0
        for (b in bits) {
            if (b != 0 && b != 1) return null
            word = (word shl 1) or b
        }
        // The mask is defensive: 28 input bits already limit the payload to 20.
        val payload = (word ushr 8) and 0xFFFFF
        val crc = word and 0xFF
        if (crc8(payloadBytes(payload)) != crc) return null
        return codeOf(payload)
    }

    /**
     * Clasifica UN color de anchor de la TIRA: índice 0=anchor-start
     * superior, 1=anchor-end superior, 2=anchor-start inferior,
     * 3=anchor-end inferior, o [UNKNOWN].
     *
     * Por CANAL DOMINANTE + razones entre canales (no por resta absoluta); un
     * color cuyo canal máximo queda bajo MIN_LEVEL es unknown.
     */
    fun classifyAnchor(r: Int, g: Int, b: Int): Int {
        val mx = maxOf(r, maxOf(g, b))
        if (mx < MIN_LEVEL) return UNKNOWN
        // Branch order matters when colors overlap. (255,80,20) passes both the orange and the red
        // test, and it is classified as 2.
        return when {
            // start inferior ≈ (255,128,0): rojo dominante con verde medio.
            r == mx && r >= 110 && b <= r * 35 / 100 && g <= r * 72 / 100 && g >= r * 28 / 100 -> ANCHOR_BOTTOM_START
            // start superior ≈ (255,16,16): rojo dominante, verde y azul bajos y parejos.
            r == mx && r >= 80 && g <= r * 38 / 100 && b <= r * 38 / 100 && abs(g - b) <= maxOf(22, r / 4) -> ANCHOR_TOP_START
            // end superior ≈ (16,255,16): verde dominante.
            g == mx && g >= 75 && r <= g * 38 / 100 && b <= g * 45 / 100 -> ANCHOR_TOP_END
            // end inferior ≈ (34,51,238): azul dominante.
            b == mx && b >= 80 && r <= b * 45 / 100 && g <= b * 52 / 100 -> ANCHOR_BOTTOM_END
            else -> UNKNOWN
        }
    }

    /** [classifyAnchor] sobre un píxel ARGB empaquetado. */
    fun classifyAnchor(argb: Int): Int =
        classifyAnchor((argb ushr 16) and 0xFF, (argb ushr 8) and 0xFF, argb and 0xFF)

    /**
     * Clasifica la celda de un bit: blanco = luz ALTA y CROMATICIDAD BAJA;
     * negro = oscuro; el resto INCIERTO (lo resuelve la paridad).
     */
    fun classifyBit(r: Int, g: Int, b: Int): Int {
        val mx = maxOf(r, maxOf(g, b))
        val mn = minOf(r, minOf(g, b))
        val spread = mx - mn
        return when {
            mx < BIT_LOW -> 0                                   // oscuro = negro
            // A saturated color such as the red anchor (spread 239 ≥ 102) is UNKNOWN, so an anchor
            // is never read as a bit.
            mx > BIT_HIGH && spread < mx * 0.4f -> 1            // claro y poco saturado = blanco
            else -> UNKNOWN
        }
    }

    /** [classifyBit] sobre un píxel ARGB empaquetado. */
    fun classifyBit(argb: Int): Int =
        classifyBit((argb ushr 16) and 0xFF, (argb ushr 8) and 0xFF, argb and 0xFF)

    /**
     * Decodifica la TIRA de las 29 muestras (celdas 1..29, orden de tira→palabra):
     * 0/1 por [classifyBit]; UNA desconocida se recupera como paridad (XOR de las
     * otras 28). `null` si hay ≥2 desconocidas o el CRC no cierra.
     */
    fun decodeColors(samples: IntArray): String? {
        if (samples.size != DATA_CELLS) return null
        val bits = IntArray(DATA_CELLS)
        var unknownAt = -1
        for (i in samples.indices) {
            val cls = classifyBit(samples[i])
            if (cls == UNKNOWN) {
                // A second uncertain cell cannot be rebuilt from one parity cell.
                if (unknownAt >= 0) return null
                unknownAt = i
            } else bits[i] = cls
        }
        if (unknownAt >= 0) {
            var xor = 0
            // Because all 29 bits XOR to 0, the missing bit equals the XOR of the other 28. This
            // works even when the missing cell is the parity cell.
            for (i in bits.indices) if (i != unknownAt) xor = xor xor bits[i]
            bits[unknownAt] = xor
        }
        // The parity cell is dropped here. The CRC then rejects wrong single-cell recoveries and
        // most other errors.
        return decodeBits(bits.copyOfRange(0, WORD_CELLS))
    }

    /**
     * Clasificación ADAPTIVA de las 29 muestras por luminancia: corte entre
     * claros y oscuros por k-means 1D, zona muerta alrededor del corte y
     * recuperación de UNA celda incierta por paridad (≥2 inciertas → `null`).
     */
    fun decodeColorsAdaptive(samples: IntArray): String? {
        if (samples.size != DATA_CELLS) return null
        // LUMINANCIA (0.3R+0.59G+0.11B) de cada muestra.
        val lum = IntArray(DATA_CELLS) { i ->
            val p = samples[i]
            val r = (p ushr 16) and 0xFF
            val g = (p ushr 8) and 0xFF
            val b = p and 0xFF
            (77 * r + 151 * g + 28 * b) ushr 8
        }
        val mn = lum.min()
        val mx = lum.max()
        if (mx - mn < MIN_STRIP_CONTRAST) return null // contraste TOTAL bajo
        // Corte 1D: k-means de dos clases, sembrado en el punto medio, 8 pasadas.
        var split = (mn + mx) / 2
        // return@repeat only skips to the next pass. Once split stops moving, the remaining passes
        // recompute the same value.
        repeat(8) {
            var sL = 0L; var nL = 0; var sH = 0L; var nH = 0
            for (v in lum) if (v <= split) { sL += v; nL++ } else { sH += v; nH++ }
            if (nL == 0 || nH == 0) return@repeat
            val next = ((sL / nL + sH / nH) / 2).toInt()
            if (next == split) return@repeat
            split = next
        }
        // Zona muerta: las celdas cerca del corte son INCIERTAS (22 % del rango
        // por lado).
        val band = (mx - mn) * DEAD_BAND_NUM / DEAD_BAND_DEN
        val bits = IntArray(DATA_CELLS)
        var unknownAt = -1
        var zeros = 0
        var ones = 0
        // forEachIndexed is inline, so the inner `return null` exits decodeColorsAdaptive itself.
        lum.forEachIndexed { i, v ->
            when {
                v < split - band -> { bits[i] = 0; zeros++ }
                v > split + band -> { bits[i] = 1; ones++ }
                else -> { if (unknownAt >= 0) return null; unknownAt = i }
            }
        }
        // The counts exclude the uncertain cell. Fewer than 4 of either class rejects a strip that
        // is nearly uniform.
        if (zeros < MIN_CLASS_CELLS || ones < MIN_CLASS_CELLS) return null
        if (unknownAt >= 0) {
            var xor = 0
            for (i in bits.indices) if (i != unknownAt) xor = xor xor bits[i]
            bits[unknownAt] = xor
        }
        return decodeBits(bits.copyOfRange(0, WORD_CELLS))
    }

    /** Fracción de la tira (0..1) de la celda [index], sobre 30 intervalos. */
    fun dataCenterFraction(index: Int): Float = index / 30f

    /**
     * The 20 bits are packed into 3 bytes, with the last low nibble zero-padded. For example,
     * 0xABCDE becomes AB, CD, E0.
     */
    private fun payloadBytes(payload: Int) =
        intArrayOf((payload ushr 12) and 0xFF, (payload ushr 4) and 0xFF, (payload shl 4) and 0xFF)

    /** CRC-8 (poly 0x07, init 0) sobre bytes. */
    fun crc8(bytes: IntArray): Int {
        var crc = 0
        for (byte in bytes) {
            crc = crc xor (byte and 0xFF)
            repeat(8) {
                // Named infix operators evaluate left to right, so `and 0xFF` masks last and crc
                // stays within 0..255.
                crc = if (crc and 0x80 != 0) (crc shl 1) xor 0x07 and 0xFF else crc shl 1 and 0xFF
            }
        }
        return crc
    }
}
