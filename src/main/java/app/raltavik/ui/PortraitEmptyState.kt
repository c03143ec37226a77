/*
 * Fills an ImageView with a creature portrait drawn into a fresh bitmap, coloured by the settled
 * form, else the dominant form, and shaped by the genome; a null state passes null for both.
 */
package app.raltavik.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.ImageView
import app.raltavik.domain.CreatureState
import app.raltavik.ui.creature.GenomePortrait
import app.raltavik.ui.scene.HabitatModel

object PortraitEmptyState {
    fun paint(view: ImageView, s: CreatureState?) {
        val d = view.resources.displayMetrics.density
        // At density 2.0, the bitmap is 240 px square with the portrait centred at (120, 132),
        // size 86.4.
        val size = (120 * d).toInt()
        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val form = s?.let { it.settledForm ?: it.dominantForm }
        val accent = HabitatModel.accentFor(form)
        GenomePortrait.draw(
            Canvas(bmp),
            size / 2f,
            size * 0.55f,
            size * 0.36f,
            s?.genomeJson,
            accent
        )
        view.setImageBitmap(bmp)
    }
}
