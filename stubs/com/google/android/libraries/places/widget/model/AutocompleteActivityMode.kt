// Stand-in for Google Places' AutocompleteActivityMode: how the search screen is shown.
package com.google.android.libraries.places.widget.model

enum class AutocompleteActivityMode { FULLSCREEN }
