package app.raltavik

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File

/**
 * The README's start command: starts the game-server stand-in, launches the launcher activity with the real
 * RaltavikApp under Robolectric (the app's host here) and writes a PNG of the screen (-Dscreen=path).
 * Not part of the test run (its name is no test's); run it with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartApp {
    /**
     * Runs for each instance, before start(), so the API base setting is already in place when
     * onboarding makes its first request.
     */
    init { TestServer.start() }

    @Test
    fun start() {
        val activity = Robolectric.buildActivity(OnboardingActivity::class.java).setup().get()
        // Runs work that was posted during setup, so the drawn frame includes it.
        ShadowLooper.idleMainLooper()
        val root = activity.window.decorView
        // The window size follows the qualifiers, for example 411 dp at xxhdpi's 3x density gives
        // 1233 px of width.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The "screen" system property picks the output path, and the default is relative to the
        // working directory.
        val out = File(System.getProperty("screen", "target/screen.png"))
        // Creates missing parent folders; absoluteFile makes sure a bare file name still has a
        // parent.
        out.absoluteFile.parentFile.mkdirs()
        // PNG is lossless, so the quality value of 100 has no effect on the output.
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen of ${activity.javaClass.simpleName} written to ${out.absolutePath}")
    }
}
