package app.raltavik.ui.creature

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import app.raltavik.domain.CreatureState
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(sdk = [35], application = TmpApp2::class, qualifiers = "w411dp-h891dp-xxhdpi")
class StageLookScratch {
    @Test fun card() {
        val ap = RuntimeEnvironment.getApplication()
        val ctx = android.view.ContextThemeWrapper(ap, app.raltavik.R.style.Theme_Raltavik)
        val box = android.widget.LinearLayout(ctx).apply { orientation = android.widget.LinearLayout.VERTICAL; setBackgroundColor(0xFF223355.toInt()) }
        val card = PomodoroCardView(ctx); val arc = ProgressArc(ctx)
        box.addView(card, android.widget.LinearLayout.LayoutParams(-1, -2)); box.addView(arc, android.widget.LinearLayout.LayoutParams(200, 200))
        val st = app.raltavik.domain.PomodoroState(isActive = true, topic = "Algebra", phaseStartedAt = System.currentTimeMillis() - 600_000, currentCycle = 2)
        card.render(st); arc.progress = 0.4f
        box.measure(View.MeasureSpec.makeMeasureSpec(1233, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        box.layout(0, 0, 1233, 800)
        val b = Bitmap.createBitmap(1233, 800, Bitmap.Config.ARGB_8888); box.draw(Canvas(b))
        File("/tmp/stage-card.png").outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
        card.render(st.copy(phase = app.raltavik.domain.PomodoroPhase.BREAK, isPaused = true, pausedRemainingMs = 65_000)); arc.progress = 1f
        box.draw(Canvas(b))
        File("/tmp/stage-card2.png").outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test fun look() {
        val app = RuntimeEnvironment.getApplication()
        val s = StageView(app)
        val w = 1233; val h = 1500
        s.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY))
        s.layout(0, 0, w, h)
        s.bind(CreatureState(id = "c", name = "R", energy = 50f, bond = 50f, curiosity = 50f, calm = 50f,
            personality = emptyMap(), dominantForm = "neon_axolotl", settled = false, settledForm = null, sleeping = false,
            mood = "content", timeOfDay = 12f, isNight = false, ageDays = 1f,
            genomeJson = """{"palette":{"body":"#7ad0c0"},"body":{"w":1.1,"h":0.95}}"""))
        fun shot(name: String) {
            val b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            val c = Canvas(b); c.drawColor(0xFF223355.toInt()); s.draw(c)
            File("/tmp/stage-$name.png").outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS)
        s.setVoice(0.8f); idle(300); shot("idle")
        s.setVoice(0f)
        for (g in listOf("hide_seek", "rhythm_echo", "catch_light", "mirror_move", "sky_trace", "quick_tap")) {
            s.startMinigame(g, 0.5f, 30_000); idle(if (g == "quick_tap") 3000 else 1600); shot(g); s.abortMinigame()
        }
    }
}
class TmpApp2 : Application()
