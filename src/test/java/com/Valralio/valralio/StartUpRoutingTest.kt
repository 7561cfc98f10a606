/*
 * Checks which screen MainActivity opens at start-up. route() launches MainActivity, launches
 * whatever it started, and returns that activity's simple class name. Each test first sets flags,
 * sign-in and database nodes. The update flag outranks maintenance, both flags act with nobody
 * signed in, and a failed read leads to CheckConnection.
 */
package com.Valralio.valralio

import com.Valralio.valralio.Activities.MainActivity
import com.google.firebase.database.FirebaseDatabase
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartUpRoutingTest {
    /**
     * A user node with every field the routing looks at: Active, Incognito, a verification image,
     * a batch id, a bio and interests.
     */
    private val complete = """{"Active": "true", "Incognito": "False", "VerifyImage": {"URL": "u"}, "BatchID": "b1",
        "Bio": "Hi", "Interests": "Chess"}"""

    @Before
    fun setUp() = resetApp()

    private fun route(): String = next(launch(MainActivity::class.java)).javaClass.simpleName

    @Test
    fun seedWithNobodySignedInOpensLoginPage() {
        assertEquals("LoginPage", route())
    }

    @Test
    fun serverFlagsComeBeforeTheUser() {
        FirebaseDatabase.loadJson("Maintenance Android", "true")
        assertEquals("Maintenance", route())
        // With maintenance still set, the update flag decides.
        FirebaseDatabase.loadJson("Updates/Update Version Android 28", "true")
        assertEquals("Update", route())
    }

    @Test
    fun aFailedReadOpensCheckConnection() {
        val uid = signIn(complete)
        FirebaseDatabase.failReads("location/b1")
        assertEquals("CheckConnection", route())
        FirebaseDatabase.failReads("users/$uid")
        assertEquals("CheckConnection", route())
        FirebaseDatabase.failReads("Maintenance Android")
        assertEquals("CheckConnection", route())
    }

    @Test
    fun signedInUserIsRoutedByTheirNode() {
        signIn("""{"Incognito": "False"}""")
        assertEquals("LoginPage", route())
        signIn("""{"Active": "false", "Incognito": "False"}""")
        assertEquals("Banned", route())
        signIn("""{"Active": "true", "Incognito": "False"}""")
        assertEquals("VerificationClass", route())
        signIn(complete)
        assertEquals("LocationActivity", route())
        // Incognito "True" skips the location check, so the same complete user now reaches
        // MatchingView.
        FirebaseDatabase.loadJson("users/${signIn()}/Incognito", "\"True\"")
        assertEquals("MatchingView", route())
    }

    @Test
    fun locationEntryThenBioAndInterestsDecide() {
        val uid = signIn(complete)
        // With the batch's location entry present, the complete user reaches MatchingView; an
        // empty Bio then sends them to AboutMeInterests.
        FirebaseDatabase.loadJson("location/b1", """{"g": "9q8yy", "l": [37.7, -122.4]}""")
        assertEquals("MatchingView", route())
        FirebaseDatabase.loadJson("users/$uid/Bio", "\"\"")
        assertEquals("AboutMeInterests", route())
    }
}
