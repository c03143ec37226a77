package app.raltavik.domain

/** Le focus a un style (lecture vs méditation). */
enum class FocusStyle { READING, MEDITATING }
