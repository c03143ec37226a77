/*
 * Draws a fixed-size photo card of two creatures, stores it as a PNG in app storage, reloads it,
 * and wraps it in a share intent. renderPolaroid paints onto a new bitmap with one Paint that each
 * step reconfigures. It either scales a supplied stage snapshot into the photo square or composes
 * a scene background, ground shadows and two portraits through drawCompositeScene and drawPet.
 * getOrRenderPhoto looks for a saved PNG through getPhotoFile, and renders and saves through
 * savePhoto only when no saved file decodes. sharePhotoIntent writes its own copy into the cache
 * directory and exposes it through a FileProvider content URI.
 */
package app.raltavik.ui

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import androidx.core.content.FileProvider
import app.raltavik.R
import app.raltavik.domain.Artifact
import app.raltavik.domain.CreatureState
import app.raltavik.domain.SceneCatalog
import app.raltavik.ui.creature.GenomePortrait
import app.raltavik.ui.scene.HabitatModel
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object PlaydatePhotoRenderer {
    
    /**
     * Card size is in raw pixels, independent of screen density, so every rendered card is 720 by
     * 880.
     */
    private const val CARD_W = 720
    private const val CARD_H = 880
    /**
     * The photo square plus a margin on each side spans the card width exactly (46 + 628 + 46 =
     * 720), which leaves 880 - 674 = 206 px below the photo for text.
     */
    private const val PHOTO_SIZE = 628f
    private const val MARGIN = 46f

    /**
     * Renders a Polaroid photo card combining both host and visitor imagos.
     */
    fun renderPolaroid(
        context: Context,
        hostName: String,
        hostForm: String,
        visitorName: String,
        visitorForm: String,
        sceneId: String,
        liveStageBitmap: Bitmap? = null,
        hostGenome: String? = null,
        dateMillis: Long = System.currentTimeMillis()
    ): Bitmap {
        // ARGB_8888 keeps alpha, so the area outside the rounded corners stays transparent.
        val bmp = Bitmap.createBitmap(CARD_W, CARD_H, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        val p = Paint(Paint.ANTI_ALIAS_FLAG)

        // 1. Draw Polaroid Card Background (Warm White, Rounded)
        p.color = Color.rgb(248, 245, 238)
        p.style = Paint.Style.FILL
        c.drawRoundRect(RectF(0f, 0f, CARD_W.toFloat(), CARD_H.toFloat()), 18f, 18f, p)
        
        // Draw subtle border
        p.color = Color.rgb(212, 204, 190)
        // The border rect is inset 1.5 px, so the 2.5 px stroke, centred on that edge, stays
        // inside the bitmap.
        p.style = Paint.Style.STROKE
        p.strokeWidth = 2.5f
        c.drawRoundRect(RectF(1.5f, 1.5f, CARD_W - 1.5f, CARD_H - 1.5f), 18f, 18f, p)

        // 2. Define Photo Frame
        val photoRect = RectF(MARGIN, MARGIN, MARGIN + PHOTO_SIZE, MARGIN + PHOTO_SIZE)
        
        // Draw clip bounds for photo viewer
        c.save()
        // Clipping crops anything scaled past the photo square. The restore after the photo border
        // undoes it, so the text below is not clipped.
        c.clipRect(photoRect)
        
        // A recycled bitmap can't be drawn, so it falls back to the composed scene just like a
        // null snapshot.
        if (liveStageBitmap != null && !liveStageBitmap.isRecycled) {
            // Draw live snapshot
            val scaleX = PHOTO_SIZE / liveStageBitmap.width
            val scaleY = PHOTO_SIZE / liveStageBitmap.height
            // The larger scale covers the whole square and crops the excess instead of leaving
            // bands. For a 1080 by 1920 snapshot, scaleX is about 0.58 and scaleY about 0.33. The
            // image becomes 628 by about 1116 and starts about 244 px above the photo top, so its
            // centre band shows.
            val scale = maxOf(scaleX, scaleY)
            
            val destW = liveStageBitmap.width * scale
            val destH = liveStageBitmap.height * scale
            val destX = photoRect.left + (PHOTO_SIZE - destW) * 0.5f
            val destY = photoRect.top + (PHOTO_SIZE - destH) * 0.5f
            
            p.style = Paint.Style.FILL
            p.isFilterBitmap = true
            c.drawBitmap(liveStageBitmap, null, RectF(destX, destY, destX + destW, destY + destH), p)
        } else {
            // Compose a scene background + Host creature + Visitor creature
            drawCompositeScene(c, p, context, hostForm, visitorForm, sceneId, photoRect, hostGenome)
        }
        
        // Photo border
        p.style = Paint.Style.STROKE
        p.strokeWidth = 2f
        p.color = Color.argb(60, 0, 0, 0)
        c.drawRect(photoRect, p)
        c.restore()

        // 3. Draw Title authors below photo
        p.style = Paint.Style.FILL
        p.textAlign = Paint.Align.CENTER
        p.color = Color.rgb(44, 41, 37)
        p.textSize = 36f
        // Text settings persist on the shared Paint, so each text block sets colour, size and
        // typeface again before drawing.
        p.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        
        val authorsText = buildString {
            // Blank names, including empty or whitespace-only ones, get fixed fallback labels.
            append(if (hostName.isBlank()) "Raltavik" else hostName)
            append(" & ")
            append(if (visitorName.isBlank()) "Amigo" else visitorName)
        }
        // Baselines step down from the photo bottom at 674: names at 742, date and scene at 784,
        // brand line at 836, all centred on x = 360.
        c.drawText(authorsText, CARD_W / 2f, MARGIN + PHOTO_SIZE + 68f, p)

        // 4. Draw footer details (Date and Scene)
        p.color = Color.rgb(115, 108, 98)
        p.textSize = 21f
        p.typeface = Typeface.DEFAULT
        
        // The month text follows the device's default locale.
        val dateFmt = SimpleDateFormat("d MMM yyyy", Locale.getDefault())
        val dateStr = dateFmt.format(Date(dateMillis))
        // Any Throwable while resolving the scene or its string resource yields a fixed label
        // instead of aborting the render.
        val sceneName = try {
            context.getString(SceneCatalog.byId(sceneId).nameRes)
        } catch (e: Throwable) {
            "Santuario"
        }
        c.drawText("$dateStr · $sceneName", CARD_W / 2f, MARGIN + PHOTO_SIZE + 110f, p)

        // Footer Brand text
        p.color = Color.rgb(168, 160, 144)
        p.textSize = 14f
        p.typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
        c.drawText("📸 RALTAVIK MOMENT", CARD_W / 2f, MARGIN + PHOTO_SIZE + 162f, p)

        return bmp
    }

    /**
     * Layers are drawn in order (background, shadows, portraits, sparkle), so each later layer
     * paints over the earlier ones inside the clipped frame.
     */
    private fun drawCompositeScene(
        c: Canvas,
        p: Paint,
        context: Context,
        hostForm: String,
        visitorForm: String,
        sceneId: String,
        rect: RectF,
        hostGenome: String?
    ) {
        val scene = SceneCatalog.byId(sceneId)
        // getIdentifier returns 0 when no drawable has that name, which selects the gradient
        // fallback below.
        val dayDrawableId = context.resources.getIdentifier(
            scene.dayDrawable, "drawable", context.packageName
        )

        // 1. Attempt to render Scene background drawable
        val dayBitmap = if (dayDrawableId != 0) {
            try {
                // With inScaled off, the resource decodes at its own pixel size without density
                // scaling, and the cover scaling below does all the sizing.
                val opts = BitmapFactory.Options().apply { inScaled = false }
                BitmapFactory.decodeResource(context.resources, dayDrawableId, opts)
            } catch (e: Throwable) {
                null
            }
        } else null

        if (dayBitmap != null) {
            // Draw scene background covering the photo frame
            val scaleX = rect.width() / dayBitmap.width
            val scaleY = rect.height() / dayBitmap.height
            // This uses the same cover scaling as the live snapshot, computed from the passed
            // rect.
            val scale = maxOf(scaleX, scaleY)
            val destW = dayBitmap.width * scale
            val destH = dayBitmap.height * scale
            val destX = rect.left + (rect.width() - destW) * 0.5f
            val destY = rect.top + (rect.height() - destH) * 0.5f
            // With filtering off, the scaled background keeps hard pixel edges, unlike the
            // filtered live snapshot.
            p.isFilterBitmap = false
            c.drawBitmap(dayBitmap, null, RectF(destX, destY, destX + destW, destY + destH), p)
        } else {
            // Re-create programmatic background habitat gradient fallback
            val stops = HabitatModel.gradientFor(hostForm)
            // The card border left the shared Paint stroking; the gradient fills the frame.
            p.style = Paint.Style.FILL
            // The vertical gradient runs from the first colour at the frame top to the second at
            // its bottom, and CLAMP extends the end colours.
            p.shader = LinearGradient(
                rect.left, rect.top, rect.left, rect.bottom,
                stops.first, stops.second, Shader.TileMode.CLAMP
            )
            c.drawRect(rect, p)
            // The shader is cleared so the shadow ovals, which reuse this Paint, are filled with
            // plain colour and not the gradient.
            p.shader = null
        }

        // 2. Draw soft ovals for ground shadows
        val groundY = rect.top + rect.height() * 0.82f
        val hostCx = rect.left + rect.width() * 0.32f
        val visitorCx = rect.left + rect.width() * 0.68f

        p.color = Color.argb(65, 0, 0, 0)
        p.style = Paint.Style.FILL
        // Each shadow is an oval 170 wide and 48 tall, centred on its creature's x.
        c.drawOval(RectF(hostCx - 85f, groundY - 24f, hostCx + 85f, groundY + 24f), p)
        c.drawOval(RectF(visitorCx - 85f, groundY - 24f, visitorCx + 85f, groundY + 24f), p)

        // 3. Draw creatures using GenomePortrait
        
        // Host creature anchored at base/center facing right
        drawPet(
            c = c,
            form = hostForm,
            genomeJson = hostGenome,
            cx = hostCx,
            groundY = groundY - 30f,
            mirrored = false
        )

        // Visitor creature anchored at base/center facing left (mirrored)
        drawPet(
            c = c,
            form = visitorForm,
            genomeJson = null,
            cx = visitorCx,
            groundY = groundY - 30f,
            mirrored = true
        )

        // 4. Sparkle in the middle, opaque: the shadows left a faint colour on the Paint.
        p.color = Color.WHITE
        p.textAlign = Paint.Align.CENTER
        p.textSize = 42f
        // The sparkle sits centred horizontally at 38% of the frame height, above both creatures.
        c.drawText("✨", rect.centerX(), rect.top + rect.height() * 0.38f, p)
    }

    /**
     * Callers here pass a genome only for the host. The visitor always gets null, so its colour
     * comes from the accent for its form.
     */
    private fun drawPet(
        c: Canvas,
        form: String,
        genomeJson: String?,
        cx: Float,
        groundY: Float,
        mirrored: Boolean
    ) {
        // The portrait centre ends up 140 px above the shadow's centre line: 30 px from the caller
        // plus 110 here.
        val bodyR = 100f
        val midY = groundY - 110f // Elevate center so bottom rests at ground anchor point
        val baseColor = HabitatModel.accentFor(form)
        
        GenomePortrait.draw(
            canvas = c,
            cx = cx,
            cy = midY,
            r = bodyR,
            genomeJson = genomeJson,
            fallbackBody = baseColor,
            mirrored = mirrored
        )
    }

    /**
     * Saves the generated Bitmap to photo storage.
     */
    fun savePhoto(context: Context, key: String, bmp: Bitmap): File {
        val dir = File(context.filesDir, "photos")
        dir.mkdirs()
        // Only letters, digits, '-' and '_' survive, so "a/b c" becomes "abc" and the name stays
        // inside the photos directory. A key with none of them becomes "playdate", and an existing
        // file with the same name is overwritten.
        val safeId = key.filter { it.isLetterOrDigit() || it == '-' || it == '_' }.ifEmpty { "playdate" }
        val file = File(dir, "photo_$safeId.png")
        // use closes the stream even if compress throws.
        FileOutputStream(file).use { out ->
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out)
        }
        return file
    }

    fun getPhotoFile(context: Context, key: String): File? {
        val safeId = key.filter { it.isLetterOrDigit() || it == '-' || it == '_' }
        val file = File(context.filesDir, "photos/photo_$safeId.png")
        // A zero-length file counts as missing, so an empty write is treated as no saved photo.
        return if (file.exists() && file.length() > 0) file else null
    }

    /**
     * Loads photo from storage or generates a fallback Bitmap.
     */
    fun getOrRenderPhoto(context: Context, artifact: Artifact, localPet: CreatureState? = null): Bitmap {
        // Try getting local photo cache
        val cachedFile = getPhotoFile(context, artifact.id)
            ?: artifact.visitorName?.let { getPhotoFile(context, it) }
            
        // The lookup tries the artifact id, then the visitor name, which are the two keys this
        // method saves under. A file that fails to decode falls through to a fresh render that
        // overwrites it.
        if (cachedFile != null) {
            val decoded = BitmapFactory.decodeFile(cachedFile.absolutePath)
            if (decoded != null) return decoded
        }

        // Compose a programmatic snapshot using Artifact and active pet details
        val myName = artifact.hostName ?: localPet?.name ?: "Raltavik"
        // Each field prefers the artifact, then the local pet, then a fixed default. For the form,
        // settledForm is tried before dominantForm.
        val myForm = artifact.hostForm ?: localPet?.settledForm ?: localPet?.dominantForm ?: "aura_dragon"
        // Without a stored visitor name, the title is used with any of three leading caption
        // prefixes removed. A title with none of them is used whole.
        val visitorName = artifact.visitorName ?: artifact.title.removePrefix("Foto con ").removePrefix("Photo with ").removePrefix("Foto com ")
        val visitorForm = artifact.visitorForm ?: "cyber_corgi"
        val scene = artifact.sceneId ?: localPet?.sceneId ?: "sanctuary_room"

        // This path always composes the scene with no snapshot or host genome, so both portraits
        // use fallback colours.
        val bitmap = renderPolaroid(
            context = context,
            hostName = myName,
            hostForm = myForm,
            visitorName = visitorName,
            visitorForm = visitorForm,
            sceneId = scene,
            liveStageBitmap = null,
            hostGenome = null,
            dateMillis = artifact.createdAt
        )
        
        // Save it for future loads
        savePhoto(context, artifact.id, bitmap)
        // Saving under the visitor name too lets a later lookup by that name find this card when
        // no file exists for the id.
        if (artifact.visitorName != null) {
            savePhoto(context, artifact.visitorName!!, bitmap)
        }
        return bitmap
    }

    /**
     * Builds a share intent with the image card.
     */
    fun sharePhotoIntent(context: Context, artifact: Artifact, bmp: Bitmap): Intent {
        val shareDir = File(context.cacheDir, "share").apply { mkdirs() }
        // The name uses only the first eight characters of the id, so artifacts sharing that
        // prefix write to the same cached file.
        val file = File(shareDir, "raltavik-playdate-${artifact.id.take(8)}.png")
        FileOutputStream(file).use { out ->
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out)
        }

        // The authority must match a FileProvider declared for the app, and the file must lie
        // under one of its configured paths. Otherwise getUriForFile throws
        // IllegalArgumentException.
        val uri = FileProvider.getUriForFile(
            context,
            context.packageName + ".fileprovider",
            file
        )

        val hostName = artifact.hostName ?: "Raltavik"
        val visitorName = artifact.visitorName ?: "amigo"
        val text = context.getString(R.string.artifact_photo_caption, hostName, visitorName)

        val sendIntent = Intent(Intent.ACTION_SEND).apply {
            type = "image/png"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_TEXT, text)
            // This flag grants the receiving app read access to the image's content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        
        return Intent.createChooser(
            sendIntent, 
            context.getString(R.string.artifact_share_photo)
        )
    }
}
