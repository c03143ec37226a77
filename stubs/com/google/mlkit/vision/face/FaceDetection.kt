// Stand-in for ML Kit face detection (com.google.mlkit:face-detection), which the registry does not
// serve: only the members CameraSense calls. It never reports a face.
package com.google.mlkit.vision.face

object FaceDetection {
    @JvmStatic
    fun getClient(options: FaceDetectorOptions): FaceDetector = FaceDetector(options)
}
