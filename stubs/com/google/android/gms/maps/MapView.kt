// Stand-in for Google Maps' MapView (which draws only through Google Play services): a plain view that hands its GoogleMap over on the main Looper.
package com.google.android.gms.maps

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.widget.FrameLayout

fun interface OnMapReadyCallback {
    fun onMapReady(googleMap: GoogleMap)
}

class MapView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    private val map = GoogleMap()

    fun getMapAsync(callback: OnMapReadyCallback) {
        Handler(Looper.getMainLooper()).post { callback.onMapReady(map) }
    }

    // Nothing is drawn, so the lifecycle calls have nothing to do.
    fun onCreate(savedInstanceState: Bundle?) {}

    fun onResume() {}

    fun onPause() {}

    fun onDestroy() {}

    fun onLowMemory() {}
}
