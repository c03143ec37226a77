package app.raltavik.ui.creature

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import app.raltavik.R
import app.raltavik.databinding.ViewPomodoroCardBinding
import app.raltavik.domain.FocusStyle
import app.raltavik.domain.PomodoroPhase
import app.raltavik.domain.PomodoroState

/**
 * The pomodoro card: time left, phase badge, cycles, topic, a whisper for the phase, and the pause /
 * skip / close buttons. The host ticks its PomodoroManager and calls [render] with the state.
 */
class PomodoroCardView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0,
) : FrameLayout(context, attrs, defStyle) {

    private val b = ViewPomodoroCardBinding.inflate(LayoutInflater.from(context), this, true)
    private var paused = false
    private var shown: Pair<PomodoroPhase, FocusStyle>? = null

    var onPause: (() -> Unit)? = null
    var onResume: (() -> Unit)? = null
    var onSkip: (() -> Unit)? = null
    var onClose: (() -> Unit)? = null

    init {
        b.progressBar.max = 1000
        b.btnPause.setOnClickListener { if (paused) onResume?.invoke() else onPause?.invoke() }
        b.btnSkip.setOnClickListener { onSkip?.invoke() }
        b.btnClose.setOnClickListener { onClose?.invoke() }
        b.btnSkip.text = context.getString(R.string.pomodoro_btn_skip)
    }

    fun render(state: PomodoroState, now: Long = System.currentTimeMillis()) {
        paused = state.isPaused
        b.textTimer.text = state.formatMinutesSeconds(now)
        b.progressBar.progress = (state.progress(now) * 1000).toInt()
        val onBreak = state.phase == PomodoroPhase.BREAK
        if (state.phase to state.style != shown) {
            shown = state.phase to state.style
            // Badge, bar and whisper change with the phase and, for a new session, the style.
            b.textPhaseBadge.text = context.getString(if (onBreak) R.string.pomodoro_phase_break else R.string.pomodoro_phase_focus)
            // A new background resets the padding, so the badge keeps its own.
            val badge = b.textPhaseBadge
            val pad = intArrayOf(badge.paddingLeft, badge.paddingTop, badge.paddingRight, badge.paddingBottom)
            badge.setBackgroundResource(if (onBreak) R.drawable.badge_break_pill else R.drawable.badge_retro_pill)
            badge.setPadding(pad[0], pad[1], pad[2], pad[3])
            b.progressBar.progressDrawable = context.getDrawable(if (onBreak) R.drawable.pomodoro_break_progress else R.drawable.pomodoro_progress)
            b.textWhisper.text = context.getString(
                when {
                    onBreak -> R.string.pomodoro_break_msg
                    state.style == FocusStyle.MEDITATING -> R.string.pomodoro_focus_meditating_msg
                    else -> R.string.pomodoro_focus_reading_msg
                }
            )
        }
        b.textCycleIndicator.text = context.getString(R.string.pomodoro_block_indicator, state.currentCycle, state.totalCycles) +
            "  " + state.cycleDots()
        b.textTopic.text = state.topic.orEmpty()
        b.textTopic.visibility = if (state.topic.isNullOrBlank()) View.GONE else View.VISIBLE
        b.btnPause.text = context.getString(if (paused) R.string.pomodoro_btn_resume else R.string.pomodoro_btn_pause)
    }
}
