// Stand-in for ML Kit face detection (com.google.mlkit:face-detection), which the registry does not
// serve: only the members CameraSense calls. It never reports a face.
package com.google.mlkit.vision.face

class FaceDetectorOptions private constructor(
    val performanceMode: Int,
    val classificationMode: Int,
    val minFaceSize: Float,
) {
    class Builder {
        private var performanceMode = PERFORMANCE_MODE_FAST
        private var classificationMode = CLASSIFICATION_MODE_NONE
        private var minFaceSize = 0.1f
        fun setPerformanceMode(mode: Int) = apply { performanceMode = mode }
        fun setClassificationMode(mode: Int) = apply { classificationMode = mode }
        fun setMinFaceSize(size: Float) = apply { minFaceSize = size }
        /**
         * Options built here change nothing, since this detector never reads them; in ML Kit they
         * shape detection.
         */
        fun build() = FaceDetectorOptions(performanceMode, classificationMode, minFaceSize)
    }

    companion object {
        const val PERFORMANCE_MODE_FAST = 1
        const val CLASSIFICATION_MODE_NONE = 1
        const val CLASSIFICATION_MODE_ALL = 2
    }
}
