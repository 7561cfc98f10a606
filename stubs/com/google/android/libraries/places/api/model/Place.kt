// Stand-in for Google Places' Place: a found place with its coordinates, and the fields a search may ask for.
package com.google.android.libraries.places.api.model

import com.google.android.gms.maps.model.LatLng

class Place(val latLng: LatLng?) {
    enum class Field { ID, NAME, LAT_LNG }
}
