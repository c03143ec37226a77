package app.raltavik.ui.scene

/** Sky gradient colors plus the position and visibility of the sun or moon. */
data class Sky(
    val topColor: Int,
    val bottomColor: Int,       // 0xAARRGGBB
    val starAlpha: Float,       // 0..1
    val cloudAlpha: Float,      // opacity of the clouds during the day, 0..1
    val sun: Boolean,
    val bodyX: Float, val bodyY: Float, val bodyAlpha: Float, // where to draw it, normalized
)
