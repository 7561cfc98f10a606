/*
 * Walks the sign-up chain from PledgeAgree through email, name, own gender, own ethnicity,
 * preferred gender, preferred ethnicity and DOB to PicturesSignup, then checks the user node built
 * along the way. It also covers refused email and name input and the path for a user under 18.
 * Each helper acts on a control, calls idle(), and takes the activity started next.
 */
package com.Valralio.valralio

import android.app.Activity
import android.content.DialogInterface
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.Valralio.valralio.Activities.DOB
import com.Valralio.valralio.Activities.Email
import com.Valralio.valralio.Activities.Name
import com.Valralio.valralio.Activities.PledgeAgree
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class SignUpTest {
    private lateinit var uid: String

    @Before fun setUp() {
        resetApp()
        // Signed in before every test, so each step writes under users/uid.
        uid = signIn()
        // With Email true the chain includes the email step; with Email false agree goes straight
        // to Name.
        PledgeAgree.Email = true
        PledgeAgree.Hidden = false
    }

    private fun click(activity: Activity, id: Int): Activity {
        activity.findViewById<Button>(id).performClick()
        idle()
        return next(activity)
    }

    private fun type(activity: Activity, field: Int, text: String): Activity? {
        activity.findViewById<EditText>(field).setText(text)
        activity.findViewById<Button>(R.id.Continue).performClick()
        idle()
        // Returns null when Continue started nothing, which is how refusals are detected. peek
        // leaves the record in place for next().
        return shadowOf(activity).peekNextStartedActivity()?.let { next(activity) }
    }

    private fun pick(activity: Activity, spinner: Int, position: Int) {
        // idle() lets the selection listener run, so for example the day list is rebuilt after a
        // month change.
        activity.findViewById<Spinner>(spinner).setSelection(position)
        idle()
    }

    /** Picks 1 January of the year [age] years back on DOB, confirms it, waits out its one-second timer. */
    private fun confirmBirthday(dob: Activity, age: Int): String {
        pick(dob, R.id.monthID, 0)
        pick(dob, R.id.dayID, 0)
        pick(dob, R.id.yearID, age)
        dob.findViewById<Button>(R.id.Continue).performClick()
        idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Year position age yields the current year minus age; for example, 30 gives January 1 of
        // the year thirty back.
        assertEquals("January 1 ${Calendar.getInstance()[Calendar.YEAR] - age}", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Polls up to 50 times at 100 ms apart, about five seconds, for the screen started after
        // the confirm timer. Returns "nothing" if none appears.
        repeat(50) { nextName(dob)?.let { return it }; Thread.sleep(100); idle() }
        return "nothing"
    }

    @Test
    fun signUpStepsWriteTheProfile() {
        var screen: Activity = launch(PledgeAgree::class.java)
        screen = click(screen, R.id.agree)
        screen = type(screen, R.id.Enter_Email_Text, "ann@example.com")!!
        screen = type(screen, R.id.Name_Input, "Ann")!!
        screen = click(screen, R.id.GenderWomenButton)
        screen = click(screen, R.id.EritreanDecentButton)
        screen = click(screen, R.id.GenderManButton)
        screen = click(screen, R.id.BothDecentButton)
        assertEquals("DOB", screen.javaClass.simpleName)
        assertEquals("PicturesSignup", confirmBirthday(screen, 30))
        val user = read("users/$uid") as Map<*, *>
        // A 30-year-old gets a default range of age minus 4 to age plus 4, that is 26 to 34.
        assertEquals(mapOf("Minumum" to 26L, "Maximum" to 34L), user["Age"])
        assertEquals("1/1/${Calendar.getInstance()[Calendar.YEAR] - 30}", user["DOB"])
        assertEquals(listOf("ann@example.com", "Ann", "Women", "Eritrean", "Man", "Both", "true", uid),
            listOf("Email", "User First Name", "Gender", "User Ethnicity", "Gender Preference", "User Preference Ethnicity", "Active", "UserID").map { user[it] })
    }

    @Test
    fun emailAndNameStepsRefuseBadInput() {
        val email = launch(Email::class.java)
        assertNull(type(email, R.id.Enter_Email_Text, ""))
        // An empty email gets a plain message, while a malformed one is quoted in its own message.
        assertEquals("Invalid email", snackbar(email))
        assertNull(type(email, R.id.Enter_Email_Text, "ann@"))
        assertEquals("ann@ is an invalid email", snackbar(email))
        // A one-letter name is refused.
        assertNull(type(launch(Name::class.java), R.id.Name_Input, "A"))

        PledgeAgree.Email = false
        assertEquals("Name", click(launch(PledgeAgree::class.java), R.id.agree).javaClass.simpleName)
    }

    @Test
    fun underEighteenIsStoredInactiveAndBanned() {
        val dob = launch(DOB::class.java)
        pick(dob, R.id.monthID, 1)
        // February lists 28 days and April 30.
        assertEquals(28, dob.findViewById<Spinner>(R.id.dayID).adapter.count)
        pick(dob, R.id.monthID, 3)
        assertEquals(30, dob.findViewById<Spinner>(R.id.dayID).adapter.count)
        assertEquals("Banned", confirmBirthday(dob, 17))
        assertEquals("false", read("users/$uid/Active"))
        // For age 17 the range would be 13 to 21; the lower bound is raised to 18.
        assertEquals(mapOf("Minumum" to 18L, "Maximum" to 21L), read("users/$uid/Age"))
    }
}
