// Stand-in for Google Maps' CameraPosition: where the camera points and how far it is zoomed.
package com.google.android.gms.maps.model

data class CameraPosition(val target: LatLng, val zoom: Float)
