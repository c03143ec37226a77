package app.raltavik.main

import android.Manifest
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.view.MotionEvent
import android.view.View
import app.raltavik.R
import app.raltavik.SensorSignalReference
import app.raltavik.TestServer
import app.raltavik.data.PlaydateStore
import app.raltavik.domain.InteractionType
import app.raltavik.domain.PlaydateGlyph
import app.raltavik.sense.SenseSnapshot
import app.raltavik.sense.SensorSignal
import app.raltavik.ui.minigame.PlaydateCoopActivity
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.LocalTime
import java.time.ZoneOffset
import java.util.TimeZone
import java.util.UUID

/** Part 2 of the main screen (issue 7): jobs 9, 10, 11, 12, 15, 16, 17, 18, 19, 20, 21, 26. */
class MainActivityActivitiesTest : MainScreenBase() {

    /**
     * Opens the overflow menu and invokes its listener with the item whose title matches the
     * string; first() throws if no item matches.
     */
    private fun menu(title: Int) {
        b.menuButton.performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        val item = (0 until popup.menu.size()).map { popup.menu.getItem(it) }.first { it.title == str(title) }
        // The listener is called directly rather than by clicking the popup's views.
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(item)
    }

    @Test fun singAsksTheMicOnceAndADanceIsScored() {
        launch()
        b.actionDock.onAction(InteractionType.SING)
        // The mic ask is recorded in prefs so it happens only once.
        assertTrue(app.prefs.singMicAsked)
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(act).lastRequestedPermission.requestedPermissions[0])
        val energy = repo.state.value!!.energy
        b.actionDock.onAction(InteractionType.DANCE)
        assertTrue(act.perform.isDancing)
        // Eight taps 550 ms apart, each stamped with the uptime clock that advance moves.
        repeat(8) { advance(550); act.perform.userBeat(android.os.SystemClock.uptimeMillis()) }
        // Long enough for the dance to finish and be sent to the server.
        advance(16_000)
        // The dance costs energy, so a drop in the server's value shows it was scored there.
        until("the dance on the server") { repo.state.value?.let { it.energy < energy } == true }
    }

    @Test fun notificationsAreAskedForOnceFromTheMainScreen() {
        launch()
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(act).lastRequestedPermission.requestedPermissions[0])
        close()
        launch()
        // A relaunch of the same app asks for nothing.
        assertNull(shadowOf(act).lastRequestedPermission)
    }

    @Test fun timedActionIsConfirmedStartedAndShownOnTheArc() {
        launch()
        b.actionDock.onAction(InteractionType.STUDY)
        // Confirms the dialog that the STUDY action opens.
        press()
        until("the action") { repo.activeAction.value?.type == "study" }
        until("the arc") { b.progressArc.visibility == View.VISIBLE && b.actionCloud.visibility == View.VISIBLE }
        // The arc advances with looper time; the check only bounds its progress to 0..1.
        advance(31_000)
        assertTrue(b.progressArc.progress in 0f..1f)
        // Completed as the tick does once its time is up: the line comes at once.
        runBlocking { repo.completeStudy(app.prefs.activeStudyClientActionId) }
        assertEquals(str(R.string.study_done), bubble())
    }

    @Test fun pomodoroRunsToCompletion() {
        launch()
        menu(R.string.pomodoro_menu)
        // The pomodoro dialog's fields are set directly before Start is clicked.
        val v = latestDialogView()
        v.findViewById<android.widget.EditText>(R.id.inputTopic)!!.setText("maths")
        v.findViewById<android.widget.RadioButton>(R.id.radioSprint)!!.isChecked = true
        v.findViewById<android.widget.RadioButton>(R.id.radioMeditating)!!.isChecked = true
        v.findViewById<View>(R.id.btnStart)!!.performClick()
        // The session also starts a study on the server under the typed topic.
        until("the study on the server") { repo.activeAction.value?.topic == "maths" }
        assertTrue(act.pomodoro.isActive)
        assertEquals(View.VISIBLE, b.pomodoroCard.visibility)
        // The running session is persisted as JSON in prefs.
        assertNotNull(app.prefs.pomodoroStateJson)
        repeat(3) { b.pomodoroCard.onSkip!!() }  // focus → break → focus → done (sprint: 2 blocks)
        assertFalse(act.pomodoro.isActive)
        assertEquals(str(R.string.pomodoro_completed_toast), ShadowToast.getTextOfLatestToast())
        // Completion clears the active action and leaves an artifact pending.
        until("completed on the server") { repo.activeAction.value == null && repo.pendingArtifact.value != null }
        // A new session in another style whispers its own line.
        menu(R.string.pomodoro_menu)
        latestDialogView().findViewById<android.widget.RadioButton>(R.id.radioReading)!!.isChecked = true
        latestDialogView().findViewById<View>(R.id.btnStart)!!.performClick()
        // The whisper line depends on the focus style chosen in the dialog.
        assertEquals(str(R.string.pomodoro_focus_reading_msg), b.pomodoroCard.findViewById<android.widget.TextView>(R.id.textWhisper)!!.text.toString())
    }

    @Test fun pomodoroExitAndARunningActionConflict() {
        launch()
        menu(R.string.pomodoro_menu)
        // Started with the dialog's defaults.
        latestDialogView().findViewById<View>(R.id.btnStart)!!.performClick()
        until("the study") { repo.activeAction.value != null }
        b.pomodoroCard.onClose!!()
        // Confirms ending the session, which interrupts the study on the server.
        press()
        until("interrupted") { repo.activeAction.value == null && bubble().startsWith("Momo sighs") }
        assertFalse(act.pomodoro.isActive)
        // A new study while another action runs offers to interrupt it first.
        act.startDurationAction(InteractionType.STUDY)
        until("the first action") { repo.activeAction.value != null }
        act.startStudyFlow("history")
        // The busy dialog appears because a study is already running when a new one is asked for.
        until("the busy dialog") { dialogTitle() == str(R.string.study_busy_title) }
        // The positive button interrupts the running action and starts the new study.
        press()
        until("the new study") { repo.activeAction.value?.topic == "history" }
        // A pomodoro launched meanwhile and kept out leaves the card as the server has it: no session.
        menu(R.string.pomodoro_menu)
        latestDialogView().findViewById<View>(R.id.btnStart)!!.performClick()
        until("the busy dialog again") { dialogTitle() == str(R.string.study_busy_title) }
        // Declining keeps the running study and leaves no pomodoro session.
        press(DialogInterface.BUTTON_NEGATIVE)
        assertFalse(act.pomodoro.isActive)
        assertEquals(View.GONE, b.pomodoroCard.visibility)
        assertEquals("history", repo.activeAction.value?.topic)
    }

    @Test fun minigameIsPlayedToItsEndAndAnswered() {
        launch()
        // The wire name is recorded in prefs as the last minigame opened.
        act.openMinigame("quick_tap", 0.35f, 5, "menu")
        assertTrue(act.minigame.isOpen)
        assertEquals("quick_tap", app.prefs.lastMinigameWire)
        until("started") { b.minigameOverlay.childCount > 0 }
        advance(4_000)   // countdown
        advance(60_000)  // the run ends on the stage
        until("the result") { find(b.minigameOverlay, str(R.string.mg_done)) != null }
        // The header, stats, moment card, shelf, dock and chat are hidden while the game is on.
        assertFalse(b.headerBar.isShown || b.bottomHud!!.isShown)
        find(b.minigameOverlay, str(R.string.mg_done))!!.performClick()
        assertFalse(act.minigame.isOpen)
        assertTrue(b.headerBar.isShown && b.bottomHud!!.isShown)
        // The line comes from either the won pool or the played pool, so the result of the run
        // does not matter.
        until("the line on return") { bubble() in lines(R.array.mg_back_won) + lines(R.array.mg_back_played) }
        // Abandoned with back, the screen comes back too.
        act.openMinigame("quick_tap", 0.35f, 5, "menu")
        until("the countdown") { find(b.minigameOverlay, str(R.string.mg_obj_quick_tap)) != null }
        assertFalse(b.headerBar.isShown || b.bottomHud!!.isShown)
        act.onBackPressedDispatcher.onBackPressed()
        // Back closes the game during its countdown and brings the hidden parts back.
        assertTrue(b.headerBar.isShown && b.bottomHud!!.isShown)
        // Abandoned while its start is still loading, the game never counts down behind the screen.
        act.openMinigame("quick_tap", 0.35f, 5, "menu")
        act.onBackPressedDispatcher.onBackPressed()
        // Twenty rounds give 4,000 ms of looper time, the same as the countdown advance above,
        // while the real sleeps let a pending start arrive.
        repeat(20) { Thread.sleep(25); advance(200) }
        assertEquals(0, b.minigameOverlay.childCount)
    }

    @Test fun newAchievementsGetABannerAndTheList() {
        // An interaction made before launch earns the achievement that the screen then announces.
        runBlocking { repo.interact(InteractionType.PRAISE) }
        launch()
        until("the banner") { ShadowToast.getTextOfLatestToast()?.contains("First steps") == true }
        // The banner marks the achievement as seen in prefs.
        assertTrue("know_your_raltavik" in app.prefs.seenAchievements)
        menu(R.string.achievements_menu)
        // listView is the one from the latest AlertDialog.
        assertTrue(dialog().listView.adapter.count > 1)
    }

    @Test fun newSceneNoticeOpensTheGalleryWherePickingChangesTheBackground() {
        runBlocking { repo.interact(InteractionType.PRAISE) }  // earns "First steps", which unlocks the library
        launch()
        until("the notice") { dialogMessage() == str(R.string.scene_new_unlocked, str(R.string.scene_library)) }
        press()
        val list = dialog().listView
        // The gallery row is found by its label; first() throws if the library is not listed.
        val i = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == str(R.string.scene_library) }
        shadowOf(list).performItemClick(i)
        assertEquals("library", app.prefs.sceneId)
        assertEquals(str(R.string.scene_applied, str(R.string.scene_library)), ShadowToast.getTextOfLatestToast())
    }

    /**
     * Gives null when no dialog or message view is there yet, so it can be polled inside until
     * without throwing.
     */
    private fun dialogMessage(): String? =
        runCatching { latestDialogView().findViewById<android.widget.TextView>(android.R.id.message)!!.text.toString() }.getOrNull()

    @Test fun playdateShowsMyCodeMeetsAFriendByTheirStampAndOpensCoop() {
        launch()
        act.showMyCode()
        // The header shows the code once the broadcast has answered.
        until("my code") { b.headerBar.code != null }
        assertTrue(b.headerBar.showcase)
        // The friend's stamp as the camera would see it: its 31 cells in a row.
        val code = friendCode()
        val cells = PlaydateGlyph.encode(code)
        // Each of the 31 cells is 8 px wide: columns 0 to 7 carry cell 0, and columns 240 to 247
        // carry cell 30.
        val frame = Bitmap.createBitmap(31 * 8, 8, Bitmap.Config.ARGB_8888)
        for (x in 0 until frame.width) for (y in 0 until 8) frame.setPixel(x, y, cells[x / 8])
        // Returns true when the frame was read as a code.
        assertTrue(act.onPlaydateFrame(frame))
        // The meeting shows the guest and stores exactly one playdate event.
        until("the meeting") { b.guestStageView.visibility == View.VISIBLE && PlaydateStore(app.prefs).events().size == 1 }
        press()  // take the photo
        assertTrue(File(app.filesDir, "photos").listFiles()!!.isNotEmpty())
        b.btnPlaydateCoop!!.performClick()
        until("the co-op screen") { shadowOf(act).peekNextStartedActivity()?.component != null }  // not the permission ask
        val next = shadowOf(act).nextStartedActivity
        assertEquals(PlaydateCoopActivity::class.java.name, next.component!!.className)
        // The friend is passed on under the code that was read from the stamp.
        assertEquals(code, next.getStringExtra(PlaydateCoopActivity.EXTRA_FRIEND_ID))
    }

    @Test fun meetingAFriendWithTheCameraRefusedSaysTheCameraIsNeeded() {
        launch()
        menu(R.string.playdate_menu)
        // The neutral button of the playdate dialog is the one that asks for the camera.
        press(DialogInterface.BUTTON_NEUTRAL)
        val ask = shadowOf(act).lastRequestedPermission
        assertEquals(Manifest.permission.CAMERA, ask.requestedPermissions[0])
        // Answers the camera ask as denied through the activity's own callback.
        act.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(str(R.string.playdate_camera_needed), ShadowToast.getTextOfLatestToast())
    }

    /** A second creature on the stand-in, made over plain HTTP, broadcasting its code. */
    private fun friendCode(): String {
        val base = System.getProperty("raltavik.api.base")
        val http = OkHttpClient()
        fun post(path: String, token: String?, body: JSONObject): JSONObject {
            val r = Request.Builder().url(base + path).post(body.toString().toRequestBody("application/json".toMediaType()))
                .apply { if (token != null) header("Authorization", "Bearer $token") }.build()
            // HTTP status codes are not checked; a body that is not JSON, or a missing key in the
            // getString calls below, throws.
            return http.newCall(r).execute().use { JSONObject(it.body!!.string()) }
        }
        // A random device id signs up a new account whose token authorizes the two later calls.
        val token = post("/v1/accounts", null, JSONObject().put("device_id", UUID.randomUUID().toString())).getString("token")
        val id = post("/v1/creatures", token, JSONObject().put("name", "Pip")).getString("id")
        return post("/v1/creatures/$id/playdate/broadcast", token, JSONObject()).getString("code")
    }

    @Test fun sensorsInteractAndDarknessPromptsSleep() {
        launch()
        val calm = repo.state.value!!.calm
        SensorSignalReference(act).invoke(SensorSignal("rock", "accel_rock", 0.9))
        // Rocking raises calm and answers with a line from the soothe pool.
        until("the rock") { repo.state.value?.let { it.calm > calm } == true && bubble() in lines(R.array.react_soothe) }
        // Binds a night state with the creature awake, which a dark reading then turns into a
        // sleep prompt.
        act.bind(repo.state.value!!.copy(isNight = true, sleeping = false))
        runBlocking { act.onLux(1f) }
        // Accepts the sleep prompt.
        press()
        until("put to bed") { repo.state.value?.bedtimeStreak == 1 }
    }

    @Test fun cameraPresenceGreetsOnArrival() {
        launch()
        runBlocking { act.onSense(SenseSnapshot(presence = true, presenceJustArrived = true)) }
        assertTrue(bubble() in lines(R.array.react_wake))
    }

    @Test fun cameraAllowedStartKeepsTheScreenOpen() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        app.prefs.cameraSenseEnabled = true
        launch()
        // The camera is granted and enabled, but with no camera to bind, sensing must end without
        // closing the screen.
        advance(4_000)  // the provider, then a burst whose bind fails (no camera here) and its end
        assertFalse(act.isFinishing)
        assertFalse(app.sense.active.value)
    }

    @Test fun focusModeAfterIdleLeftByATouch() {
        launch()
        // 61 seconds of looper time without touches enter focus mode.
        advance(61_000)
        assertTrue(act.inFocus)
        // A single ACTION_DOWN is enough to leave it and restore the stats bar to full alpha.
        val down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 10f, 0)
        act.dispatchTouchEvent(down)
        assertFalse(act.inFocus)
        assertEquals(1f, b.statsBar.alpha)
    }

    @Test fun nightlightTrembleAndBedtimeRitual() {
        launch()
        val s = repo.state.value!!
        act.bind(s.copy(needsNightlight = true, sleeping = false))
        // A night state that needs the nightlight makes the creature ask for it by name.
        assertEquals(str(R.string.ritual_nightlight, "Momo"), bubble())
        // The phone's clock at 20:30, sent with a sync: the stand-in expects bedtime soon.
        val off = Math.floorMod(20 * 60 + 30 - LocalTime.now(ZoneOffset.UTC).toSecondOfDay() / 60 + 720, 1440) - 720
        val tz = TimeZone.getDefault()
        // The default zone is JVM-wide, so finally restores it even if the sync throws.
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofTotalSeconds(off * 60)))
        try {
            // Something must be queued for the sync to carry the phone's clock to the server.
            app.prefs.enqueue("praise", System.currentTimeMillis() / 1000.0)
            runBlocking { repo.runSync() }
        } finally { TimeZone.setDefault(tz) }
        until("the cue") { bubble() == str(R.string.ritual_bedtime_anticipate, "Momo") }
        // Resting once the cue has shown starts the bedtime ritual and counts toward the streak.
        b.actionDock.onAction(InteractionType.REST)
        until("the bedtime ritual") { repo.state.value?.bedtimeStreak == 1 && bubble().startsWith("Momo is learning our bedtime") }
    }

    @Test fun throttledUpdateCheckOffersTheDownload() {
        TestServer.start().latestVersionCode = 109
        try {
            launch()
            // The dialog title is expected with "0.1.108" filled in.
            until("the update dialog") { dialogTitle() == str(R.string.update_dialog_title, "0.1.108") }
            // The check time is stored so later checks can be throttled.
            assertTrue(app.prefs.lastUpdateCheckAt > 0)
            press(DialogInterface.BUTTON_NEGATIVE)
            // Dismissing records the offered code so that version is not offered again.
            assertEquals(109, app.prefs.updateDismissedVersionCode)
        } finally { TestServer.start().latestVersionCode = 108 }
    }
}
