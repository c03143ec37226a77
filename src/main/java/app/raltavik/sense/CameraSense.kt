package app.raltavik.sense

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import app.raltavik.BuildConfig
import app.raltavik.data.Prefs
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetectorOptions
import java.util.concurrent.Executors
import kotlin.math.abs
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Sporadic front-camera presence + mood sensing.
 *
 * The camera is woken only for a short burst every IDLE_MS and only while
 * attached. [ImageAnalysis] feeds ML Kit face detection, which emits
 * numbers (presence + smile probability); frames are never stored.
 */
class CameraSense(
    private val appContext: Context,
    private val prefs: Prefs,
) {
    private val _snapshot = MutableStateFlow(SenseSnapshot())
    val snapshot: StateFlow<SenseSnapshot> = _snapshot.asStateFlow()

    /** True only while the camera is bound for a burst. */
    val active = MutableStateFlow(false)

    private val main = Handler(Looper.getMainLooper())
    private val analysisExecutor = Executors.newSingleThreadExecutor()

    private val detector = FaceDetection.getClient(
        FaceDetectorOptions.Builder()
            .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST)
            .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_ALL)
            .setMinFaceSize(0.15f)
            .build()
    )

    private var provider: ProcessCameraProvider? = null
    private var owner: LifecycleOwner? = null
    private var attached = false
    /** Counts attach calls, so only the latest one's provider listener starts bursts. */
    private var attachCount = 0

    // Scratch for the current burst
    private var burstFaceSeen = false
    private var burstSmileSum = 0f
    private var burstSmileCount = 0
    private var lastLuma = -1f

    fun attach(lifecycleOwner: LifecycleOwner) {
        // Repeated attach calls are ignored until detach.
        if (attached) return
        attached = true
        owner = lifecycleOwner
        val attachNo = ++attachCount
        val future = ProcessCameraProvider.getInstance(appContext)
        future.addListener({
            // detach may run before the provider future completes; in that case no burst is
            // started, nor by this listener when attach has run again since.
            if (!attached || attachNo != attachCount) return@addListener
            provider = runCatching { future.get() }.getOrNull()
            scheduleBurst(0)
        }, ContextCompat.getMainExecutor(appContext))
    }

    fun detach() {
        attached = false
        main.removeCallbacksAndMessages(null)
        runCatching { provider?.unbindAll() }
        active.value = false
        owner = null
    }

    private fun scheduleBurst(delayMs: Long) {
        main.postDelayed({ if (attached) startBurst() }, delayMs)
    }

    private fun startBurst() {
        val p = provider ?: return
        val lo = owner ?: return
        // Clears the per-burst tallies so each burst is judged on its own frames.
        burstFaceSeen = false; burstSmileSum = 0f; burstSmileCount = 0

        val analysis = ImageAnalysis.Builder()
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .setTargetResolution(android.util.Size(320, 240))
            .build()
        analysis.setAnalyzer(analysisExecutor) { proxy -> analyze(proxy) }

        runCatching {
            // Unbinds first so that only this burst's analysis use case is bound.
            p.unbindAll()
            p.bindToLifecycle(lo, CameraSelector.DEFAULT_FRONT_CAMERA, analysis)
            active.value = true
        }.onFailure { active.value = false }

        // The end of the burst is scheduled even if binding failed, so the idle cycle keeps
        // running.
        main.postDelayed({ endBurst() }, BURST_MS)
    }

    private fun endBurst() {
        runCatching { provider?.unbindAll() }
        active.value = false
        resolveBurst()
        scheduleBurst(IDLE_MS)
    }

    @SuppressLint("UnsafeOptInUsageError")
    private fun analyze(proxy: ImageProxy) {
        // Cheap motion heuristic on the Y plane before the heavier face pass.
        runCatching {
            val y = proxy.planes[0].buffer
            var sum = 0L; var n = 0
            val step = 64
            var i = 0
            // Samples every 64th luma byte; the mask reads each byte as 0..255 rather than signed.
            // A 320x240 plane gives about 1200 samples.
            while (i < y.limit()) { sum += (y.get(i).toInt() and 0xFF); n++; i += step }
            if (n > 0) {
                val luma = sum.toFloat() / n
                // A negative lastLuma means no earlier frame, so the first frame never flags
                // motion. The flag stays set until consumeMotion.
                if (lastLuma >= 0f && abs(luma - lastLuma) > MOTION_DELTA) {
                    _snapshot.update { it.copy(motion = true) }
                }
                lastLuma = luma
            }
        }

        val media = proxy.image
        // The proxy must be closed on every path, including this early return; CameraX delivers no
        // further frames until it is.
        if (media == null) { proxy.close(); return }
        val input = InputImage.fromMediaImage(media, proxy.imageInfo.rotationDegrees)
        detector.process(input)
            .addOnSuccessListener { faces ->
                if (faces.isNotEmpty()) {
                    burstFaceSeen = true
                    for (f in faces) {
                        f.smilingProbability?.let { burstSmileSum += it; burstSmileCount++ }
                    }
                }
            }
            .addOnCompleteListener { proxy.close() }
    }

    private fun resolveBurst() {
        val now = System.currentTimeMillis()
        val prev = _snapshot.value
        val justArrived = burstFaceSeen && !prev.presence

        // Track how long the owner has been away.
        if (burstFaceSeen) {
            // Zero means present or not yet timed. The absence start is recorded only on the first
            // burst without a face.
            prefs.senseAbsentSinceMs = 0
        } else if (prefs.senseAbsentSinceMs == 0L) {
            prefs.senseAbsentSinceMs = now
        }
        // Example: absent for 5,400,000 ms gives 1.5 hours.
        val absentH = if (!burstFaceSeen && prefs.senseAbsentSinceMs != 0L)
            (now - prefs.senseAbsentSinceMs) / 3_600_000f else 0f

        val mood = when {
            !burstFaceSeen -> prev.mood // hold last known when nobody visible
            burstSmileCount == 0 -> prev.mood
            else -> {
                // Averages over every face in every frame of the burst. For example, 0.8 and 0.6
                // average to 0.7, which is HAPPY.
                val avg = burstSmileSum / burstSmileCount
                when { avg >= 0.7f -> Mood.HAPPY; avg <= 0.15f -> Mood.LOW; else -> Mood.NEUTRAL }
            }
        }
        // update re-reads the snapshot, so a motion flag set meanwhile on the analysis thread stays.
        _snapshot.update { it.copy(
            presence = burstFaceSeen,
            presenceJustArrived = it.presenceJustArrived || justArrived,
            absentHours = absentH,
            mood = mood,
        ) }
    }

    fun consumeArrival() {
        if (_snapshot.value.presenceJustArrived) {
            _snapshot.update { it.copy(presenceJustArrived = false) }
        }
    }

    fun consumeMotion() {
        if (_snapshot.value.motion) _snapshot.value = _snapshot.value.copy(motion = false)
    }

    companion object {
        private const val IDLE_MS = BuildConfig.SENSE_IDLE_MS   // wake camera ~every 90 s
        private const val BURST_MS = BuildConfig.SENSE_BURST_MS   // keep it open ~3 s
        private const val MOTION_DELTA = 18f
    }
}
