/*
 * Opens PlaydateCoopActivity in three ways. The first uses a friend and a game type to start
 * star_bridge. The second uses the id of a rhythm_duet session already started through the
 * repository. The third uses a friend and is then recreated, won and reopened. Each test reaches
 * the game as the first child of gameContainer and waits until its session has loaded and it has a
 * size. It then checks the score text, drawn pixels, the title, the layout, or the count of coop
 * keepsakes.
 */
package app.raltavik.ui.minigame

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import app.raltavik.R
import app.raltavik.ScreensFixture
import app.raltavik.ScreensFixture.app
import app.raltavik.ScreensFixture.waitUntil
import app.raltavik.ui.minigame.coop.RhythmDuetCoopView
import app.raltavik.ui.minigame.coop.CoopGameView
import app.raltavik.ui.minigame.coop.StarBridgeCoopView
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PlaydateCoopActivityTest {

    @Test
    fun aJumpIsSentAndTheNextPlatformIsDrawn() {
        val friend = ScreensFixture.playdate(host = "Pip", guest = "Mia")
        val a = Robolectric.buildActivity(PlaydateCoopActivity::class.java, Intent(app, PlaydateCoopActivity::class.java)
            .putExtra(PlaydateCoopActivity.EXTRA_FRIEND_ID, friend)
            .putExtra(PlaydateCoopActivity.EXTRA_GAME_TYPE, "star_bridge")).setup().get()
        val view = a.requireViewById<FrameLayout>(R.id.gameContainer).getChildAt(0) as StarBridgeCoopView
        waitUntil { view.session != null && view.height > 0 }
        val d = view.resources.displayMetrics.density
        // The first platform asks for a jump: the wide button along the bottom.
        val x = view.width / 2f; val y = view.height - 36 * d
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        // A down and an up at the same point, 50 ms apart, make a plain tap.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
        // One correct jump moves current_platform from 0 to 1.
        waitUntil { view.session?.stateData?.optInt("current_platform") == 1 }

        // That single jump is worth 20 points for this player.
        assertEquals("20 pts", a.requireViewById<TextView>(R.id.tvScore).text.toString())
        // My 20 of 100 points fill the first fifth of the score bar in gold.
        val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bmp))
        // The sample sits 10 % along a bar from 16 dp to width − 16 dp, 13 dp from the top, inside
        // the filled first fifth. For example, a width of 400 px at density 2 gives x = 32 + 336 ×
        // 0.1 = 65.6, read as 65.
        assertEquals(0xFFFFC857.toInt(), bmp.getPixel((16 * d + (view.width - 32 * d) * 0.1f).toInt(), (13 * d).toInt()))
    }

    @Test
    fun aResumedSessionIsTitledByItsOwnGameAndPlayedBelowTheBar() {
        val friend = ScreensFixture.playdate(host = "Pip", guest = "Mia")
        // The session is started through the repository, and the activity is given only its id, so
        // the game type and title must come from the loaded session itself.
        val id = runBlocking { app.repository.playdateCoopStart(friend, "rhythm_duet").getOrThrow().id }
        val a = Robolectric.buildActivity(PlaydateCoopActivity::class.java, Intent(app, PlaydateCoopActivity::class.java)
            .putExtra(PlaydateCoopActivity.EXTRA_SESSION_ID, id)).setup().get()
        val game = a.requireViewById<FrameLayout>(R.id.gameContainer)
        waitUntil { (game.getChildAt(0) as? RhythmDuetCoopView)?.session != null && game.height > 0 }
        assertEquals("🎵 Dúo Musical", a.requireViewById<TextView>(R.id.tvGameTitle).text.toString())
        val bar = a.requireViewById<View>(R.id.tvScore).parent as View
        // The game area must begin at or below the bottom of the score bar, which is the parent of
        // tvScore.
        assertTrue(game.top >= bar.bottom)
    }

    @Test
    fun aRecreatedGameKeepsItsSessionAndAReopenedVictoryKeepsOneKeepsake() {
        val friend = ScreensFixture.playdate(host = "Pip", guest = "Mia")
        val c = Robolectric.buildActivity(PlaydateCoopActivity::class.java, Intent(app, PlaydateCoopActivity::class.java)
            .putExtra(PlaydateCoopActivity.EXTRA_FRIEND_ID, friend)
            .putExtra(PlaydateCoopActivity.EXTRA_GAME_TYPE, "rhythm_duet")).setup()
        // This gives null until the container's first child is a CoopGameView with a loaded
        // session.
        fun session(a: PlaydateCoopActivity) = (a.requireViewById<FrameLayout>(R.id.gameContainer).getChildAt(0) as? CoopGameView)?.session
        waitUntil { session(c.get()) != null }
        val id = session(c.get())!!.id
        c.recreate()
        waitUntil { session(c.get()) != null }
        // The same id after recreate() shows that the session was kept rather than started again.
        assertEquals(id, session(c.get())!!.id)

        // Finishing the song with 100 points is done directly through the repository, not through
        // the view.
        runBlocking { app.repository.playdateCoopAction(id, "finish_song", JSONObject().put("score", 100)).getOrThrow() }
        waitUntil { c.get().requireViewById<View>(R.id.victoryOverlay).visibility == View.VISIBLE }
        val again = Robolectric.buildActivity(PlaydateCoopActivity::class.java, Intent(app, PlaydateCoopActivity::class.java)
            .putExtra(PlaydateCoopActivity.EXTRA_SESSION_ID, id)).setup().get()
        waitUntil { again.requireViewById<View>(R.id.victoryOverlay).visibility == View.VISIBLE }
        // Exactly one coop keepsake shows that reopening the won session did not add a second one.
        assertEquals(1, app.repository.artifacts.value.count { it.id.startsWith("coop_") })
    }
}
