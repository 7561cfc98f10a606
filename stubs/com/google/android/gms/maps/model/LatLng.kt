// Stand-in for Google Maps' LatLng: a latitude and longitude in degrees.
package com.google.android.gms.maps.model

data class LatLng(val latitude: Double, val longitude: Double)
