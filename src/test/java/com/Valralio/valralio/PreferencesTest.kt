/*
 * Drives the preference-editing screens under Robolectric against a database seeded through signIn
 * and loadJson, then reads back what each screen wrote. The first test opens EditPreferences rows
 * one by one and checks the stored age range, gender and ethnicity preferences, the rebuilt
 * BatchID and the moved location entry. The second covers the distance cap and Update pressed with
 * no choice made.
 */
package com.Valralio.valralio

import android.app.Activity
import android.view.View
import android.widget.TextView
import com.Valralio.valralio.Activities.EditPreferences
import com.Valralio.valralio.Activities.LocationActivity
import com.Valralio.valralio.Activities.UpdatePreferenceAgeDistance
import com.Valralio.valralio.Activities.UpdatePreferenceEthnicity
import com.Valralio.valralio.Activities.UpdatePreferenceGender
import com.Valralio.valralio.Activities.userBatchKeys
import com.crystal.crystalrangeseekbar.widgets.CrystalRangeSeekbar
import com.google.firebase.database.FirebaseDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PreferencesTest {
    /**
     * Seeded profile whose Age keys, including "Minumum", are the ones the screens read and write.
     * BatchID "old" matches the location entry the first test loads.
     */
    private val user = """{"DOB":"01/02/1990","Gender":"Man","User Ethnicity":"Eritrean","Gender Preference":"Women",
        "User Preference Ethnicity":"Both","Active":"true","Incognito":"False","UserLocation":{"Latitude":40.5,"Longitude":-73.25},
        "Age":{"Minumum":25,"Maximum":40},"Distance":50,"BatchID":"old"}"""

    @Before
    fun setUp() {
        resetApp()
        // These statics live for the whole test process, so they are given a known start. The
        // empty Inputs mean no choice was made, and the second test relies on that when it presses
        // Update.
        UpdatePreferenceGender.Input = ""; UpdatePreferenceEthnicity.Input = ""; LocationActivity.nextVisibility = true
    }

    @Test
    fun preferencesAreSavedAndTheGeoFireEntryRewritten() {
        val uid = signIn(user)
        // Location entry keyed by the old BatchID, so the test can see it removed once the age
        // range changes.
        FirebaseDatabase.loadJson("location/old", """{"g":"dr5r","l":[40.0,-73.0]}""")
        val preferences = launch(EditPreferences::class.java)
        // Row 1 opens the age/distance screen, whose labels start from the seeded 25, 40 and 50.
        val ages = next(row(preferences, 1))
        assertEquals(listOf("25", "40", "50 mi"), listOf(R.id.minage, R.id.maxage, R.id.distance).map { ages.findViewById<TextView>(it).text.toString() })
        ages.findViewById<CrystalRangeSeekbar>(R.id.AgeRangeBar).setMinStartValue(30f).setMaxStartValue(45f).apply()
        ages.click(R.id.Continue)
        // Numbers come back from the database as Long, hence 30L and 50L. Distance stays 50
        // because only the age bar moved.
        assertEquals(listOf(mapOf("Minumum" to 30L, "Maximum" to 45L), 50L), listOf(read("users/$uid/Age"), read("users/$uid/Distance")))
        // The entry under the old BatchID is gone, and one with coordinates now sits under the new
        // BatchID.
        assertNull(read("location/old"))
        assertNotNull(read("location/${read("users/$uid/BatchID")}/l"))

        // Row 3 is the gender preference and row 2 the ethnicity preference.
        next(row(preferences, 3)).click(R.id.NonBinaryButton).click(R.id.Update)
        next(row(preferences, 2)).click(R.id.EthiopianDecentButton).click(R.id.Update)
        assertEquals(listOf("Non-Binary", "Ethiopian"), listOf(read("users/$uid/Gender Preference"), read("users/$uid/User Preference Ethnicity")))
        // Only the suffix is checked: preferred ethnicity, preferred gender, own ethnicity and own
        // gender, joined by asterisks.
        assertTrue(read("users/$uid/BatchID").toString().endsWith("*Ethiopian*Non-Binary*Eritrean*Man"))
        assertEquals(View.GONE, next(row(preferences, 5)).findViewById<View>(R.id.Next).visibility)
    }

    @Test
    fun aDistanceOver1000IsResetAndUpdateWithoutAChoiceWritesNothing() {
        // A stored distance of 5000 is above the cap of 1000 that the screen applies when it
        // opens.
        val uid = signIn(user.replace("\"Distance\":50", "\"Distance\":5000"))
        // A leftover key shows that applying the cap also empties the shared userBatchKeys list.
        userBatchKeys.add("someone")
        assertEquals("1000 mi", launch(UpdatePreferenceAgeDistance::class.java).findViewById<TextView>(R.id.distance).text.toString())
        assertEquals(1000L, read("users/$uid/Distance"))
        assertTrue(userBatchKeys.isEmpty())
        assertNotNull(read("location/${read("users/$uid/BatchID")}/l"))
        // With both Inputs empty, Update leaves the seeded "Women" and "Both" untouched.
        launch(UpdatePreferenceGender::class.java).click(R.id.Update)
        launch(UpdatePreferenceEthnicity::class.java).click(R.id.Update)
        assertEquals(listOf("Women", "Both"), listOf(read("users/$uid/Gender Preference"), read("users/$uid/User Preference Ethnicity")))
    }

    /**
     * Runs idle() after the click so its effects are in place before the caller checks them.
     * Returns the activity so calls can be chained.
     */
    private fun Activity.click(id: Int) = apply { findViewById<View>(id).performClick(); idle() }

    /**
     * Taps the row at position through settingsRow and returns the same screen, so next() can take
     * the activity it started.
     */
    private fun row(screen: Activity, position: Int) = screen.apply { settingsRow(this, position).performClick(); idle() }
}
