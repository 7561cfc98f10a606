/*
 * Tests the location screen: the label that tells whether the map is zoomed in far enough, the
 * Next button that saves the chosen point and rewrites the user's location entry, the place search
 * result that moves the map, and the settings mode that offers only Back. The user helper builds a
 * signed-in record with the fields that make up the location key, plus an old BatchID, and splices
 * extra in before the closing brace. The statics LocationActivity.nextVisibility and Help.Next
 * choose the mode before launch.
 */
package com.Valralio.valralio

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.Valralio.valralio.Activities.Help
import com.Valralio.valralio.Activities.LocationActivity
import com.Valralio.valralio.Activities.MainActivity
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.LatLng
import com.google.android.libraries.places.widget.Autocomplete
import com.google.firebase.database.FirebaseDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** LocationActivity, the map, the place search and the GeoFire entry it rewrites. */
@RunWith(RobolectricTestRunner::class)
class LocationTest {
    /**
     * extra must start with a comma, since it is inserted after the last field.
     */
    private fun user(incognito: String = "False", extra: String = "") = """{"Active": "true", "Incognito": "$incognito",
        "VerifyImage": "v.jpg", "DOB": "01/02/1990", "User Preference Ethnicity": "Any", "Gender Preference": "Women",
        "User Ethnicity": "Asian", "Gender": "Man", "BatchID": "old"$extra}"""

    @Before
    fun setUp() = resetApp()

    private fun label(a: Activity) = a.findViewById<TextView>(R.id.Label).text.toString()

    @Test
    fun storedLocationNextSavesItAndRewritesGeoFireEntry() {
        val uid = signIn(user(extra = """, "UserLocation": {"Latitude": 40.7128, "Longitude": -74.006}"""))
        // The screen is reached by launching MainActivity, so this also checks that MainActivity
        // routes the user to it.
        val location = next(launch(MainActivity::class.java)) as LocationActivity
        assertEquals("Here", label(location))
        // The old entry comes after routing: with it in place MainActivity would skip this screen.
        FirebaseDatabase.loadJson("location/old", """{"g": "dr5reg", "l": [1.5, 2.5]}""")

        location.findViewById<Button>(R.id.Next).performClick()
        idle()

        assertEquals("AboutMeInterests", nextName(location))
        // The new key joins the uid and the stored fields with asterisks, with the DOB written
        // using dashes: 01/02/1990 becomes 01-02-1990, followed by the ethnicity preference,
        // gender preference, ethnicity and gender.
        val key = "$uid*01-02-1990*Any*Women*Asian*Man"
        assertEquals(key, read("users/$uid/BatchID"))
        assertEquals(mapOf("Latitude" to 40.7128, "Longitude" to -74.006), read("users/$uid/UserLocation"))
        // The new entry holds the saved coordinates under l/0 and l/1 and a g value checked only
        // by its prefix, and the entry under the old key is removed.
        assertEquals(listOf(40.7128, -74.006), listOf(read("location/$key/l/0"), read("location/$key/l/1")))
        assertTrue((read("location/$key/g") as String).startsWith("dr5r"))
        assertNull(read("location/old"))
    }

    @Test
    fun zoomedOutNextOnlyAsksToZoomInAndSearchMovesMap() {
        val uid = signIn(user())
        LocationActivity.nextVisibility = true
        val location = launch(LocationActivity::class.java)
        // The label reads Here at zoom 14 and asks to zoom in at zoom 5.
        move(location, 14f)
        assertEquals("Here", label(location))
        move(location, 5f)
        assertEquals("Zoom into area", label(location))
        // While zoomed out, Next only shows a message: no location is saved and no screen starts.
        location.findViewById<Button>(R.id.Next).performClick()
        idle()
        assertEquals("Zoom in please. Keep pinching in area.", snackbar(location))
        assertNull(read("users/$uid/UserLocation"))
        assertNull(nextName(location))

        location.findViewById<Button>(R.id.search_bar).performClick()
        // Search starts the Places autocomplete for a result. The returned intent carries the
        // coordinates in its extras, and the map moves to them, so the label reads Here again.
        val search = shadowOf(location).nextStartedActivityForResult
        assertEquals(Autocomplete.ACTION_AUTOCOMPLETE, search.intent.action)
        shadowOf(location).receiveResult(search.intent, Activity.RESULT_OK,
            Intent().putExtra(Autocomplete.EXTRA_LATITUDE, 51.5).putExtra(Autocomplete.EXTRA_LONGITUDE, -0.12))
        idle()
        assertEquals("Here", label(location))
        location.findViewById<Button>(R.id.Next).performClick()
        idle()
        // The saved location is the searched point, not the earlier camera position.
        assertEquals(mapOf("Latitude" to 51.5, "Longitude" to -0.12), read("users/$uid/UserLocation"))
    }

    private fun move(a: Activity, zoom: Float) {
        // The camera moves inside the getMapAsync callback, so the idle is needed before the label
        // is read.
        a.findViewById<MapView>(R.id.mapView).getMapAsync { it.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(48.85, 2.35), zoom)) }
        idle()
    }

    @Test
    fun incognitoUserWithBioGetsNoEntryAndGoesToHelp() {
        // An incognito user who already has a Bio and Interests: Next goes to Help instead of
        // AboutMeInterests and writes no location entry.
        val uid = signIn(user("True", """, "Bio": "Hi", "Interests": "Chess", "UserLocation": {"Latitude": 1.5, "Longitude": 2.5}"""))
        FirebaseDatabase.loadJson("location/old", """{"g": "s00", "l": [1.5, 2.5]}""")
        LocationActivity.nextVisibility = true
        Help.Next = false
        val location = launch(LocationActivity::class.java)
        location.findViewById<Button>(R.id.Next).performClick()
        idle()

        // Help starts as a new task with Help.Next set. The whole location node, old entry
        // included, is removed, and BatchID is left as it was.
        val help = shadowOf(location).nextStartedActivity
        assertEquals(Help::class.java.name, help.component!!.className)
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK, help.flags)
        assertTrue(Help.Next)
        assertNull(read("location"))
        assertEquals("old", read("users/$uid/BatchID"))
    }

    @Test
    fun fromSettingsOnlyBackIsOffered() {
        signIn(user())
        // With nextVisibility false, as when opened from settings, Next is hidden and Back
        // finishes the screen.
        LocationActivity.nextVisibility = false
        val location = launch(LocationActivity::class.java)
        assertEquals(View.GONE, location.findViewById<Button>(R.id.Next).visibility)
        location.findViewById<Button>(R.id.Back).performClick()
        assertTrue(location.isFinishing)
    }
}
