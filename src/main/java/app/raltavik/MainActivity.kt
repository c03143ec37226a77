/*
 * Runs the creature's main screen. onCreate sends unregistered users to onboarding. Otherwise it
 * builds the stage, dock, chat and scene, wires the perform and minigame controllers, and starts
 * observers that run only while STARTED; these feed bind, handleEvent, showMoments and the other
 * internal entry points. State kept between calls lives in fields: the last bound state, the shown
 * moment, any running loop and its rhythm taps, the pomodoro and the overwhelm window. A
 * one-second tick drives pomodoro phases, action progress and focus mode. The lifecycle methods
 * return early when binding was never inflated.
 */
package app.raltavik

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.view.DragEvent
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ContextThemeWrapper
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.core.view.drawToBitmap
import androidx.core.view.isVisible
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import app.raltavik.data.AppUpdater
import app.raltavik.data.AppVersion
import app.raltavik.data.ActiveActionConflictException
import app.raltavik.data.CreatureRepository
import app.raltavik.data.PlaydateStore
import app.raltavik.data.RepoEvent
import app.raltavik.data.SoundEngine.Sfx
import app.raltavik.databinding.ActivityMainBinding
import app.raltavik.databinding.DialogPomodoroLauncherBinding
import app.raltavik.databinding.StatBarBinding
import app.raltavik.domain.Achievement
import app.raltavik.domain.ActiveAction
import app.raltavik.domain.Artifact
import app.raltavik.domain.CooldownStyle
import app.raltavik.domain.CopyRhythm
import app.raltavik.domain.CreatureState
import app.raltavik.domain.FocusStyle
import app.raltavik.domain.InteractionCatalog
import app.raltavik.domain.InteractionOutcome
import app.raltavik.domain.InteractionType
import app.raltavik.domain.LoopKind
import app.raltavik.domain.LoopSession
import app.raltavik.domain.Minigame
import app.raltavik.domain.Moment
import app.raltavik.domain.NeedSuggestion
import app.raltavik.domain.OverwhelmWindow
import app.raltavik.domain.PlaydateFriend
import app.raltavik.domain.PlaydateGlyph
import app.raltavik.domain.PlaydateMeeting
import app.raltavik.domain.PomodoroManager
import app.raltavik.domain.PomodoroPreset
import app.raltavik.domain.PomodoroState
import app.raltavik.domain.PomodoroTransition
import app.raltavik.domain.RitualCoordinator
import app.raltavik.domain.SceneCatalog
import app.raltavik.domain.SceneTheme
import app.raltavik.sense.Mood
import app.raltavik.sense.SenseSnapshot
import app.raltavik.sense.SensorSignal
import app.raltavik.ui.ActionDrawer
import app.raltavik.ui.AlbumActivity
import app.raltavik.ui.MemoriesActivity
import app.raltavik.ui.PerformController
import app.raltavik.ui.PlaydatePhotoRenderer
import app.raltavik.ui.PortraitEmptyState
import app.raltavik.ui.minigame.MinigameOverlay
import app.raltavik.ui.minigame.PlaydateCoopActivity
import java.io.File
import java.util.UUID
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The main screen: the creature on its stage with its stats, the action dock and drawer, moments
 * and chat, and the activities started from here (study/pomodoro, timed actions, loops, minigames,
 * performances, playdates, sensing). The small classes beside this file are its callbacks.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Each getter reads the application again on every access; none of these services is cached in
     * the activity.
     */
    private val app get() = application as RaltavikApp
    private val prefs get() = app.prefs
    internal val repo: CreatureRepository get() = app.repository
    internal val sense get() = app.sense
    internal val sensors get() = app.sensors
    private val sound get() = app.sound

    /**
     * These four lateinit fields are set only after the registration check in onCreate. The
     * lifecycle methods therefore guard on binding alone before touching any of them.
     */
    internal lateinit var binding: ActivityMainBinding
    internal lateinit var drawer: ActionDrawer
    internal lateinit var perform: PerformController
    internal lateinit var minigame: MinigameOverlay
    /**
     * Pomodoro state lives here in memory. savePomodoro writes it to prefs as JSON, and onCreate
     * restores the saved state only if it is still active.
     */
    internal val pomodoro = PomodoroManager()
    /**
     * Decides which ritual cue a newly bound state triggers, and which interaction stands for
     * bedtime.
     */
    private val rituals = RitualCoordinator()
    /**
     * Records interaction times; when record reports a burst, reactions are replaced by the
     * overwhelm line until overwhelmedUntil.
     */
    private val overwhelm = OverwhelmWindow()
    /**
     * Created on first use. It answers whether a meeting may start and records each meeting's
     * friend form and gift.
     */
    private val playdates by lazy { PlaydateStore(prefs) }

    /** True while the HUD is hidden after FOCUS_IDLE_MS without a touch. */
    internal var inFocus = false
        private set
    /**
     * Uptime of the last ACTION_DOWN. tick enters focus mode once FOCUS_IDLE_MS has passed since
     * it.
     */
    private var lastTouchAt = SystemClock.uptimeMillis()
    /**
     * The state most recently bound, null until the first one arrives. Many actions return early
     * or skip work while it is null.
     */
    private var lastState: CreatureState? = null
    /**
     * Set by markStatBaseline and consumed by the next bind. That bind shows each stat's change
     * against it and then clears it, so a delta appears once.
     */
    private var statBaseline: CreatureState? = null
    /**
     * Incremented by the dock hint, so NeedSuggestion.of offers a different need on each hint tap.
     */
    private var needRotation = 0
    /**
     * The moment now in the dialog. It is compared by id so a re-emitted list does not redraw it,
     * and it is cleared when the dialog closes.
     */
    private var shownMoment: Moment? = null
    /**
     * Non-null while a loop runs. While set, the stage touch listener consumes every touch and
     * treats a press on the creature as a turn.
     */
    private var loop: LoopSession? = null
    /**
     * The beat gaps played for a copy-rhythm loop. rhythmTaps collects tap times until one more
     * tap than there are gaps has arrived.
     */
    private var rhythm: LongArray? = null
    private val rhythmTaps = ArrayList<Long>()
    /**
     * Each of these three flags lets its dialog or line appear at most once per activity instance.
     */
    private var lostShown = false
    private var dormantShown = false
    private var sleepAsked = false
    /**
     * Uptime of the last sent interaction. An Offline event within 3 s of it gets the saved toast
     * instead of the general offline note.
     */
    private var lastInteractAt = 0L
    /**
     * Counts ticks. Every 30th tick while an action exists launches a progress step, starting with
     * tick 0.
     */
    private var ticks = 0
    /**
     * Non-null only while a playdate scan is bound. The analyzer ignores frames once it is
     * cleared, so stopping the scan also stops decoding.
     */
    private var scanProvider: ProcessCameraProvider? = null
    /**
     * Code and friend of the last redeemed meeting, used by openCoop when no co-op session is
     * running.
     */
    private var lastMet: Pair<String, PlaydateFriend>? = null
    /**
     * Wire name of the server action that startStudyFlow sends. startDurationAction and
     * startPomodoro set it before each start.
     */
    private var actionType = InteractionType.STUDY.wire
    /**
     * Id of the expired action already sent for completion, so tick sends completeStudy once per
     * action rather than every second.
     */
    private var completing: String? = null
    private var overwhelmedUntil = 0L

    /**
     * Whatever the answer, singing starts if a state is bound. PerformController learns through
     * micGranted whether the mic may be used.
     */
    private val micAsk = registerForActivityResult(ActivityResultContracts.RequestPermission()) {
        lastState?.let { s -> perform.startSing(s) }
    }
    /**
     * One launcher serves two uses, told apart by scanPending: a playdate scan and the
     * camera-sense toggle. If granted, it scans or attaches sensing; if denied, only a pending
     * scan gets a toast.
     */
    private val cameraAsk = registerForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        if (ok && scanPending) startPlaydateScan() else if (ok) sense.attach(this) else if (scanPending) toast(R.string.playdate_camera_needed)
    }
    /**
     * The answer is ignored; prefs.notifAsked already keeps the request from repeating.
     */
    private val notifAsk = registerForActivityResult(ActivityResultContracts.RequestPermission()) {}
    private var scanPending = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Unregistered users leave before anything is inflated. Later lifecycle calls then find
        // binding uninitialized and return at once.
        if (!prefs.isRegistered) { toOnboarding(false); return }
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Any screen mode other than "normal" hides the system bars, which a swipe brings back for
        // a moment.
        if (prefs.screenMode != "normal") {
            WindowInsetsControllerCompat(window, binding.root).apply {
                hide(WindowInsetsCompat.Type.systemBars())
                systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        }
        // The drawer and stage are set up first; setupStage paints its placeholder from repo.state
        // before any state is bound.
        drawer = ActionDrawer(this)
        setupStage()
        setupDock()
        setupChatAndMoments()
        setupScene()
        // say and commit route the performance's lines and final score back through this activity.
        // A finished sing or dance therefore becomes an ordinary interaction carrying a
        // performance value.
        perform = PerformController(
            this, binding.interactionZone, binding.creatureView, binding.creatureView.physics, sound, app.haptics,
            say = { say(it) },
            commit = { type, perf -> interact(type, performance = perf) },
            micGranted = { granted(Manifest.permission.RECORD_AUDIO) },
        )
        minigame = MinigameOverlay(this, binding.minigameOverlay, binding.creatureView, repo, sound, lifecycleScope,
            MinigameOverlayClosedReference(this))
        // The shared sensors object calls back into this activity; onDestroy sets the callback
        // back to null.
        sensors.onSignal = SensorSignalReference(this)
        binding.menuButton.setOnClickListener { showMenu() }
        binding.scenesButton?.setOnClickListener { showScenes() }
        binding.btnPlaydateCoop?.setOnClickListener { openCoop() }
        // Each card action changes the pomodoro and re-renders. Skip goes through
        // onPomodoroTransition, so the skipped phase also gets its message and a save.
        binding.pomodoroCard.onPause = { pomodoro.pause(); renderPomodoro() }
        binding.pomodoroCard.onResume = { pomodoro.resume(); renderPomodoro() }
        binding.pomodoroCard.onSkip = { onPomodoroTransition(pomodoro.skipPhase()) }
        binding.pomodoroCard.onClose = { confirmExitPomodoro() }
        // A saved session is restored only if it is still active. A finished or missing one leaves
        // the manager fresh.
        PomodoroState.fromJson(prefs.pomodoroStateJson)?.takeIf { it.isActive }?.let { pomodoro.restore(it) }
        renderPomodoro()
        // Notifications are on by default: their permission (API 33+) is asked once, here.
        if (Build.VERSION.SDK_INT >= 33 && prefs.notificationsEnabled && !prefs.notifAsked && !granted(Manifest.permission.POST_NOTIFICATIONS)) {
            prefs.notifAsked = true
            notifAsk.launch(Manifest.permission.POST_NOTIFICATIONS)
        }

        // repeatOnLifecycle cancels every collector when the activity stops and launches them
        // again when it starts.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch { CreatureStateObserver(this@MainActivity).observe() }
                launch { EventsObserver(this@MainActivity).observe() }
                launch { ThinkingObserver(this@MainActivity).observe() }
                launch { DialogClosingObserver(this@MainActivity).observe() }
                launch { MomentsObserver(this@MainActivity).observe() }
                launch { ActiveActionObserver(this@MainActivity).observe() }
                launch { NewlyEarnedObserver(this@MainActivity).observe() }
                launch { LuxObserver(this@MainActivity).observe() }
                launch { CoveredObserver(this@MainActivity).observe() }
                launch { SenseObserver(this@MainActivity).observe() }
                launch { repo.pendingArtifact.collect { a -> if (a != null) revealArtifact(a) } }
                launch { repo.achievements.collect { noticeNewScenes() } }
                // The one-second tick lives in the same block, so pomodoro phases, progress and
                // focus mode pause while the screen is stopped.
                launch { while (true) { tick(); delay(1000) } }
            }
        }
        // A one-off start-up job that is not tied to STARTED: repository refresh, catalog reload,
        // sync scheduling, the intro line and the daily update check.
        lifecycleScope.launch {
            repo.refresh()
            // When the catalog changed, the need and shelf are redrawn from the last state so they
            // pick up the new catalog entries.
            if (app.catalog.refresh()) lastState?.let { showNeed(it); fillShelf(it) }
            repo.scheduleSync()
            showIntro()
            // Checks at most once per UPDATE_EVERY_MS (24 h). The timestamp is written before the
            // request, so a failed check waits for the next day.
            if (System.currentTimeMillis() - prefs.lastUpdateCheckAt > UPDATE_EVERY_MS) {
                prefs.lastUpdateCheckAt = System.currentTimeMillis()
                repo.checkAppUpdate()?.let { showUpdateDialog(it) }
            }
        }
        // Back closes the innermost layer first: minigame, then performance, then the moment
        // dialog. Only with none of these open is the callback disabled and the default back run;
        // after that the callback stays disabled.
        onBackPressedDispatcher.addCallback(this, object : androidx.activity.OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                when {
                    minigame.isOpen -> minigame.abandon()
                    perform.isActive -> perform.cancel()
                    binding.dialogGroup.isVisible -> binding.dialogGroup.isVisible = false
                    else -> { isEnabled = false; onBackPressedDispatcher.onBackPressed() }
                }
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // Guards against a launch that left for onboarding without inflating anything.
        if (!::binding.isInitialized) return
        sensors.attach()
        binding.creatureView.physics.attach()
        // Camera sensing attaches only when it is enabled in prefs and the permission is already
        // granted; no request is made here.
        if (prefs.cameraSenseEnabled && granted(Manifest.permission.CAMERA)) sense.attach(this)
        AppUpdater.resumeInstallIfReady(this, prefs)
    }

    override fun onPause() {
        super.onPause()
        if (!::binding.isInitialized) return
        sensors.detach()
        binding.creatureView.physics.detach()
        sense.detach()
        // Pausing tears down everything tied to the foreground. That means sensors, physics,
        // camera sensing, any playdate scan and any running performance. It also informs the
        // minigame and writes the pomodoro to prefs.
        stopPlaydateScan()
        perform.cancel()
        minigame.onHostPaused()
        savePomodoro()
    }

    override fun onDestroy() {
        super.onDestroy()
        if (!::binding.isInitialized) return
        // Same guard as onResume, for a launch that never inflated.
        minigame.onHostDestroyed()
        binding.actionDock.release()
        drawer.dismiss()
        sensors.onSignal = null
    }

    /**
     * Every touch down resets the idle clock. In focus mode the first touch only restores the HUD
     * and is consumed, so it does not reach any button.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
            lastTouchAt = SystemClock.uptimeMillis()
            if (inFocus) { exitFocusMode(); return true }
        }
        return super.dispatchTouchEvent(ev)
    }

    // ── stage ─────────────────────────────────────────────────────────────────────────────

    private fun setupStage() {
        val stage = binding.creatureView
        // A painted portrait stands in until the stage has both drawn and laid out.
        val host = binding.stage ?: binding.interactionZone
        val img = ImageView(this).apply { PortraitEmptyState.paint(this, repo.state.value) }
        host.addView(img)
        // Both flags must be true before maybeSwapStagePreview fades the portrait. The two stage
        // callbacks can arrive in either order, so each holds both flags.
        val ready = Ref.BooleanRef(); val laidOut = Ref.BooleanRef()
        val remove = Runnable { host.removeView(img) }
        stage.setOnReady(StagePreviewReady(ready, laidOut, img, remove))
        stage.setOnLaidOut(StagePreviewLaidOut(laidOut, ready, img, remove))
        // Gestures recognised by the stage are sent as plain interactions with no ritual or
        // performance value.
        stage.onGesture = { type -> interact(type) }
        // While a loop runs, a tap on the creature is that loop's turn instead of a gesture.
        stage.setOnTouchListener { _, e ->
            if (loop == null) false
            else { if (e.actionMasked == MotionEvent.ACTION_DOWN && stage.isOverCreature(e.x, e.y)) loopTurn(); true }
        }
        // Each physics event says a random line from its own string array; a missing array gives
        // null and nothing is said. A drop speaks only when it is hard.
        val ph = stage.physics
        ph.onGrab = { line("grab_lines")?.let { say(it) } }
        ph.onDrop = { hard -> if (hard) line("drop_hard_lines")?.let { say(it) } }
        ph.onShake = { line("shaken_lines")?.let { say(it) } }
        ph.onUpsideDown = { line("upside_down_lines")?.let { say(it) } }
        ph.onRighted = { line("righted_lines")?.let { say(it) } }
        // Chips dragged from the dock and dropped on the creature are objects given to it.
        stage.setOnDragListener { _, e ->
            when (e.action) {
                // Only drags whose local state is an InteractionType are accepted, so other drags
                // never reach the drop case.
                DragEvent.ACTION_DRAG_STARTED -> e.localState is InteractionType
                // A drop away from the creature, or one carrying some other local state, returns
                // false and is reported as not handled.
                DragEvent.ACTION_DROP -> (e.localState as? InteractionType)?.takeIf { stage.isOverCreature(e.x, e.y) }
                    ?.let { onShelfObject(it); true } ?: false
                else -> true
            }
        }
    }

    // ── state ─────────────────────────────────────────────────────────────────────────────

    internal fun bind(state: CreatureState) {
        // lastState is updated before anything else, so the helpers called below and later
        // callbacks read this state.
        lastState = state
        binding.nameText.text = state.name
        // The label key is form_ plus the settled form, else the dominant form. getIdentifier
        // returns 0 for an unknown key, which falls back to form_dash.
        binding.formText?.text = getString(str("form_" + (state.settledForm ?: state.dominantForm)).takeIf { it != 0 } ?: R.string.form_dash)
        // Each stat is compared with the baseline taken by markStatBaseline. The baseline is
        // cleared right after, so later binds show plain values.
        val base = statBaseline
        stat(binding.statEnergy, R.string.stat_energy, R.color.stat_energy_color, state.energy, base?.energy)
        stat(binding.statBond, R.string.stat_bond, R.color.stat_bond_color, state.bond, base?.bond)
        stat(binding.statCuriosity, R.string.stat_curiosity, R.color.stat_curiosity_color, state.curiosity, base?.curiosity)
        stat(binding.statCalm, R.string.stat_calm, R.color.stat_calm_color, state.calm, base?.calm)
        stat(binding.statHygiene, R.string.stat_hygiene, R.color.stat_hygiene_color, state.hygiene, base?.hygiene)
        statBaseline = null
        binding.creatureView.bind(state)
        binding.sceneBackground.render(state)
        binding.sceneObjects.onState(state)
        showNeed(state)
        fillShelf(state)
        // The lost dialog cannot be cancelled and leads only to onboarding for a new companion.
        // Lost is checked before dormant, and each is handled once per activity.
        if (state.lost && !lostShown) {
            lostShown = true
            AlertDialog.Builder(this).setTitle(R.string.lost_title).setMessage(getString(R.string.lost_body, state.name))
                .setCancelable(false)
                .setPositiveButton(R.string.lost_new_companion) { _, _ -> toOnboarding(true) }.show()
        } else if (state.dormant && !dormantShown) {
            dormantShown = true
            say(getString(R.string.abandon_dormant_hint, state.name))
        }
        // At most one ritual cue per bind, chosen by the coordinator from the state and the wall
        // clock.
        when (rituals.onState(state, System.currentTimeMillis())) {
            RitualCoordinator.Cue.MORNING_GREETING -> { sound.play(Sfx.GOOD_MORNING); say(getString(R.string.ritual_morning_greeting, state.name)) }
            RitualCoordinator.Cue.ANTICIPATE_BEDTIME -> say(getString(R.string.ritual_bedtime_anticipate, state.name))
            RitualCoordinator.Cue.NIGHTLIGHT_TREMBLE -> { app.haptics.tick(); say(getString(R.string.ritual_nightlight, state.name)) }
            RitualCoordinator.Cue.NONE -> Unit
        }
    }

    /**
     * Example: v 62.7 against before 58.1 gives d = 4.6.toInt() = 4 and the text "62 (+4)". A
     * change of 0.9 truncates to 0 and shows just "62". The previous value is kept in the view's
     * tag under stat_prev_value.
     */
    private fun stat(b: StatBarBinding, label: Int, color: Int, v: Float, before: Float?) {
        b.label.setText(label)
        b.bar.progressTintList = ColorStateList.valueOf(ContextCompat.getColor(this, color))
        b.bar.progress = v.toInt()
        val d = before?.let { (v - it).toInt() } ?: 0
        b.value.setTag(R.id.stat_prev_value, before)
        b.value.text = if (d == 0) "${v.toInt()}" else "${v.toInt()} (${if (d > 0) "+" else ""}$d)"
    }

    /** Remembers the stats before a choice so the next bind shows what it changed. */
    internal fun markStatBaseline() { statBaseline = lastState }

    /**
     * The need's name picks both string keys, need_<name> and need_<name>_sub. The emoji comes
     * from the suggested action's catalog entry, else NEED_EMOJI, else a default. Needs declared
     * at or before BORED count as urgent.
     */
    private fun showNeed(s: CreatureState) {
        val n = NeedSuggestion.of(s, needRotation)
        val key = "need_" + n.need.name.lowercase()
        val emoji = n.action?.let { InteractionCatalog.def(it)?.emoji } ?: NEED_EMOJI[n.need] ?: "✨"
        val urgent = n.need.ordinal <= NeedSuggestion.Need.BORED.ordinal
        binding.actionDock.setSuggestion(emoji, getString(str(key)), getString(str(key + "_sub")), n.action, urgent)
        binding.actionDock.suggest = setOfNotNull(n.action)
    }

    /**
     * The object list is cached in the row's tag. If the new list equals it, the row is left
     * alone, so rebinding does not rebuild the views on every state.
     */
    private fun fillShelf(s: CreatureState) {
        val objects = InteractionCatalog.objects(BuildConfig.VERSION_CODE, unlocked = s.unlockedObjects)
        if (binding.shelfRow.tag == objects) return
        binding.shelfRow.tag = objects
        binding.shelfRow.removeAllViews()
        for (d in objects) binding.shelfRow.addView(TextView(this).apply {
            text = d.emoji; textSize = 26f; setPadding(12, 4, 12, 4)
            contentDescription = label(d.wire)
            // Catalog entries with no interaction type get a null listener and do nothing when
            // tapped.
            setOnClickListener(d.type?.let { t -> View.OnClickListener { ShelfItemTap(this@MainActivity, t).invoke() } })
        })
    }

    // ── dock, drawer and interactions ─────────────────────────────────────────────────────

    private fun setupDock() {
        // The dock reports its own events back here; nothing is sent to the repository from the
        // dock itself.
        val dock = binding.actionDock
        dock.onAction = { onDockAction(it) }
        dock.onMore = { openDrawer() }
        // Each hint tap advances needRotation and redraws the suggestion. Before any state is
        // bound it only says a generic line.
        dock.onHint = { needRotation++; lastState?.let { showNeed(it) } ?: say(getString(R.string.speech_more)) }
        dock.onCooldownTap = { type, msLeft -> onCooldownTap(type, msLeft) }
        // A chip dropped nowhere just springs back; the dock animates that itself.
        dock.onRubberBand = ActionDockNoOp
    }

    /**
     * Timed actions go to a duration confirmation first. All other actions run only once
     * onIncompatibleTap allows them: either nothing blocks them, or the user interrupts the
     * running action.
     */
    private fun onDockAction(type: InteractionType) {
        val def = InteractionCatalog.def(type)
        if (def?.durationMs != null) { confirmDuration(type, def.durationMs); return }
        onIncompatibleTap(type) {
            when {
                type == InteractionType.FEED -> {
                    // The catching hint shows on the first three feed rounds, counted in prefs.
                    val hint = prefs.feedHintsShown < 3
                    if (hint) prefs.feedHintsShown = prefs.feedHintsShown + 1
                    binding.sceneObjects.startFeedRound(showHint = hint)
                }
                // Talk records the interaction time itself because it calls repo.say instead of
                // interact.
                type == InteractionType.TALK -> { lastInteractAt = SystemClock.uptimeMillis(); lifecycleScope.launch { repo.say() } }
                type == InteractionType.SING -> startSing()
                type == InteractionType.DANCE -> lastState?.let { perform.startDance(it) }
                else -> interact(type, ritual = RitualCoordinator.BEDTIME.takeIf {
                    // The bedtime ritual tag is sent only when the tapped type is the ritual's
                    // interaction and the bound state still lists that ritual as pending.
                    type == rituals.bedtimeInteraction() && lastState?.pendingRituals?.contains(it) == true
                })
            }
        }
    }

    /** Sends one interaction; a burst of taps is flagged as overwhelming and gets its own line. */
    internal fun interact(type: InteractionType, ritual: String? = null, performance: Float? = null) {
        // Both the burst window and overwhelmedUntil use uptime, so wall-clock changes do not
        // shift them. Example: a burst at uptime 10_000 sets overwhelmedUntil to 13_000
        // (OVERWHELM_MS = 3 s).
        val now = SystemClock.uptimeMillis()
        lastInteractAt = now
        val over = overwhelm.record(now)
        if (over) overwhelmedUntil = now + OVERWHELM_MS
        lifecycleScope.launch { repo.interact(type, ritual = ritual, overwhelm = over, performance = performance) }
    }

    internal fun onShelfObject(type: InteractionType) {
        // An object still cooling down is not sent; the tap explains the wait instead.
        if (binding.actionDock.msLeft(type) > 0) { onCooldownTap(type, binding.actionDock.msLeft(type)); return }
        interact(type)
    }

    private fun onCooldownTap(type: InteractionType, msLeft: Long) {
        // Consumables read as the object being gone. Otherwise a running active action reads as
        // busy, and anything else as a soft wait.
        val style = when {
            type.consumable -> CooldownStyle.OBJECT_GONE
            repo.activeAction.value?.isActive(System.currentTimeMillis()) == true -> CooldownStyle.CREATURE_BUSY
            else -> CooldownStyle.SOFT
        }
        // Seconds are truncated but never below 1: both 1_500 ms and 400 ms give 1.
        val s = (msLeft / 1000).toInt().coerceAtLeast(1)
        say(when (style) {
            CooldownStyle.OBJECT_GONE -> resources.getQuantityString(R.plurals.shelf_refilling, s, s)
            CooldownStyle.CREATURE_BUSY -> getString(R.string.speech_cooldown_busy)
            CooldownStyle.SOFT -> getString(R.string.speech_cooldown_soft)
        })
        // Checks 50 ms after the cooldown's end. Only if the dock then reports the type ready does
        // it pulse the chip and announce it.
        binding.root.postDelayed({
            if (binding.actionDock.msLeft(type) <= 0) { binding.actionDock.pulseAvailable(type); say(getString(R.string.speech_available_again)) }
        }, msLeft + 50)
    }

    /** Runs [onAllowed] unless an active action forbids [type]; then offers to interrupt it first. */
    internal fun onIncompatibleTap(type: InteractionType, onAllowed: () -> Unit) {
        val a = repo.activeAction.value
        // No dialog appears when there is no action, when it has run out, or when the type is
        // marked duration-compatible.
        if (a == null || !a.isActive(System.currentTimeMillis()) || InteractionCatalog.def(type)?.durationCompatible == true) {
            onAllowed(); return
        }
        AlertDialog.Builder(this).setTitle(R.string.study_interrupt_title)
            .setMessage(getString(R.string.study_interrupt_body, actionLabel(a)))
            .setPositiveButton(R.string.study_interrupt_confirm) { _, _ ->
                lifecycleScope.launch {
                    // Interrupts using the stored client action id when there is one, else the
                    // server id. A running pomodoro is stopped too, and onAllowed runs only after
                    // the interrupt call returns. Keeping the action runs nothing.
                    repo.interruptStudy(prefs.activeStudyClientActionId ?: a.id, "user_interrupt")
                    if (pomodoro.isActive) { pomodoro.stop(); renderPomodoro() }
                    onAllowed()
                }
            }
            .setNegativeButton(R.string.study_interrupt_keep, null).show()
    }

    internal fun showActionCloud(text: String) {
        binding.actionCloud.text = text
        binding.actionCloud.isVisible = true
    }

    internal fun openDrawer() {
        // The drawer is rebuilt from the catalog and current cooldowns every time it opens.
        val s = lastState
        val busy = repo.activeAction.value?.isActive(System.currentTimeMillis()) == true
        fun item(t: InteractionType) = InteractionCatalog.def(t).let { d ->
            val left = binding.actionDock.msLeft(t)
            // While an action runs, every type not marked durationCompatible is dimmed with a busy
            // note. A cooldown note takes priority over it.
            val incompatible = busy && d?.durationCompatible != true
            ActionDrawer.Item(d?.emoji ?: "•", label(t.wire),
                note = when {
                    left > 0 -> getString(R.string.drawer_back_in, formatDuration(left))
                    incompatible -> getString(R.string.drawer_busy_note)
                    t == InteractionType.CLEAN -> getString(R.string.drawer_clean_note)
                    else -> null
                },
                dim = left > 0 || incompatible, highlight = s != null && NeedSuggestion.of(s, needRotation).action == t,
            ) { onDockAction(t) }
        }
        // The grid is split three ways. Timed types go to alone. Untimed types whose hygiene plus
        // energy effect is above zero go to care, e.g. hygiene 0 and energy 5 sums to 5.
        // Everything else goes to together.
        val grid = InteractionCatalog.grid(BuildConfig.VERSION_CODE).map { InteractionCatalog.def(it) to it }
        val alone = grid.filter { it.first?.durationMs != null }.map { it.second }
        val care = grid.filter { (d, _) -> d?.durationMs == null && (d?.effect?.hygiene ?: 0f) + (d?.effect?.energy ?: 0f) > 0f }.map { it.second }
        val together = grid.map { it.second } - alone.toSet() - care.toSet()
        val loops = listOf(
            Triple("🙈", R.string.drawer_peekaboo, LoopKind.PEEKABOO), Triple("🧶", R.string.drawer_fetch, LoopKind.FETCH),
            Triple("🫣", R.string.drawer_hide_seek, LoopKind.HIDE_SEEK), Triple("🥁", R.string.drawer_rhythm, LoopKind.COPY_RHYTHM),
        ).map { (e, l, k) -> ActionDrawer.Item(e, getString(l), onClick = LoopItemTap(this, e, l, k)) }
        // Games opened from the drawer use difficulty 0.35, 45 seconds and source "menu". The game
        // opened last is highlighted.
        val games = Minigame.entries.map { g ->
            ActionDrawer.Item("🎮", getString(g.displayNameRes), note = getString(R.string.drawer_minigame),
                highlight = g.wire == prefs.lastMinigameWire) { openMinigame(g.wire, 0.35f, 45, "menu") }
        }
        val shelf = InteractionCatalog.objects(BuildConfig.VERSION_CODE, unlocked = s?.unlockedObjects ?: emptySet()).mapNotNull { d ->
            d.type?.let { t -> ActionDrawer.Item(d.emoji, label(d.wire), dim = binding.actionDock.msLeft(t) > 0, onClick = ShelfItemTap(this, t)) }
        }
        val suggested = s?.let { NeedSuggestion.of(it, needRotation).action }
        // Sections with no items are dropped. The suggested section exists only when a state is
        // bound and it has a suggested action.
        drawer.show(getString(R.string.drawer_title), listOfNotNull(
            suggested?.let { ActionDrawer.Section(getString(R.string.drawer_suggested), listOf(item(it))) },
            ActionDrawer.Section(getString(R.string.drawer_care), care.map(::item) + shelf),
            ActionDrawer.Section(getString(R.string.drawer_together), together.map(::item)),
            ActionDrawer.Section(getString(R.string.drawer_alone), alone.map(::item)),
            ActionDrawer.Section(getString(R.string.drawer_games), loops + games),
        ).filter { it.items.isNotEmpty() }, 4)
    }

    private fun setupScene() {
        binding.sceneBackground.setScene(prefs.sceneId)
        binding.sceneBackground.setTheme(SceneTheme.byId(prefs.equippedTheme))
        val objs = binding.sceneObjects
        // A feed round with no catch only says the miss line and sends nothing. Any catch sends
        // FEED with satiety as the performance value.
        objs.onFeedRound = { satiety, caught, total ->
            say(when { caught == 0 -> getString(R.string.speech_feed_missed)
                caught >= total -> getString(R.string.speech_feed_round_all)
                else -> getString(R.string.speech_feed_round_some, caught, total) })
            if (caught > 0) interact(InteractionType.FEED, performance = satiety)
        }
        // Every clean round is sent, even one that removed nothing, with cleanliness as the
        // performance value.
        objs.onCleanRound = { cleanliness, removed, total ->
            say(if (removed >= total) getString(R.string.speech_clean_round_all) else getString(R.string.speech_clean_round_some, removed, total))
            interact(InteractionType.CLEAN, performance = cleanliness)
        }
        objs.onSlashHit = { app.haptics.tick() }
        // Combo pitch rises 0.05 per step and is capped at 2: combo 4 plays at 1.2, and combo 20
        // or more plays at 2.0.
        objs.onCombo = { n -> sound.play(Sfx.MG_COMBO, rate = (1f + n * 0.05f).coerceAtMost(2f)) }
    }

    /** The answer to an interaction: reaction line, sound, scene effect and stage motion. */
    private fun onInteracted(type: InteractionType, outcome: InteractionOutcome) {
        val def = InteractionCatalog.def(type)
        // For a few seconds after an overwhelming burst of taps, every reaction is the overwhelm line.
        val text = if (SystemClock.uptimeMillis() < overwhelmedUntil) getString(R.string.speech_overwhelm) else when (outcome.reactionKey) {
            // A normal reaction picks from react_<wire>. Other keys look up the string f028_<key>,
            // and a key with no string says nothing.
            InteractionOutcome.KEY_NORMAL -> line("react_" + type.wire)
            InteractionOutcome.KEY_BORED_REPEAT -> line("f028_bored_repeat_lines")
            else -> str("f028_" + outcome.reactionKey).takeIf { it != 0 }?.let { getString(it) }
        }
        text?.let { say(it) }
        // The sound is the catalog's sfx name, else the type's own name. A name with no Sfx entry
        // makes valueOf throw, which runCatching turns into silence.
        runCatching { Sfx.valueOf(def?.sfx ?: type.name) }.getOrNull()?.let { sound.play(it) }
        // A refused interaction plays no scene effect and does not mark a consumable as used.
        if (!outcome.refused) binding.sceneObjects.onInteraction(type)
        def?.motion?.let { binding.creatureView.playMotion(it) }
        if (type.consumable && !outcome.refused) binding.actionDock.markUsed(type)
        // A moment asking for exactly this is answered by it.
        shownMoment?.takeIf { it.requestType == type.wire || it.fulfillGesture == type.wire }?.let { m ->
            say(getString(R.string.f026_request_thanks))
            // The acknowledgement runs in the background and any failure is swallowed.
            lifecycleScope.launch { runCatching { MomentAck(this@MainActivity, m).run() } }
        }
    }

    // ── events ────────────────────────────────────────────────────────────────────────────

    internal suspend fun handleEvent(event: RepoEvent) {
        // Unauthorized goes to onboarding in a cleared task. RateLimited rounds up to whole
        // seconds: 1_200 ms gives (1_200 + 999) / 1000 = 2.
        when (event) {
            RepoEvent.Offline -> toast(if (SystemClock.uptimeMillis() - lastInteractAt < 3000) R.string.offline_saved else R.string.offline_note)
            RepoEvent.Deflected -> say(getString(R.string.chat_deflected))
            RepoEvent.Unauthorized -> toOnboarding(false)
            is RepoEvent.RateLimited -> say(getString(R.string.chat_rate_limited, ((event.retryAfterMs + 999) / 1000).toInt()))
            is RepoEvent.Settled -> { sound.play(Sfx.SETTLE); toast(getString(R.string.settled_toast, formName(event.form))) }
            is RepoEvent.Message -> say(event.text)
            is RepoEvent.Interacted -> onInteracted(event.type, event.outcome)
        }
        // Cleared so the same event emitted again is seen again.
        repo.events.value = null
    }

    /**
     * For a new companion, onboarding opens on top and this screen stays beneath it. Otherwise the
     * whole task is cleared and this activity finishes.
     */
    private fun toOnboarding(newCompanion: Boolean) {
        startActivity(Intent(this, OnboardingActivity::class.java).apply {
            if (newCompanion) putExtra(OnboardingActivity.EXTRA_NEW_COMPANION, true)
            else addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        })
        if (!newCompanion) finish()
    }

    /** First words after onboarding, asked once with what onboarding stored. */
    private suspend fun showIntro() {
        // pendingIntro is cleared before the request. The intro is therefore tried only once, even
        // if the JSON was unreadable or the call fails.
        val raw = prefs.pendingIntro ?: return
        val o = runCatching { JSONObject(raw) }.getOrNull()
        prefs.pendingIntro = null
        if (o == null) return
        // A missing tone array gives an empty vector, and the locale falls back to
        // prefs.localeTag.
        val tone = o.optJSONArray("tone_vector")?.let { a -> List(a.length()) { a.optDouble(it).toFloat() } } ?: emptyList()
        repo.onboardingIntro(o.optString("name"), tone, o.optString("locale", prefs.localeTag))
            .onSuccess { say(it.text) }
    }

    // ── speech, moments and chat ──────────────────────────────────────────────────────────

    private val hideBubble = Runnable { binding.reactionBubble.isVisible = false }

    /** The creature's own line in its bubble for a few seconds. */
    internal fun say(text: String) {
        binding.reactionBubble.text = text
        binding.reactionBubble.isVisible = true
        // Cancelling the pending hide makes the bubble stay 4 s after the latest line, not after
        // the first.
        binding.reactionBubble.removeCallbacks(hideBubble)
        binding.reactionBubble.postDelayed(hideBubble, 4000)
    }

    internal fun onThinking(thinking: Boolean) {
        // While thinking, the pending hide is cancelled so the dots stay. When thinking ends, the
        // bubble hides only if it still shows the dots, so a reply that arrived in the meantime
        // stays visible.
        if (thinking) { binding.reactionBubble.removeCallbacks(hideBubble); binding.reactionBubble.text = "• • •"; binding.reactionBubble.isVisible = true }
        else if (binding.reactionBubble.text == "• • •") binding.reactionBubble.isVisible = false
    }

    private fun setupChatAndMoments() {
        binding.chatSend.setOnClickListener { sendChat() }
        binding.chatInput.setOnEditorActionListener { _, _, _ -> sendChat(); true }
        // Closing the dialog while a moment is shown declines it in the background. shownMoment is
        // cleared, so a later list with the same moment can show it again.
        binding.dialogCloseButton.setOnClickListener {
            val m = shownMoment
            binding.dialogGroup.isVisible = false
            shownMoment = null
            if (m != null) lifecycleScope.launch { runCatching { MomentDecline(this@MainActivity, m).run() } }
        }
    }

    private fun sendChat() {
        val text = binding.chatInput.text.toString().trim()
        if (text.isEmpty()) return
        // Chat needs a server creature. A missing id, or one starting with "local-", gets the
        // unavailable line, and the typed text is kept.
        if (prefs.creatureId?.startsWith("local-") != false) { say(getString(R.string.chat_unavailable)); return }
        binding.chatInput.text.clear()
        binding.userLineText.text = text
        binding.userLineText.isVisible = true
        lifecycleScope.launch { repo.sendChat(text) }
    }

    internal suspend fun showMoments(moments: List<Moment>) {
        // Only the first moment is shown. An empty list hides the dialog if one was up, and the
        // same id again leaves the dialog untouched.
        val m = moments.firstOrNull()
        if (m == null) { if (shownMoment != null) binding.dialogGroup.isVisible = false; shownMoment = null; return }
        if (m.id == shownMoment?.id) return
        shownMoment = m
        sound.play(Sfx.MOMENT)
        binding.speechText.text = m.text
        binding.choicesRow.removeAllViews()
        // A tapped choice clears all the buttons, so a second tap cannot send another answer. It
        // then runs its action in the background with failures swallowed.
        fun button(text: String, run: suspend () -> Unit) = binding.choicesRow.addView(TextView(this).apply {
            this.text = text
            setBackgroundResource(R.drawable.choice_btn)
            setTextColor(getColor(R.color.retro_text_white))
            setPadding(24, 12, 24, 12)
            setOnClickListener {
                sound.play(Sfx.CHOICE)
                binding.choicesRow.removeAllViews()
                lifecycleScope.launch { runCatching { run() } }
            }
        })
        val invite = m.minigame
        val request = LoopKind.forRequest(m.requestType)
        when {
            // A minigame invite: its decline choice declines, any other accepts and opens the game.
            invite != null -> m.choices.ifEmpty { listOf(Moment.Choice("a", getString(R.string.action_ok))) }.forEach { c ->
                button(c.text) {
                    if (c.id == "decline") MomentDecline(this, m).run()
                    else { MinigameInviteAccept(this, m).run(); openMinigame(invite.game, invite.difficulty, invite.durationS, "invite") }
                }
            }
            m.choices.isNotEmpty() -> m.choices.forEach { c -> button(c.text) { MomentChoice(this, m, c, c.text).run() } }
            m.freeText -> button(getString(R.string.dialog_write_custom)) {
                ChatInviteAccept(this, m).run()
                binding.chatInput.requestFocus()
            }
            // When the request type maps to a loop, the moment is acknowledged and that loop
            // starts with source "request".
            request != null -> button(getString(R.string.action_ok)) { MomentAck(this, m).run(); startLoop(request, "request") }
            else -> button(getString(R.string.action_ok)) { MomentAck(this, m).run() }
        }
        binding.dialogGroup.isVisible = true
    }

    /**
     * The reply shows without choices, and dialogClosing is reset so the same reply is not handled
     * twice. After 4 s the dialog hides, unless a new moment has taken it over.
     */
    internal fun showClosingReply(reply: String) {
        binding.speechText.text = reply
        binding.choicesRow.removeAllViews()
        binding.dialogGroup.isVisible = true
        shownMoment = null
        repo.dialogClosing.value = null
        binding.dialogGroup.postDelayed({ if (shownMoment == null) binding.dialogGroup.isVisible = false }, 4000)
    }

    /**
     * A line containing % is formatted with the picked text. When the array is missing, the picked
     * text itself is the line.
     */
    internal fun ackLineFor(pickedText: String): String =
        line("moment_ack_lines")?.let { if (it.contains("%")) String.format(it, pickedText) else it } ?: pickedText

    // ── keepsakes and achievements ────────────────────────────────────────────────────────

    private fun revealArtifact(a: Artifact) {
        // The artifact is marked seen on any dismissal, whichever button closed the dialog.
        sound.play(Sfx.GIFT)
        AlertDialog.Builder(this).setTitle(a.emoji() + "  " + a.title).setMessage(a.body ?: "")
            .setPositiveButton(R.string.action_ok, null)
            .setNeutralButton(R.string.album_menu) { _, _ -> startActivity(Intent(this, AlbumActivity::class.java)) }
            .setOnDismissListener { lifecycleScope.launch { repo.markArtifactSeen(a.id) } }
            .show()
    }

    /**
     * One toast per achievement, then every id in the batch is marked seen at once.
     */
    internal fun showAchievementBanner(earned: List<Achievement>) {
        sound.play(Sfx.PRAISE)
        earned.forEach { toast(getString(R.string.achievement_unlocked, it.emoji + " " + it.title)) }
        repo.markAchievementsSeen(earned.map { it.id })
    }

    private fun showAchievements() {
        // The dialog lists the cached achievements; a refresh is started only after it is shown.
        // Unearned entries show a lock with progress over target.
        val list = repo.achievements.value
        AlertDialog.Builder(this).setTitle(R.string.achievements_title)
            .setItems(list.map { a ->
                (if (a.earned) a.emoji else "🔒") + " " + a.title + " — " +
                    if (a.earned) a.desc else getString(R.string.achievements_progress, a.progress, a.target)
            }.toTypedArray(), null)
            .setPositiveButton(R.string.action_ok, null).show()
        lifecycleScope.launch { repo.refreshAchievements() }
    }

    // ── overflow menu ─────────────────────────────────────────────────────────────────────

    private fun showMenu() {
        // Item ids are 1 to 9 in MENU order. The listener receives them in that order, which
        // matches onPopupMenuItemClick's parameters.
        val menu = PopupMenu(ContextThemeWrapper(this, R.style.Raltavik_PopupMenu), binding.menuButton)
        val ids = MENU.mapIndexed { i, title -> menu.menu.add(0, i + 1, i, title).itemId }
        menu.setOnMenuItemClickListener(PopupMenuItemListener(ids[0], this, ids[1], ids[2], ids[3], ids[4], ids[5], ids[6], ids[7], ids[8]))
        menu.show()
    }

    private fun shareCreature() {
        // The whole root view is drawn into one PNG in cache/share, overwriting the previous one.
        // It is shared through the <package>.fileprovider authority with read access granted to
        // the receiver.
        val dir = File(cacheDir, "share").apply { mkdirs() }
        val file = File(dir, "raltavik.png")
        file.outputStream().use { binding.root.drawToBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
        val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
        val send = Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, uri)
            .putExtra(Intent.EXTRA_TEXT, getString(R.string.share_caption, lastState?.name ?: ""))
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivity(Intent.createChooser(send, getString(R.string.share_chooser)))
    }

    private fun toggleCameraSense() {
        // The toggle is saved before any permission answer. scanPending is cleared so that the
        // camera answer attaches sensing instead of scanning.
        prefs.cameraSenseEnabled = !prefs.cameraSenseEnabled
        if (!prefs.cameraSenseEnabled) sense.detach()
        else if (granted(Manifest.permission.CAMERA)) sense.attach(this)
        else { scanPending = false; cameraAsk.launch(Manifest.permission.CAMERA) }
    }

    // ── scenes and themes ─────────────────────────────────────────────────────────────────

    internal fun showScenes() {
        val s = lastState
        val form = s?.settledForm ?: s?.dominantForm
        val earned = repo.achievements.value.filter { it.earned }.map { it.id }.toSet()
        val scenes = SceneCatalog.grouped().values.flatten()
        val themes = SceneTheme.entries
        val labels = scenes.map { sc ->
            val open = sc.unlocked(form, earned, prefs.unlockedScenes)
            (if (sc.id == prefs.sceneId) "✔ " else if (open) "" else "🔒 ") + getString(sc.nameRes)
        } + themes.map { th -> th.emoji + " " + getString(str("scene_" + th.id)) + if (th.unlocked(earned)) "" else " 🔒" }
        // Scenes and themes share one list: indices below scenes.size are scenes, the rest are
        // themes. Example: with 6 scenes, index 7 picks themes[1].
        AlertDialog.Builder(this).setTitle(R.string.scenes_title)
            .setItems(labels.toTypedArray()) { _, i ->
                if (i < scenes.size) {
                    val sc = scenes[i]
                    // A locked scene names its required achievement by title, or by raw id when
                    // that achievement is not in the list. Without a requirement, a general hint
                    // is shown.
                    if (!sc.unlocked(form, earned, prefs.unlockedScenes)) {
                        toast(sc.requiredAchievement?.let { id ->
                            getString(R.string.scene_locked_achievement, repo.achievements.value.firstOrNull { it.id == id }?.title ?: id)
                        } ?: getString(R.string.scene_locked_how))
                    } else applyScene(sc.id)
                } else themes[i - scenes.size].let { th ->
                    if (!th.unlocked(earned)) toast(getString(R.string.scene_locked_how))
                    else { prefs.equippedTheme = th.id; binding.sceneBackground.setTheme(th); repo.scheduleSync() }
                }
            }.show()
    }

    /** Scenes that became unlocked since last seen get a notice that opens the gallery. */
    private fun noticeNewScenes() {
        // Runs on every achievements emission. The first run only records all open scenes as seen,
        // so it shows no notice. Later runs announce just the first newly opened scene and record
        // all of them.
        val s = repo.state.value ?: return
        val earned = repo.achievements.value.filter { it.earned }.map { it.id }.toSet()
        val open = SceneCatalog.unlockedFor(s.settledForm ?: s.dominantForm, earned, prefs.unlockedScenes).map { it.id }.toSet()
        val fresh = open - prefs.seenScenes
        val first = prefs.seenScenes.isEmpty()
        prefs.seenScenes = prefs.seenScenes + open
        if (first || fresh.isEmpty()) return
        notice(getString(R.string.scene_new_unlocked, getString(SceneCatalog.byId(fresh.first()).nameRes)), { showScenes() }, NewSceneNoticeNoOp)
    }

    /**
     * onDismiss runs on every dismissal, including after the go button.
     */
    private fun notice(text: String, onGo: () -> Unit, onDismiss: () -> Unit) {
        AlertDialog.Builder(this).setMessage(text)
            .setPositiveButton(R.string.scene_notice_go) { _, _ -> onGo() }
            .setOnDismissListener { onDismiss() }.show()
    }

    /**
     * The scene is saved locally and applied at once; syncing it is only scheduled.
     */
    internal fun applyScene(id: String) {
        prefs.sceneId = id
        binding.sceneBackground.setScene(id)
        repo.scheduleSync()
        toast(getString(R.string.scene_applied, getString(SceneCatalog.byId(id).nameRes)))
        say(getString(R.string.scene_moved_reaction))
    }

    // ── performances, timed actions, study and pomodoro ───────────────────────────────────

    private fun startSing() {
        // The mic is asked at most once, tracked by singMicAsked. After that, singing starts with
        // or without the permission. On the first ask, micAsk starts the song once the answer
        // arrives.
        val s = lastState ?: return
        if (granted(Manifest.permission.RECORD_AUDIO) || prefs.singMicAsked) { perform.startSing(s); return }
        prefs.singMicAsked = true
        toast(getString(R.string.sing_mic_tip))
        micAsk.launch(Manifest.permission.RECORD_AUDIO)
    }

    private fun confirmDuration(type: InteractionType, ms: Long) {
        // The go action is built up front. The confirmation dialog appears only once no active
        // action blocks the type, possibly after an interrupt.
        val go = ConfirmDurationActionLambda(this, type)
        onIncompatibleTap(type) {
            AlertDialog.Builder(this).setTitle(label(type.wire))
                .setMessage(getString(R.string.duration_confirm_body, label(type.wire), formatDuration(ms)))
                .setPositiveButton(R.string.duration_confirm_go) { _, _ -> go() }
                .setNegativeButton(R.string.duration_confirm_cancel, null).show()
        }
    }

    internal fun startDurationAction(type: InteractionType) {
        actionType = type.wire
        startStudyFlow("")
    }

    /** Starts the server action (a study, or the timed action chosen last) with [topic]; [onKeep] runs when a running one is kept. */
    internal fun startStudyFlow(topic: String, onKeep: () -> Unit = {}) {
        // A running pomodoro reuses its client action id, which ties the server action to the
        // session; otherwise a fresh UUID is used. actionType is read before the coroutine, so a
        // later change cannot affect this start.
        val cid = pomodoro.state.clientActionId.takeIf { pomodoro.isActive && it.isNotEmpty() } ?: UUID.randomUUID().toString()
        val type = actionType
        lifecycleScope.launch {
            repo.startStudy(topic, prefs.rememberMyStudies, cid, type = type)
                .onSuccess { sound.play(Sfx.STUDY_START) }
                .onFailure { e ->
                    if (e !is ActiveActionConflictException) return@onFailure
                    // Only an active-action conflict reaches here; other failures are dropped.
                    // Keeping the action, or cancelling the dialog, runs onKeep.
                    AlertDialog.Builder(this@MainActivity).setTitle(R.string.study_busy_title)
                        .setMessage(getString(R.string.study_busy_body, actionLabel(e.active)))
                        .setPositiveButton(R.string.study_busy_confirm) { _, _ ->
                            lifecycleScope.launch { runCatching { StudyConflictInterrupt(this@MainActivity, e.active.id, "user_switch", topic).run() } }
                        }
                        .setNegativeButton(R.string.study_busy_keep) { _, _ -> onKeep() }.setOnCancelListener { onKeep() }.show()
                }
        }
    }

    /**
     * The study scene shows a book only in reading style. When the action ends and
     * prefs.studyCompleteBubbleSince is non-zero, the done line is said once and the flag is
     * reset.
     */
    internal fun onActiveActionChanged(action: ActiveAction?) {
        val on = action != null && action.isActive(System.currentTimeMillis())
        binding.actionDock.incompatible = on
        binding.progressArc.isVisible = on
        binding.sceneObjects.onStudyActive(on && action?.type == "study", withBook = pomodoro.state.style == FocusStyle.READING)
        if (on) {
            // on is true only when action is non-null, so the !! cannot fail here.
            showActionCloud((InteractionCatalog.def(action!!.type)?.emoji ?: "📚") + " " + actionLabel(action))
            binding.progressArc.progress = action.progress
        } else {
            binding.actionCloud.isVisible = false
            if (prefs.studyCompleteBubbleSince != 0L) {
                prefs.studyCompleteBubbleSince = 0L
                say(getString(R.string.study_done))
            }
        }
    }

    private fun showPomodoroLauncher() {
        val b = DialogPomodoroLauncherBinding.inflate(layoutInflater)
        b.inputTopic.setText(prefs.pomodoroLastTopic ?: "")
        // The preset radio restores the last saved preset name; none or any other name selects
        // classic. The style defaults to reading.
        when (prefs.pomodoroLastPreset) { "SPRINT" -> b.radioSprint; "DEEP" -> b.radioDeep; else -> b.radioClassic }.isChecked = true
        (if (prefs.pomodoroLastStyle == FocusStyle.MEDITATING.name) b.radioMeditating else b.radioReading).isChecked = true
        b.lastChoiceText.isVisible = prefs.pomodoroLastPreset != null
        prefs.pomodoroLastPreset?.let { b.lastChoiceText.text = getString(R.string.pomodoro_last_choice, it.lowercase()) }
        b.optionsGroup.isVisible = false
        b.btnMoreOptions.setOnClickListener { b.optionsGroup.isVisible = !b.optionsGroup.isVisible }
        val dialog = AlertDialog.Builder(this).setView(b.root).create()
        b.btnCancel.setOnClickListener { dialog.dismiss() }
        b.btnStart.setOnClickListener(ConfirmClickListener(b.inputTopic, b.radioSprint, b.radioDeep, b.radioMeditating, this, dialog))
        dialog.show()
    }

    private fun startPomodoro(preset: PomodoroPreset, style: FocusStyle, topic: String) {
        // The previous state is captured before the new session starts. If the user keeps a
        // conflicting action, onKeep rolls the pomodoro back to it. The new session is saved
        // before the server call.
        actionType = InteractionType.STUDY.wire
        val before = pomodoro.state
        pomodoro.start(preset, style, topic.ifBlank { null }, UUID.randomUUID().toString())
        savePomodoro()
        renderPomodoro()
        startStudyFlow(topic) { pomodoro.restore(before); savePomodoro(); renderPomodoro() }
    }

    private fun onPomodoroTransition(t: PomodoroTransition) {
        // Every transition, NONE included, ends in a save and a re-render, so the one-second tick
        // keeps the card and the saved JSON current.
        when (t) {
            PomodoroTransition.FOCUS_TO_BREAK -> { sound.play(Sfx.POMODORO_BREAK); say(getString(R.string.pomodoro_break_msg)) }
            PomodoroTransition.BREAK_TO_FOCUS -> say(getString(
                if (pomodoro.state.style == FocusStyle.MEDITATING) R.string.pomodoro_focus_meditating_msg else R.string.pomodoro_focus_reading_msg))
            PomodoroTransition.SESSION_COMPLETED -> {
                val cid = pomodoro.state.clientActionId
                pomodoro.stop()
                toast(getString(R.string.pomodoro_completed_toast))
                lifecycleScope.launch {
                    repo.completeStudy(cid).onSuccess { sound.play(Sfx.STUDY_DONE); say(getString(R.string.study_done_reflection)) }
                }
            }
            PomodoroTransition.NONE -> Unit
        }
        savePomodoro()
        renderPomodoro()
    }

    private fun confirmExitPomodoro() {
        // The client id is captured when the dialog opens, so finishing reports the session that
        // was shown even though stop() runs first.
        val cid = pomodoro.state.clientActionId
        AlertDialog.Builder(this).setTitle(R.string.pomodoro_exit_title).setMessage(R.string.pomodoro_exit_msg)
            .setPositiveButton(R.string.pomodoro_exit_finish) { _, _ ->
                pomodoro.stop(); savePomodoro(); renderPomodoro()
                lifecycleScope.launch { ConfirmExitPomodoroLambda(this@MainActivity, cid).invoke(this) }
            }
            .setNegativeButton(R.string.pomodoro_exit_keep, null).show()
    }

    private fun renderPomodoro() {
        binding.pomodoroCard.isVisible = pomodoro.isActive
        if (pomodoro.isActive) binding.pomodoroCard.render(pomodoro.state)
    }

    /**
     * An inactive state writes null, which removes the saved session.
     */
    private fun savePomodoro() { prefs.pomodoroStateJson = pomodoro.state.takeIf { it.isActive }?.toJson() }

    /** Once a second: pomodoro phases, the action's progress, its periodic refresh, focus mode. */
    private fun tick() {
        if (pomodoro.isActive) { onPomodoroTransition(pomodoro.tick()) }
        val a = repo.activeAction.value
        if (a != null) {
            val now = System.currentTimeMillis()
            // Progress is elapsed time over total, clamped to 0..1, with a divisor of at least 1
            // ms. Example: start 0, end 600_000 and now 150_000 give 0.25.
            val p = ((now - a.startedAt).toFloat() / (a.endsAt - a.startedAt).coerceAtLeast(1)).coerceIn(0f, 1f)
            binding.progressArc.progress = p
            // The cloud text is rewritten only while it is visible. Once the action has run out,
            // it shows the finishing line instead of the time left.
            binding.actionCloud.takeIf { it.isVisible }?.text = (InteractionCatalog.def(a.type)?.emoji ?: "📚") + " " +
                if (a.isExpired(now)) getString(R.string.active_finishing) else getString(R.string.active_sub, actionLabel(a), formatDuration(a.timeRemainingMs(now)))
            if (ticks % 30 == 0) lifecycleScope.launch { ProgressTickStep(this@MainActivity).run() }
            // A timed action that ran out is completed here; a pomodoro completes its own session.
            if (a.isExpired(now) && !pomodoro.isActive && completing != a.id) {
                completing = a.id
                lifecycleScope.launch { repo.completeStudy(prefs.activeStudyClientActionId ?: a.id).onSuccess { sound.play(Sfx.STUDY_DONE) } }
            }
        }
        // Focus mode needs the idle time to have passed and no minigame, performance or open
        // drawer.
        ticks++
        if (!inFocus && SystemClock.uptimeMillis() - lastTouchAt >= BuildConfig.FOCUS_IDLE_MS &&
            !minigame.isOpen && !perform.isActive && !drawer.isShowing) enterFocusMode()
    }

    // ── loops ─────────────────────────────────────────────────────────────────────────────

    internal fun startLoop(kind: LoopKind, source: String) {
        // Only one loop exists at a time; starting a loop replaces any running one.
        loop = LoopSession(kind, source = source)
        say(getString(when (kind) {
            LoopKind.PEEKABOO -> R.string.f026_loop_peekaboo_start
            LoopKind.FETCH -> R.string.f026_loop_fetch_start
            LoopKind.HIDE_SEEK -> R.string.f026_loop_hideseek_start
            LoopKind.COPY_RHYTHM -> R.string.f026_loop_rhythm_start
        }))
        if (kind == LoopKind.COPY_RHYTHM) {
            // The first beat plays at once, and each gap adds to an offset that starts at 600,
            // which is subtracted again. Beat k therefore plays after the sum of the first k gaps.
            // Example: gaps 400 and 500 play beats at 0, 400 and 900 ms.
            val gaps = CopyRhythm.pattern()
            rhythm = gaps; rhythmTaps.clear()
            var at = 600L
            sound.play(Sfx.BEAT)
            gaps.forEach { g -> at += g; binding.root.postDelayed({ sound.play(Sfx.BEAT) }, at - 600L) }
        }
    }

    /** A tap on the creature while a loop runs is that loop's turn; returns false when no loop runs. */
    internal fun loopTurn(): Boolean {
        val l = loop ?: return false
        val gaps = rhythm
        if (gaps != null) {
            rhythmTaps += SystemClock.uptimeMillis()
            // A rhythm needs gaps.size + 1 taps. With 3 gaps, the fourth tap ends it and the three
            // intervals between taps are compared. A miss adds no turn but still finishes the
            // loop.
            if (rhythmTaps.size <= gaps.size) return true
            val taps = LongArray(gaps.size) { rhythmTaps[it + 1] - rhythmTaps[it] }
            if (CopyRhythm.compare(gaps, taps) != CopyRhythm.Match.MISS) l.onTurn()
            rhythm = null
        } else if (!l.onTurn()) { say(getString(R.string.f026_loop_again)); return true }
        val turns = l.finish()
        loop = null
        say(getString(R.string.f026_loop_done))
        lifecycleScope.launch { repo.interactLoop(l.kind.wire, turns, l.source) }
        return true
    }

    // ── minigames ─────────────────────────────────────────────────────────────────────────

    internal fun openMinigame(wire: String, difficulty: Float, durationS: Int, source: String) {
        // Same server-creature rule as chat. The chrome is hidden before the overlay opens, and
        // onMinigameOverlayClosed shows it again.
        if (prefs.creatureId?.startsWith("local-") != false) { toast(getString(R.string.minigame_open_failed)); return }
        prefs.lastMinigameWire = wire
        drawer.dismiss()
        showChrome(false)
        minigame.open(wire, difficulty, durationS, source)
    }

    /** The header (with stats and pomodoro card) and the bottom HUD, hidden while a minigame is played over the stage. */
    private fun showChrome(on: Boolean) { (binding.headerBar.parent as View).isVisible = on; binding.bottomHud?.isVisible = on }

    /**
     * A null result brings the chrome back without saying anything.
     */
    internal fun onMinigameOverlayClosed(won: Boolean?) {
        showChrome(true)
        when (won) {
            true -> line("mg_back_won")
            false -> line("mg_back_played")
            null -> null
        }?.let { say(it) }
    }

    // ── playdates ─────────────────────────────────────────────────────────────────────────

    private fun showPlaydate() {
        // The meeting button checks the store's blocked reason before any camera work; a null
        // reason starts the scan.
        if (!prefs.playdateEnabled) { toast(getString(R.string.playdate_disabled)); return }
        AlertDialog.Builder(this).setTitle(R.string.playdate_title).setMessage(R.string.playdate_blurb)
            .setPositiveButton(R.string.playdate_show_code_menu) { _, _ -> showMyCode() }
            .setNeutralButton(R.string.playdate_meeting) { _, _ ->
                when (playdates.blockedReason()) {
                    PlaydateStore.Reason.DISABLED -> toast(getString(R.string.playdate_disabled))
                    PlaydateStore.Reason.COOLDOWN -> toast(getString(R.string.playdate_cooldown))
                    PlaydateStore.Reason.SESSION_LIMIT -> toast(getString(R.string.playdate_session_limit))
                    null -> startPlaydateScan()
                }
            }
            .setNegativeButton(R.string.action_ok, null).show()
    }

    internal fun showMyCode() {
        lifecycleScope.launch {
            repo.playdateBroadcast().onSuccess { b ->
                binding.headerBar.code = b.code
                binding.headerBar.showcase = true
                binding.btnPlaydateCoop?.isVisible = b.activeCoopSession != null
                b.recentVisitor?.let { binding.guestStageView.bindGuest(it); binding.guestStageView.isVisible = true }
                toast(getString(R.string.playdate_code_showing, b.code))
                // The showcase lasts until expiresAt, clamped between 0 and ttlS seconds. Example:
                // ttlS 120 and expiresAt 200 s away give 120 s.
                delay((b.expiresAt - System.currentTimeMillis()).coerceIn(0, b.ttlS * 1000L))
                binding.headerBar.showcase = false
            }.onFailure { toast(getString(R.string.playdate_sync_failed)) }
        }
    }

    /** Reads a friend's stamp with the back camera, frame by frame, until one decodes. */
    private fun startPlaydateScan() {
        // Without the camera permission, scanPending marks the request so cameraAsk resumes the
        // scan once granted.
        if (!granted(Manifest.permission.CAMERA)) { scanPending = true; cameraAsk.launch(Manifest.permission.CAMERA); return }
        scanPending = false
        // Camera sensing is detached first, because the scan calls unbindAll and binds the camera
        // itself.
        sense.detach()
        toast(getString(R.string.playdate_scan_hint))
        val future = ProcessCameraProvider.getInstance(this)
        future.addListener({
            val p = runCatching { future.get() }.getOrNull() ?: return@addListener
            // KEEP_ONLY_LATEST drops frames that arrive while one is being read. The analyzer runs
            // on the main thread.
            val analysis = ImageAnalysis.Builder().setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build()
            analysis.setAnalyzer(ContextCompat.getMainExecutor(this)) { proxy ->
                val bmp = runCatching { proxy.toBitmap() }.getOrNull()
                proxy.close()
                // The frame is converted and closed before decoding, so the camera can deliver the
                // next one.
                if (bmp != null && scanProvider != null) onPlaydateFrame(bmp)
            }
            scanProvider = p
            runCatching { p.unbindAll(); p.bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA, analysis) }
        }, ContextCompat.getMainExecutor(this))
        // The scan stops after SCAN_MS (30 s) whether or not anything was decoded.
        lifecycleScope.launch { delay(SCAN_MS); stopPlaydateScan() }
    }

    private fun stopPlaydateScan() {
        runCatching { scanProvider?.unbindAll() }
        scanProvider = null
    }

    /** One camera frame: the strip across its middle (row, else column) read into colour samples. */
    internal fun onPlaydateFrame(frame: Bitmap): Boolean {
        // The middle row is read first, and the middle column only if the row yields nothing, so
        // the stamp can be held either way.
        val row = IntArray(frame.width) { frame.getPixel(it, frame.height / 2) }
        val col = IntArray(frame.height) { frame.getPixel(frame.width / 2, it) }
        return listOf(row, col).any { px -> stripSamples(px)?.let { onPlaydateSamples(it) } == true }
    }

    /**
     * Start anchors are averaged into a and end anchors into b. Data cell i is sampled at a + (b -
     * a) * dataCenterFraction(i + 1); example: a 100, b 500 and a fraction of 0.5 sample pixel
     * 300. A strip without both anchor kinds, or with ends not after starts, gives null.
     */
    private fun stripSamples(px: IntArray): IntArray? {
        val starts = px.indices.filter { PlaydateGlyph.classifyAnchor(px[it]).let { c -> c == PlaydateGlyph.ANCHOR_TOP_START || c == PlaydateGlyph.ANCHOR_BOTTOM_START } }
        val ends = px.indices.filter { PlaydateGlyph.classifyAnchor(px[it]).let { c -> c == PlaydateGlyph.ANCHOR_TOP_END || c == PlaydateGlyph.ANCHOR_BOTTOM_END } }
        if (starts.isEmpty() || ends.isEmpty()) return null
        val a = starts.average().toFloat(); val b = ends.average().toFloat()
        if (b <= a) return null
        return IntArray(PlaydateGlyph.DATA_CELLS) { i -> px[(a + (b - a) * PlaydateGlyph.dataCenterFraction(i + 1)).toInt()] }
    }

    /** The 29 data-cell colours of a friend's stamp: decoded, then redeemed as a meeting. */
    internal fun onPlaydateSamples(samples: IntArray): Boolean {
        // The strict decode is tried before the adaptive one. A decoded code stops the scan before
        // the redeem is sent.
        val code = PlaydateGlyph.decodeColors(samples) ?: PlaydateGlyph.decodeColorsAdaptive(samples) ?: return false
        stopPlaydateScan()
        lifecycleScope.launch {
            repo.playdateRedeem(code).onSuccess { lastMet = code to it.friend; onMeeting(it) }.onFailure { toast(getString(R.string.playdate_meet_failed)) }
        }
        return true
    }

    private fun onMeeting(m: PlaydateMeeting) {
        val f = m.friend
        binding.guestStageView.bindGuest(f)
        binding.guestStageView.isVisible = true
        playdates.record(f.form, m.giftId)
        // The reaction string is playdate_react_<reaction>, with cheerful for an unknown reaction.
        // Gift names fall back to the raw gift id.
        say(getString(str("playdate_react_" + m.reaction).takeIf { it != 0 } ?: R.string.playdate_react_cheerful, f.name))
        m.giftId?.let { g -> toast(getString(R.string.playdate_gift_got, str("pd_gift_$g").takeIf { it != 0 }?.let { getString(it) } ?: g)) }
        // A scene unlocked through the friend is stored as both unlocked and seen, so
        // noticeNewScenes does not announce it again.
        m.unlockedScene?.let { id ->
            prefs.unlockedScenes = prefs.unlockedScenes + id
            prefs.seenScenes = prefs.seenScenes + id
            notice(getString(R.string.scene_unlocked_from_friend, getString(SceneCatalog.byId(id).nameRes)), { showScenes() }, FriendSceneNoticeNoOp)
        }
        binding.btnPlaydateCoop?.isVisible = true
        AlertDialog.Builder(this).setTitle(R.string.playdate_done_title)
            .setMessage(getString(if (m.effective) R.string.playdate_both_better else R.string.playdate_meet_again, f.name))
            .setPositiveButton(R.string.playdate_take_photo) { _, _ -> takePlaydatePhoto(m) }
            .setNegativeButton(R.string.action_ok) { _, _ -> binding.guestStageView.isVisible = false }.show()
    }

    private fun takePlaydatePhoto(m: PlaydateMeeting) {
        // The live stage snapshot is optional; if drawing it fails, the renderer gets null. A
        // photo without an artifact id is named by the current time.
        val s = lastState ?: return
        binding.cameraFlashOverlay?.apply { alpha = 1f; isVisible = true; animate().alpha(0f).setDuration(400).withEndAction { isVisible = false }.start() }
        sound.play(Sfx.CAMERA)
        val bmp = PlaydatePhotoRenderer.renderPolaroid(this, s.name, s.settledForm ?: s.dominantForm, m.friend.name, m.friend.form,
            prefs.sceneId, liveStageBitmap = runCatching { binding.interactionZone.drawToBitmap() }.getOrNull(), hostGenome = s.genomeJson)
        PlaydatePhotoRenderer.savePhoto(this, m.artifactId ?: "playdate-${System.currentTimeMillis()}", bmp)
        binding.guestStageView.isVisible = false
    }

    /** Resumes a running co-op session, else starts one with the friend just met (the server takes their code). */
    private fun openCoop() {
        lifecycleScope.launch {
            // A running co-op session takes priority over the friend just met.
            val session = repo.playdateCoopActive().getOrNull()
            val met = lastMet
            val i = Intent(this@MainActivity, PlaydateCoopActivity::class.java)
            when {
                session != null -> i.putExtra(PlaydateCoopActivity.EXTRA_SESSION_ID, session.id)
                    .putExtra(PlaydateCoopActivity.EXTRA_FRIEND_NAME, session.partnerName)
                    .putExtra(PlaydateCoopActivity.EXTRA_FRIEND_FORM, session.partnerForm)
                met != null -> i.putExtra(PlaydateCoopActivity.EXTRA_FRIEND_ID, met.first)
                    .putExtra(PlaydateCoopActivity.EXTRA_FRIEND_NAME, met.second.name)
                    .putExtra(PlaydateCoopActivity.EXTRA_FRIEND_FORM, met.second.form)
                else -> { toast(getString(R.string.playdate_meet_failed)); return@launch }
            }
            startActivity(i)
        }
    }

    // ── sensing and focus mode ────────────────────────────────────────────────────────────

    internal fun onSensorSignal(signal: SensorSignal) {
        // A signal with no entry in SENSOR_VISUAL is shown as PLAY.
        val visual = SENSOR_VISUAL[signal.wire] ?: InteractionType.PLAY
        lastInteractAt = SystemClock.uptimeMillis()
        lifecycleScope.launch { repo.interactSensor(signal.wire, visual) }
    }

    internal suspend fun onLux(lux: Float) {
        val s = lastState ?: return
        // Dark means 0 to 5 lux inclusive (DARK_LUX), so a negative reading counts as not dark.
        val dark = lux in 0f..DARK_LUX
        // Night-light: a dark room keeps the screen on, dimmed, for a creature afraid of the dark.
        if (dark && s.needsNightlight) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            // Brightness 0.05 dims this window only. Leaving the dark case restores the system
            // brightness and lets the screen turn off.
            window.attributes = window.attributes.apply { screenBrightness = 0.05f }
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            window.attributes = window.attributes.apply { screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE }
        }
        // The bedtime question is asked once per activity, only at night in the dark while the
        // creature is awake.
        if (dark && s.isNight && !s.sleeping && !sleepAsked) {
            sleepAsked = true
            AlertDialog.Builder(this).setMessage(getString(R.string.sleep_prompt_text, s.name))
                .setPositiveButton(R.string.sleep_prompt_yes) { _, _ -> interact(rituals.bedtimeInteraction(), ritual = RitualCoordinator.BEDTIME) }
                .setNegativeButton(R.string.sleep_prompt_no, null).show()
        }
    }

    internal suspend fun onSense(snapshot: SenseSnapshot) {
        if (snapshot.presenceJustArrived) {
            // The arrival is consumed before any reaction, so it is handled once. The greeting
            // plays only when a state is bound and the creature is not sleeping.
            sense.consumeArrival()
            if (lastState?.sleeping == false) {
                sound.play(Sfx.WAKE); app.haptics.heartbeat()
                binding.sceneObjects.heartsAt(0.5f, 0.45f, 3)
                line("react_wake")?.let { say(it) }
            }
        }
        // Mood effects play only on a change while someone is present. senseMood remembers the
        // last mood reacted to.
        if (snapshot.presence && snapshot.mood != senseMood) {
            when (snapshot.mood) {
                Mood.HAPPY -> binding.sceneObjects.onInteraction(InteractionType.PRAISE)
                Mood.LOW -> binding.sceneObjects.onInteraction(InteractionType.SOOTHE)
                Mood.NEUTRAL -> Unit
            }
            senseMood = snapshot.mood
        }
        if (snapshot.motion) { sense.consumeMotion(); binding.creatureView.notifyUserInteracted() }
    }
    private var senseMood = Mood.NEUTRAL

    /**
     * Views that a layout lacks are null and are skipped when fading in or out.
     */
    private val hud: List<View?> get() = listOf(binding.statsBar, binding.actionDock, binding.bottomHud, binding.controlsPanel,
        binding.menuButton, binding.shelfRow, binding.chatInputRow)

    private fun enterFocusMode() {
        inFocus = true
        hud.forEach { it?.animate()?.alpha(0f)?.setDuration(600)?.start() }
    }

    internal fun exitFocusMode() {
        inFocus = false
        lastTouchAt = SystemClock.uptimeMillis()
        hud.forEach { it?.animate()?.cancel(); it?.alpha = 1f }
    }

    // ── update ────────────────────────────────────────────────────────────────────────────

    private fun showUpdateDialog(v: AppVersion) {
        // An update result that arrives while the activity is closing is dropped. A mandatory
        // update cannot be cancelled and has no not-now button.
        if (isFinishing || isDestroyed) return
        val b = AlertDialog.Builder(this).setTitle(getString(R.string.update_dialog_title, v.versionName))
            .setMessage(v.notes.ifBlank { getString(R.string.update_dialog_no_notes) })
            .setPositiveButton(R.string.update_dialog_download) { _, _ -> AppUpdater.downloadAndInstall(this, prefs, v) }
            .setCancelable(!v.isMandatory)
        if (!v.isMandatory) b.setNegativeButton(R.string.update_dialog_not_now) { _, _ -> AppUpdater.dismissUpdate(prefs, v) }
        b.show()
    }

    // ── small helpers ─────────────────────────────────────────────────────────────────────

    private fun str(name: String, type: String = "string") = resources.getIdentifier(name, type, packageName)
    /**
     * A missing array and an empty array both give null.
     */
    private fun line(array: String): String? = str(array, "array").takeIf { it != 0 }?.let { resources.getStringArray(it).randomOrNull() }
    /**
     * The key is the catalog's labelKey, else act_<wire>. When no such string exists, the wire
     * itself is shown.
     */
    private fun label(wire: String): String =
        (InteractionCatalog.def(wire)?.labelKey ?: "act_$wire").let { k -> str(k).takeIf { it != 0 }?.let { getString(it) } ?: wire }
    private fun actionLabel(a: ActiveAction) = a.topic?.takeIf { it.isNotBlank() } ?: label(a.type)
    private fun formName(form: String) = str("form_$form").takeIf { it != 0 }?.let { getString(it) } ?: form
    private fun granted(p: String) = ContextCompat.checkSelfPermission(this, p) == PackageManager.PERMISSION_GRANTED
    private fun toast(res: Int) = toast(getString(res))
    private fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()

    /**
     * Rounds up to whole minutes. 61_000 ms gives 2 min, 3_600_000 gives 1 h, 3_660_001 gives 1 h
     * 2 min, and 0 ms gives 0 min.
     */
    internal fun formatDuration(ms: Long): String {
        val min = ((ms + 59_999) / 60_000).toInt()
        val h = min / 60; val m = min % 60
        return when {
            h > 0 && m > 0 -> getString(R.string.duration_hm, h, m)
            h > 0 -> getString(R.string.duration_h, h)
            else -> getString(R.string.duration_min, m)
        }
    }

    companion object {
        private const val UPDATE_EVERY_MS = 24 * 3_600_000L
        private const val SCAN_MS = 30_000L
        private const val DARK_LUX = 5f
        private const val OVERWHELM_MS = 3_000L
        private val MENU = listOf(R.string.scenes_menu, R.string.pomodoro_menu, R.string.playdate_menu, R.string.album_menu,
            R.string.memories_menu, R.string.achievements_menu, R.string.sense_menu, R.string.share_menu, R.string.settings_menu)
        private val NEED_EMOJI = mapOf(NeedSuggestion.Need.SLEEPING to "💤", NeedSuggestion.Need.DIRTY to "🧼")
        /**
         * Maps a sensor signal's wire name to the interaction whose visuals stand for it.
         */
        private val SENSOR_VISUAL = mapOf("rock" to InteractionType.SOOTHE, "walk" to InteractionType.EXPLORE,
            "shine" to InteractionType.SUNLIGHT, "clap" to InteractionType.PLAY, "blow" to InteractionType.TICKLE,
            "hum" to InteractionType.SING)

        /** The overflow menu's click: the nine captured ids are its items in MENU order. */
        internal fun onPopupMenuItemClick(
            scenesId: Int, activity: MainActivity, pomodoroId: Int, playdateId: Int, albumId: Int, memoriesId: Int,
            achievementsId: Int, senseId: Int, shareId: Int, settingsId: Int, item: MenuItem,
        ): Boolean {
            // Returns false for an id that is not one of the nine.
            when (item.itemId) {
                scenesId -> activity.showScenes()
                pomodoroId -> activity.showPomodoroLauncher()
                playdateId -> activity.showPlaydate()
                albumId -> activity.startActivity(Intent(activity, AlbumActivity::class.java))
                memoriesId -> activity.startActivity(Intent(activity, MemoriesActivity::class.java))
                achievementsId -> activity.showAchievements()
                senseId -> activity.toggleCameraSense()
                shareId -> activity.shareCreature()
                settingsId -> activity.startActivity(Intent(activity, SettingsActivity::class.java))
                else -> return false
            }
            return true
        }

        /** The pomodoro launcher's start: preset and style from the radios, then the session. */
        internal fun onConfirmDialogClick(
            topicInput: EditText, sprintRadio: RadioButton, deepRadio: RadioButton, meditatingRadio: RadioButton,
            activity: MainActivity, dialog: AlertDialog, view: View,
        ) {
            // Sprint wins over deep when both are checked, and the style is meditating only when
            // that radio is checked. The choices and the trimmed topic are saved before the
            // session starts, so the next launcher opens on them.
            val preset = when { sprintRadio.isChecked -> PomodoroPreset.SPRINT; deepRadio.isChecked -> PomodoroPreset.DEEP; else -> PomodoroPreset.CLASSIC }
            val style = if (meditatingRadio.isChecked) FocusStyle.MEDITATING else FocusStyle.READING
            val topic = topicInput.text.toString().trim()
            activity.prefs.pomodoroLastPreset = preset.name
            activity.prefs.pomodoroLastStyle = style.name
            activity.prefs.pomodoroLastTopic = topic
            dialog.dismiss()
            activity.startPomodoro(preset, style, topic)
        }
    }
}

/** Swaps the stage's placeholder out once the stage is both ready and laid out. */
internal fun maybeSwapStagePreview(ready: Ref.BooleanRef, laidOut: Ref.BooleanRef, img: ImageView, remove: Runnable) {
    // Returns unless both flags are set and the portrait is still attached. The parent check keeps
    // a call made after removal from starting another fade.
    if (!ready.element || !laidOut.element || img.parent == null) return
    img.animate().alpha(0f).setDuration(220).withEndAction(remove).start()
}
