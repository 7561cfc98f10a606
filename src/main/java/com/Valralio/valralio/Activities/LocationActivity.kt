/*
 * Lets the user choose a location on a map, by zooming and panning or through a Places
 * autocomplete search, and saves it as Latitude and Longitude under the user's UserLocation
 * record. The chosen point lives in positionLat and positionLon. Three things write it: a one-time
 * read of the stored location, the camera move listener, and the search result. The Label text
 * "Here" marks the point as usable. Both the Next button and onStop save the point only when Label
 * reads "Here". Activity lifecycle calls are passed on to the MapView.
 */
package com.Valralio.valralio.Activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import com.Valralio.valralio.Config.ValralioConfiguration
import com.Valralio.valralio.R
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.model.LatLng
import com.google.android.libraries.places.api.Places
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.widget.Autocomplete
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import java.util.Locale

class LocationActivity : AppCompatActivity() {

    /**
     * Both start at 0.0 and keep that value until a stored location, a camera move or a search
     * result replaces it.
     */
    var positionLat = 0.0
    var positionLon = 0.0

    companion object {
        /**
         * Kept in the companion, so it is shared by all instances. It is read only in onCreate, so
         * it must be set before the activity is created.
         */
        var nextVisibility = false
    }

    /**
     * Lets onActivityResult tell the autocomplete result apart from other results.
     */
    private val AUTOCOMPLETE_REQUEST_CODE = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.location)

        MainActivity().buttonEffect(findViewById<Button>(R.id.Back))


        if (nextVisibility) {
            findViewById<Button>(R.id.Next).visibility = View.VISIBLE
        } else {
            findViewById<Button>(R.id.Next).visibility = View.GONE
        }

        findViewById<Button>(R.id.Back).setOnClickListener {
            finish()
        }

        findViewById<Button>(R.id.Next).setOnClickListener {
        // Label only becomes "Here" when a stored location was loaded at zoom 13 or the camera
        // sits at zoom 13 or above. Any other text means no confirmed point, so only the snackbar
        // is shown.
        if (findViewById<TextView>(R.id.Label).text == "Here") {

                val location = mapOf("Latitude" to positionLat, "Longitude" to positionLon)
                ValralioConfiguration().userReference.child("UserLocation").setValue(location)

                GeofireUpdateBatch.instance.updateBatch()
                userBatchKeys.clear()

                val aboutYouIntent = Intent(this, AboutMeInterests::class.java)

                val helpIntent = Intent(this, Help::class.java)
                // Help.Next is set before the database read, so it is already true even when the
                // user ends up on AboutMeInterests instead.
                Help.Next = true

                // The next screen depends on a single read of the user record. For example, Bio ""
                // is blank, so the user goes to AboutMeInterests. Only when both Bio and Interests
                // are non-blank strings is Help started. CLEAR_TASK with NEW_TASK makes Help the
                // root of a fresh task, so Back cannot return here.
                ValralioConfiguration().userReference.addListenerForSingleValueEvent(object : ValueEventListener {
                    override fun onDataChange(snapshot: DataSnapshot) {
                        val bio = snapshot.child("Bio").value as? String
                        val interests = snapshot.child("Interests").value as? String

                        if (bio == null || interests == null) {
                            startActivity(aboutYouIntent)
                        } else if (bio.isBlank() || interests.isBlank()){
                            startActivity(aboutYouIntent)
                        }else {
                            helpIntent.apply {
                                flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                            }
                            startActivity(helpIntent)
                            overridePendingTransition(0, 0)
                        }
                    }

                    // If the read is cancelled, nothing is started and the user stays on this
                    // screen.
                    override fun onCancelled(error: DatabaseError) {
                    }

                })

        } else {
            ValralioConfiguration().snackBar("Zoom in please. Keep pinching in area.", findViewById<ConstraintLayout>(R.id.location))
        }
        }

        val mapView = findViewById<MapView>(R.id.mapView)
        mapView.onCreate(null)
        mapView.getMapAsync {
            // Places must be initialized before the autocomplete search can be used; the key is
            // read once from the database.
            if (!Places.isInitialized()) {
            // The API key comes from the database with a single read. If the value is not a
            // String, Places stays uninitialized.
            ValralioConfiguration().googleApiKeyReference.addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    val apiKey = snapshot.value as? String ?: return
                    Places.initialize(applicationContext, apiKey, Locale.US)
                }

                override fun onCancelled(error: DatabaseError) {
                }

            })
        }

            MapsInitializer.initialize(applicationContext)

            it.mapType = GoogleMap.MAP_TYPE_NORMAL
            // Restores a saved location. Both fields must read as Double, otherwise the listener
            // returns and the camera and Label keep their defaults. The restore zooms to 13, which
            // matches the camera listener's threshold, so the point counts as usable.
            ValralioConfiguration().userReference.child("UserLocation")
                .addListenerForSingleValueEvent(object : ValueEventListener {
                    override fun onDataChange(snapshot: DataSnapshot) {
                        if (snapshot.exists()) {
                            val latitude = snapshot.child("Latitude").value as? Double ?: return
                            val longitude = snapshot.child("Longitude").value as? Double ?: return

                            positionLat = latitude
                            positionLon = longitude

                            it.moveCamera(CameraUpdateFactory.newLatLngZoom(
                                LatLng(positionLat, positionLon), 13f
                            ))
                            findViewById<TextView>(R.id.Label).text = "Here"
                        }
                    }

                    override fun onCancelled(error: DatabaseError) {

                    }

                })

            // The position is only taken over once the map is zoomed in far enough
            it.setOnCameraMoveListener {
                // The threshold is zoom 13. At 12.5 the label reads "Zoom into area" and the
                // coordinates are left as they were. At 13.0 or more, the camera target becomes
                // the stored point.
                if (it.cameraPosition.zoom >= 13) {
                    findViewById<TextView>(R.id.Label).text = "Here"
                    positionLat = it.cameraPosition.target.latitude
                    positionLon = it.cameraPosition.target.longitude
                } else {
                    findViewById<TextView>(R.id.Label).text = "Zoom into area"
                }
            }
        }
        findViewById<Button>(R.id.search_bar).setOnClickListener {
            setupSearch()
        }

    }


    private fun setupSearch() {
        // LAT_LNG has to be requested, because onActivityResult dereferences place.latLng with !!.
        val fields = listOf(Place.Field.ID, Place.Field.NAME, Place.Field.LAT_LNG)

        val intent =
            Autocomplete.IntentBuilder(
                AutocompleteActivityMode.FULLSCREEN, fields
            ).build(this)
        startActivityForResult(intent, AUTOCOMPLETE_REQUEST_CODE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == AUTOCOMPLETE_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    val place = Autocomplete.getPlaceFromIntent(data)
                    // These values are replaced below by the camera target once the map has moved.
                    positionLat = place.latLng!!.latitude
                    positionLon = place.latLng!!.longitude
                    val latlon = LatLng(positionLat, positionLon)

                    // The camera moves to the picked place at zoom 13, and the point is then read
                    // back from the camera target.
                    findViewById<MapView>(R.id.mapView).getMapAsync {
                        it.moveCamera(CameraUpdateFactory.newLatLngZoom(latlon, 13f))
                        positionLat = it.cameraPosition.target.latitude
                        positionLon = it.cameraPosition.target.longitude
                    }
                }
            }
        } else {
            // Only results with other request codes reach the superclass. Cancelled or failed
            // autocomplete results are ignored.
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * MapView needs these lifecycle calls forwarded to manage its own rendering and resources.
     */
    override fun onResume() {
        super.onResume()
        findViewById<MapView>(R.id.mapView).onResume()
    }

    override fun onPause() {
        super.onPause()
        findViewById<MapView>(R.id.mapView).onPause()

    }

    override fun onDestroy() {
        super.onDestroy()
        findViewById<MapView>(R.id.mapView).onDestroy()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        findViewById<MapView>(R.id.mapView).onLowMemory()

    }

    override fun onStop() {
        super.onStop()
        // Leaving the screen in any way, whether by Back, Next or going to the background, saves a
        // confirmed point again, with the same Label check as the Next button.
        if (findViewById<TextView>(R.id.Label).text == "Here") {
            val location = mapOf("Latitude" to positionLat, "Longitude" to positionLon)
            ValralioConfiguration().userReference.child("UserLocation").setValue(location)

            userBatchKeys.clear()
            GeofireUpdateBatch.instance.updateBatch()
        }
    }

}
