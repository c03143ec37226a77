package app.raltavik

import android.view.MenuItem
import android.widget.PopupMenu

/**
 * Bundles the nine values captured at construction so each item click can be forwarded with them.
 */
class PopupMenuItemListener101(
    private val firstValue: Int,
    private val activity: MainActivity,
    private val secondValue: Int,
    private val thirdValue: Int,
    private val fourthValue: Int,
    private val fifthValue: Int,
    private val sixthValue: Int,
    private val seventhValue: Int,
    private val eighthValue: Int,
    private val ninthValue: Int
) : PopupMenu.OnMenuItemClickListener {
    /**
     * Returns MainActivity.onPopupMenuItemClick's result, which tells PopupMenu whether the click
     * was handled.
     */
    override fun onMenuItemClick(item: MenuItem): Boolean = MainActivity.onPopupMenuItemClick(
        firstValue,
        activity,
        secondValue,
        thirdValue,
        fourthValue,
        fifthValue,
        sixthValue,
        seventhValue,
        eighthValue,
        ninthValue,
        item,
    )
}
