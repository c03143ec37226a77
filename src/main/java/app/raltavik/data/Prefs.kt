package app.raltavik.data

import android.content.Context
import android.content.SharedPreferences
import app.raltavik.domain.SceneCatalog
import org.json.JSONObject
import java.util.UUID

/**
 * Each setter commits with apply(), so it returns before the disk write completes.
 */
class Prefs(context: Context) {
    /**
     * Every key below is a fixed string; renaming one leaves the old value unread and the getter
     * returns its default.
     */
    private val sp = context.getSharedPreferences("raltavik", Context.MODE_PRIVATE)

    var onboardingDone: Boolean get() = sp.getBoolean("onboarding_done", false); set(v) = sp.edit().putBoolean("onboarding_done", v).apply()

    /** Language tag, "en" by default. */
    var localeTag: String get() = sp.getString("locale_tag", "en")!!; set(v) = sp.edit().putString("locale_tag", v).apply()

    /** Stable device UUID, generated and stored on first access. */
    val deviceId: String get() {
        var id = sp.getString("device_id", null)
        // apply() writes to disk later, but the in-memory value is visible at once, so later calls
        // in this process return the same id.
        if (id == null) { id = UUID.randomUUID().toString(); sp.edit().putString("device_id", id).apply() }
        return id
    }

    /** Drops the stored device id; the next read generates a new one. */
    fun rotateDeviceId() = sp.edit().remove("device_id").apply()

    /** Auth token; null when not set. */
    var token: String?
        get() = sp.getString("token", null)
        set(v) = sp.edit().putString("token", v).apply()

    /** True once onboarding is done and a token and a non-local creature id are stored. */
    val isRegistered: Boolean get() = onboardingDone
        && !token.isNullOrBlank()
        && !creatureId.isNullOrBlank()
        && !creatureId!!.startsWith("local-")

    /** Resets account, creature and progress state. The device id and the settings stay. */
    fun clearRegistration() {
        // Null through putString removes the key, so each getter falls back to its default
        // afterwards.
        token = null; accountEmail = null; creatureId = null; cachedCreature = null
        // With onboardingDone false, isRegistered reads false whatever the other fields hold.
        onboardingDone = false
        awaitingActivation = false
        // 0 is the "not set" value of studyCompleteBubbleSince.
        pendingOnboarding = null; activeActionJson = null; activeStudyClientActionId = null; pomodoroStateJson = null; studyCompleteBubbleSince = 0L
        // Empty lists store an empty string and empty sets an empty set; both read back as empty.
        pendingQueue = emptyList(); pendingActionQueue = emptyList(); unlockedScenes = emptySet(); seenScenes = emptySet()
        seenAchievements = emptySet()
    }

    /** Account e-mail address. */
    var accountEmail: String?
        get() = sp.getString("account_email", null)
        set(v) = sp.edit().putString("account_email", v).apply()

    /** Whether an account activation is pending. */
    var awaitingActivation: Boolean
        get() = sp.getBoolean("awaiting_activation", false)
        set(v) = sp.edit().putBoolean("awaiting_activation", v).apply()

    /**
     * Null when nothing is stored; clearRegistration resets it to null.
     */
    var pendingOnboarding: String?
        get() = sp.getString("pending_onboarding", null)
        set(v) = sp.edit().putString("pending_onboarding", v).apply()

    var pendingIntro: String?
        get() = sp.getString("pending_intro", null)
        set(v) = sp.edit().putString("pending_intro", v).apply()

    /** Creature id; ids starting with "local-" do not count as registered. */
    var creatureId: String?
        get() = sp.getString("creature_id", null)
        set(v) = sp.edit().putString("creature_id", v).apply()

    /** Last creature response as JSON. */
    var cachedCreature: String?
        get() = sp.getString("creature_cache", null)
        set(v) = sp.edit().putString("creature_cache", v).apply()

    /** Offline queue of interactions, one per line as "type|clientTs[|performance]".
      * Lines without a valid timestamp are skipped. */
    var pendingQueue: List<PendingInteraction>
        get() = sp.getString("pending", "")!!.split("\n").filter { it.isNotBlank() }.mapNotNull {
            // Fields split on '|': "feed|1712.5|0.8" gives type feed, ts 1712.5, performance 0.8.
            // A type holding '|' or a newline does not round-trip, since both are separators.
            val p = it.split("|"); val ts = p.getOrNull(1)?.toDoubleOrNull() ?: return@mapNotNull null
            // An unparseable third field gives a null performance instead of dropping the entry:
            // "feed|1712.5|x" keeps feed at 1712.5.
            PendingInteraction(p[0], ts, p.getOrNull(2)?.toFloatOrNull())
        }
        set(v) = sp.edit().putString("pending", v.joinToString("\n") { e -> if (e.performance == null) "${e.wire}|${e.clientTs}" else "${e.wire}|${e.clientTs}|${e.performance}" }).apply()

    fun enqueue(type: String, clientTs: Double, performance: Float? = null) {
        // Reads, appends and rewrites the whole stored string on every call; the new entry always
        // ends up last.
        pendingQueue = pendingQueue + PendingInteraction(type, clientTs, performance)
    }

    var notificationsEnabled: Boolean get() = sp.getBoolean("notif_enabled", true); set(v) = sp.edit().putBoolean("notif_enabled", v).apply()

    var soundEnabled: Boolean get() = sp.getBoolean("sound_enabled", true); set(v) = sp.edit().putBoolean("sound_enabled", v).apply()

    /**
     * Camera, mic, motion, pedometer and torch senses default to off; notifications, sound,
     * haptics and playdate default to on.
     */
    var cameraSenseEnabled: Boolean get() = sp.getBoolean("camera_sense", false)
        set(v) = sp.edit().putBoolean("camera_sense", v).apply()

    /** Whether the microphone permission was already asked for singing. */
    var singMicAsked: Boolean get() = sp.getBoolean("sing_mic_asked", false)
        set(v) = sp.edit().putBoolean("sing_mic_asked", v).apply()

    /** Whether the notification permission was already asked from the main screen. */
    var notifAsked: Boolean get() = sp.getBoolean("notif_asked", false)
        set(v) = sp.edit().putBoolean("notif_asked", v).apply()

    /** Epoch ms since the person has been absent; 0 = no running absence. */
    var senseAbsentSinceMs: Long get() = sp.getLong("sense_absent_since", 0)
        set(v) = sp.edit().putLong("sense_absent_since", v).apply()

    var micSenseEnabled: Boolean get() = sp.getBoolean("mic_sense", false)
        set(v) = sp.edit().putBoolean("mic_sense", v).apply()

    var motionSenseEnabled: Boolean get() = sp.getBoolean("motion_sense", false)
        set(v) = sp.edit().putBoolean("motion_sense", v).apply()

    var pedometerEnabled: Boolean get() = sp.getBoolean("pedometer_sense", false)
        set(v) = sp.edit().putBoolean("pedometer_sense", v).apply()

    var torchSenseEnabled: Boolean get() = sp.getBoolean("torch_sense", false)
        set(v) = sp.edit().putBoolean("torch_sense", v).apply()

    var hapticsEnabled: Boolean get() = sp.getBoolean("haptics_enabled", true)
        set(v) = sp.edit().putBoolean("haptics_enabled", v).apply()

    /** Step counter baseline; -1 = not yet initialized. */
    var stepCounterBaseline: Long get() = sp.getLong("step_baseline", -1L)
        set(v) = sp.edit().putLong("step_baseline", v).apply()

    /** Screen mode, "normal" by default. */
    var screenMode: String get() = sp.getString("screen_mode", "normal")!!
        set(v) = sp.edit().putString("screen_mode", v).apply()

    /**
     * 0 when no push has been recorded.
     */
    var lastPushAtMs: Long get() = sp.getLong("last_push_ms", 0)
        set(v) = sp.edit().putLong("last_push_ms", v).apply()

    /** Ids of moments already shown. */
    private val seenMoments: MutableSet<String>
        get() = sp.getStringSet("seen_moments", emptySet())!!.toMutableSet()
    fun markMomentSeen(id: String) {
        // getStringSet's returned set must not be modified, so the getter hands back a copy;
        // adding to it changes nothing stored until the putStringSet below writes a new set.
        val s = seenMoments.apply { add(id) }
        // keeps at most 60 ids
        val trimmed = if (s.size > 60) s.toList().takeLast(60).toSet() else s
        sp.edit().putStringSet("seen_moments", trimmed).apply()
    }
    /**
     * Reads a fresh copy each call, so a mark made just before is seen.
     */
    fun momentSeen(id: String): Boolean = id in seenMoments

    var activeActionJson: String?
        get() = sp.getString("active_action_json", null); set(v) = sp.edit().putString("active_action_json", v).apply()

    var activeStudyClientActionId: String?
        get() = sp.getString("active_study_caid", null); set(v) = sp.edit().putString("active_study_caid", v).apply()

    /** Epoch ms; 0 = not set. */
    var studyCompleteBubbleSince: Long
        get() = sp.getLong("study_complete_bubble_since", 0); set(v) = sp.edit().putLong("study_complete_bubble_since", v).apply()

    /** Device-local action queue, one serialized entry per line. */
    var pendingActionQueue: List<PendingActionEntry>
        get() = sp.getString("pending_action", "")!!.split("\n")
            .filter { it.isNotBlank() }.mapNotNull { PendingActionEntry.fromStored(it) }
        set(v) = sp.edit().putString("pending_action", v.joinToString("\n") { it.serialize() }).apply()

    fun enqueueAction(e: PendingActionEntry) {
        // Reads, appends and rewrites the whole queue, so stored lines that fromStored rejects are
        // left out of the rewritten value for good.
        pendingActionQueue = pendingActionQueue + e
    }

    /** Cached interaction catalog. */
    var interactionCatalogJson: String?
        get() = sp.getString("interaction_catalog_json", null)
        set(v) = sp.edit().putString("interaction_catalog_json", v).apply()

    /** ETag of the cached interaction catalog. */
    var interactionCatalogEtag: String?
        get() = sp.getString("interaction_catalog_etag", null)
        set(v) = sp.edit().putString("interaction_catalog_etag", v).apply()

    var feedHintsShown: Int
        get() = sp.getInt("feed_hints_shown", 0)
        set(v) = sp.edit().putInt("feed_hints_shown", v).apply()

    var lastMinigameWire: String?
        get() = sp.getString("last_minigame_wire", null)
        set(v) = sp.edit().putString("last_minigame_wire", v).apply()

    var rememberMyStudies: Boolean
        get() = sp.getBoolean("remember_my_studies", true); set(v) = sp.edit().putBoolean("remember_my_studies", v).apply()

    var pomodoroLastStyle: String?
        get() = sp.getString("pomodoro_last_style", null)
        set(v) = sp.edit().putString("pomodoro_last_style", v).apply()
    var pomodoroLastPreset: String?
        get() = sp.getString("pomodoro_last_preset", null)
        set(v) = sp.edit().putString("pomodoro_last_preset", v).apply()
    var pomodoroLastTopic: String?
        get() = sp.getString("pomodoro_last_topic", null)
        set(v) = sp.edit().putString("pomodoro_last_topic", v).apply()
    /** Live state JSON of the pomodoro; null = none. */
    var pomodoroStateJson: String?
        get() = sp.getString("pomodoro_state_json", null)
        set(v) = sp.edit().putString("pomodoro_state_json", v).apply()

    /** Achievement ids already seen. */
    var seenAchievements: Set<String>
        get() = sp.getStringSet("seen_achievements", emptySet())!!.toSet()
        set(v) = sp.edit().putStringSet("seen_achievements", v.toSet()).apply()

    /** Equipped theme, "none" by default. */
    var equippedTheme: String
        get() = sp.getString("equipped_theme", "none")!!
        set(v) = sp.edit().putString("equipped_theme", v).apply()

    /** Selected scene; falls back to the default scene for the cached creature's dominant form. */
    var sceneId: String
        get() = sp.getString("scene_id", null)
            ?: SceneCatalog.defaultSceneFor(
                runCatching { cachedCreature?.let { JSONObject(it).optString("dominant_form") } }.getOrNull())
        set(v) = sp.edit().putString("scene_id", v).apply()

    /** Scene ids the user has unlocked. */
    var unlockedScenes: Set<String>
        get() = sp.getStringSet("unlocked_scenes", emptySet())!!.toSet()
        set(v) = sp.edit().putStringSet("unlocked_scenes", v.toSet()).apply()

    /** Scene ids the user has already opened. */
    var seenScenes: Set<String>
        get() = sp.getStringSet("seen_scenes", emptySet())!!.toSet()
        set(v) = sp.edit().putStringSet("seen_scenes", v.toSet()).apply()

    /** Last weekly-challenge id that was celebrated. */
    var celebratedChallengeId: String?
        get() = sp.getString("celebrated_challenge", null)
        set(v) = sp.edit().putString("celebrated_challenge", v).apply()

    var playdateEnabled: Boolean get() = sp.getBoolean("playdate_enabled", true)
        set(v) = sp.edit().putBoolean("playdate_enabled", v).apply()

    /** Playdate events as a JSON array, "[]" by default. */
    var playdateEventsJson: String
        get() = sp.getString("playdate_events", "[]")!!
        set(v) = sp.edit().putString("playdate_events", v).apply()

    /** Epoch ms of the last playdate run, 0 = never. */
    var playdateLastMs: Long
        get() = sp.getLong("playdate_last_ms", 0)
        set(v) = sp.edit().putLong("playdate_last_ms", v).apply()

    var playdateSessionCount: Int
        get() = sp.getInt("playdate_session_count", 0)
        set(v) = sp.edit().putInt("playdate_session_count", v).apply()

    /** Epoch ms of the last update check. */
    var lastUpdateCheckAt: Long
        get() = sp.getLong("update_last_check_ms", 0)
        set(v) = sp.edit().putLong("update_last_check_ms", v).apply()

    /** versionCode dismissed by the user; 0 = none. */
    var updateDismissedVersionCode: Int
        get() = sp.getInt("update_dismissed_vcode", 0)
        set(v) = sp.edit().putInt("update_dismissed_vcode", v).apply()

    /** Pending update download: DownloadManager id (-1 = none) and its versionCode. */
    var updateDownloadId: Long
        get() = sp.getLong("update_download_id", -1)
        set(v) = sp.edit().putLong("update_download_id", v).apply()
    /**
     * Read together with updateDownloadId; 0 when never stored.
     */
    var updateDownloadVersionCode: Int
        get() = sp.getInt("update_download_vcode", 0)
        set(v) = sp.edit().putInt("update_download_vcode", v).apply()
}
