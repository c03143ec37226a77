/*
 * Reads the activation token from the launching link and runs the activation in a lifecycle-bound
 * coroutine. The same token is reused for every retry, and a link without a token sends the user
 * back to onboarding.
 */
package app.raltavik

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.raltavik.databinding.ActivityActivationBinding
import kotlinx.coroutines.launch

/**
 * Handles the activation deep link. Activates with the link's token, marks
 * onboarding as done, then jumps into MainActivity.
 * On failure the retry button is enabled again so the same token can be retried.
 */
class ActivationActivity : AppCompatActivity() {

    private lateinit var binding: ActivityActivationBinding
    private val app get() = application as RaltavikApp

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityActivationBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // A missing link, a missing parameter or a blank value all end up as an empty string; for
        // example "?token=%20abc%20" yields "abc".
        val token = intent?.data?.getQueryParameter("token")?.trim().orEmpty()
        if (token.isEmpty()) {
            toastAndLeave(getString(R.string.activation_bad_link))
            return
        }
        activate(token)
        // This is only reached when the token is non-empty. The click handler captures that same
        // token, so a retry resends it unchanged.
        binding.retryButton.setOnClickListener { activate(token) }
    }

    private fun activate(token: String) {
        // The button stays disabled while a request is in flight, so two activations cannot
        // overlap. Only the failure branch enables it again.
        binding.retryButton.isEnabled = false
        binding.statusText.text = getString(R.string.activation_working)
        // lifecycleScope cancels this coroutine when the activity is destroyed, so neither branch
        // touches the binding after that.
        lifecycleScope.launch {
            app.repository.activateAndBootstrap(token).fold(
                onSuccess = {
                    app.prefs.onboardingDone = true
                    startActivity(
                        Intent(this@ActivationActivity, MainActivity::class.java).apply {
                            // Clearing the task removes this screen and onboarding, so Back from
                            // MainActivity does not return here.
                            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                        }
                    )
                    finish()
                },
                onFailure = {
                    binding.statusText.text = getString(R.string.activation_failed)
                    binding.retryButton.isEnabled = true
                }
            )
        }
    }

    private fun toastAndLeave(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
        startActivity(Intent(this, OnboardingActivity::class.java))
        finish()
    }
}
