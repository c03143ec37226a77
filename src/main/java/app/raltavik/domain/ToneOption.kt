package app.raltavik.domain

/** Opción de tono: id, emoji y texto. */
data class ToneOption(val id: String, val emoji: String, val text: String)
