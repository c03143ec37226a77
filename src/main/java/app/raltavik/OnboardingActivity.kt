/*
 * Drives a multi-page onboarding held in a view flipper: a welcome page takes the human's name,
 * tone questions fetched from the repository are answered one per page, then a name proposal built
 * from those answers is shown, and finishOnboarding sends the chosen name and the proposal's tone
 * vector to createCompanion. The answers map, the current question index and the cached proposal
 * are shared by these steps; changing any answer clears the proposal so the names get fetched
 * again. With the new-companion extra the welcome page and account setup are skipped and the flow
 * ends on the name page. A stored awaiting-activation flag lays a waiting view over the whole flow
 * until the human leaves it.
 */
package app.raltavik

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import app.raltavik.data.LocaleManager
import app.raltavik.databinding.ActivityOnboardingBinding
import app.raltavik.domain.NameProposal
import app.raltavik.domain.ToneQuestion

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.json.JSONObject

class OnboardingActivity : AppCompatActivity() {

    private lateinit var b: ActivityOnboardingBinding
    /**
     * Read on every access by casting the application object, so it needs no setup before onCreate
     * uses it.
     */
    private val app: RaltavikApp get() = application as RaltavikApp

    /**
     * Stays empty until startTone receives a non-empty list; showTone indexes into it, so tone
     * pages must not be shown before that load succeeds.
     */
    private var questions: List<ToneQuestion> = emptyList()
    /**
     * Maps question id to chosen option id; a linked map keeps first-answer order, and
     * re-answering replaces the value in place. The whole map is sent to onboardingNames.
     */
    private val answers = linkedMapOf<String, String>()
    /**
     * Index of the question on screen, read by pickTone after its delay, by toneBack, and by the
     * back key.
     */
    private var qIndex = 0
    /**
     * Last name proposal that loaded successfully; null means the names must be fetched again, and
     * finishOnboarding refuses to finish without one.
     */
    private var proposal: NameProposal? = null

    /** Flujo de creación de un compañero nuevo sobre una cuenta ya registrada. */
    private val newCompanion: Boolean get() = intent.getBooleanExtra(EXTRA_NEW_COMPANION, false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A registered account without the new-companion extra goes straight to the main screen;
        // returning here skips inflating the layout and every listener below.
        if (app.prefs.isRegistered && !newCompanion) {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
            return
        }

        b = ActivityOnboardingBinding.inflate(layoutInflater)
        setContentView(b.root)

        // Idioma — marca el actual y propaga cambios
        when (LocaleManager.current(app.prefs)) {
            "es" -> b.langEs.isChecked = true
            "pt-BR" -> b.langPt.isChecked = true
            else -> b.langEn.isChecked = true
        }
        // Registered after the initial radio button is checked, so that programmatic check does
        // not apply the locale; the comparison also skips re-applying the locale already in use.
        b.langGroup.setOnCheckedChangeListener { _, id ->
            val sel = when (id) { b.langEs.id -> "es"; b.langPt.id -> "pt-BR"; else -> "en" }
            if (sel != LocaleManager.current(app.prefs)) LocaleManager.apply(app.prefs, sel)
        }

        b.nextButton.setOnClickListener { onNext() }
        // Ask for the email and send the activation link
        b.restoreLink.setOnClickListener { showRestoreDialog() }
        // Only asks for the camera permission when it is not yet granted; a denial unchecks the
        // box in onRequestPermissionsResult.
        b.senseCheck.setOnCheckedChangeListener { _, checked ->
            if (checked && !hasCamera()) {
                requestPermissions(arrayOf(Manifest.permission.CAMERA), REQ_CAMERA)
            }
        }
        b.toneBack.setOnClickListener { toneBack() }
        b.nameBack.setOnClickListener { showTone(questions.lastIndex) }
        // regen = true forces a new request even when a proposal is cached.
        b.nameMore.setOnClickListener { loadNames(regen = true) }

        // Las “píldoras” reflejan lo que el humano tiene escrito
        b.nameInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, st: Int, c: Int, a: Int) {}
            override fun onTextChanged(s: CharSequence?, st: Int, b2: Int, c: Int) {}
            // Every edit, whether typed or set by a chip, restyles the chips and may relabel the
            // button.
            override fun afterTextChanged(e: Editable?) = syncNameChips()
        })

        if (newCompanion) {
            // Ya tiene cuenta: sin restaurar, empieza directo por la personalidad.
            b.restoreLink.visibility = View.GONE
            startTone()
        }

        updateForPage()
        // If already awaiting activation show the waiting view instead of the onboarding flow.
        // It comes after the setup above, so listeners are ready when the human leaves it and
        // updateForPage() does not show NEXT over it.
        if (app.prefs.awaitingActivation) {
            showAwaitingActivationView(getPendingOrAccountEmail())
        }
    }

    // ── Registrar + fetch preguntas ────────────────────────────────────────────

    private fun startTone() {
        // Disabled while the account and the questions load; the coroutine turns it back on
        // whatever the outcome.
        b.nextButton.isEnabled = false
        if (newCompanion) {
            // Feedback inmediato mientras cargan las preguntas.
            b.flipper.displayedChild = PAGE_TONE
            b.toneStep.text = ""
            b.toneOptions.removeAllViews()
            b.toneBack.visibility = View.GONE
            b.toneQuestion.text = getString(R.string.ob_loading)
            updateForPage()
        }
        lifecycleScope.launch {
            // A new companion already has an account, so only the first onboarding calls
            // ensureInstantAccount; a failure there skips the question request.
            val ok = if (newCompanion) true
            else app.repository.ensureInstantAccount(locale).isSuccess
            // getOrNull().orEmpty() turns a failed request into an empty list, so a failure and a
            // server reply with no questions take the same branch below.
            val qs = if (ok) app.repository.onboardingQuestions(locale).getOrNull().orEmpty()
            else emptyList()
            b.nextButton.isEnabled = true
            if (qs.isEmpty()) {
                toast(getString(R.string.ob_register_failed))
                // En creación, esta página está en blanco: sin pie en pantalla
                // el humano no tendría ninguna salida visible que tocar.
                if (newCompanion) showToneFailed()
                return@launch
            }
            questions = qs
            showTone(0)
        }
    }

    /** Página de personalidad en estado de fallo con reintento por toque. */
    private fun showToneFailed() {
        b.flipper.displayedChild = PAGE_TONE
        b.toneStep.text = ""
        b.toneOptions.removeAllViews()
        b.toneQuestion.text = getString(R.string.ob_tone_failed)
        // One-shot retry: the listener removes itself before restarting, so repeated taps during
        // the reload do not start more loads.
        b.toneQuestion.setOnClickListener {
            b.toneQuestion.setOnClickListener(null)
            startTone()
        }
        updateForPage()
    }

    // ── Fase de personalidad ───────────────────────────────────────────────────

    private fun showTone(index: Int) {
        qIndex = index
        // Throws when index is outside questions; callers pass 0 after a successful load, a
        // neighbour of qIndex, or lastIndex.
        val q = questions[index]
        b.flipper.displayedChild = PAGE_TONE
        // The counter is 1-based: index 0 of five questions shows step 1 of 5.
        b.toneStep.text = getString(R.string.ob_tone_step, index + 1, questions.size)
        b.toneQuestion.text = q.text
        b.toneQuestion.setOnClickListener(null)
        b.toneBack.visibility =
            if (index == 0 && newCompanion) View.GONE else View.VISIBLE
        b.toneOptions.removeAllViews()
        for (opt in q.options) {
            val card = TextView(this).apply {
                text = "${opt.emoji}   ${opt.text}"
                textSize = 17f
                gravity = Gravity.CENTER_VERTICAL
                // Converts dp to pixels with the screen density, e.g. 64 dp at density 2.0 gives
                // 128 px.
                minHeight = (64 * dp).toInt()
                setPadding((18 * dp).toInt(), (12 * dp).toInt(), (18 * dp).toInt(), (12 * dp).toInt())
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { bottomMargin = (10 * dp).toInt() }
                isClickable = true
                isFocusable = true
                setOnClickListener { pickTone(q, opt.id, this) }
            }
            // Marks an option already chosen, so going back shows the earlier answer.
            styleChoice(card, answers[q.id] == opt.id)
            b.toneOptions.addView(card)
        }
        // Transición suave entre preguntas
        b.toneOptions.alpha = 0f
        b.toneOptions.animate().alpha(1f).setDuration(220).start()
        updateForPage()
    }

    private fun styleChoice(v: TextView, selected: Boolean) {
        v.setBackgroundResource(
            if (selected) R.drawable.badge_retro_pill else R.drawable.btn_retro_secondary
        )
        v.setTextColor(getColor(if (selected) R.color.retro_text_dark else R.color.retro_text_parchment))
        v.isSelected = selected
    }

    private fun pickTone(q: ToneQuestion, optionId: String, chosen: TextView) {
        // Feedback inmediato: resaltar la elegida, desactivar el resto
        for (i in 0 until b.toneOptions.childCount) {
            val child = b.toneOptions.getChildAt(i) as TextView
            styleChoice(child, child === chosen)
            child.isEnabled = false
        }
        // Cambiar una respuesta invalida el nombre ya propuesto
        if (answers[q.id] != optionId) proposal = null
        answers[q.id] = optionId

        lifecycleScope.launch {
            delay(200) // deja ver el feedback antes de saltar
            // At the last question the flow moves to the name page instead of another question.
            if (qIndex < questions.lastIndex) showTone(qIndex + 1) else showNames()
        }
    }

    /** Atrás dentro de personalidad: bajar de pregunta o volver al paso anterior. */
    private fun toneBack() {
        if (qIndex > 0) {
            showTone(qIndex - 1)
        } else if (!newCompanion) {
            b.flipper.displayedChild = PAGE_WELCOME
            updateForPage()
        }
        // En newCompanion la primera pregunta no va atrás: no hay paso anterior.
    }

    // ── Fase de nombre ─────────────────────────────────────────────────────────

    private fun showNames() {
        b.flipper.displayedChild = PAGE_NAME
        updateForPage()
        // Fetches names only when no proposal is cached, so returning from the last question with
        // unchanged answers keeps the same suggestions.
        loadNames(regen = proposal == null)
    }

    private fun loadNames(regen: Boolean) {
        val p = proposal
        // A cached proposal is drawn at once without a network call.
        if (!regen && p != null) {
            renderNames(p); return
        }
        // The button shows an ellipsis while loading and gets its label back after either success
        // or failure.
        b.nameMore.isEnabled = false
        b.nameMore.text = "…"
        lifecycleScope.launch {
            val res = app.repository.onboardingNames(answers, locale)
            // The proposal is cached before rendering, so finishOnboarding sees it even if
            // rendering throws.
            res.onSuccess { renderNames(it.also { prop -> proposal = prop }) }
            res.onFailure { toast(getString(R.string.ob_register_failed)) }
            b.nameMore.isEnabled = true
            b.nameMore.text = getString(R.string.ob_names_more)
        }
    }

    private fun renderNames(p: NameProposal) {
        val current = b.nameInput.text?.toString()?.trim().orEmpty()
        // Chip texts are captured before the chips are removed, so the next step can tell whether
        // the input still holds an earlier suggestion.
        val previous = (0 until b.nameChips.childCount).map { (b.nameChips.getChildAt(it) as TextView).text.toString() }
        // Solo elegir la primera sugerencia si el input está vacío o repite un
        // nombre ya visto. Un nombre propio que no está en las sugerencias se
        // conserva intacto.
        if (current.isEmpty() || current in previous) {
            b.nameInput.setText(p.names.firstOrNull().orEmpty())
        }
        b.nameChips.removeAllViews()
        for (n in p.names) {
            val chip = TextView(this).apply {
                text = n
                textSize = 15f
                setTypeface(typeface, Typeface.BOLD)
                gravity = Gravity.CENTER
                minHeight = (44 * dp).toInt()
                setPadding((14 * dp).toInt(), (8 * dp).toInt(), (14 * dp).toInt(), (8 * dp).toInt())
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { marginEnd = (8 * dp).toInt() }
                setOnClickListener {
                    b.nameInput.setText(n)
                    // setText fires afterTextChanged, which restyles the chips; the cursor is then
                    // moved to the end of the name.
                    b.nameInput.setSelection(n.length)
                }
            }
            b.nameChips.addView(chip)
        }
        syncNameChips()
    }

    /** La píldora elegida se ve elegida; el resto, atenuadas. */
    private fun syncNameChips() {
        val current = b.nameInput.text?.toString()?.trim().orEmpty()
        for (i in 0 until b.nameChips.childCount) {
            val chip = b.nameChips.getChildAt(i) as TextView
            // Compares against the trimmed input, so a trailing space still leaves the chip
            // selected.
            val sel = chip.text.toString() == current
            chip.setBackgroundResource(
                if (sel) R.drawable.badge_retro_pill else R.drawable.badge_retro_pill_unselected
            )
            chip.setTextColor(getColor(if (sel) R.color.retro_text_dark else R.color.retro_text_sub))
            chip.isSelected = sel
        }
        // El botón de esta página puede nombrar el nombre elegido
        if (b.flipper.displayedChild == PAGE_NAME) updateForPage()
    }

    // ── Navegación y cierre ────────────────────────────────────────────────────

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // firstOrNull counts an empty result, such as a cancelled request, as a denial.
        if (requestCode == REQ_CAMERA && grantResults.firstOrNull() != PackageManager.PERMISSION_GRANTED) {
            b.senseCheck.isChecked = false
            toast(getString(R.string.ob_sense_later))
        }
    }

    private fun onNext() {
        // The page is read before any change; a failed check returns before the shared advance
        // code below.
        val page = b.flipper.displayedChild
        when (page) {
            PAGE_WELCOME -> {
                val humanName = b.humanInput.text?.toString().orEmpty()
                if (humanName.isBlank()) {
                    toast(getString(R.string.ob_err_human)); return
                }
                // Moving to the tone page happens inside startTone, once the questions arrive, not
                // through the index increment below.
                startTone()
                return
            }
            // The button is invisible on this page anyway; progress comes only from picking an
            // option.
            PAGE_TONE -> return                   // se avanza eligiendo opción
            PAGE_SENSE -> {
                // Asks for the permission without waiting for the answer; the flow moves on
                // straight away.
                if (b.senseCheck.isChecked && !hasCamera()) {
                    requestPermissions(arrayOf(Manifest.permission.CAMERA), REQ_CAMERA)
                }
            }
            PAGE_NAME -> {
                val sel = b.nameInput.text?.toString()?.trim().orEmpty()
                if (sel.isBlank()) { toast(getString(R.string.ob_err_name)); return }
            }
        }
        // A new companion has no later pages, so it finishes here instead of advancing.
        if (newCompanion && page == PAGE_NAME) {      // un compañero nuevo termina en la página de nombre
            finishOnboarding()
            return
        }
        // Advances one flipper child at a time, so the page constants must match the children's
        // order; the last child finishes instead.
        if (page < lastPage()) {
            b.flipper.displayedChild = page + 1
            updateForPage()
        } else {
            finishOnboarding()
        }
    }

    private fun updateForPage() {
        val page = b.flipper.displayedChild
        b.nextButton.text = when {
            // The finishing label includes the typed name, or an ellipsis while the input is
            // blank.
            page == lastPage() || (newCompanion && page == PAGE_NAME) -> getString(
                R.string.ob_start,
                b.nameInput.text?.toString().orEmpty().ifBlank { "…" }
            )
            else -> getString(R.string.ob_next)
        }
        // INVISIBLE keeps the button's space in the layout, so the tone page does not shift.
        b.nextButton.visibility = if (page == PAGE_TONE) View.INVISIBLE else View.VISIBLE
        if (page == lastPage()) {
            b.readyBody.text = getString(R.string.ob_ready_body, b.nameInput.text?.toString().orEmpty())
        }
    }

    private fun finishOnboarding() {
        val name = b.nameInput.text.toString().trim()
        val p = proposal
        // The tone vector must have exactly five entries; otherwise the flow returns to the name
        // page, which fetches again when the proposal is null.
        if (p == null || p.toneVector.size != 5) {
            showNames(); return                       // sin propuesta aún: vuelve a esa página
        }
        b.nextButton.isEnabled = false

        // The new-companion flow sends no human name; a blank name is also sent as null.
        val humanName = if (newCompanion) null
        else b.humanInput.text?.toString()?.trim()?.takeIf { it.isNotBlank() }

        // Screen mode and camera preferences are only collected in the first onboarding.
        if (!newCompanion) {
            // Preferencias locales de pantalla y cámara
            val mode = when {
                b.screenLauncher.isChecked -> "launcher"
                b.screenFull.isChecked -> "fullscreen"
                else -> "normal"
            }
            app.prefs.screenMode = mode
            // Stored true only when the box is checked and the permission is actually granted.
            app.prefs.cameraSenseEnabled = b.senseCheck.isChecked && hasCamera()
        }

        lifecycleScope.launch {
            val result = app.repository.createCompanion(name, p.toneVector, humanName, p.description)
            if (result.isSuccess) {
                app.prefs.onboardingDone = true
                // Clearing the task keeps the back key from returning to onboarding.
                startActivity(Intent(this@OnboardingActivity, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK))
                finish()
            } else {
                // On failure the button is re-enabled so the human can try again.
                b.nextButton.isEnabled = true
                toast(getString(R.string.ob_register_failed))
            }
        }
    }

    private fun hasCamera() = checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

    // ── Activation waiting view ────────────────────────────────────────────────

    fun showAwaitingActivationView(email: String) {
        b.flipper.visibility = View.GONE
        b.nextButton.visibility = View.GONE
        b.activationWaitingLayout.visibility = View.VISIBLE
        b.awaitingBody.text = getString(R.string.ob_awaiting_body, email)
        b.awaitingResendBtn.setOnClickListener {
            // Disabled during the request so only one resend runs at a time.
            b.awaitingResendBtn.isEnabled = false
            lifecycleScope.launch {
                val res = app.repository.requestActivationLink(email, LocaleManager.current(app.prefs))
                res.onSuccess { toast(getString(R.string.ob_awaiting_resend_sent)) }
                res.onFailure { toast(getString(R.string.ob_register_failed)) }
                b.awaitingResendBtn.isEnabled = true
            }
        }
        b.awaitingChangeEmail.setOnClickListener {
            resetActivationWaiting()
        }
    }

    /**
     * Clears both stored flags, so the next launch does not show the waiting view, and returns to
     * the welcome page.
     */
    private fun resetActivationWaiting() {
        app.prefs.awaitingActivation = false
        app.prefs.pendingOnboarding = null
        b.activationWaitingLayout.visibility = View.GONE
        b.flipper.visibility = View.VISIBLE
        b.nextButton.visibility = View.VISIBLE
        b.nextButton.isEnabled = true
        b.flipper.displayedChild = PAGE_WELCOME
        updateForPage()
    }

    private fun getPendingOrAccountEmail(): String {
        val json = app.prefs.pendingOnboarding
        // Uses the email from the pending onboarding JSON; when there is no JSON or it fails to
        // parse, the stored account email is used.
        return json?.let { runCatching { JSONObject(it).optString("email") }.getOrNull() }
            ?: app.prefs.accountEmail.orEmpty()
    }

    private fun showRestoreDialog() {
        val input = EditText(this).apply {
            inputType = InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            hint = getString(R.string.ob_email_hint)
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.ob_restore_title)
            .setMessage(R.string.ob_restore_body)
            .setView(input)
            .setPositiveButton(R.string.ob_restore_send) { _, _ ->
                val email = input.text?.toString()?.trim().orEmpty()
                // The dialog closes even on an invalid email, so the human has to open it again.
                if (!isValidEmail(email)) {
                    toast(getString(R.string.ob_err_email))
                    return@setPositiveButton
                }
                lifecycleScope.launch {
                    val res = app.repository.requestActivationLink(email, LocaleManager.current(app.prefs))
                    if (res.isSuccess) {
                        // Both values are stored before the waiting view appears, so onCreate
                        // shows it again after a restart.
                        app.prefs.accountEmail = email
                        app.prefs.awaitingActivation = true
                        showAwaitingActivationView(email)
                    } else {
                        toast(getString(R.string.ob_register_failed))
                    }
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // While waiting for activation, the back key leaves the waiting view instead of closing
        // the screen.
        if (b.activationWaitingLayout.visibility == View.VISIBLE) {
            resetActivationWaiting()
            return
        }
        when (b.flipper.displayedChild) {
            // On the first question of the new-companion flow there is no earlier step, so back
            // leaves the activity.
            PAGE_TONE -> { if (qIndex > 0 || !newCompanion) toneBack() else super.onBackPressed() }
            PAGE_NAME -> showTone(questions.lastIndex)
            else -> if (b.flipper.displayedChild > 0 && !newCompanion) {
                b.flipper.displayedChild = b.flipper.displayedChild - 1
                updateForPage()
            } else {
                super.onBackPressed()
            }
        }
    }

    /**
     * Matches the trimmed email against the platform's email pattern.
     */
    private fun isValidEmail(email: String): Boolean = android.util.Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches()

    /**
     * Depends on how many children the flipper has, not on the page constants.
     */
    private fun lastPage() = b.flipper.childCount - 1
    private val locale get() = LocaleManager.current(app.prefs)
    private val dp get() = resources.displayMetrics.density
    private fun toast(m: String) = Toast.makeText(this, m, Toast.LENGTH_SHORT).show()

    companion object {
        const val EXTRA_NEW_COMPANION = "new_companion"
        // Request code checked in onRequestPermissionsResult to recognise the camera request.
        private const val REQ_CAMERA = 78
        // These are flipper child indexes; onNext and the back key move by one child, so they must
        // match the layout's order of children.
        private const val PAGE_WELCOME = 1
        private const val PAGE_TONE = 2
        private const val PAGE_NAME = 3
        private const val PAGE_SENSE = 5
    }
}
