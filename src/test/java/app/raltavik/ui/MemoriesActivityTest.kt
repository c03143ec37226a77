/*
 * A Robolectric screen test. It seeds a remembered study session, then opens MemoriesActivity. It
 * checks that the memory is listed and that the relational section shows the day with a known mood
 * label. It then presses forget-all, confirms, and waits for that section to be hidden. The list
 * and the section are checked through their views only, so every check waits until both have been
 * filled.
 */
package app.raltavik.ui

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.raltavik.R
import app.raltavik.ScreensFixture
import app.raltavik.ScreensFixture.app
import app.raltavik.ScreensFixture.confirm
import app.raltavik.ScreensFixture.texts
import app.raltavik.ScreensFixture.views
import app.raltavik.ScreensFixture.waitUntil
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class MemoriesActivityTest {

    @Test
    fun aMemoryIsListedAndEverythingLearnedCanBeForgotten() {
        ScreensFixture.creature("Pip")
        // A remembered study session leaves a memory and a day's reflection.
        runBlocking {
            // The second argument is true here, unlike in the album test. So the session is
            // remembered, which is what the memory list and the relational section rely on.
            app.repository.startStudy("botany", true, "ca-mem").getOrThrow()
            app.repository.completeStudy("ca-mem").getOrThrow()
        }
        val a = Robolectric.buildActivity(MemoriesActivity::class.java).setup().get()
        val list = a.requireViewById<RecyclerView>(R.id.memoriesList)
        val learned = a.requireViewById<LinearLayout>(R.id.relationalSection)
        // The section must be VISIBLE before its texts are read; a bound list row alone does not
        // show that the section has loaded.
        waitUntil { list.findViewHolderForAdapterPosition(0) != null && learned.visibility == View.VISIBLE }
        assertTrue("botany" in texts(list.findViewHolderForAdapterPosition(0)!!.itemView))
        // The day is shown with the mood the server recorded for it.
        val moods = listOf(R.string.memories_mood_good, R.string.memories_mood_meh, R.string.memories_mood_bad,
            R.string.memories_mood_tired, R.string.memories_mood_anxious).map { a.getString(it) }
        // Any of the five mood labels passes, so the test does not depend on which mood the
        // creature had that day.
        assertTrue(texts(learned).any { it in moods })

        // single throws unless exactly one TextView in the section carries the forget-all text, so
        // the button must be unique there.
        views(learned).filterIsInstance<TextView>()
            .single { it.text == a.getString(R.string.memories_forget_all) }.performClick()
        // After confirm(), the section turning GONE is the only sign checked that everything
        // learned was cleared.
        confirm()
        waitUntil { learned.visibility == View.GONE }
    }
}
