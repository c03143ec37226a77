package app.raltavik.data

import android.app.Application
import app.raltavik.domain.InteractionType
import app.raltavik.domain.IntroLine
import app.raltavik.domain.Moment
import app.raltavik.domain.NameProposal
import app.raltavik.domain.ToneQuestion
import kotlinx.coroutines.flow.MutableStateFlow

class CreatureRepository(app: Application) {

    private val prefs = Prefs(app)
    private val api = ApiClient(prefs)

    private val events = MutableStateFlow<RepoEvent?>(null)
    private val thinking = MutableStateFlow(false)
    private val moments = MutableStateFlow<List<Moment>>(emptyList())

    suspend fun say() {
        // Ids with the "local-" prefix are never sent to the server; like a missing id, they
        // produce a plain talk event instead.
        val id = prefs.creatureId?.takeIf { !it.startsWith("local-") }
        if (id == null) {
            events.value = RepoEvent.Interacted(InteractionType.TALK)
            return
        }
        thinking.value = true
        try {
            // runCatching also catches cancellation, so a cancelled call ends in onFailure. The
            // new moment goes first, keeping the list newest first.
            runCatching { api.say(id) }
                .onSuccess { moments.value = listOf(it) + moments.value }
                // On failure fall back to a plain talk interaction.
                .onFailure { events.value = RepoEvent.Interacted(InteractionType.TALK) }
        } finally {
            // Runs on every exit path, so the thinking flag never stays set.
            thinking.value = false
        }
    }

    /**
     * Ensures an account exists; a no-op when a token is already stored.
     */
    suspend fun ensureInstantAccount(locale: String): Result<Unit> = runCatching {
        // A blank token counts as missing and triggers account creation.
        if (prefs.token.isNullOrBlank()) {
            val act = try {
                api.createAccount(locale = locale)
            } catch (error: ApiClient.ApiException) {
                // On an HTTP 409, rotate the device id and retry exactly once;
                // any other error, or a second failure, surfaces.
                if (!error.message.orEmpty().startsWith("HTTP 409")) throw error
                // The 409 check depends on the message prefix; a failed retry becomes a failed
                // Result.
                prefs.rotateDeviceId()
                api.createAccount(locale = locale)
            }
            prefs.token = act.token
            prefs.accountEmail = null
        }
    }

    /**
     * The three onboarding calls; each carries the UI locale tag.
     */
    suspend fun onboardingQuestions(locale: String): Result<List<ToneQuestion>> =
        runCatching { api.onboardingQuestions(locale) }

    suspend fun onboardingNames(
        answers: Map<String, String>,
        locale: String,
    ): Result<NameProposal> =
        runCatching { api.onboardingNames(answers, locale) }

    suspend fun onboardingIntro(
        name: String,
        toneVector: List<Float>,
        locale: String,
    ): Result<IntroLine> =
        runCatching { api.onboardingIntro(name, toneVector, locale) }

}
