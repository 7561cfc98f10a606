// Replacement for Android-Image-Cropper's CropImageView: only the option enums the crop request takes.
package com.theartofdev.edmodo.cropper

object CropImageView {
    /**
     * The library also has OFF and ON_TOUCH.
     */
    enum class Guidelines { ON }

    enum class CropShape { RECTANGLE }
}
