// Stand-in for ML Kit face detection (com.google.mlkit:face-detection), which the registry does not
// serve: only the members CameraSense calls. No Face is ever built, since the detector reports none.
package com.google.mlkit.vision.face

class Face(
    /** Probability 0..1 that the face is smiling; null when classification was off. */
    val smilingProbability: Float?,
)
