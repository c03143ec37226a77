package app.raltavik.domain

/** One tone question with its answer options. */
data class ToneQuestion(val id: String, val text: String, val options: List<ToneOption>)
