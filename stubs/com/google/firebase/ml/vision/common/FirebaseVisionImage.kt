// Stand-in for ML Vision's image: holds the bitmap the face detector looks at
package com.google.firebase.ml.vision.common

import android.graphics.Bitmap

class FirebaseVisionImage private constructor(internal val bitmap: Bitmap) {
    companion object {
        @JvmStatic
        fun fromBitmap(bitmap: Bitmap) = FirebaseVisionImage(bitmap)
    }
}
