/*
 * Runs the settings screen: it ties each switch and row to a value in the app's prefs, shows
 * consent dialogs before turning on sensing and playdate features, and handles runtime permission
 * results. Every switch is bound through bindSwitch, which detaches the listener before setting
 * the checked state, so setting a switch from code never triggers its callback. The camera sense,
 * mic, pedometer and playdate switches turn on visually first; their pref becomes true only after
 * the disclosure is accepted and, where needed, the permission is granted. Otherwise the switch is
 * rebound to off. Mic and activity callbacks wait in pendingGrant until onRequestPermissionsResult
 * runs them, and that method then rebinds the sensor switches from prefs.
 */
package app.raltavik

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Patterns
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.raltavik.data.AppUpdater
import app.raltavik.data.AppVersion
import app.raltavik.data.LocaleManager
import app.raltavik.data.SoundEngine
import app.raltavik.databinding.ActivitySettingsBinding
import app.raltavik.ui.PlaydateLogActivity
import kotlinx.coroutines.launch

class SettingsActivity : AppCompatActivity() {

    /**
     * A getter rather than a stored field, so it casts the current application on every access; it
     * throws ClassCastException if the application is not a RaltavikApp.
     */
    private val raltavikApp get() = application as RaltavikApp
    /**
     * Assigned in onCreate before any listener can run. Every dialog callback and rebind below
     * reads it, so it must be set first.
     */
    private lateinit var binding: ActivitySettingsBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Notifications
        bindSwitch(binding.switchNotif, raltavikApp.prefs.notificationsEnabled) { v ->
            raltavikApp.prefs.notificationsEnabled = v
            // The pref is written before the permission request and does not depend on its
            // outcome; the request happens only when turning the switch on.
            if (v) requestNotifPermission()
        }

        // Sound
        bindSwitch(binding.switchSound, raltavikApp.prefs.soundEnabled) { v ->
            raltavikApp.prefs.soundEnabled = v
            // Plays only when turning sound on, right after the pref is set true, so the user
            // hears a confirmation.
            if (v) raltavikApp.sound.play(SoundEngine.Sfx.CHOICE)
        }

        // Remember study selection (persisted + synced)
        bindSwitch(binding.switchRemember, raltavikApp.prefs.rememberMyStudies) { v ->
            raltavikApp.prefs.rememberMyStudies = v
            // Of the first four toggles, only this one also schedules a repository sync.
            raltavikApp.repository.scheduleSync()
        }

        // Haptics
        bindSwitch(binding.switchHaptics, raltavikApp.prefs.hapticsEnabled) { v ->
            raltavikApp.prefs.hapticsEnabled = v
            if (v) raltavikApp.haptics.heartbeat()
        }

        // Camera sense and passive sensors
        binding.senseRow.visibility = View.VISIBLE
        // Both the sense row and the sensor section are made visible here, whatever the layout's
        // initial visibility.
        binding.sensorSection.visibility = View.VISIBLE
        // Turning this on writes no pref; onEnableSense decides later. Turning it off clears the
        // pref at once through onDisableSense.
        bindSwitch(binding.switchSense, raltavikApp.prefs.cameraSenseEnabled) { v ->
            if (v) onEnableSense() else onDisableSense()
        }
        // Binds the four passive-sensor switches; this is also called again after mic and activity
        // permission results.
        bindSensorSwitches()

        // Playdate
        binding.playdateRow.visibility = View.VISIBLE
        // The same handler is used when the switch is rebound to off after a declined playdate
        // disclosure.
        bindSwitch(binding.switchPlaydate, raltavikApp.prefs.playdateEnabled, ::onPlaydateToggled)
        binding.playdateLogRow.visibility = View.VISIBLE
        binding.playdateLogRow.setOnClickListener {
            startActivity(Intent(this, PlaydateLogActivity::class.java))
        }

        // Screen mode
        binding.screenModeRow.setOnClickListener { showScreenModeDialog() }

        // Language
        binding.languageValue.setText(
            getString(LocaleManager.labelRes(LocaleManager.current(raltavikApp.prefs)))
        )
        // The row's value shows the label of the locale LocaleManager reports for the current
        // prefs.
        binding.languageRow.setOnClickListener { showLanguageDialog() }

        // Account section — email + log out + delete
        refreshAccountEmail()
        binding.accountEmailRow.setOnClickListener { showAttachEmailDialog() }
        binding.logoutRow.setOnClickListener { showLogoutDialog() }
        binding.deleteAccountRow.setOnClickListener { showDeleteAccountDialog() }

        // App version row — manual check trigger. Shows the running
        // install's name+code followed by the button copy.
        val versionText = "v${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})"
        // For example, version name 1.4.2 and code 42 show as "v1.4.2 (42) — " followed by the
        // check-for-update text.
        binding.appVersionValue.setText(
            "$versionText — ${getString(R.string.settings_app_version_check)}"
        )
        binding.appVersionRow.setOnClickListener { checkManualUpdate() }

        // Sync row
        binding.syncNowRow.setOnClickListener {
            // The toast below appears at once after scheduling; it does not wait for the sync to
            // finish.
            raltavikApp.repository.scheduleSync()
            Toast.makeText(this, R.string.settings_sync_started, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Manual update check, started from the app version row. Offers the
     * update dialog when a newer version exists, otherwise reports that
     * the install is current.
     */
    private fun checkManualUpdate() {
        // Feedback is shown before the coroutine starts, because the check itself is asynchronous.
        Toast.makeText(
            this,
            R.string.settings_app_checking_update,
            Toast.LENGTH_SHORT,
        ).show()
        // lifecycleScope cancels this coroutine when the activity is destroyed, so the dialog and
        // toasts below do not run after that.
        lifecycleScope.launch {
            // runCatching turns any exception from the check into the onFailure branch instead of
            // a crash.
            val result = runCatching { raltavikApp.repository.checkAppUpdate(true) }
            result.onSuccess { version ->
                if (version != null && version.isNewerThanInstalled()) {
                    // A null result and a version that is not newer both fall to the up-to-date
                    // toast in the else branch.
                    showUpdateDialog(version)
                } else {
                    Toast.makeText(
                        this@SettingsActivity,
                        getString(R.string.settings_app_up_to_date, "v${BuildConfig.VERSION_NAME}"),
                        Toast.LENGTH_LONG,
                    ).show()
                }
            }
            // Any exception from the check ends up here and shows the generic update-failure text.
            result.onFailure { _ ->
                Toast.makeText(
                    this@SettingsActivity,
                    getString(R.string.update_download_failed),
                    Toast.LENGTH_SHORT,
                ).show()
            }
        }
    }

    /**
     * Kept so a second dialog is not stacked on top and so onDestroy can dismiss it.
     */
    private var updateDialog: AlertDialog? = null

    private fun showUpdateDialog(version: AppVersion) {
        // The check's result can arrive while the activity is finishing; showing a dialog on a
        // finishing or destroyed activity can throw a window token error.
        if (isFinishing || isDestroyed) return
        // Repeated taps on the version row while the dialog is open are ignored.
        if (updateDialog?.isShowing == true) return
        val title = getString(
            R.string.update_dialog_title,
            version.versionName,
        )
        // Blank release notes are replaced with the no-notes string.
        val builder = AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(version.notes.ifBlank { getString(R.string.update_dialog_no_notes) })
            .setPositiveButton(R.string.update_dialog_download) { _, _ ->
                AppUpdater.downloadAndInstall(this, raltavikApp.prefs, version)
            }
        // For a mandatory update there is no negative button and the dialog cannot be cancelled,
        // so Download is the only way to close it.
        if (version.isMandatory) {
            builder.setCancelable(false)
        } else {
            builder.setNegativeButton(R.string.update_dialog_not_now) { _, _ ->
                AppUpdater.dismissUpdate(raltavikApp.prefs, version)
            }
            // Back or an outside tap counts the same as "not now", and both record the dismissal
            // through AppUpdater.
            builder.setOnCancelListener {
                AppUpdater.dismissUpdate(raltavikApp.prefs, version)
            }
            builder.setCancelable(true)
        }
        // show() returns the dialog, which is stored for the duplicate check and for cleanup.
        updateDialog = builder.show()
    }

    /**
     * Dismissed before super.onDestroy so the dialog's window is not left attached to a dead
     * activity.
     */
    override fun onDestroy() {
        updateDialog?.dismiss()
        updateDialog = null
        super.onDestroy()
    }

    /**
     * Logout runs in lifecycleScope only after the user confirms; destroying the activity cancels
     * it.
     */
    private fun showLogoutDialog() {
        AlertDialog.Builder(this)
            .setTitle(R.string.settings_logout_confirm_title)
            .setMessage(R.string.settings_logout_confirm_body)
            .setPositiveButton(R.string.settings_logout) { _, _ ->
                lifecycleScope.launch { performLogout(this@SettingsActivity) }
            }
            .setNegativeButton(R.string.action_close, null)
            .show()
    }

    /** Confirms permanent account deletion before running it. */
    private fun showDeleteAccountDialog() {
        // The deletion runs in lifecycleScope only on the confirm button; Close does nothing.
        AlertDialog.Builder(this)
            .setTitle(R.string.settings_delete_account_confirm_title)
            .setMessage(R.string.settings_delete_account_confirm_body)
            .setPositiveButton(R.string.settings_delete_account_confirm_btn) { _, _ ->
                lifecycleScope.launch { performDeleteAccount(this@SettingsActivity) }
            }
            .setNegativeButton(R.string.action_close, null)
            .show()
    }

    private fun showLanguageDialog() {
        val tags = LocaleManager.TAGS
        val labels = tags.map { getString(LocaleManager.labelRes(it)) }.toTypedArray()
        // If the current tag is not in TAGS, indexOf returns -1, and coerceAtLeast(0) then
        // preselects the first language.
        AlertDialog.Builder(this)
            .setTitle(R.string.settings_lang_title)
            .setSingleChoiceItems(
                labels,
                tags.indexOf(LocaleManager.current(raltavikApp.prefs)).coerceAtLeast(0)
            ) { d, i ->
                d.dismiss()
                // Picking the language already in use only closes the dialog; it skips apply and
                // sync.
                if (tags[i] != LocaleManager.current(raltavikApp.prefs)) {
                    LocaleManager.apply(raltavikApp.prefs, tags[i])
                    // The sync runs after LocaleManager.apply, so it follows the new tag.
                    raltavikApp.repository.scheduleSync()
                }
            }
            .setNegativeButton(R.string.action_close, null)
            .show()
    }

    // ── UI helpers ─────────────────────────────────────────────────

    private fun bindSwitch(sw: CompoundButton, checked: Boolean, onChanged: (Boolean) -> Unit) {
        // Clearing the listener first means the isChecked change below does not fire the old
        // callback. Rebinding sense to false after a decline therefore does not call
        // onDisableSense.
        sw.setOnCheckedChangeListener(null)
        sw.isChecked = checked
        // A fresh listener is attached, and from here on only user taps reach onChanged.
        sw.setOnCheckedChangeListener { _, isChecked -> onChanged(isChecked) }
    }

    // ── Passive sensing (opt-in) ───────────────────────────────────

    /** Shows the camera sense disclosure; declining turns the switch back off. */
    internal fun onEnableSense() {
        // The switch already shows on, but cameraSenseEnabled is not written until the camera
        // permission is confirmed.
        AlertDialog.Builder(this)
            .setTitle(R.string.settings_sense_title)
            .setMessage(R.string.sense_disclosure)
            .setPositiveButton(R.string.action_enable) { _, _ ->
                ensureCameraPermission()
            }
            .setNegativeButton(R.string.action_not_now) { _, _ ->
                bindSwitch(binding.switchSense, false) { v -> if (v) onEnableSense() else onDisableSense() }
            }
            .setOnCancelListener {
                // Back or an outside tap is handled like "not now": the switch is rebound to off
                // without firing the listener, and the pref is left untouched.
                bindSwitch(binding.switchSense, false) { v -> if (v) onEnableSense() else onDisableSense() }
            }
            .show()
    }

    /**
     * Turning off clears the pref, resets senseAbsentSinceMs to 0 and detaches the sense
     * component.
     */
    internal fun onDisableSense() {
        raltavikApp.prefs.cameraSenseEnabled = false
        raltavikApp.prefs.senseAbsentSinceMs = 0L
        raltavikApp.sense.detach()
    }

    private fun ensureCameraPermission() {
        // If the camera is already granted the pref is enabled immediately; the switch is already
        // checked from the user's tap.
        if (checkSelfPermission(Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            raltavikApp.prefs.cameraSenseEnabled = true
        } else {
            // The result comes back through onRequestPermissionsResult under REQ_CAMERA.
            requestPermissions(arrayOf(Manifest.permission.CAMERA), REQ_CAMERA)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        // super is called first, then the request code picks the branch; REQ_NOTIF matches no
        // branch here.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            REQ_CAMERA -> {
                // An empty grantResults array, as from an interrupted request, gives null from
                // firstOrNull and so counts as denied.
                val granted = grantResults.firstOrNull() ==
                    PackageManager.PERMISSION_GRANTED
                if (granted) {
                    raltavikApp.prefs.cameraSenseEnabled = true
                    // The switch is rebound to match the granted pref without firing onEnableSense
                    // again.
                    bindSwitch(binding.switchSense, true) { v ->
                        if (v) onEnableSense() else onDisableSense()
                    }
                } else {
                    raltavikApp.prefs.cameraSenseEnabled = false
                    bindSwitch(binding.switchSense, false) { v ->
                        if (v) onEnableSense() else onDisableSense()
                    }
                    // Once denied twice the system stops showing the dialog;
                    // route to App info so the user can still enable it.
                    if (!shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                        // A rationale value of false after a denial means the system will not
                        // prompt again, so App info is offered instead.
                        AlertDialog.Builder(this)
                            .setTitle(R.string.sense_perm_denied_title)
                            .setMessage(R.string.sense_perm_denied_body)
                            .setPositiveButton(R.string.sense_perm_open_settings) { _, _ ->
                                runCatching {
                                    // runCatching keeps a missing settings activity from crashing
                                    // the screen.
                                    startActivity(Intent(
                                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                        Uri.fromParts("package", packageName, null))
                                    )
                                }
                            }
                            .setNegativeButton(R.string.action_close, null)
                            .show()
                    }
                }
            }
            // The mic and activity-recognition requests share this branch and differ only in the
            // callback stored under each code.
            REQ_MIC, REQ_ACTIVITY -> {
                val granted = grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED
                // remove() takes the callback out of the map, so it runs at most once, and only
                // when the permission was granted.
                pendingGrant.remove(requestCode)?.let { cb -> if (granted) cb() }
                if (!granted) {
                    // Likewise, once denied twice the system stops prompting;
                    // route to App info so the sensor can still be enabled.
                    if (permissions.firstOrNull()?.let { !shouldShowRequestPermissionRationale(it) } == true) {
                        // The permission is read from the result array because two codes share
                        // this branch; an empty array skips the dialog.
                        AlertDialog.Builder(this)
                            .setTitle(R.string.sense_perm_denied_title)
                            .setMessage(R.string.sensor_perm_denied_body)
                            .setPositiveButton(R.string.sense_perm_open_settings) { _, _ ->
                                runCatching {
                                    startActivity(Intent(
                                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                        Uri.fromParts("package", packageName, null))
                                    )
                                }
                            }
                            .setNegativeButton(R.string.action_close, null)
                            .show()
                    }
                }
                // On a grant the callback has already set the pref true, so the switch stays on.
                // On a denial the pref was never set, so the switch goes back off.
                bindSensorSwitches() // reflect the real (un)granted state
            }
        }
    }

    // ── Passive sensors (motion / mic / pedometer / torch) ─────────

    private fun bindSensorSwitches() {
        // Motion and torch write their prefs directly, with no disclosure or permission step.
        bindSwitch(binding.switchMotionSense, raltavikApp.prefs.motionSenseEnabled) { v ->
            raltavikApp.prefs.motionSenseEnabled = v
        }
        bindSwitch(binding.switchTorchSense, raltavikApp.prefs.torchSenseEnabled) { v ->
            raltavikApp.prefs.torchSenseEnabled = v
        }
        // Turning the mic on goes through the disclosure, and the pref becomes true only after
        // RECORD_AUDIO is granted. Turning it off writes false at once.
        bindSwitch(binding.switchMicSense, raltavikApp.prefs.micSenseEnabled) { v ->
            if (v) sensorDisclosure(R.string.sensor_mic_disclosure, ::micAccept, ::micCancel)
            else raltavikApp.prefs.micSenseEnabled = false
        }
        // The pedometer follows the same pattern, using ACTIVITY_RECOGNITION.
        bindSwitch(binding.switchPedometer, raltavikApp.prefs.pedometerEnabled) { v ->
            if (v) sensorDisclosure(R.string.sensor_pedometer_disclosure, ::pedometerAccept, ::pedometerCancel)
            else raltavikApp.prefs.pedometerEnabled = false
        }
    }

    /** One shared disclosure dialog — "not now", back, or outside-tap all
     *  run [onCancel]. */
    private fun sensorDisclosure(bodyRes: Int, onAccept: () -> Unit, onCancel: () -> Unit) {
        // The body text is the only part that differs between the mic and pedometer disclosures.
        AlertDialog.Builder(this)
            .setTitle(R.string.settings_sensors_header)
            .setMessage(bodyRes)
            .setPositiveButton(R.string.action_enable) { _, _ -> onAccept() }
            .setNegativeButton(R.string.action_not_now) { _, _ -> onCancel() }
            .setOnCancelListener { onCancel() }
            .show()
    }

    /** Force an optimistically-flipped switch back off. */
    internal fun revert(sw: CompoundButton) {
        // Clearing the listener stops the uncheck below from opening the disclosure again.
        sw.setOnCheckedChangeListener(null)
        sw.isChecked = false
        // Rebinds all four sensor switches from prefs, so their final state follows the stored
        // value; that value is still false after a cancelled disclosure.
        bindSensorSwitches()
    }

    /** Ensure a runtime dangerous permission, running [onGranted] on grant. */
    internal fun ensureDangerousPermission(perm: String, reqCode: Int, onGranted: () -> Unit) {
        // If the permission is already held, onGranted runs at once and nothing is requested.
        // Otherwise the callback replaces any earlier one stored under the same code.
        if (checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED) onGranted()
        else { pendingGrant[reqCode] = onGranted; requestPermissions(arrayOf(perm), reqCode) }
    }

    /**
     * The pref becomes true only inside the grant callback, either immediately or from
     * onRequestPermissionsResult.
     */
    private fun micAccept() {
        ensureDangerousPermission(Manifest.permission.RECORD_AUDIO, REQ_MIC) {
            raltavikApp.prefs.micSenseEnabled = true
        }
    }

    /**
     * Both cancel paths only revert the switch, because the pref was never set true.
     */
    private fun micCancel() { revert(binding.switchMicSense) }
    private fun pedometerCancel() { revert(binding.switchPedometer) }

    private fun pedometerAccept() {
        ensureDangerousPermission(Manifest.permission.ACTIVITY_RECOGNITION, REQ_ACTIVITY) {
            raltavikApp.prefs.pedometerEnabled = true
        }
    }

    // ── Playdate ───────────────────────────────────────────────────

    /** Enabling asks for consent first; disabling takes effect at once. */
    internal fun onPlaydateToggled(on: Boolean) {
        // The pref is never written here when turning on; onEnablePlaydate writes it only if the
        // disclosure is accepted.
        if (on) {
            onEnablePlaydate()
        } else {
            // Turning off writes false and syncs at once, with no dialog.
            raltavikApp.prefs.playdateEnabled = false
            raltavikApp.repository.scheduleSync()
        }
    }

    /**
     * The switch already shows on; declining rebinds it to off, so the pref stays as it was.
     */
    private fun onEnablePlaydate() {
        AlertDialog.Builder(this)
            .setTitle(R.string.settings_playdate_title)
            .setMessage(R.string.playdate_disclosure)
            .setPositiveButton(R.string.action_enable) { _, _ ->
                raltavikApp.prefs.playdateEnabled = true
                // Accepting schedules a sync so the new consent goes through the repository.
                raltavikApp.repository.scheduleSync()
            }
            .setNegativeButton(R.string.action_not_now) { _, _ ->
                bindSwitch(binding.switchPlaydate, false) { v -> onPlaydateToggled(v) }
            }
            .setOnCancelListener {
                bindSwitch(binding.switchPlaydate, false) { v -> onPlaydateToggled(v) }
            }
            .show()
    }

    /**
     * The mode strings and the labels are matched by index, so both lists must keep the same
     * order.
     */
    private fun showScreenModeDialog() {
        val modes = listOf(
            "normal",
            "fullscreen",
            "launcher"
        )
        val labels = arrayOf(
            getString(R.string.ob_screen_normal),
            getString(R.string.ob_screen_full),
            getString(R.string.ob_screen_launcher)
        )
        // An unknown or missing screenMode gives -1, which is coerced to 0, so "normal" is
        // preselected.
        val current = modes.indexOf(raltavikApp.prefs.screenMode).coerceAtLeast(0)
        AlertDialog.Builder(this)
            .setTitle(R.string.screen_mode_menu)
            .setSingleChoiceItems(labels, current) { dlg, which ->
                raltavikApp.prefs.screenMode = modes[which]
                // The mode is saved before dismissing, so the choice is kept even though the
                // dialog closes at once.
                dlg.dismiss()
            }
            .setNegativeButton(R.string.action_close, null)
            .show()
    }

    private fun showAttachEmailDialog() {
        // The email input type brings up an email keyboard; this changes only the keyboard and
        // does not validate anything.
        val field = EditText(this).apply {
            inputType = android.text.InputType.TYPE_CLASS_TEXT or
                        android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            hint = getString(R.string.ob_email_hint)
            // Prefilled with the stored email, or empty when none is stored.
            setText(raltavikApp.prefs.accountEmail ?: "")
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.settings_email_title)
            .setMessage(R.string.settings_email_body)
            .setView(field)
            .setPositiveButton(R.string.ob_restore_send) { _, _ ->
                val email = field.text?.toString()?.trim().orEmpty()
                // The trimmed text is checked against the platform email pattern. An invalid entry
                // only shows a toast, because the positive button has already closed the dialog.
                if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    Toast.makeText(this, R.string.ob_err_email, Toast.LENGTH_SHORT).show()
                } else {
                    // attachEmail runs in lifecycleScope and is cancelled if the activity is
                    // destroyed.
                    lifecycleScope.launch { attachEmail(this@SettingsActivity, email) }
                }
            }
            .setNegativeButton(R.string.action_close, null)
            .show()
    }

    /**
     * Shows the stored email, or the add-email prompt when none is stored.
     */
    internal fun refreshAccountEmail() {
        binding.accountEmailValue.setText(
            raltavikApp.prefs.accountEmail ?: getString(R.string.settings_email_add)
        )
    }

    /**
     * Up navigation just finishes this activity.
     */
    override fun onSupportNavigateUp(): Boolean { finish(); return true }

    /**
     * Only on API 33 and above, where POST_NOTIFICATIONS is a runtime permission; older versions
     * request nothing.
     */
    private fun requestNotifPermission() {
        if (Build.VERSION.SDK_INT >= 33) {
            if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED) {
                @Suppress("DEPRECATION")
                requestPermissions(
                    arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQ_NOTIF
                )
            }
        }
    }

    /**
     * Each code is distinct, so onRequestPermissionsResult can route each result and pendingGrant
     * can key its callbacks.
     */
    companion object {
        private const val REQ_NOTIF = 77
        private const val REQ_CAMERA = 78
        private const val REQ_MIC = 79
        private const val REQ_ACTIVITY = 80
    }

    // Callbacks waiting on a runtime permission result, keyed by request code.
    private val pendingGrant = hashMapOf<Int, () -> Unit>()
}
