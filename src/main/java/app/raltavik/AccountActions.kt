/*
 * Sends the settings screen's account requests through the app repository and reacts to each
 * outcome. attachEmail writes the address to prefs and refreshes the settings row only after the
 * server accepts it. Logout, and a deletion that succeeds, both restart the app at onboarding in a
 * cleared task.
 */
package app.raltavik

import android.app.Activity
import android.content.Intent
import android.widget.Toast
import app.raltavik.data.LocaleManager

/**
 * The account rows of [SettingsActivity]: add an e-mail, log out, delete the account. Logging out
 * and a completed deletion leave the registration cleared, so both end on onboarding.
 */
internal suspend fun attachEmail(activity: SettingsActivity, email: String) {
    val app = activity.application as RaltavikApp
    app.repository.attachEmail(email, LocaleManager.current(app.prefs))
        .onSuccess {
            app.prefs.accountEmail = email
            activity.refreshAccountEmail()
            Toast.makeText(activity, R.string.settings_email_sent, Toast.LENGTH_LONG).show()
        }
        .onFailure { e ->
            // The server answers 409 when the address already belongs to another account.
            val msg = if (e.message.orEmpty().startsWith("HTTP 409")) R.string.settings_email_taken
            else R.string.ob_register_failed
            Toast.makeText(activity, msg, Toast.LENGTH_LONG).show()
        }
}

/**
 * The move to onboarding does not depend on anything logout() returns.
 */
internal suspend fun performLogout(activity: Activity) {
    (activity.application as RaltavikApp).repository.logout()
    toOnboarding(activity)
}

internal suspend fun performDeleteAccount(activity: Activity) {
    Toast.makeText(activity, R.string.settings_deleting_account, Toast.LENGTH_SHORT).show()
    // On failure the registration is kept, so the user stays on settings and may try again.
    (activity.application as RaltavikApp).repository.deleteAccount()
        .onSuccess { toOnboarding(activity) }
        .onFailure { Toast.makeText(activity, R.string.ob_register_failed, Toast.LENGTH_LONG).show() }
}

private fun toOnboarding(activity: Activity) {
    // NEW_TASK together with CLEAR_TASK removes every activity in the task, so back cannot return
    // to settings or the main screen. finish() also ends the calling activity.
    activity.startActivity(
        Intent(activity, OnboardingActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
    )
    activity.finish()
}
