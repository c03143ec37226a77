package app.raltavik.ui

import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import app.raltavik.RaltavikApp
import app.raltavik.R
import app.raltavik.databinding.ActivityMemoriesBinding
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.coroutines.launch

/**
 * The creature's memories: its journal of shared sessions plus what it has
 * learned about the user, with the option to forget single days or everything.
 */
class MemoriesActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMemoriesBinding
    private val adapter by lazy { MemoriesAdapter(::showDetail) }

    // What Raltavik has learned about the user. Null until fetched.
    private var relational: app.raltavik.domain.RelationalMemory? = null

    /**
     * Throws if the application object is not an RaltavikApp.
     */
    private val raltavikApp: RaltavikApp get() = application as RaltavikApp
    private val repo get() = raltavikApp.repository

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMemoriesBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Retro header at the top of the screen.
        binding.root.addView(RetroHeader.build(
            this,
            title = getString(R.string.memories_title),
        ), 0)
        // Paint the empty-state portrait from the creature's current state.
        PortraitEmptyState.paint(binding.emptyPortrait, repo.state.value)

        binding.memoriesList.layoutManager = LinearLayoutManager(this)
        binding.memoriesList.adapter = adapter

        // Paint whatever's already cached instantly, then keep it fresh.
        repo.memories.value.let { if (it.isNotEmpty()) { loaded = true; render(it) } }

        lifecycleScope.launch {
            // Collection stops when the screen leaves STARTED and restarts on return, so no
            // updates are drawn while hidden.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch { repo.memories.collect { render(it) } }
            }
        }
        // Fetch what it has learned about the user, then refresh the journal.
        lifecycleScope.launch {
            // Relational memory is fetched before the refresh because render() reads it to decide
            // the learned heading and the empty state.
            relational = repo.relationalMemory()
            renderRelational()
            repo.refreshMemories()
            // From here on, an empty list really means there is nothing, so render() may show the
            // empty state.
            loaded = true
            render(repo.memories.value)
        }
    }

    /**
     * Set only after the first refresh finishes (or when the cache already held entries), so an
     * empty cache doesn't flash the empty state before the fetch answers.
     */
    private var loaded = false

    private fun render(list: List<app.raltavik.domain.Memory>) {
        adapter.submit(list)
        val rel = relational
        binding.memoriesList.visibility = if (list.isEmpty()) View.GONE else View.VISIBLE
        // The journal heading only shows when the learned section sits above it.
        binding.learnedTitle.visibility = if (list.isNotEmpty() && rel != null && !rel.isEmpty) View.VISIBLE else View.GONE
        // The empty state needs both an empty journal and nothing learned; a learned section alone
        // keeps it hidden.
        binding.emptyState.visibility = if (loaded && list.isEmpty() &&
            (rel == null || rel.isEmpty)) View.VISIBLE else View.GONE
    }

    /**
     * "What it has learned": each remembered day with its mood and text and a
     * ✕ to forget it, then open questions, themes and a forget-all link.
     */
    private fun renderRelational() {
        val sec = binding.relationalSection
        // This runs again after each forget, so old rows are cleared first to avoid duplicates.
        sec.removeAllViews()
        val mem = relational
        if (mem == null || mem.isEmpty) {
            // Nothing learned yet: hide the section and just refresh the journal.
            sec.visibility = View.GONE
            // The learned heading and empty state depend on relational, so they are recomputed
            // whenever it changes.
            render(repo.memories.value)
            return
        }

        val dp = resources.displayMetrics.density
        fun add(text: String, sizeSp: Float = 14f, color: Int, bold: Boolean = false,
                topDp: Int = 0): TextView {
            val tv = TextView(this).apply {
                this.text = text
                textSize = sizeSp
                setTextColor(color)
                if (bold) typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
                // Padding is given in dp and scaled to pixels; topDp 12 at density 2.0 gives 24px.
                setPadding(0, (topDp * dp).toInt(), 0, 0)
            }
            sec.addView(tv)
            return tv
        }
        sec.visibility = View.VISIBLE
        val gold = getColor(R.color.retro_gold)
        val muted = getColor(R.color.retro_text_muted)
        val text = getColor(R.color.retro_text_parchment)

        // Each remembered day gets a ✕ that asks once, then forgets that day.
        add(getString(R.string.memories_about_you_title), sizeSp = 15f, color = gold, bold = true)
        add(getString(R.string.memories_about_you_hint), sizeSp = 12f, color = muted, topDp = 2)
        for (d in mem.days) {
            val row = android.widget.LinearLayout(this).apply {
                orientation = android.widget.LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(0, (10 * dp).toInt(), 0, 0)
            }
            // The day, its mood and its text.
            val col = android.widget.LinearLayout(this).apply {
                orientation = android.widget.LinearLayout.VERTICAL
            }
            col.addView(TextView(this).apply {
                this.text = prettyDay(d.day); textSize = 12f; setTextColor(muted)
            })
            // An unknown mood maps to null, so no mood line is added for it.
            d.mood?.let { moodLine(it) }?.let { m ->
                col.addView(TextView(this).apply { this.text = m; textSize = 14f; setTextColor(text) })
            }
            d.text?.let { dayText ->
                col.addView(TextView(this).apply { this.text = dayText; textSize = 14f; setTextColor(text) })
            }
            // Zero width with weight 1 lets the text column take all the space the ✕ leaves.
            row.addView(col, android.widget.LinearLayout.LayoutParams(
                0, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            row.addView(TextView(this).apply {
                this.text = "✕"; textSize = 16f; setTextColor(muted)
                gravity = Gravity.CENTER
                contentDescription = getString(R.string.memories_forget_day)
                isClickable = true; isFocusable = true
                setOnClickListener { confirmForget(d.day) }
            }, android.widget.LinearLayout.LayoutParams((44 * dp).toInt(), (44 * dp).toInt()))
            sec.addView(row)
        }
        if (mem.openQuestions.isNotEmpty()) {
            add(getString(R.string.memories_open_questions), sizeSp = 12f, color = muted, topDp = 12)
            mem.openQuestions.forEach { add("· $it", sizeSp = 14f, color = text, topDp = 4) }
        }
        if (mem.themes.isNotEmpty()) {
            add(getString(R.string.memories_themes), sizeSp = 12f, color = muted, topDp = 12)
            add(mem.themes.joinToString("  ·  "), sizeSp = 14f, color = text, topDp = 4)
        }
        // Forget everything.
        sec.addView(TextView(this).apply {
            this.text = getString(R.string.memories_forget_all)
            textSize = 14f
            setTextColor(getColor(R.color.retro_cyan))
            setPadding(0, (14 * dp).toInt(), 0, (6 * dp).toInt())
            isClickable = true; isFocusable = true
            setOnClickListener { confirmForget(null) }
        }, android.widget.LinearLayout.LayoutParams(
            android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
            android.widget.LinearLayout.LayoutParams.WRAP_CONTENT))

        // Refresh the journal below.
        render(repo.memories.value)
    }

    private fun moodLine(mood: String): String? = when (mood) {
        "good" -> getString(R.string.memories_mood_good)
        "meh" -> getString(R.string.memories_mood_meh)
        "bad" -> getString(R.string.memories_mood_bad)
        "tired" -> getString(R.string.memories_mood_tired)
        "anxious" -> getString(R.string.memories_mood_anxious)
        else -> null   // unknown mood: no line
    }

    /** null forgets everything; a day key forgets only that day. */
    private fun confirmForget(day: String?) {
        AlertDialog.Builder(this)
            .setMessage(if (day == null) getString(R.string.memories_forget_all_confirm)
                        else getString(R.string.memories_forget_day_confirm, prettyDay(day).lowercase()))
            .setPositiveButton(R.string.memories_forget_yes) { _, _ ->
                lifecycleScope.launch {
                    // The dialog's day key is the same raw key the row was built from, not the
                    // prettified label.
                    val left = if (day == null) repo.forgetMemoryAll() else repo.forgetMemoryDay(day)
                    // Only re-render when the repository returned an updated memory.
                    if (left != null) { relational = left; renderRelational() }
                }
            }
            .setNegativeButton(R.string.memories_forget_no, null)
            .show()
    }

    /** "2026-07-15" → "Wednesday 15 Jul" in the device locale; the raw key on failure. */
    private fun prettyDay(day: String): String = try {
        // The key is parsed with a fixed locale so it reads the same on every device; a null or
        // throwing parse falls back to the raw key.
        val d = SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).parse(day)!!
        val s = SimpleDateFormat("EEEE d MMM", resources.configuration.locales[0]).format(d)
        // Some locales give lowercase weekday names; capitalize the first letter.
        s.replaceFirstChar { it.uppercase() }
    } catch (_: Throwable) { day }

    /** Tap a memory to see the full captured reflection + meta. */
    private fun showDetail(m: app.raltavik.domain.Memory) {
        // Blank reflections and a missing duration are left out; the capture time is always shown.
        // Parts are separated by a blank line.
        val msg = buildList {
            m.reflection?.trim()?.takeIf { it.isNotEmpty() }?.let { add(it) }
            m.durationMin?.let { add(MemoriesAdapter.formatDuration(it)) }
            add(
                SimpleDateFormat("d MMMM, HH:mm", resources.configuration.locales[0])
                    .format(Date(m.createdAt))
            )
        }.joinToString("\n\n")
        AlertDialog.Builder(this)
            .setTitle("${MemoriesAdapter.emojiFor(m.source)}  ${m.topic}")
            .setMessage(msg)
            .setPositiveButton(R.string.memories_detail_close, null)
            .show()
    }
}
