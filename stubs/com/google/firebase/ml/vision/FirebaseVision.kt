// Stand-in for ML Kit (Firebase ML Vision): gives the face detector
package com.google.firebase.ml.vision

import com.google.firebase.ml.vision.face.FirebaseVisionFaceDetector
import com.google.firebase.ml.vision.face.FirebaseVisionFaceDetectorOptions

class FirebaseVision private constructor() {
    /**
     * Options are ignored.
     */
    fun getVisionFaceDetector(options: FirebaseVisionFaceDetectorOptions) = FirebaseVisionFaceDetector()

    companion object {
        private val instance = FirebaseVision()

        @JvmStatic
        fun getInstance() = instance
    }
}
