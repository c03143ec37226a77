/*
 * Holds a note as an Int semi and a Long ms, compared by value.
 */
package app.raltavik.domain

data class Note(val semi: Int, val ms: Long)
