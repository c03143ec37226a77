package app.raltavik

import android.view.MenuItem
import android.widget.PopupMenu

/**
 * Bundles the nine menu item ids captured at construction so each item click can be forwarded with them.
 */
class PopupMenuItemListener(
    private val scenesId: Int,
    private val activity: MainActivity,
    private val pomodoroId: Int,
    private val playdateId: Int,
    private val albumId: Int,
    private val memoriesId: Int,
    private val achievementsId: Int,
    private val senseId: Int,
    private val shareId: Int,
    private val settingsId: Int
) : PopupMenu.OnMenuItemClickListener {
    /**
     * Returns MainActivity.onPopupMenuItemClick's result, which tells PopupMenu whether the click
     * was handled.
     */
    override fun onMenuItemClick(item: MenuItem): Boolean = MainActivity.onPopupMenuItemClick(
        scenesId,
        activity,
        pomodoroId,
        playdateId,
        albumId,
        memoriesId,
        achievementsId,
        senseId,
        shareId,
        settingsId,
        item,
    )
}
