// Stand-in for Google Places' Places (place search is Google's server): keeps the API key it is initialized with.
package com.google.android.libraries.places.api

import android.content.Context
import java.util.Locale

object Places {
    private var apiKey: String? = null

    @JvmStatic
    fun initialize(context: Context, apiKey: String, locale: Locale) {
        this.apiKey = apiKey
    }

    @JvmStatic
    fun isInitialized() = apiKey != null
}
