// Stand-in for Google Maps' MapsInitializer: the stand-in maps need no set-up.
package com.google.android.gms.maps

import android.content.Context

object MapsInitializer {
    @JvmStatic
    fun initialize(context: Context) {}
}
