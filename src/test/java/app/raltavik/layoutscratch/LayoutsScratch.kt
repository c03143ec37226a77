package app.raltavik.layoutscratch

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RemoteViews
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import app.raltavik.R
import app.raltavik.TestServer
import app.raltavik.databinding.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File

class HostActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        setTheme(R.style.Theme_Raltavik)
        super.onCreate(savedInstanceState)
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class LayoutsScratch {
    init { TestServer.start() }

    private fun shot(v: View, name: String, w: Int = 1233, h: Int = 2673) {
        v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.AT_MOST))
        v.layout(0, 0, v.measuredWidth, v.measuredHeight)
        val b = Bitmap.createBitmap(v.measuredWidth.coerceAtLeast(1), v.measuredHeight.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        b.eraseColor(0xFF1D1536.toInt())
        v.draw(Canvas(b))
        File("/tmp/lshots").mkdirs()
        File("/tmp/lshots/$name.png").outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    fun inflateAll() {
        val a = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        val inf = a.layoutInflater
        val main = ActivityMainBinding.inflate(inf)
        main.dialogGroup.visibility = View.VISIBLE; main.speechText.text = "Hello there, how are you?"
        main.reactionBubble.visibility = View.VISIBLE; main.reactionBubble.text = "Yay!"
        main.userLineText.visibility = View.VISIBLE; main.userLineText.text = "I am fine"
        main.statBond.label.setText(R.string.stat_bond); main.statBond.bar.progress = 60; main.statBond.value.text = "60"
        main.nameText.text = "Pip"
        shot(main.root, "main")
        val ob = ActivityOnboardingBinding.inflate(inf); shot(ob.root, "onboarding")
        ob.flipper.displayedChild = 3; shot(ob.root, "onboarding3")
        val st = ActivitySettingsBinding.inflate(inf); shot(st.root, "settings")
        shot(ActivityActivationBinding.inflate(inf).root, "activation")
        shot(ActivityAlbumBinding.inflate(inf).root, "album")
        shot(ActivityMemoriesBinding.inflate(inf).root, "memories")
        val coop = ActivityPlaydateCoopBinding.inflate(inf); coop.victoryOverlay.visibility = View.VISIBLE; coop.tvScore.text = "12 pts"; shot(coop.root, "coop")
        shot(DialogArtifactPhotoBinding.inflate(inf).root, "photo")
        shot(DialogPomodoroLauncherBinding.inflate(inf).root, "pomodoro_dialog")
        shot(ItemArtifactBinding.inflate(inf).root, "item_artifact")
        shot(ItemMemoryBinding.inflate(inf).root, "item_memory")
        shot(StatBarBinding.inflate(inf).root, "stat_bar")
        shot(ViewPomodoroCardBinding.inflate(inf).root, "pomodoro_card")
        WidgetPetBinding.inflate(inf)
        val rv = RemoteViews(a.packageName, R.layout.widget_pet)
        val wv = rv.apply(a, FrameLayout(a)); shot(wv, "widget", 330, 330)
        val d = AlertDialog.Builder(a).setTitle("Title here").setMessage("A message body").setPositiveButton("OK", null).setNegativeButton("Cancel", null).show()
        ShadowLooper.idleMainLooper()
        val dv = d.window!!.decorView; shot(dv, "dialog", dv.width.coerceAtLeast(900), 1200)
        val pm = androidx.appcompat.widget.PopupMenu(androidx.appcompat.view.ContextThemeWrapper(a, R.style.Raltavik_PopupMenu), main.menuButton)
        pm.menu.add("Settings"); pm.menu.add("Album")
    }
}
