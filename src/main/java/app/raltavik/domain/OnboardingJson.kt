/*
 * Three stateless functions each turn one JSONObject into a domain value through org.json opt
 * accessors; questions drops unusable entries, while names and intro fill in defaults.
 */
package app.raltavik.domain

import org.json.JSONObject

/**
 * Tolerant parsers for the onboarding service responses.
 * Malformed or missing fields degrade to empty/default rather than throwing — a bad
 * question is skipped, never crashed on.
 */
object OnboardingJson {

    /**
     * A question is kept only if it is an object with a non-blank id and at least one option with
     * a non-blank id.
     */
    fun questions(o: JSONObject): List<ToneQuestion> {
        val arr = o.optJSONArray("questions") ?: return emptyList()
        return (0 until arr.length()).mapNotNull { i ->
            val q = arr.optJSONObject(i) ?: return@mapNotNull null
            val opts = q.optJSONArray("options") ?: return@mapNotNull null
            val options = (0 until opts.length()).mapNotNull { j ->
                val option = opts.optJSONObject(j) ?: return@mapNotNull null
                ToneOption(id = option.optString("id"), emoji = option.optString("emoji"), text = option.optString("text"))
            }.filter { it.id.isNotBlank() }
            if (q.optString("id").isBlank() || options.isEmpty()) null
            else ToneQuestion(id = q.optString("id"), text = q.optString("text"), options = options)
        }
    }

    fun names(o: JSONObject): NameProposal {
        val namesArr = o.optJSONArray("names")
        val vector = o.optJSONArray("tone_vector")
        // Blank names are removed, unreadable tone_vector entries become 0.5, and source falls
        // back to bank.
        return NameProposal(
            names = if (namesArr != null) (0 until namesArr.length()).map { namesArr.optString(it) }.filter { it.isNotBlank() }
            else emptyList(),
            source = o.optString("source", "bank"),
            toneVector = if (vector != null) (0 until vector.length()).map { vector.optDouble(it, 0.5).toFloat() }
            else emptyList(),
            description = o.optString("description"),
        )
    }

    /**
     * Source falls back to template when the key is absent.
     */
    fun intro(o: JSONObject): IntroLine =
        IntroLine(text = o.optString("text"), source = o.optString("source", "template"))
}
