// Stand-in for ML Vision face detection: one face in any picture that is not a single flat colour, none in a flat one
package com.google.firebase.ml.vision.face

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.ml.vision.common.FirebaseVisionImage

class FirebaseVisionFaceDetector internal constructor() {
    fun detectInImage(image: FirebaseVisionImage): Task<List<FirebaseVisionFace>> {
        val bitmap = image.bitmap
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val flat = pixels.all { it == pixels[0] }
        return Tasks.forResult(if (flat) emptyList() else listOf(FirebaseVisionFace()))
    }
}

/**
 * No bounds, landmarks or probabilities, unlike ML Kit's face.
 */
class FirebaseVisionFace internal constructor()

class FirebaseVisionFaceDetectorOptions private constructor() {
    class Builder {
        fun setLandmarkMode(mode: Int) = this
        fun build() = FirebaseVisionFaceDetectorOptions()
    }

    companion object {
        const val ALL_LANDMARKS = 2
    }
}
