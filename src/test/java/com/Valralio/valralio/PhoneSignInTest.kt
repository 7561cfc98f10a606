/*
 * Walks through phone sign-in: LoginNumber with a country code picked in SelectCountry, then
 * EnterCode, and where a new or an active user lands. setUp sets the static LoginNumber.code to
 * "+1" and clears PledgeAgree.Email, so each test starts from the same values. Pressing Continue
 * starts nothing by itself; EnterCode opens only after the main looper is advanced 15 seconds, as
 * enterCode does. A refused number and a wrong code each add one entry under NumberSignUpErrors,
 * holding the number that was tried.
 */
package com.Valralio.valralio

import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.Valralio.valralio.Activities.EnterCode
import com.Valralio.valralio.Activities.LoginNumber
import com.Valralio.valralio.Activities.PledgeAgree
import com.Valralio.valralio.Activities.SelectCountry
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.PhoneAuthProvider
import com.google.firebase.database.FirebaseDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PhoneSignInTest {
    @Before fun setUp() {
        resetApp()
        LoginNumber.code = "+1"
        PledgeAgree.Email = false
    }

    private fun typeNumber(screen: LoginNumber, number: String) {
        screen.findViewById<EditText>(R.id.Enter_Number_Text).setText(number)
        screen.findViewById<Button>(R.id.Continue).performClick()
        idle()
    }

    /** LoginNumber with +1 and [number], until the auto-retrieval times out and EnterCode opens. */
    private fun enterCode(number: String): EnterCode {
        val screen = launch(LoginNumber::class.java)
        typeNumber(screen, number)
        // Advancing the clock 15 seconds lets automatic code retrieval time out, and EnterCode is
        // started at that point.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
        return next(screen) as EnterCode
    }

    private fun submit(screen: EnterCode, code: String): String? {
        screen.findViewById<EditText>(R.id.Enter_Code_Text).setText(code)
        screen.findViewById<Button>(R.id.Continue).performClick()
        idle()
        return nextName(screen)
    }

    @Test
    fun countryCodeNumberAndCodeSignInANewUser() {
        val login = Robolectric.buildActivity(LoginNumber::class.java).setup()
        idle()
        login.get().findViewById<Button>(R.id.Enter_Number_Code).performClick()
        val select = next(login.get()) as SelectCountry
        val list = select.findViewById<ListView>(R.id.Select_Country_List)
        assertEquals(245, list.adapter.count)
        // The row is found by its rendered "name, +code" text rather than by a fixed position in
        // the 245-entry list.
        val ethiopia = (0 until list.adapter.count).first {
            list.adapter.getView(it, null, list).findViewById<TextView>(R.id.Country_Name_Code).text == "Ethiopia, +251"
        }
        list.performItemClick(null, ethiopia, ethiopia.toLong())
        assertTrue(select.isFinishing)
        // After SelectCountry finishes, LoginNumber goes through restart and resume as it would on
        // return, and its button then shows +251.
        login.pause().stop().restart().start().resume()
        assertEquals("+251", login.get().findViewById<Button>(R.id.Enter_Number_Code).text.toString())

        typeNumber(login.get(), "911234567")
        assertNull(nextName(login.get()))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
        val code = next(login.get()) as EnterCode
        // The full number joins the chosen code and the typed digits: "+251" + "911234567".
        assertEquals("Enter the code sent to +251911234567", code.findViewById<TextView>(R.id.Enter_Code_Number).text.toString())
        assertEquals("PledgeAgree", submit(code, "123456"))
        // A new user who reaches PledgeAgree by phone has PledgeAgree.Email set to true.
        assertTrue(PledgeAgree.Email)
    }

    @Test
    fun shortOrRejectedNumbersAreRefusedAndLogged() {
        val screen = launch(LoginNumber::class.java)
        // Three digits are refused on the spot and nothing is logged; four digits get the
        // suspicious-activity warning, and the typed digits are logged without the country code.
        typeNumber(screen, "123")
        assertEquals("Number is too short", snackbar(screen))
        assertNull(read("NumberSignUpErrors"))

        typeNumber(screen, "1234")
        assertTrue(snackbar(screen)!!.startsWith("Detecting suspicious activity."))
        val error = (read("NumberSignUpErrors") as Map<*, *>).values.single() as Map<*, *>
        assertEquals("1234", error["Number"])
        assertNull(nextName(screen))
    }

    /** An instant verification whose sign-in fails (an expired credential) logs it and unlocks the screen for another try. */
    @Test
    fun aFailedInstantSignInUnlocksTheControls() {
        val screen = launch(LoginNumber::class.java)
        typeNumber(screen, "5551234567")
        // callbacks is a private field, so reflection fetches this screen's verification
        // callbacks, which lets the test report an instant verification directly.
        val callbacks = LoginNumber::class.java.getDeclaredField("callbacks").apply { isAccessible = true }.get(screen)
        (callbacks as PhoneAuthProvider.OnVerificationStateChangedCallbacks).onVerificationCompleted(PhoneAuthProvider.getCredential("expired", "123456"))
        idle()
        assertEquals(1, (read("NumberSignUpErrors") as Map<*, *>).size)
        // After the failure, all four controls can be clicked again for another try.
        for (id in listOf(R.id.Continue, R.id.Enter_Number_Code, R.id.Enter_Number_Text, R.id.Back_Button))
            assertTrue(screen.findViewById<View>(id).isClickable)
    }

    @Test
    fun codeSignsInActiveUserAndLogsWrongCodes() {
        val screen = enterCode("5551234567")
        // A five-digit code is refused and opens nothing, and the log entry holds the full number
        // "+1" + "5551234567".
        assertNull(submit(screen, "12345"))
        assertEquals("Invalid code. \nPlease try again.", snackbar(screen))
        val error = (read("NumberSignUpErrors") as Map<*, *>).values.single() as Map<*, *>
        assertEquals("+15551234567", error["Number"])

        assertEquals("PledgeAgree", submit(screen, "654321"))
        // Once the user's record has Active "true", the same code leads to MainActivity instead of
        // PledgeAgree.
        FirebaseDatabase.loadJson("users/${FirebaseAuth.getInstance().currentUser!!.uid}", """{"Active": "true"}""")
        assertEquals("MainActivity", submit(screen, "654321"))
    }
}
