// Stand-in for Google Places' Autocomplete: the search intent (an implicit one, as the search screen is Google's) and the place read back from its result.
package com.google.android.libraries.places.widget

import android.content.Context
import android.content.Intent
import com.google.android.gms.maps.model.LatLng
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode

object Autocomplete {
    const val ACTION_AUTOCOMPLETE = "com.google.android.libraries.places.widget.AUTOCOMPLETE"
    const val EXTRA_MODE = "mode"
    const val EXTRA_FIELDS = "fields"
    /** Result extras: the found place's coordinates as doubles. */
    const val EXTRA_LATITUDE = "latitude"
    const val EXTRA_LONGITUDE = "longitude"

    class IntentBuilder(private val mode: AutocompleteActivityMode, private val fields: List<Place.Field>) {
        fun build(context: Context): Intent = Intent(ACTION_AUTOCOMPLETE)
            .putExtra(EXTRA_MODE, mode.name)
            .putExtra(EXTRA_FIELDS, fields.map { it.name }.toTypedArray())
    }

    /** The place of a result intent; its latLng is null unless both coordinates are there. */
    @JvmStatic
    fun getPlaceFromIntent(intent: Intent): Place = Place(
        if (intent.hasExtra(EXTRA_LATITUDE) && intent.hasExtra(EXTRA_LONGITUDE))
            LatLng(intent.getDoubleExtra(EXTRA_LATITUDE, 0.0), intent.getDoubleExtra(EXTRA_LONGITUDE, 0.0))
        else null
    )
}
