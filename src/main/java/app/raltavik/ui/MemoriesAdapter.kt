/*
 * Shows Memory rows in a RecyclerView with a source emoji, a topic, an optional reflection, a
 * bulleted fact list and a meta line of duration and age. submit replaces the list wholesale, and
 * onBindViewHolder then fills each row from its Memory. Taps go to the constructor callback. The
 * companion holds the formatting helpers, and ArtifactAdapter also uses ageWords to build its age
 * phrases from the same string resources.
 */
package app.raltavik.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import app.raltavik.R
import app.raltavik.databinding.ItemMemoryBinding
import app.raltavik.domain.Memory

class MemoriesAdapter(
    private val onClick: (Memory) -> Unit = {},
) : RecyclerView.Adapter<MemoriesAdapter.VH>() {

    inner class VH(val b: ItemMemoryBinding) : RecyclerView.ViewHolder(b.root)

    private val items = mutableListOf<Memory>()

    // Rebuilds every row on each call instead of computing item changes.
    fun submit(list: List<Memory>) {
        items.clear()
        items += list
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val inflater = LayoutInflater.from(parent.context)
        val binding = ItemMemoryBinding.inflate(inflater, parent, false)
        return VH(binding)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: VH, position: Int) {
        val m = items[position]
        val now = System.currentTimeMillis()

        holder.b.sourceEmoji.text = emojiFor(m.source)
        holder.b.topic.text = m.topic

        val reflection = m.reflection?.trim().orEmpty()
        holder.b.reflection.isVisible = reflection.isNotEmpty()
        holder.b.reflection.text = reflection

        // Facts appear one per line with a bullet prefix, and the view is hidden when the list is
        // empty.
        holder.b.facts.isVisible = m.facts.isNotEmpty()
        holder.b.facts.text = m.facts.joinToString("\n") { "• $it" }

        // listOfNotNull drops the duration when durationMin is null, leaving only the age in the
        // meta line.
        val durationStr = m.durationMin?.let(::formatDuration)
        val ageStr = m.ageString(now, ageWords(holder.b.root.context))
        holder.b.meta.text = listOfNotNull(durationStr, ageStr).joinToString(" · ")

        // Hides the divider under the last row only.
        holder.b.divider.isVisible = position < items.size - 1
        holder.b.root.setOnClickListener { onClick(m) }
    }

    companion object {
        /**
         * Any source other than study or moment gets the sparkle emoji.
         */
        fun emojiFor(source: String): String = when (source) {
            "study" -> "📚"
            "moment" -> "💬"
            else -> "✨"
        }

        /**
         * Minutes under an hour stay in minutes, and whole hours drop the minutes: 45 gives "45
         * min", 120 gives "2h" and 135 gives "2h 15min".
         */
        fun formatDuration(min: Int): String = when {
            min < 60 -> "$min min"
            min % 60 == 0 -> "${min / 60}h"
            else -> "${min / 60}h ${min % 60}min"
        }

        /**
         * Reads the five age strings from the given context's resources on every call, and both
         * adapters call it once per bound row.
         */
        fun ageWords(ctx: Context): Memory.AgeWords = Memory.AgeWords(
            justNow = ctx.getString(R.string.age_just_now),
            minAgo = ctx.getString(R.string.age_min_ago),
            hourAgo = ctx.getString(R.string.age_hour_ago),
            dayAgo = ctx.getString(R.string.age_day_ago),
            longAgo = ctx.getString(R.string.age_long_ago),
        )
    }
}
