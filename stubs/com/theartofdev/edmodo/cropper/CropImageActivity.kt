// Replacement for Android-Image-Cropper's CropImageActivity: cuts the picture to the asked aspect ratio around its centre, writes it as JPEG to the cache and returns its Uri.
package com.theartofdev.edmodo.cropper

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import java.io.File
import java.io.IOException

/**
 * Crops at once with no crop screen, unlike the library's activity, where the user drags the crop
 * frame.
 */
class CropImageActivity : Activity() {
    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val source = intent.getParcelableExtra<Uri>(CropImage.CROP_IMAGE_EXTRA_SOURCE)
        val picture = try {
            source?.let { contentResolver.openInputStream(it)?.use(BitmapFactory::decodeStream) }
        } catch (e: IOException) {
            null
        }
        if (picture == null) {
            setResult(RESULT_CANCELED)
            finish()
            return
        }
        // Without an aspect ratio the whole picture is kept.
        val ratioX = intent.getIntExtra(CropImage.EXTRA_ASPECT_X, picture.width).toLong()
        val ratioY = intent.getIntExtra(CropImage.EXTRA_ASPECT_Y, picture.height).toLong()
        // The largest rectangle of that ratio that fits, centred.
        var width = picture.width
        var height = (width * ratioY / ratioX).toInt()
        if (height > picture.height) {
            height = picture.height
            width = (height * ratioX / ratioY).toInt()
        }
        val cut = Bitmap.createBitmap(picture, (picture.width - width) / 2, (picture.height - height) / 2, width, height)
        val file = File(cacheDir, "cropped-${System.currentTimeMillis()}.jpg")
        file.outputStream().use { cut.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        setResult(RESULT_OK, Intent().putExtra(CropImage.CROP_IMAGE_EXTRA_RESULT, Uri.fromFile(file)))
        finish()
    }
}
