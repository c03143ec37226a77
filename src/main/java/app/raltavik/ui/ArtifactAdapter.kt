/*
 * Shows a list of Artifact rows in a RecyclerView, each with a photo thumbnail or emoji, a title,
 * an optional body and a meta line of kind, age and a star for favorites. submit swaps in a whole
 * new list. onBindViewHolder then fills each row from its Artifact and wires taps and long presses
 * to the constructor callbacks. The companion helpers turn a time gap into an age phrase and a
 * kind string into a label resource. ageString takes its words from MemoriesAdapter.ageWords.
 */
package app.raltavik.ui

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import app.raltavik.R
import app.raltavik.databinding.ItemArtifactBinding
import app.raltavik.domain.Artifact
import app.raltavik.domain.Memory

class ArtifactAdapter(
    private val onClick: (Artifact) -> Unit = {},
    private val onLongClick: (Artifact) -> Unit = {},
) : RecyclerView.Adapter<ArtifactAdapter.VH>() {

    inner class VH(val b: ItemArtifactBinding) : RecyclerView.ViewHolder(b.root)

    private val items = mutableListOf<Artifact>()

    // Replaces the whole list rather than diffing, so every visible row is rebound after each
    // call.
    fun submit(list: List<Artifact>) {
        items.clear()
        items += list
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val inflater = LayoutInflater.from(parent.context)
        val binding = ItemArtifactBinding.inflate(inflater, parent, false)
        return VH(binding)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: VH, position: Int) {
        val a = items[position]
        val ctx = holder.b.root.context
        val now = System.currentTimeMillis()

        holder.b.kindEmoji.text = a.emoji()
        holder.b.title.text = a.title

        // Photo thumbnail / emoji toggle
        val photoBitmap = run {
            var file: java.io.File? = null
            // Only playdate photos get a thumbnail. The lookup tries the artifact id first and
            // falls back to the visitor name. A missing file, or one BitmapFactory cannot decode,
            // leaves the bitmap null, and the emoji is shown instead.
            if (a.isPlaydatePhoto) {
                file = PlaydatePhotoRenderer.getPhotoFile(ctx, a.id)
                if (file == null) {
                    val guestName = a.visitorName
                    if (guestName != null) file = PlaydatePhotoRenderer.getPhotoFile(ctx, guestName)
                }
            }
            file?.let { android.graphics.BitmapFactory.decodeFile(it.absolutePath) }
        }

        // Both branches set both views, because a recycled holder would otherwise keep the
        // previous row's thumbnail or hidden emoji.
        if (photoBitmap != null) {
            holder.b.photoThumbnail.setImageBitmap(photoBitmap)
            holder.b.photoThumbnail.visibility = android.view.View.VISIBLE
            holder.b.kindEmoji.visibility = android.view.View.GONE
        } else {
            holder.b.photoThumbnail.visibility = android.view.View.GONE
            holder.b.kindEmoji.visibility = android.view.View.VISIBLE
        }

        val body = a.body?.trim().orEmpty()
        holder.b.body.isVisible = body.isNotEmpty()
        holder.b.body.text = body

        val ageStr = ageString(now - a.createdAt, MemoriesAdapter.ageWords(ctx))
        val parts = buildList {
            add(ctx.getString(kindLabel(a.kind)))
            add(ageStr)
            if (a.favorite) add("★")
        }
        holder.b.meta.text = parts.joinToString(" · ")

        // Hides the divider under the last row only.
        holder.b.divider.isVisible = position < items.size - 1
        holder.b.root.setOnClickListener { onClick(a) }
        // Returning true consumes the long press, so no ordinary click follows it.
        holder.b.root.setOnLongClickListener { onLongClick(a); true }
    }

    companion object {
        /**
         * Converts the millisecond gap to whole seconds, clamping future times to zero, then picks
         * the largest unit below 30 days. For example, 7,200,000 ms is 7,200 s, which is under
         * 86,400, so hourAgo is formatted with 2. At 2,592,000 s or more, the fixed longAgo text
         * is used.
         */
        fun ageString(deltaMs: Long, w: Memory.AgeWords): String {
            val s = (deltaMs / 1000).coerceAtLeast(0)
            return when {
                s < 60 -> w.justNow
                s < 60 * 60 -> String.format(w.minAgo, s / 60)
                s < 24 * 3600 -> String.format(w.hourAgo, s / 3600)
                s < 30 * 24 * 3600 -> String.format(w.dayAgo, s / 86400)
                else -> w.longAgo
            }
        }

        /**
         * Any kind not listed here falls back to the note label.
         */
        fun kindLabel(kind: String) = when (kind) {
            "anecdote" -> R.string.artifact_kind_anecdote
            "note" -> R.string.artifact_kind_note
            "dream" -> R.string.artifact_kind_dream
            "photo" -> R.string.artifact_kind_photo
            "postcard" -> R.string.artifact_kind_postcard
            "souvenir" -> R.string.artifact_kind_souvenir
            "drawing" -> R.string.artifact_kind_drawing
            else -> R.string.artifact_kind_note
        }
    }
}
