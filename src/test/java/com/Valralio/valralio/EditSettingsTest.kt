/*
 * Tests the settings screen: what its rows show from the signed-in user's record, what the
 * switches and the feedback editor write, which screen or system intent each row starts and with
 * which static mode flags, and that the rows follow live changes only while the screen is open.
 * The shared user string seeds each test with an account, preferences, flags and a location; one
 * test swaps its Incognito value. Rows are reached by position through settingsRow. click idles
 * after each tap and returns the view's screen, so the next started activity can be read from it.
 */
package com.Valralio.valralio

import android.app.Activity
import android.content.Intent
import android.provider.Settings
import android.view.View
import android.widget.Switch
import android.widget.TextView
import com.Valralio.valralio.Activities.AboutMe
import com.Valralio.valralio.Activities.EditSettings
import com.Valralio.valralio.Activities.GeofireUpdateBatch
import com.Valralio.valralio.Activities.PledgeAgree
import com.Valralio.valralio.Activities.Premium
import com.Valralio.valralio.Activities.VerificationClass
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EditSettingsTest {
    /**
     * Incognito is stored as the strings True and False, and the switch writes back the same
     * strings.
     */
    private val user = """{"Number":"+15550001111","Email":"abe@mail.com","DOB":"01/02/1990","Gender":"Man","User Ethnicity":"Eritrean",
        "Gender Preference":"Women","User Preference Ethnicity":"Both","Active":"true","Incognito":"False",
        "UserLocation":{"Latitude":40.5,"Longitude":-73.25}}"""

    @Before
    fun setUp() = resetApp()

    @Test
    fun accountRowsShowAndChangeTheAccount() {
        val uid = signIn(user)
        // updateBatch gives the user a BatchID. It is read back here as the key of the location
        // entry that the Incognito switch removes and restores.
        GeofireUpdateBatch.instance.updateBatch(); idle()
        val batch = read("users/$uid/BatchID")
        val settings = launch(EditSettings::class.java)
        // Rows 5 and 6 show the stored number and email in their text views.
        assertEquals(listOf("+15550001111", "abe@mail.com"), listOf(5, 6).map { row(settings, it).findViewById<TextView>(R.id.text).text.toString() })

        val incognito = row(settings, 3).findViewById<Switch>(R.id.Switch)
        // Turning Incognito on writes True and removes the location entry. Turning it off writes
        // False and writes the entry's coordinates again.
        incognito.performClick(); idle()
        assertEquals("True", read("users/$uid/Incognito"))
        assertNull(read("location/$batch"))
        incognito.performClick(); idle()
        assertEquals("False", read("users/$uid/Incognito"))
        assertNotNull(read("location/$batch/l"))

        // Row 15 opens the feedback editor.
        val feedback = next(click(row(settings, 15)))
        feedback.findViewById<TextView>(R.id.Text).text = "Great app"
        click(feedback.findViewById(R.id.Update))
        // Feedback is stored under the user as a single entry with a generated key, so the test
        // takes the only value and checks its Message.
        assertEquals("Great app", ((read("Feedback/$uid") as Map<*, *>).values.single() as Map<*, *>)["Message"])

        // Row 18 signs out and starts the login screen with exactly the two task-clearing flags.
        click(row(settings, 18))
        val login = shadowOf(settings).nextStartedActivity
        assertEquals("LoginPage", login.component!!.shortClassName.substringAfterLast('.'))
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, login.flags)
        assertNull(FirebaseAuth.getInstance().currentUser)
    }

    @Test
    fun rowsOpenTheirScreensInTheirModes() {
        signIn(user)
        // Both statics start true so the test can see that row 8 resets loginPremium to false.
        Premium.loginPremium = true; VerificationClass.Next = true
        val settings = launch(EditSettings::class.java)
        // Row 1's switch opens the app's page in the system settings instead of changing a stored
        // value.
        click(row(settings, 1).findViewById(R.id.Switch))
        val system = shadowOf(settings).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS to "package:com.Valralio.valralio", system.action to system.dataString)
        click(row(settings, 6))
        assertEquals("AboutMe Email", "${nextName(settings)} ${AboutMe.Profile}")
        click(row(settings, 8))
        assertEquals("Premium false", "${nextName(settings)} ${Premium.loginPremium}")
        // Row 9 opens the pledge with its agree button hidden and PledgeAgree.Hidden false.
        click(row(settings, 9))
        assertEquals(View.GONE, next(settings).findViewById<View>(R.id.agree).visibility)
        assertFalse(PledgeAgree.Hidden)
        click(row(settings, 10))
        // Row 10 opens a screen with no Skip button.
        assertEquals(View.GONE, next(settings).findViewById<View>(R.id.SkipButton).visibility)
        // Rows 12 and 13 open the privacy and terms pages in a browser.
        for ((r, page) in mapOf(12 to "https://app.example/privacy/", 13 to "https://app.example/terms/")) {
            val browser = shadowOf(click(row(settings, r))).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW to page, browser.action to browser.dataString)
        }
        click(row(settings, 16))
        assertEquals("Help", nextName(settings))
        click(row(settings, 19))
        assertEquals("DeleteAccount", nextName(settings))
        // After all the header rows are clicked, no screen has been started.
        for (header in listOf(0, 2, 4, 7, 11, 14, 17)) click(row(settings, header))
        assertNull(nextName(settings))
    }

    @Test
    fun switchesStartFromTheStoredFlagsAndShortFeedbackIsNotSent() {
        // The replacement turns Incognito on and adds Email Subscription as a boolean false,
        // unlike Incognito's strings.
        val uid = signIn(user.replace("\"Incognito\":\"False\"", "\"Incognito\":\"True\",\"Email Subscription\":false"))
        val settings = launch(EditSettings::class.java)
        assertTrue(row(settings, 3).findViewById<Switch>(R.id.Switch).isChecked)
        // Row 6 opens AboutMe on the email, with the subscription switch off to match the stored
        // false.
        val email = next(click(row(settings, 6)))
        assertEquals("abe@mail.com", email.findViewById<TextView>(R.id.Text).text.toString())
        assertFalse(email.findViewById<Switch>(R.id.Switch).isChecked)
        assertEquals(false, read("users/$uid/Email Subscription"))
        // The switch writes a boolean true straight to the record.
        click(email.findViewById(R.id.Switch))
        assertEquals(true, read("users/$uid/Email Subscription"))

        // A one-character message is not sent, and the screen stays open.
        AboutMe.Profile = "Feedback"
        val feedback = launch(AboutMe::class.java)
        feedback.findViewById<TextView>(R.id.Text).text = "x"
        click(feedback.findViewById(R.id.Update))
        assertNull(read("Feedback/$uid"))
        assertFalse(feedback.isFinishing)
    }

    /** The rows follow the account while the screen is open and stop once it is closed. */
    @Test
    fun rowsFollowTheAccountUntilTheScreenCloses() {
        val uid = signIn(user)
        val controller = Robolectric.buildActivity(EditSettings::class.java).setup()
        idle()
        val number = row(controller.get(), 5).findViewById<TextView>(R.id.text)
        // The number changes in the database while the screen is open, and the row shows the new
        // value after idling.
        FirebaseDatabase.loadJson("users/$uid/Number", "\"+15550002222\"")
        idle()
        assertEquals("+15550002222", number.text.toString())
        // After destroy, a further change leaves the old text, so the row stops following the
        // record once the screen is gone.
        controller.pause().stop().destroy()
        FirebaseDatabase.loadJson("users/$uid/Number", "\"+15550003333\"")
        idle()
        assertEquals("+15550002222", number.text.toString())
    }

    /** Clicks [view] and returns the screen it is on. */
    private fun click(view: View): Activity {
        view.performClick(); idle()
        // The view's context is its activity, so this returns the screen that started the next
        // activity.
        return view.context as Activity
    }

    private fun row(screen: Activity, position: Int) = settingsRow(screen, position)
}
