/*
 * Runs one minigame session in a full-screen FrameLayout laid over a StageView, then shows its
 * result. open() takes a stats snapshot, shows a loading message and fetches the run's start
 * parameters in a coroutine. When they arrive, a handler-driven countdown leads to play(), which
 * hands the game to the stage, forwards touches to it and loops an ambient sound. The stage's
 * finish callback reaches finishRun(), which detaches the callbacks, submits the result and builds
 * the banner. From the banner, replay reopens the game and done reports the outcome through
 * onClosed. abandon() can tear the session down while it loads, counts down or plays, and the host
 * lifecycle hooks release pending callbacks and sound.
 */
package app.raltavik.ui.minigame

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.lifecycle.LifecycleCoroutineScope
import app.raltavik.R
import app.raltavik.data.CreatureRepository
import app.raltavik.data.SoundEngine
import app.raltavik.domain.CreatureState
import app.raltavik.domain.Minigame
import app.raltavik.domain.MinigameResult
import app.raltavik.ui.creature.StageView
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

/**
 * Full-screen overlay that runs a minigame on the [StageView]: loading
 * message, countdown, play, and the result banner with record and rewards.
 */
class MinigameOverlay(
    private val context: Context,
    private val root: FrameLayout,
    private val stage: StageView,
    private val repo: CreatureRepository,
    private val sound: SoundEngine,
    private val scope: LifecycleCoroutineScope,
    /** Called when the overlay closes: the last run's outcome, or null
     *  when the player abandoned the game. */
    private val onClosed: (Boolean?) -> Unit,
) {
    /**
     * Main-looper handler that runs the countdown ticks and the delayed play(); abandon and
     * onHostDestroyed clear every message it holds.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Read on each use, so dp() and touch conversion follow the current display metrics.
     */
    private val density: Float get() = context.resources.displayMetrics.density
    /**
     * Reused buffer for getLocationOnScreen, so a touch event allocates no new array.
     */
    private val stageLoc = IntArray(2)

    private var game: Minigame = Minigame.HIDE_SEEK
    private var source: String = "invite"
    /**
     * A new id is made on each open; the same id goes to both minigameStart and minigameFinish of
     * one run.
     */
    private var clientRunId: String = UUID.randomUUID().toString()
    private var difficulty: Float = 0.35f
    private var durationS: Int = 45
    private var personalBest: Int = 0
    private var scoreCeiling: Int = 0
    /**
     * Stream id returned by sound.loop; it is reset to 0 after each stop.
     */
    private var ambientStream: Int = 0
    /** Stats snapshot taken at open; the result banner diffs against it
     *  to show the run's rewards. */
    private var statsBefore: CreatureState? = null
    /**
     * Set only when a result banner is built, and reported by close(), which the banner's done
     * button calls.
     */
    private var lastOutcome: Boolean? = null
    /** The start request of the run being opened; abandon() cancels it. */
    private var startJob: Job? = null

    /**
     * Tracks the root's visibility: open shows it, and abandon and close set it to GONE.
     */
    val isOpen: Boolean get() = root.isVisible

    private val FrameLayout.isVisible: Boolean get() = visibility == View.VISIBLE

    /**
     * The difficulty and duration arguments act as fallbacks for when the start request fails. An
     * unknown wire name falls back to HIDE_SEEK.
     */
    fun open(wire: String, difficulty: Float, durationS: Int, source: String) {
        game = Minigame.fromWire(wire) ?: Minigame.HIDE_SEEK
        this.difficulty = difficulty
        this.durationS = durationS
        this.source = source
        clientRunId = UUID.randomUUID().toString()
        // When the repository state is null here, rewardsLine later returns null and no rewards
        // row appears.
        statsBefore = repo.state.value

        root.setBackgroundColor(0xFF0E1030.toInt())
        root.visibility = View.VISIBLE

        // Fetch the run's start parameters (difficulty, duration, personal
        // best) before the countdown; on failure the requested values stay.
        showCenteredMessage(gameName(), context.getString(R.string.mg_loading))
        startJob = scope.launch {
            val start = runCatching {
                repo.minigameStart(game.wire, clientRunId, this@MinigameOverlay.source)
            }.getOrNull()
            // runCatching also catches the cancellation, so an abandoned load stops here.
            ensureActive()
            // The bare names refer to open's parameters, which shadow the fields. If start is
            // null, a requested 0.35 difficulty and 45 s duration stay in effect.
            this@MinigameOverlay.difficulty = start?.difficulty ?: difficulty
            this@MinigameOverlay.durationS = start?.durationS ?: durationS
            // With no start response the best becomes 0, which the banner treats as a first play.
            personalBest = start?.personalBest ?: 0
            scoreCeiling = start?.scoreCeiling ?: 0

            // The launch runs on the lifecycle scope's main dispatcher, so the countdown builds
            // its views on the UI thread.
            countdownThenPlay()
        }
    }

    private fun gameName(): String = context.getString(game.displayNameRes)

    private fun countdownThenPlay() {
        // Captured and decremented by the runnable. At 800 ms per tick, 3, 2 and 1 appear at 0,
        // 800 and 1600 ms, "go" appears at 2400 ms and play() starts at 2750 ms.
        var count = 3
        val label = showCenteredMessage(gameName(), context.getString(game.objectiveRes))
        val digits = TextView(context).apply {
            textSize = 72f
            setTextColor(0xFFF4C95D.toInt())
            gravity = Gravity.CENTER
        }
        (label.parent as LinearLayout).addView(digits)
        handler.post(object : Runnable {
            override fun run() {
                if (count <= 0) {
                    digits.text = context.getString(R.string.mg_go)
                    // The runnable is not posted again after "go"; only the delayed play() stays
                    // pending.
                    handler.postDelayed({ play() }, 350)
                    return
                }
                digits.text = count.toString()
                sound.play(SoundEngine.Sfx.MG_TICK, 0.55f)
                count--
                handler.postDelayed(this, 800)
            }
        })

        // Give every play surface a visible way out so slow or hidden
        // gameplay cannot trap the player behind a full-screen overlay.
        addExitButton()
    }

    /**
     * play() clears the countdown views, including their exit button, so it adds its own exit
     * button at the end.
     */
    private fun play() {
        root.removeAllViews()
        // A transparent background lets the stage underneath show through during play.
        root.setBackgroundColor(0x00000000)

        // Seconds become milliseconds for the sim; for example 45 becomes 45000.
        val durationMs = durationS * 1000L
        // Quiet ambient bed under the minigame, plus per-event SFX.
        sound.stopStream(ambientStream)
        // Any previous loop is stopped first, so replays do not stack ambient beds.
        ambientStream = sound.loop(SoundEngine.Sfx.MG_AMBIENT, 0.20f)

        // Both callbacks are registered before startMinigame; finishRun unregisters them again
        // when the run ends.
        stage.setOnMinigameFinish { raw, skill, won, playedMs -> finishRun(raw, skill, won, playedMs) }
        stage.setOnMinigameSfx { sfx, pitch -> playMinigameSfx(sfx, pitch) }
        stage.startMinigame(game.wire, difficulty, durationMs)

        // Forward every touch to the sim. Returning true consumes the full
        // gesture, so nothing reaches the main screen behind the overlay.
        root.setOnTouchListener { _, ev ->
            forwardTouch(ev)
            true
        }
        addExitButton()
    }

    /**
     * Converts raw screen pixels to stage-relative dp. For example, rawX 500 with the stage at x
     * 100 and density 2 gives (500 - 100) / 2 = 200.
     */
    private fun forwardTouch(ev: MotionEvent) {
        stage.getLocationOnScreen(stageLoc)
        val x = (ev.rawX - stageLoc[0]) / density
        val y = (ev.rawY - stageLoc[1]) / density
        val phase = when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> "down"
            MotionEvent.ACTION_MOVE -> "move"
            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> "up"
            else -> "cancel"
        }
        stage.minigamePointer(phase, x, y)
    }

    /**
     * A 48 dp round button in the top-left corner with 10 dp margins; it calls abandon() from
     * either the countdown or play.
     */
    private fun addExitButton() {
        val btn = TextView(context).apply {
            text = "✕"
            textSize = 22f
            setTextColor(0xFFEAECFF.toInt())
            gravity = Gravity.CENTER
            setPadding(dp(10), dp(10), dp(10), dp(10))
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(0x66000000)
            }
            // The button shows only a glyph, so contentDescription gives it a spoken label.
            contentDescription = context.getString(R.string.mg_quit)
            isClickable = true
            setOnClickListener { abandon() }
        }
        val lp = FrameLayout.LayoutParams(dp(48), dp(48)).apply {
            gravity = Gravity.TOP or Gravity.START
            topMargin = dp(10); leftMargin = dp(10)
        }
        root.addView(btn, lp)
    }

    /**
     * Maps the sim's event names to sounds, and any unknown name plays the pop. Pitch is clamped,
     * so 3.0 plays at 2.0 and 0.2 plays at 0.5.
     */
    private fun playMinigameSfx(sfx: String, pitch: Float) {
        val id = when (sfx) {
            "miss" -> SoundEngine.Sfx.MG_MISS
            "cheer" -> SoundEngine.Sfx.MG_CHEER
            "combo" -> SoundEngine.Sfx.MG_COMBO
            else -> SoundEngine.Sfx.MG_POP
        }
        sound.play(id, 0.65f, pitch.coerceIn(0.5f, 2f))
    }

    /**
     * Reports null through onClosed even if an earlier run in this session finished.
     */
    fun abandon() {
        stage.abortMinigame()
        stage.setOnMinigameFinish(null)
        stage.setOnMinigameSfx(null)
        sound.stopStream(ambientStream)
        ambientStream = 0
        // Cancels the start request, the countdown runnable and any pending play(), so abandoning
        // while loading or during the countdown never starts the game.
        startJob?.cancel()
        // A null token removes every pending runnable on this handler, including countdown ticks
        // and a queued play().
        handler.removeCallbacksAndMessages(null)
        root.setOnTouchListener(null)
        root.removeAllViews()
        root.visibility = View.GONE
        onClosed(null)
    }

    /**
     * Called through the stage's finish callback. Clearing the views also removes the exit button,
     * so only the dim background shows until the banner appears.
     */
    private fun finishRun(raw: Int, skill: Float, won: Boolean, playedMs: Long) {
        // Stop reporting and playing before the result is submitted.
        stage.setOnMinigameFinish(null)
        stage.setOnMinigameSfx(null)
        root.setOnTouchListener(null)
        sound.stopStream(ambientStream)
        ambientStream = 0
        // A win plays the cheer, and a loss plays the MOMENT sound.
        sound.play(if (won) SoundEngine.Sfx.MG_CHEER else SoundEngine.Sfx.MOMENT, 0.6f)

        root.setBackgroundColor(0xAA0E1030.toInt())
        root.removeAllViews()

        // If the submit fails, result is null and the banner falls back to the local raw score and
        // the best fetched at start.
        scope.launch {
            val result = runCatching {
                repo.minigameFinish(
                    game.wire,
                    raw,
                    skill,
                    won,
                    playedMs / 1000.0,
                    difficulty,
                    clientRunId,
                    source,
                )
            }.getOrNull()
            // The normalized score from the result is shown when present; otherwise the raw score
            // is shown.
            showResultBanner(result, won, result?.normScore ?: raw, result?.previousBest ?: personalBest)
        }
    }

    private fun showResultBanner(result: MinigameResult?, won: Boolean, score: Int, prevBest: Int) {
        lastOutcome = won
        root.removeAllViews()

        // Headline priority: first play, then new record, then win or loss.
        val firstPlay = prevBest <= 0
        val newBest = !firstPlay && score > prevBest
        val col = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            )
        }
        val headline = context.getString(
            when {
                firstPlay -> R.string.mg_first_mark
                newBest -> R.string.mg_new_record
                won -> R.string.mg_win
                else -> R.string.mg_lose
            }
        )
        col.addView(title(headline))
        col.addView(TextView(context).apply {
            // The score picks the plural form and also fills the format argument.
            text = context.resources.getQuantityString(R.plurals.mg_points_value, score, score)
            textSize = 52f
            // Green is used for a first play, a new record or a win; gold is used otherwise.
            setTextColor(if (newBest || won || firstPlay) 0xFF3FB27F.toInt() else 0xFFF4C95D.toInt())
            gravity = Gravity.CENTER
        })
        col.addView(body(recordComparison(score, prevBest)))
        // A missing or blank petLine is replaced by a local line that depends on the outcome.
        val line = result?.petLine?.takeIf { it.isNotBlank() }
            ?: context.getString(if (won) R.string.mg_played_well else R.string.mg_next_time)
        col.addView(body(line).apply { setTextColor(0xFFF4C95D.toInt()); setPadding(0, dp(4), 0, dp(4)) })

        // The rewards row is added only when at least one stat rose.
        rewardsLine()?.let { rewardText ->
            col.addView(TextView(context).apply {
                text = rewardText; textSize = 14f; setTextColor(0xFF4DDE82.toInt())
                gravity = Gravity.CENTER; setPadding(0, dp(8), 0, 0)
            })
        }

        val btns = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
        }
        // The 12 dp right margin separates the again and done buttons.
        btns.addView(bigButton(context.getString(R.string.mg_again)) { replay() }, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply { rightMargin = dp(12) })
        btns.addView(bigButton(context.getString(R.string.mg_done)) { close() })
        col.addView(btns, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply { gravity = Gravity.CENTER_HORIZONTAL; topMargin = dp(28) })

        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(dp(24), dp(48), dp(24), dp(16))
            addView(col)
        }
        // The viewport fill keeps short content centered and lets tall content scroll.
        root.addView(ScrollView(context).apply { isFillViewport = true; addView(content, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)) }, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    /** Reward deltas: stats after the run minus the snapshot taken at open;
     *  only positive rounded gains are listed. */
    private fun rewardsLine(): String? {
        // State is read when the banner is built, after the finish request, and compared with the
        // snapshot from open.
        val before = statsBefore ?: return null
        val after = repo.state.value ?: return null
        val parts = listOf(
            R.string.stat_bond to (after.bond - before.bond),
            R.string.stat_curiosity to (after.curiosity - before.curiosity),
            R.string.stat_calm to (after.calm - before.calm),
            R.string.stat_energy to (after.energy - before.energy),
        ).mapNotNull { (nameRes, delta) ->
            val whole = Math.round(delta)
            // A delta is rounded before the check. For example, bond 10.2 to 11.8 gives 1.6, which
            // rounds to "+2". A 0.4 gain rounds to 0 and is dropped.
            if (whole <= 0) null else "+$whole ${context.getString(nameRes)}"
        }
        // Returns null when no stat rose, so the caller skips the row.
        return parts.takeIf { it.isNotEmpty() }?.joinToString("  ·  ")
    }

    /**
     * Example: with a best of 40, a score of 55 fills the beat string with 15 and 40, and a score
     * of 30 fills the below string with 40 and 10.
     */
    private fun recordComparison(score: Int, prevBest: Int): String = when {
        prevBest <= 0 -> context.getString(R.string.mg_first_score)
        score > prevBest -> context.getString(R.string.mg_record_beat, score - prevBest, prevBest)
        score == prevBest -> context.getString(R.string.mg_record_tied, prevBest)
        else -> context.getString(R.string.mg_record_below, prevBest, prevBest - score)
    }

    /**
     * Reuses the difficulty and duration of the last run, which may have come from the start
     * response, as fallbacks, and tags the source as "replay".
     */
    private fun replay() {
        clientRunId = UUID.randomUUID().toString()
        open(game.wire, difficulty, durationS, "replay")
    }

    /**
     * The stage callbacks and ambient sound were already released in finishRun, so close only
     * clears the views and hides the overlay.
     */
    private fun close() {
        root.setOnTouchListener(null)
        root.removeAllViews()
        root.visibility = View.GONE
        onClosed(lastOutcome)
    }

    /**
     * Converts dp to pixels with truncation; for example 10 dp at density 2.75 gives 27.
     */
    private fun dp(v: Int) = (v * density).toInt()

    private fun title(t: String) = TextView(context).apply {
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        text = t; textSize = 26f; setTextColor(0xFFF4C95D.toInt()); gravity = Gravity.CENTER
        setPadding(0, 0, 0, dp(12))
    }

    private fun body(t: String) = TextView(context).apply {
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        text = t; textSize = 16f; setTextColor(0xFFC7CEEA.toInt()); gravity = Gravity.CENTER
        setPadding(0, dp(4), 0, dp(4))
    }

    private fun bigButton(t: String, onClick: () -> Unit) = Button(context).apply {
        text = t; isAllCaps = false; setTextColor(0xFFFFFFFF.toInt()); textSize = 16f; stateListAnimator = null
        background = GradientDrawable().apply {
            cornerRadius = dp(24).toFloat()
            colors = intArrayOf(0xFF4A54A6.toInt(), 0xFF3B4488.toInt())
            orientation = GradientDrawable.Orientation.TOP_BOTTOM
        }
        setPadding(dp(30), dp(15), dp(30), dp(15))
        setOnClickListener { onClick() }
    }

    /** Clears the overlay to one centered message and returns its subtitle
     *  [TextView], so callers that need more than a static loading line
     *  (the countdown's big digit sits beneath the subtitle) can append a
     *  sibling view into the same column instead of rebuilding the
     *  gravity/padding setup from scratch. */
    private fun showCenteredMessage(t: String, sub: String): TextView {
        // Each call replaces everything on the overlay, including any exit button.
        root.removeAllViews()
        val col = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            setPadding(dp(24), dp(24), dp(24), dp(24))
        }
        col.addView(title(t))
        val bodyView = body(sub)
        col.addView(bodyView)
        root.addView(col)
        return bodyView
    }

    /**
     * Leaves the overlay's visibility and views as they are and does not call onClosed.
     */
    fun onHostDestroyed() {
        // Drop pending callbacks, sound and sim listeners so nothing late
        // touches a destroyed view tree.
        handler.removeCallbacksAndMessages(null)
        sound.stopStream(ambientStream)
        ambientStream = 0
        stage.setOnMinigameFinish(null)
        stage.setOnMinigameSfx(null)
    }

    /**
     * Only the ambient loop stops; the stage callbacks stay registered, and nothing here restarts
     * the loop.
     */
    fun onHostPaused() {
        sound.stopStream(ambientStream)
        ambientStream = 0
    }
}
