/*
 * Runs a two-player cooperative minigame screen against a shared server session: it creates or
 * loads the session, builds one of three game views, and sends every player gesture to the
 * repository through sendAction. Each action response, and a poll every 700 ms, goes through
 * onSessionLoaded, which refreshes the score and pushes the session into the game views. While
 * polling, an idle timer lets a companion submit moves for the partner's side. The first time a
 * session reports completion, polling stops and triggerVictory renders a polaroid, saves it, and
 * records a photo artifact before fading in the overlay.
 */
package app.raltavik.ui.minigame

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.raltavik.RaltavikApp
import app.raltavik.R
import app.raltavik.data.SoundEngine
import app.raltavik.domain.Artifact
import app.raltavik.domain.PlaydateCoopSession
import app.raltavik.ui.PlaydatePhotoRenderer
import app.raltavik.ui.minigame.coop.CauldronCoopView
import app.raltavik.ui.minigame.coop.RhythmDuetCoopView
import app.raltavik.ui.minigame.coop.StarBridgeCoopView
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject

class PlaydateCoopActivity : AppCompatActivity() {

    /**
     * Both getters cast and re-read on every access, so they always reflect the current
     * application object and its repository.
     */
    private val raltavikApp get() = application as RaltavikApp
    private val repo get() = raltavikApp.repository
    /**
     * Lazy, so the SoundEngine is built on the first sound played, when the application and its
     * prefs are available.
     */
    private val sound: SoundEngine by lazy { SoundEngine(this, raltavikApp.prefs) }

    private lateinit var gameContainer: FrameLayout
    private lateinit var tvGameTitle: TextView
    private lateinit var tvPartnerStatus: TextView
    private lateinit var tvScore: TextView
    private lateinit var victoryOverlay: FrameLayout
    private lateinit var tvVictoryMessage: TextView
    private lateinit var ivVictoryPolaroid: ImageView
    private lateinit var btnFinishAndSave: Button

    /**
     * Stays null until a host start succeeds or an id comes from the intent or saved state;
     * sendAction and the polling loop do nothing while it is null.
     */
    private var sessionId: String? = null
    private var friendId: String? = null
    private var friendName: String = "Amigo"
    private var friendForm: String = "aura_dragon"
    private var gameType: String = "magic_cauldron"
    private var currentSession: PlaydateCoopSession? = null

    // Game views
    private var cauldronView: CauldronCoopView? = null
    /**
     * Only the view matching gameType is created by setupGameView; onSessionLoaded uses safe
     * calls, so views that were never created are skipped.
     */
    private var bridgeView: StarBridgeCoopView? = null
    private var rhythmView: RhythmDuetCoopView? = null

    // Polling state
    private var pollJob: Job? = null
    /**
     * Starts at construction, so the companion's idle timer counts from when the screen opened
     * until the player's first action.
     */
    private var lastActionTime = System.currentTimeMillis()
    /**
     * Guards onSessionLoaded so the victory sequence runs once, even when both a poll and an
     * action response report completion.
     */
    private var victoryShown = false

    /**
     * EXTRA_SESSION_ID doubles as the key in the saved-instance bundle.
     */
    companion object {
        const val EXTRA_SESSION_ID = "extra_session_id"
        const val EXTRA_GAME_TYPE = "extra_game_type"
        const val EXTRA_FRIEND_ID = "extra_friend_id"
        const val EXTRA_FRIEND_NAME = "extra_friend_name"
        const val EXTRA_FRIEND_FORM = "extra_friend_form"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_playdate_coop)

        // A recreated activity resumes the session it had started instead of starting another.
        sessionId = savedInstanceState?.getString(EXTRA_SESSION_ID) ?: intent.getStringExtra(EXTRA_SESSION_ID)
        gameType = intent.getStringExtra(EXTRA_GAME_TYPE) ?: "magic_cauldron"
        friendId = intent.getStringExtra(EXTRA_FRIEND_ID)
        friendName = intent.getStringExtra(EXTRA_FRIEND_NAME) ?: "Amigo"
        friendForm = intent.getStringExtra(EXTRA_FRIEND_FORM) ?: "aura_dragon"

        initViews()
        setupGameView()

        // If both sessionId and friendId are null, neither branch runs: the game view is shown but
        // no session loads, polling never starts, and sendAction returns early.
        lifecycleScope.launch {
            if (sessionId == null && friendId != null) {
                // Host starting a new session
                repo.playdateCoopStart(friendId!!, gameType).onSuccess { session ->
                    sessionId = session.id
                    onSessionLoaded(session)
                    // Polling starts only after a session has loaded, so the loop always has a
                    // session id to fetch.
                    startPolling()
                }.onFailure {
                    Toast.makeText(this@PlaydateCoopActivity, "Error al iniciar juego cooperativo", Toast.LENGTH_SHORT).show()
                    finish()
                }
            } else if (sessionId != null) {
                // Resuming an existing session
                repo.playdateCoopGet(sessionId!!).onSuccess { session ->
                    gameType = session.gameType
                    // The view and title were built from the intent's game type; the session's own one rules.
                    setupGameView()
                    onSessionLoaded(session)
                    startPolling()
                }.onFailure {
                    Toast.makeText(this@PlaydateCoopActivity, "No se pudo cargar la sesión", Toast.LENGTH_SHORT).show()
                    finish()
                }
            }
        }
    }

    /**
     * The non-null assertions throw if the layout lacks any of these ids; the close button alone
     * is optional through the safe call.
     */
    private fun initViews() {
        gameContainer = findViewById<FrameLayout>(R.id.gameContainer)!!
        tvGameTitle = findViewById<TextView>(R.id.tvGameTitle)!!
        tvPartnerStatus = findViewById<TextView>(R.id.tvPartnerStatus)!!
        tvScore = findViewById<TextView>(R.id.tvScore)!!
        victoryOverlay = findViewById<FrameLayout>(R.id.victoryOverlay)!!
        tvVictoryMessage = findViewById<TextView>(R.id.tvVictoryMessage)!!
        ivVictoryPolaroid = findViewById<ImageView>(R.id.ivVictoryPolaroid)!!
        btnFinishAndSave = findViewById<Button>(R.id.btnFinishAndSave)!!

        findViewById<ImageButton>(R.id.btnClose)?.setOnClickListener {
            finish()
        }

        // Only this button sets RESULT_OK; the close button finishes without setting a result, so
        // the caller gets the default canceled result.
        btnFinishAndSave.setOnClickListener {
            setResult(RESULT_OK)
            finish()
        }

        // friendName already holds the intent value here because initViews runs after the extras
        // are read.
        tvPartnerStatus.text = "Jugando con $friendName 🟢"
    }

    /**
     * May run twice when a resumed session's game type differs from the intent's; removeAllViews
     * drops the first build. An unknown type gets the generic title and an empty container.
     */
    private fun setupGameView() {
        val title = when (gameType) {
            "rhythm_duet" -> "🎵 Dúo Musical"
            "magic_cauldron" -> "🍲 La Olla Mágica"
            "star_bridge" -> "✨ El Puente Estelar"
            else -> "Juego Cooperativo"
        }
        tvGameTitle.text = title
        gameContainer.removeAllViews()
        when (gameType) {
            "rhythm_duet" -> {
                rhythmView = RhythmDuetCoopView(this).apply {
                    onNoteHit = { accuracy, noteIndex ->
                        sendAction("note_hit", JSONObject().put("accuracy", accuracy).put("note_index", noteIndex))
                    }
                    onFinishSong = { score ->
                        sendAction("finish_song", JSONObject().put("score", score))
                    }
                    // The first callback argument is ignored; only the pitch reaches the SING
                    // sound.
                    onSfx = { _, pitch ->
                        sound.play(SoundEngine.Sfx.SING, 0.6f, pitch)
                    }
                }
                gameContainer.addView(rhythmView)
            }
            "magic_cauldron" -> {
                cauldronView = CauldronCoopView(this).apply {
                    onAddIngredient = { item ->
                        sendAction("add_ingredient", JSONObject().put("item", item))
                    }
                    onStir = { count ->
                        sendAction("stir", JSONObject().put("stirs", count))
                    }
                    // Any type other than splash or stir falls back to the CHOICE sound.
                    onSfx = { type ->
                        if (type == "splash") sound.play(SoundEngine.Sfx.MG_POP, 1.2f)
                        else if (type == "stir") sound.play(SoundEngine.Sfx.PLAY, 0.9f)
                        else sound.play(SoundEngine.Sfx.CHOICE, 1f)
                    }
                }
                gameContainer.addView(cauldronView)
            }
            "star_bridge" -> {
                bridgeView = StarBridgeCoopView(this).apply {
                    onSelectRune = { symbol ->
                        sendAction("select_rune", JSONObject().put("symbol", symbol))
                    }
                    onJump = {
                        sendAction("jump", JSONObject().put("symbol", "jump"))
                    }
                    onSfx = { type ->
                        if (type == "rune") sound.play(SoundEngine.Sfx.CHOICE, 1.1f)
                        else if (type == "jump") sound.play(SoundEngine.Sfx.MG_POP, 1.3f)
                        else sound.play(SoundEngine.Sfx.PLAY, 1f)
                    }
                }
                gameContainer.addView(bridgeView)
            }
        }
    }

    /**
     * The idle timestamp is reset before the request, so the companion timer restarts even if the
     * call fails; failures are otherwise ignored, and success feeds the returned session to
     * onSessionLoaded.
     */
    private fun sendAction(action: String, payload: JSONObject) {
        val sId = sessionId ?: return
        lastActionTime = System.currentTimeMillis()
        lifecycleScope.launch {
            repo.playdateCoopAction(sId, action, payload).onSuccess { session ->
                onSessionLoaded(session)
            }
        }
    }

    /**
     * Cancelling any earlier job keeps a single loop running. The delay comes first, so the first
     * poll lands 700 ms after load, and continue keeps looping while the id is missing.
     */
    private fun startPolling() {
        pollJob?.cancel()
        pollJob = lifecycleScope.launch {
            while (isActive) {
                delay(700)
                val sId = sessionId ?: continue
                repo.playdateCoopGet(sId).onSuccess { session ->
                    onSessionLoaded(session)
                    // Let the companion help out if the player is idle
                    maybeTriggerCompanionAssistance(session)
                }
            }
        }
    }

    /**
     * The displayed score is the sum of both sides: a host score of 40 and a visitor score of 25
     * show "65 pts".
     */
    private fun onSessionLoaded(session: PlaydateCoopSession) {
        currentSession = session
        val totalScore = session.scoreHost + session.scoreVisitor
        tvScore.text = "$totalScore pts"

        // Update custom views
        cauldronView?.updateSession(session)
        bridgeView?.updateSession(session)
        rhythmView?.updateSession(session)

        // Cancelling the poll job does not stop action coroutines already in flight; the flag is
        // what keeps their later completed responses from repeating the victory.
        if (session.isCompleted && !victoryShown) {
            victoryShown = true
            pollJob?.cancel()
            triggerVictory(session)
        }
    }

    // ─── COMPANION ASSISTANT ───
    private fun maybeTriggerCompanionAssistance(session: PlaydateCoopSession) {
        // A finished or failed session gets no assistance.
        if (session.isCompleted || session.isFailed) return
        val now = System.currentTimeMillis()
        // Checked only on each 700 ms poll. With the last action at t=0, the poll near 3500 ms is
        // the first with elapsed not under 3500, so it assists. The assist goes through
        // sendAction, which resets the timer, so later assists come about every 3.5 to 4.2
        // seconds.
        val elapsed = now - lastActionTime

        // Companion steps in when the player has been idle for at least 3.5 seconds
        if (elapsed < 3500L) return

        // stateData is the game's JSON state; all fields below are read with opt defaults, and a
        // missing array aborts the assist.
        val data = session.stateData
        when (session.gameType) {
            "rhythm_duet" -> {
                // Send a fixed note hit
                sendAction("note_hit", JSONObject().put("accuracy", 0.9).put("note_index", 1))
            }
            "magic_cauldron" -> {
                // Check required step
                val steps = data.optJSONArray("recipe_steps") ?: return
                // current_step defaults to 0. An index at or past the end of recipe_steps means
                // the recipe is done, so nothing is sent.
                val currentStep = data.optInt("current_step", 0)
                if (currentStep >= steps.length()) return
                val step = steps.getJSONObject(currentStep)
                val kind = step.optString("kind")
                
                if (kind == "ingredient") {
                    val requiredBy = step.optString("required_by")
                    // Only the other role's ingredient is supplied: with myRole "host" and a step
                    // required_by "visitor", the step's item is added; a step required by the
                    // player is left to them.
                    if (requiredBy != session.myRole) {
                        // The step waits on the partner's ingredient
                        val item = step.optString("item")
                        sendAction("add_ingredient", JSONObject().put("item", item))
                    }
                } else if (kind == "stir") {
                    // A stir step is always answered with a fixed count of 2.
                    sendAction("stir", JSONObject().put("stirs", 2))
                }
            }
            "star_bridge" -> {
                // Assist in jumping/pressing rune
                val plats = data.optJSONArray("platforms") ?: return
                val curIdx = data.optInt("current_platform", 0)
                if (curIdx >= plats.length()) return
                val plat = plats.getJSONObject(curIdx)
                val rule = plat.optString("rule")
                // The host checks visitor_selection and the visitor checks host_selection, so the
                // companion acts only for the side that has not yet picked.
                val isHost = session.isHost
                
                // Only help if the partner hasn't chosen yet
                val alreadyChosen = if (isHost) {
                    data.optString("visitor_selection").isNotEmpty()
                } else {
                    data.optString("host_selection").isNotEmpty()
                }
                
                if (!alreadyChosen) {
                    // Every rule except jump submits select_rune, including unknown rules.
                    val action = when (rule) {
                        "jump" -> "jump"
                        "match" -> "select_rune"
                        "dual" -> "select_rune"
                        else -> "select_rune"
                    }
                    // On a dual platform the host sends the partner's visitor_symbol and the
                    // visitor sends host_symbol; match sends the platform's symbol, and an unknown
                    // rule sends "sun".
                    val symbol = when (rule) {
                        "dual" -> {
                            if (isHost) plat.optString("visitor_symbol") else plat.optString("host_symbol")
                        }
                        "jump" -> "jump"
                        "match" -> plat.optString("symbol")
                        else -> "sun"
                    }
                    sendAction(action, JSONObject().put("symbol", symbol))
                }
            }
        }
    }

    /**
     * Runs on the main thread from onSessionLoaded; rendering, both saves, and the artifact insert
     * all happen before the overlay appears.
     */
    private fun triggerVictory(session: PlaydateCoopSession) {
        sound.play(SoundEngine.Sfx.MG_CHEER, 0.9f)

        // My info
        val myState = repo.state.value
        val myName = myState?.name ?: "Raltavik"
        // A settled form takes priority over the dominant form; with no state, both name and form
        // fall back to defaults.
        val myForm = myState?.settledForm ?: myState?.dominantForm ?: "aura_dragon"

        // Partner info
        val partnerName = session.partnerName.takeIf { it.isNotEmpty() } ?: friendName
        val partnerForm = session.partnerForm.takeIf { it.isNotEmpty() } ?: friendForm

        val gameTitle = when (session.gameType) {
            "rhythm_duet" -> "El Dúo Musical"
            "magic_cauldron" -> "La Olla Mágica"
            "star_bridge" -> "El Puente Estelar"
            else -> "Juego Cooperativo"
        }

        // Set message
        tvVictoryMessage.text = "¡$myName y $partnerName triunfaron en $gameTitle trabajando en equipo!"

        // Render polaroid photo!
        val sceneId = myState?.sceneId ?: "sanctuary_room"
        val polaroid = PlaydatePhotoRenderer.renderPolaroid(
            context = this,
            hostName = myName,
            hostForm = myForm,
            visitorName = partnerName,
            visitorForm = partnerForm,
            sceneId = sceneId
        )

        // Named after the session, so reopening a completed one replaces its photo and keepsake.
        val artifactId = "coop_${session.gameType}_${session.id}"
        
        // 1. Save the photo
        PlaydatePhotoRenderer.savePhoto(this, artifactId, polaroid)
        // 2. Also save a copy under the partner's name
        PlaydatePhotoRenderer.savePhoto(this, partnerName, polaroid)

        // 3. Add Artifact to repository
        val title = "Victoria: $gameTitle"
        val description = "¡Completamos $gameTitle juntos!"
        // Used as the artifact's artRef, e.g. "coop_star_bridge".
        val playdateKind = "coop_${session.gameType}"
        // The meta flags mark the artifact as a cooperative playdate photo and carry the partner's
        // name and form, so it can be shown without the session.
        val data = JSONObject().apply {
            put("playdate", true)
            put("photo", true)
            put("coop_game", true)
            put("game_type", session.gameType)
            put("partner_name", partnerName)
            put("partner_form", partnerForm)
        }
        // Created as already seen and not a favorite, with the session-based id, so replaying the
        // same session targets the same artifact id.
        val artifact = Artifact(
            id = artifactId,
            kind = "photo",
            title = title,
            body = description,
            artRef = playdateKind,
            sourceActionId = null,
            unlockedObject = null,
            favorite = false,
            seen = true,
            createdAt = System.currentTimeMillis(),
            meta = data,
        )
        repo.addLocalArtifact(artifact)

        // 4. Update UI Overlay
        ivVictoryPolaroid.setImageBitmap(polaroid)
        // The overlay is made visible at alpha 0 before the 400 ms fade, so it does not flash at
        // full opacity.
        victoryOverlay.visibility = View.VISIBLE
        victoryOverlay.alpha = 0f
        victoryOverlay.animate().alpha(1f).setDuration(400).start()
    }

    /**
     * Saving the id lets a recreated activity reload this session through playdateCoopGet instead
     * of starting a new one; a null id falls back to the intent extra on restore.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(EXTRA_SESSION_ID, sessionId)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the polling loop; action coroutines end with lifecycleScope, which is cancelled on
        // destroy.
        pollJob?.cancel()
    }
}
