/*
 * A Robolectric screen test. It seeds a finished study session through the app's repository, then
 * opens AlbumActivity. It checks that the keepsake is listed and that a long press marks it
 * favourite. Each check goes through waitUntil, because the row for position 0 need not exist
 * right after setup.
 */
package app.raltavik.ui

import androidx.recyclerview.widget.RecyclerView
import app.raltavik.R
import app.raltavik.ScreensFixture
import app.raltavik.ScreensFixture.app
import app.raltavik.ScreensFixture.texts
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
class AlbumActivityTest {

    @Test
    fun aKeepsakeIsListedAndMarkedFavourite() {
        ScreensFixture.creature("Pip")
        // A finished study session leaves a keepsake on the server.
        runBlocking {
            // getOrThrow makes a failed start or completion fail the test here, instead of leaving
            // an empty album to time out on later.
            app.repository.startStudy("maths", false, "ca-album").getOrThrow()
            app.repository.completeStudy("ca-album").getOrThrow()
        }
        val a = Robolectric.buildActivity(AlbumActivity::class.java).setup().get()
        val list = a.requireViewById<RecyclerView>(R.id.albumList)
        // The row is awaited before it is read, because the adapter may not have bound position 0
        // when setup returns.
        waitUntil { list.findViewHolderForAdapterPosition(0) != null }
        val row = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertTrue("maths" in texts(row))

        // The first wait checks that the long press reached the repository. The second checks that
        // the redrawn row shows the star.
        row.performLongClick()
        waitUntil { app.repository.artifacts.value.singleOrNull()?.favorite == true }
        // While the list is rebound, position 0 has no row for a moment: that counts as not yet.
        waitUntil { list.findViewHolderForAdapterPosition(0)?.let { texts(it.itemView).any { t -> t.endsWith("★") } } == true }
    }
}
