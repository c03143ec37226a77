// Stand-in for ML Kit face detection (com.google.mlkit:face-detection), which the registry does not
// serve: only the members CameraSense calls. It never reports a face.
package com.google.mlkit.vision.face

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage

class FaceDetector internal constructor(val options: FaceDetectorOptions) {
    /** Completes at once with no faces. */
    fun process(image: InputImage): Task<List<Face>> = Tasks.forResult(emptyList())
}
