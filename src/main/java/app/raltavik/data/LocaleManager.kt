package app.raltavik.data

import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import app.raltavik.R
import java.util.Locale

/**
 * App language management: the supported locale tags, normalized language
 * tags, and applying the choice through AppCompat per-app locales.
 */
object LocaleManager {
    val TAGS = listOf("en", "es", "pt-BR")

    /**
     * Unsupported tags are labelled as English, matching normalize.
     */
    fun labelRes(tag: String): Int = when (normalize(tag)) {
        "es" -> R.string.lang_es
        "pt-BR" -> R.string.lang_pt
        else -> R.string.lang_en
    }

    /** The active app language tag (from the system per-app locale, else prefs). */
    fun current(prefs: Prefs): String {
        val sys = AppCompatDelegate.getApplicationLocales()
        // A null first entry falls back to the saved preference.
        return if (!sys.isEmpty) normalize(sys[0]?.toLanguageTag() ?: prefs.localeTag)
        else normalize(prefs.localeTag)
    }

    /** Persist the choice and apply it app-wide. */
    fun apply(prefs: Prefs, tag: String) {
        val t = normalize(tag)
        prefs.localeTag = t
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(t))
        // Also sets the JVM default, so Locale.getDefault() formatting follows the chosen
        // language.
        Locale.setDefault(Locale.forLanguageTag(t))
    }

    internal fun normalize(raw: String): String {
        val r = raw.lowercase()
        return when {
            // Any tag beginning with "pt", in any case, becomes pt-BR. Every tag that is neither
            // Portuguese nor Spanish becomes English.
            r.startsWith("pt") -> "pt-BR"
            r.startsWith("es") -> "es"
            else -> "en"
        }
    }
}
