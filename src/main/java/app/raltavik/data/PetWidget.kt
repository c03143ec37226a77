package app.raltavik.data

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.widget.RemoteViews
import app.raltavik.RaltavikApp
import app.raltavik.MainActivity
import app.raltavik.R
import app.raltavik.domain.CreatureState
import app.raltavik.ui.creature.GenomePortrait
import app.raltavik.ui.scene.HabitatModel

/**
 * Home-screen widget that shows Raltavik's live portrait — the actual creature,
 * rendered from its genome on a gradient that matches its form, mood underneath.
 *
 * A RemoteViews bitmap is a snapshot, so it won't update itself when the creature
 * does. It is redrawn on each widget update and whenever [refresh] is called.
 */
class PetWidget : AppWidgetProvider() {

    override fun onUpdate(context: Context, mgr: AppWidgetManager, ids: IntArray) {
        val app = context.applicationContext as RaltavikApp
        // A missing or unparsable cached creature yields null, so the widget still draws with the
        // default name and no mood.
        val s = app.prefs.cachedCreature?.let { runCatching { CreatureState.fromJsonString(it) }.getOrNull() }
        val streak = app.repository.streakDays.value
        for (id in ids) {
            mgr.updateAppWidget(id, buildViews(context, s, streak))
        }
    }

    companion object {
        private const val SZ = 320

        /** Re-render the widget from the live creature. Cheap no-op when no widget is placed. */
        fun refresh(context: Context, state: CreatureState?, streak: Int) {
            val mgr = AppWidgetManager.getInstance(context)
            val ids = mgr.getAppWidgetIds(ComponentName(context, PetWidget::class.java))
            if (ids.isEmpty()) return
            // One RemoteViews, and so one rendered bitmap, is shared by every placed widget.
            val views = buildViews(context, state, streak)
            for (id in ids) mgr.updateAppWidget(id, views)
        }

        private fun buildViews(context: Context, s: CreatureState?, streak: Int): RemoteViews {
            val views = RemoteViews(context.packageName, R.layout.widget_pet)
            views.setImageViewBitmap(R.id.widgetPet, render(s))
            val mood = s?.let { moodWord(context, it.mood) }.orEmpty()
            // A blank name falls back to "Raltavik"; an empty mood leaves out the separator.
            val name = s?.name?.takeIf { it.isNotBlank() } ?: "Raltavik"
            val line = buildString {
                append(name)
                if (mood.isNotEmpty()) append("  ·  ").append(mood)
            }
            views.setTextViewText(R.id.widgetLine, line)
            // Tapping anywhere on the widget opens the app.
            val open = PendingIntent.getActivity(
                context, 71, Intent(context, MainActivity::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            // Request code 71 with FLAG_UPDATE_CURRENT means each rebuild reuses the same
            // PendingIntent rather than adding another.
            views.setOnClickPendingIntent(R.id.widgetRoot, open)
            return views
        }

        /** Paint the creature portrait on its form-colored gradient. */
        private fun render(s: CreatureState?): Bitmap {
            val w = SZ
            val h = SZ
            val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            val cv = Canvas(bmp)
            val p = Paint(Paint.ANTI_ALIAS_FLAG)

            // Background: the same per-form gradient the habitat uses, dimmed so the
            // creature stands out against it.
            val form = s?.let { it.settledForm ?: it.dominantForm }
            // settledForm wins over dominantForm; with no creature the form is null.
            val (top, bottom) = HabitatModel.gradientFor(form)
            p.shader = LinearGradient(0f, 0f, 0f, h.toFloat(),
                dark(top, 0.50f), dark(bottom, 0.32f), Shader.TileMode.CLAMP)
            // Outside the 48px rounded corners the bitmap stays transparent.
            cv.drawRoundRect(RectF(0f, 0f, w.toFloat(), h.toFloat()), 48f, 48f, p)
            p.shader = null

            // With SZ = 320 the feet sit at y = 166.4 and the portrait size is 96.
            val feetY = h * 0.52f
            // Creature portrait, centered horizontally.
            val size = w * 0.30f
            GenomePortrait.draw(cv, w * 0.5f, feetY, size, s?.genomeJson,
                HabitatModel.accentFor(form))
            return bmp
        }

        /** The localized mood word from the app's string resources, or the raw mood
         *  capitalized when no resource exists. */
        private fun moodWord(ctx: Context, mood: String): String {
            // getIdentifier returns 0 when no mood_<mood> string exists; "sleepy" then shows as
            // "Sleepy".
            val id = ctx.resources.getIdentifier("mood_$mood", "string", ctx.packageName)
            return if (id != 0) ctx.getString(id)
                   else if (mood.isNotEmpty()) mood[0].uppercase() + mood.substring(1) else mood
        }

        /**
         * Scales each channel by f clamped to 0..1 and returns an opaque color, so alpha is
         * dropped; a channel of 200 at f = 0.5 becomes 100.
         */
        private fun dark(c: Int, f: Float): Int {
            val k = f.coerceIn(0f, 1f)
            return Color.rgb(
                (Color.red(c) * k).toInt(),
                (Color.green(c) * k).toInt(),
                (Color.blue(c) * k).toInt(),
            )
        }
    }
}
