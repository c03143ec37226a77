/*
 * Holds candidate names with their source, tone vector and description.
 */
package app.raltavik.domain

data class NameProposal(val names: List<String>, val source: String, val toneVector: List<Float>, val description: String)
