// Stand-in for Google Maps' GoogleMap: keeps the map type and the camera position, and tells the camera-move listener when the camera moves.
package com.google.android.gms.maps

import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng

class GoogleMap internal constructor() {
    fun interface OnCameraMoveListener {
        fun onCameraMove()
    }

    companion object {
        const val MAP_TYPE_NORMAL = 1
    }

    var mapType = MAP_TYPE_NORMAL
    var cameraPosition = CameraPosition(LatLng(0.0, 0.0), 0f)
        private set
    private var cameraMoveListener: OnCameraMoveListener? = null

    fun moveCamera(update: CameraUpdate) {
        cameraPosition = update.move(cameraPosition)
        cameraMoveListener?.onCameraMove()
    }

    fun setOnCameraMoveListener(listener: OnCameraMoveListener?) {
        cameraMoveListener = listener
    }
}
