package app.raltavik.domain

/** A line of text together with the label of its [source]. */
data class IntroLine(val text: String, val source: String)
