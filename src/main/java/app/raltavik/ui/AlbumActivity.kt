package app.raltavik.ui

import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import app.raltavik.RaltavikApp
import app.raltavik.R
import app.raltavik.data.CreatureRepository
import app.raltavik.databinding.ActivityAlbumBinding
import app.raltavik.databinding.DialogArtifactPhotoBinding
import app.raltavik.domain.Artifact
import kotlinx.coroutines.launch

/**
 * The album of stored artifacts, with the player portrait as an empty state when there are none.
 * Tapping an artifact opens its detail dialog; artifacts can be marked as favorites.
 */
class AlbumActivity : AppCompatActivity() {

    private lateinit var binding: ActivityAlbumBinding
    private val repo: CreatureRepository get() = (application as RaltavikApp).repository
    private var loaded = false

    private val adapter by lazy { ArtifactAdapter(::showDetail, ::toggleFavorite) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAlbumBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Header title at the top of the layout.
        binding.root.addView(RetroHeader.build(this, getString(R.string.album_title)), 0)
        // The player portrait shown in the empty state below.
        PortraitEmptyState.paint(binding.emptyPortrait, repo.state.value)

        binding.albumList.layoutManager = LinearLayoutManager(this)
        binding.albumList.adapter = adapter

        // Show cached artifacts at once, then refresh.
        // The empty state only shows once `loaded`, so a cold start doesn't flash it.
        repo.artifacts.value.takeIf { it.isNotEmpty() }?.let { loaded = true; render(it) }
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                // The collector runs only while STARTED and restarts on each return to that state.
                launch { repo.artifacts.collect { render(it) } }
            }
        }
        // Refresh first, then mark loaded and render the current list, so the empty state can
        // appear even if the collector already rendered an empty list before loading finished.
        lifecycleScope.launch { repo.refreshArtifacts(); loaded = true; render(repo.artifacts.value) }
    }

    private fun render(list: List<Artifact>) {
        adapter.submit(list)
        binding.albumList.visibility = if (list.isNotEmpty()) View.VISIBLE else View.GONE
        // Empty state needs both loaded and an empty list. Before the first refresh finishes, an
        // empty list hides everything instead.
        binding.emptyState.visibility = if (loaded && list.isEmpty()) View.VISIBLE else View.GONE
    }

    /** Detail = the artifact's text (or its rendered photo) in a dialog, with a favorite toggle. */
    private fun showDetail(a: Artifact) {
        val text = buildList {
            // A blank body is dropped. With a body of "  " and no unlocked object, the list is
            // empty and the placeholder text is used.
            a.body?.trim()?.takeIf { it.isNotEmpty() }?.let { add(it) }
            a.unlockedObject?.let { add(getString(R.string.artifact_unlocked, it)) }
        }.joinToString("\n\n").ifEmpty { getString(R.string.artifact_no_text) }

        // Playdate photos show the rendered image, with the text below it when there is any,
        // and can be shared.
        if (a.isPlaydatePhoto) {
            val photoBmp = PlaydatePhotoRenderer.getOrRenderPhoto(this, a, repo.state.value)
            val photoView = DialogArtifactPhotoBinding.inflate(layoutInflater)
            photoView.photoImage.setImageBitmap(photoBmp)
            // Text falls back to the placeholder string, so compare against it to keep the
            // placeholder from showing under the photo.
            if (text.isNotEmpty() && text != getString(R.string.artifact_no_text)) {
                photoView.photoBody.text = text
                photoView.photoBody.visibility = View.VISIBLE
            }
            AlertDialog.Builder(this)
                .setTitle(a.emoji() + "  " + a.title)
                .setView(photoView.root)
                .setPositiveButton(R.string.memories_detail_close, null)
                .setNeutralButton(if (a.favorite) R.string.artifact_unfavorite else R.string.artifact_favorite) { _, _ -> toggleFavorite(a) }
                .setNegativeButton(R.string.artifact_share_photo) { _, _ ->
                    startActivity(PlaydatePhotoRenderer.sharePhotoIntent(this, a, photoBmp))
                }
                .show()
            // Stops here so the plain text dialog isn't shown as well.
            return
        }

        AlertDialog.Builder(this)
            .setTitle(a.emoji() + "  " + a.title)
            .setMessage(text)
            .setPositiveButton(R.string.memories_detail_close, null)
            .setNeutralButton(if (a.favorite) R.string.artifact_unfavorite else R.string.artifact_favorite) { _, _ ->
                toggleFavorite(a)
            }
            .show()
    }

    private fun toggleFavorite(a: Artifact) {
        lifecycleScope.launch {
            // Requests the opposite of the favorite flag held by the artifact when it was tapped.
            // The toast reads the returned artifact's flag, not the requested one. On failure no
            // message is shown.
            repo.toggleArtifactFavorite(a.id, !a.favorite)
                .onSuccess { toggled ->
                    Toast.makeText(
                        this@AlbumActivity,
                        if (toggled.favorite) R.string.artifact_favorited else R.string.artifact_unfavorited,
                        Toast.LENGTH_SHORT,
                    ).show()
                }
        }
    }
}
