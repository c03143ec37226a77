/*
 * Drives the launched main screen through user-level flows and checks both what it shows and what
 * the repository ends up holding. The flows cover stats and the suggestion card, the catalog
 * refresh, dock, drawer, shelf and gesture interactions, dialogue moments, chat, keepsakes, the
 * overflow menu, lost and dormant states, and network failures. Each test first calls launch()
 * from MainScreenBase. It then pokes views and callbacks directly, or feeds act.bind a copied
 * state, and waits with until() for answers that arrive on the main looper. Expected text comes
 * from string and array resources through str() and lines(), so rewording a resource doesn't break
 * the checks.
 */
package app.raltavik.main

import android.content.Intent
import android.view.View
import android.widget.TextView
import app.raltavik.BuildConfig
import app.raltavik.OnboardingActivity
import app.raltavik.R
import app.raltavik.ShelfItemTap
import app.raltavik.SettingsActivity
import app.raltavik.domain.InteractionCatalog
import app.raltavik.domain.InteractionType
import app.raltavik.domain.NeedSuggestion
import app.raltavik.ui.AlbumActivity
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

/** Part 1 of the main screen (issue 6): jobs 2 (end), 5, 6, 7, 8, 13, 14, 22, 23, 24, 25. */
class MainActivityTest : MainScreenBase() {

    @Test fun firstWordsAfterOnboardingAreShownOnce() {
        launch()
        until("the intro line") { bubble().startsWith("Hi! I'm Momo") }
        // The null pendingIntro shows the intro was consumed once displayed, which is what keeps
        // it to a single showing.
        assertNull(app.prefs.pendingIntro)
    }

    @Test fun showsTheCreatureItsStatsAndARotatingNeedCard() {
        launch()
        val s = repo.state.value!!
        assertEquals("${s.energy.toInt()}", b.statEnergy.value.text.toString())
        assertEquals(str(R.string.stat_hygiene), b.statHygiene.label.text.toString())
        // The dock suggests exactly the action NeedSuggestion picks for this state, or nothing
        // when that action is null, since setOfNotNull drops it.
        assertEquals(setOfNotNull(NeedSuggestion.of(s).action), b.actionDock.suggest)
        // With no urgent need, a tap on the card turns to the next suggestion.
        act.bind(s.copy(energy = 90f, bond = 90f, calm = 90f, curiosity = 90f, isNight = false))
        // Four stats at 90 in daytime leave no need urgent, the only case in which onHint rotates
        // the card.
        val before = b.actionDock.suggest
        b.actionDock.onHint()
        assertNotEquals(before, b.actionDock.suggest)
    }

    @Test fun aCatalogBroughtByTheRefreshIsDrawnOnTheShelfAndCard() {
        // The server's own catalog cached as an older one whose every emoji is ⌛.
        runBlocking { app.catalog.refresh() }
        // Renaming the version and setting a quoted etag of "old" makes the cache stale, so launch
        // must fetch again; an etag different from "old" afterwards proves it did.
        val old = JSONObject(app.prefs.interactionCatalogJson!!).put("version", "old")
        // With every cached emoji set to ⌛, any ⌛ still on the HUD would mean the screen drew the
        // cached catalog instead of the refreshed one.
        old.getJSONArray("interactions").let { a -> for (i in 0 until a.length()) a.getJSONObject(i).put("emoji", "⌛") }
        app.prefs.interactionCatalogJson = old.toString()
        app.prefs.interactionCatalogEtag = "\"old\""
        // loadCached puts the stale copy into the app's catalog before the screen starts.
        app.catalog.loadCached()
        launch()
        assertNotEquals("\"old\"", app.prefs.interactionCatalogEtag)
        assertNull(find(b.bottomHud!!, "⌛"))
        // The shelf must hold one TextView per object the catalog offers for this VERSION_CODE and
        // the creature's unlocked objects, in the same order.
        assertEquals(InteractionCatalog.objects(BuildConfig.VERSION_CODE, unlocked = repo.state.value!!.unlockedObjects).map { it.emoji },
            (0 until b.shelfRow.childCount).map { (b.shelfRow.getChildAt(it) as TextView).text.toString() })
    }

    @Test fun dockInteractionsFeedTalkCooldownAndOverwhelm() {
        launch()
        b.actionDock.onAction(InteractionType.PLAY)
        until("the play reaction") { bubble() in lines(R.array.react_play) }
        b.actionDock.onAction(InteractionType.FEED)
        // FEED opens a round in the scene instead of reacting at once; the test then calls
        // onFeedRound with 0.8f, 6, 8 to end that round.
        assertTrue(b.sceneObjects.feedRoundActive())
        b.sceneObjects.onFeedRound!!(0.8f, 6, 8)
        until("the feed reaction") { bubble() in lines(R.array.react_feed) }
        b.actionDock.onAction(InteractionType.TALK)
        until("the creature's line") { b.speechText.text.startsWith("Momo says:") }
        // Tapping PLAY while it cools down, with 5 000 ms passed, gives the soft cooldown line
        // synchronously, with no network wait.
        b.actionDock.onCooldownTap(InteractionType.PLAY, 5_000)
        assertEquals(str(R.string.speech_cooldown_soft), bubble())
        // Six interactions in a row, PRAISE and SOOTHE twice each, are what this test relies on to
        // reach the overwhelm line.
        listOf(InteractionType.PRAISE, InteractionType.SOOTHE, InteractionType.SUNLIGHT, InteractionType.OBSERVE,
            InteractionType.PRAISE, InteractionType.SOOTHE).forEach { b.actionDock.onAction(it) }
        until("the overwhelm line") { bubble() == str(R.string.speech_overwhelm) }
    }

    @Test fun drawerLoopAndShelfObject() {
        launch()
        b.actionDock.onMore()
        assertTrue(act.drawer.isShowing)
        (find(latestDialogView(), str(R.string.drawer_peekaboo))!!.parent as View).performClick()
        assertEquals("🙈 " + str(R.string.drawer_peekaboo), b.actionCloud.text.toString())
        val bond = repo.state.value!!.bond
        // The done line appears right after the third turn, but the bond gain comes only once the
        // server answers, hence the wait that follows.
        repeat(3) { act.loopTurn() }
        assertEquals(str(R.string.f026_loop_done), bubble())
        until("the loop on the server") { repo.state.value?.let { it.bond > bond } == true }
        // ShelfItemTap is run directly with GIFT rather than by locating the shelf view.
        ShelfItemTap(act, InteractionType.GIFT).invoke()
        until("the gift reaction") { bubble() in lines(R.array.react_gift) }
    }

    @Test fun touchShakeAndCleaning() {
        launch()
        // Gestures and the shake arrive through the views' callbacks, so no touch or sensor events
        // are needed.
        b.creatureView.onGesture!!(InteractionType.CARESS)
        until("the caress reaction") { bubble() in lines(R.array.react_caress) }
        b.creatureView.physics.onShake!!()
        // This line is asserted without waiting, so it must come from the app itself and not from
        // a server reply.
        assertTrue(bubble() in lines(R.array.shaken_lines))
        val hygiene = repo.state.value!!.hygiene
        // Calling onCleanRound with 1f, 3, 3 ends a cleaning round; only a higher hygiene in the
        // repository shows the result reached the server.
        b.sceneObjects.onCleanRound!!(1f, 3, 3)
        until("cleaned on the server") { repo.state.value?.let { it.hygiene > hygiene } == true }
    }

    @Test fun momentChoiceGetsTheClosingReply() {
        launch()
        // The first moment comes from the server after launch and makes the dialog group visible.
        until("the first moment") { b.dialogGroup.visibility == View.VISIBLE }
        assertTrue(b.speechText.text.startsWith("Momo wonders"))
        b.choicesRow.getChildAt(0).performClick()
        until("the closing reply") { b.speechText.text.contains("feels better") }
        // The next moment (a minigame invite) is declined through its own choice.
        runBlocking { repo.refreshMoments() }
        until("the invite") { b.speechText.text.contains("wants to play") }
        find(b.choicesRow, "Not now")!!.performClick()
        until("declined") { repo.moments.value.isEmpty() && !repo.thinking.value }  // the server has it too
        // Then a chat invite: accepting it brings the creature's reply.
        runBlocking { repo.refreshMoments() }
        until("the chat invite") { b.speechText.text.contains("wants to chat") }
        // Writing one's own line accepts the chat invite; the reply names Ana, the owner given at
        // registration.
        find(b.choicesRow, str(R.string.dialog_write_custom))!!.performClick()
        until("the reply") { b.speechText.text.startsWith("Momo listens, Ana") }
    }

    @Test fun chatReplyAndRateLimit() {
        launch()
        b.chatInput.setText("I love kites")
        b.chatSend.performClick()
        // The user's line is echoed immediately, before any reply.
        assertEquals("I love kites", b.userLineText.text.toString())
        until("the reply") { b.speechText.text.contains("kites") }
        // A second line within a second is refused by the server.
        b.chatInput.setText("and clouds")
        b.chatSend.performClick()
        // The rate-limited text is chat_rate_limited formatted with 1.
        until("the rate limit") { bubble() == str(R.string.chat_rate_limited, 1) }
    }

    @Test fun newKeepsakeIsRevealedThenMarkedSeen() {
        launch()
        // STUDY starts an active action, which the test then completes itself through
        // completeStudy using the client action id kept in prefs.
        act.startDurationAction(InteractionType.STUDY)
        until("the study") { repo.activeAction.value != null }
        runBlocking { repo.completeStudy(app.prefs.activeStudyClientActionId) }
        // The reveal counts only once the latest dialog's title ends with the pending artifact's
        // title.
        until("the reveal") { repo.pendingArtifact.value?.let { a -> dialogTitle()?.endsWith(a.title) } == true }
        // The id is kept now because pendingArtifact becomes null once the keepsake is marked
        // seen.
        val id = repo.pendingArtifact.value!!.id
        press()
        until("marked seen") { repo.pendingArtifact.value == null && repo.artifacts.value.any { it.id == id && it.seen } }
        runBlocking { repo.refreshUnseenArtifacts() }
        // A fresh fetch of unseen keepsakes leaves nothing pending, so the seen mark reached the
        // server.
        assertNull(repo.pendingArtifact.value)
    }

    @Test fun overflowMenuOpensAlbumSettingsAndShares() {
        launch()
        // pick opens the overflow menu, clicks the item whose title matches the resource, and
        // returns the activity that click started, or null.
        fun pick(title: Int): Intent? {
            b.menuButton.performClick()
            val popup = ShadowPopupMenu.getLatestPopupMenu()
            val item = (0 until popup.menu.size()).map { popup.menu.getItem(it) }.first { it.title == str(title) }
            shadowOf(popup).onMenuItemClickListener.onMenuItemClick(item)
            return shadowOf(act).nextStartedActivity
        }
        assertEquals(AlbumActivity::class.java.name, pick(R.string.album_menu)!!.component!!.className)
        assertEquals(SettingsActivity::class.java.name, pick(R.string.settings_menu)!!.component!!.className)
        val share = pick(R.string.share_menu)!!
        // Sharing goes through a chooser whose wrapped intent must carry a stream attachment.
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        assertTrue((share.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.hasExtra(Intent.EXTRA_STREAM))
    }

    @Test fun lostCreatureOffersANewCompanionDormantOneAHint() {
        launch()
        val s = repo.state.value!!
        // Both states are copied from the same snapshot, so lost is bound without dormant and each
        // branch is checked on its own.
        act.bind(s.copy(dormant = true))
        assertEquals(str(R.string.abandon_dormant_hint, "Momo"), bubble())
        act.bind(s.copy(lost = true))
        assertEquals(str(R.string.lost_title), dialogTitle())
        // Accepting the lost dialog starts onboarding, flagged for a new companion.
        press()
        val next = shadowOf(act).nextStartedActivity
        assertEquals(OnboardingActivity::class.java.name, next.component!!.className)
        assertTrue(next.getBooleanExtra(OnboardingActivity.EXTRA_NEW_COMPANION, false))
    }

    @Test fun offlineMessageAndUnauthorizedEvents() {
        launch()
        // Offline: the server can't be reached, the interaction is kept for later.
        val base = System.getProperty("raltavik.api.base")
        // The base address is swapped for this one call only and restored after the toast, so the
        // study and the later calls reach TestServer again.
        System.setProperty("raltavik.api.base", "http://127.0.0.1:9")
        b.actionDock.onAction(InteractionType.PRAISE)
        until("the offline note") { ShadowToast.getTextOfLatestToast() == str(R.string.offline_saved) }
        System.setProperty("raltavik.api.base", base)
        // Message: an interrupted action's line.
        act.startDurationAction(InteractionType.STUDY)
        until("the study") { repo.activeAction.value != null }
        // interruptStudy with reason user_cancel ends the study on the server, and the sigh line
        // comes back as a message.
        runBlocking { repo.interruptStudy(app.prefs.activeStudyClientActionId!!, "user_cancel") }
        until("the line") { bubble() == "Momo sighs: we stopped it halfway." }
        // Settled: the twelfth interaction settles the creature's form.
        runBlocking {
            // SOOTHE and PRAISE alternate, with n counting calls; the loop has no bound of its own
            // and ends only when the state reports settled.
            var n = 0
            while (repo.state.value?.settled != true) repo.interact(if (n++ % 2 == 0) InteractionType.SOOTHE else InteractionType.PRAISE)
        }
        until("the settled note") { ShadowToast.getTextOfLatestToast() == str(R.string.settled_toast, str(R.string.form_aura_dragon)) }
        // Unauthorized: the session is gone on the server.
        runBlocking { repo.logout() }
        until("back to onboarding") { act.isFinishing }
        assertEquals(OnboardingActivity::class.java.name, shadowOf(act).nextStartedActivity.component!!.className)
    }
}
