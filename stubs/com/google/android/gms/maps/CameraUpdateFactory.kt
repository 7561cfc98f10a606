// Stand-in for Google Maps' CameraUpdateFactory and CameraUpdate: a camera update is the new camera position it leads to.
package com.google.android.gms.maps

import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng

class CameraUpdate internal constructor(internal val move: (CameraPosition) -> CameraPosition)

object CameraUpdateFactory {
    @JvmStatic
    fun newLatLngZoom(latLng: LatLng, zoom: Float) = CameraUpdate { CameraPosition(latLng, zoom) }
}
