/*
 * Tests the edit-profile list and the field editors it opens (AboutMe, FunPrompt, Habits,
 * Politics), checking which editor each row starts and what each editor writes to the signed-in
 * user's record. The editor's field comes from static fields such as AboutMe.Profile,
 * Habits.Profile and Politics.Profile, which a row sets before starting its screen or a test sets
 * before launching one directly. setUp clears the static inputs and flags so that one test's
 * choice does not carry into the next. The private helpers at the end chain click and type on an
 * Activity, and every click idles the main looper.
 */
package com.Valralio.valralio

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import android.widget.TextView
import com.Valralio.valralio.Activities.AboutMe
import com.Valralio.valralio.Activities.EditProfile
import com.Valralio.valralio.Activities.FunPrompt
import com.Valralio.valralio.Activities.Habits
import com.Valralio.valralio.Activities.Politics
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EditProfileTest {
    @Before
    fun setUp() {
        resetApp()
        // These are static and survive from one test to the next, so they are cleared here
        // alongside resetApp.
        Habits.Input = ""; Politics.Input = ""; FunPrompt.Clicked = false; AboutMe.Verified = false
    }

    @Test
    fun rowsEditTheirFields() {
        val uid = signIn("""{"User First Name":"Abe","Bio":"Old bio"}""")
        val edit = launch(EditProfile::class.java)
        // Row 3 is the Bio row, as the mapping in eachRowOpensTheScreenOfItsField confirms; next
        // returns the AboutMe screen it started.
        val about = next(row(edit, 3))
        assertEquals("Old bio", about.text(R.id.Text))
        about.type("Loves hiking").click(R.id.Update)
        assertEquals("Loves hiking", read("users/$uid/Bio"))

        // Row 5 starts FunPrompt. Its intent is built into a controller here rather than read with
        // next, so the test can later take the screen through pause, stop and restart.
        val prompt = Robolectric.buildActivity(FunPrompt::class.java, shadowOf(row(edit, 5)).nextStartedActivity).setup()
        // PromptFun opens the list of prompts; tapping row 4 of that list picks a prompt and
        // finishes the list screen.
        val selection = next(prompt.get().click(R.id.PromptFun))
        assertTrue(row(selection, 4).isFinishing)
        // The screen goes through stop and restart after the prompt is picked, and the answer
        // typed afterwards must still be saved with that prompt.
        prompt.pause().stop().restart().start().resume()
        prompt.get().type("I can juggle", R.id.TextFun).click(R.id.UpdateFun)
        // Prompt is stored as one node that holds both the prompt text and the answer.
        assertEquals(mapOf("Answer" to "I can juggle", "Prompt" to "What if I told you…"), read("users/$uid/Prompt"))
        // A later visit, left and resumed, keeps showing the saved prompt and answer.
        val again = Robolectric.buildActivity(FunPrompt::class.java).setup()
        idle()
        again.pause().stop().restart().start().resume()
        idle()
        assertEquals(listOf("What if I told you…", "I can juggle"), listOf(again.get().text(R.id.TitleFun), again.get().text(R.id.TextFun)))

        // Row 16 opens Politics; picking Moderate and turning the switch on saves the value and
        // writes ON under Politics Hidden.
        next(row(edit, 16)).click(R.id.Moderate).click(R.id.SwitchHabbits).click(R.id.Update)
        assertEquals(listOf("Moderate", "ON"), listOf(read("users/$uid/Politics"), read("users/$uid/Politics Hidden")))
        // Row 19 opens the Habits editor on Smoking.
        next(row(edit, 19)).click(R.id.No).click(R.id.Update)
        assertEquals("No", read("users/$uid/Smoking"))
        // Row 1 opens the picture screen instead of a field editor.
        assertEquals("PicturesSignup", nextName(row(edit, 1)))
    }

    @Test
    fun eachRowOpensTheScreenOfItsField() {
        signIn("{}")
        val edit = launch(EditProfile::class.java)
        // Each row maps to the field that AboutMe.Profile holds once the screen has started. The
        // expected string pairs the screen's name with that field, so a failure shows both.
        val about = mapOf(3 to "Bio", 4 to "Interests", 8 to "User First Name", 10 to "Work", 11 to "Job Title", 12 to "School", 14 to "Religion", 15 to "Hometown")
        for ((r, field) in about) assertEquals("AboutMe $field", "${nextName(row(edit, r))} ${AboutMe.Profile}")
        val habits = mapOf(6 to "Children", 7 to "Family", 13 to "Education", 18 to "Drinking", 19 to "Smoking", 20 to "Drugs")
        for ((r, field) in habits) assertEquals("Habits $field", "${nextName(row(edit, r))} ${Habits.Profile}")
        assertEquals("Politics Politics", "${nextName(row(edit, 16))} ${Politics.Profile}")
        // Header rows start nothing.
        for (header in listOf(0, 2, 9, 17)) assertNull(nextName(row(edit, header)))
    }

    @Test
    fun aboutMeChecksTheEmailAndKeepsTheFirstName() {
        val uid = signIn("""{"User First Name":"Abe","Work":"Bakery"}""")
        // An empty email is refused first, then a partial address is refused with a message naming
        // it, and nothing is stored until a complete address is typed.
        AboutMe.Profile = "Email"
        val email = launch(AboutMe::class.java).click(R.id.Update)
        assertTrue(shows(email, "Invalid email"))
        email.type("abe@mail").click(R.id.Update)
        assertTrue(shows(email, "abe@mail is an invalid email"))
        assertNull(read("users/$uid/Email"))
        email.type("abe@mail.com").click(R.id.Update)
        assertEquals("abe@mail.com", read("users/$uid/Email"))

        AboutMe.Profile = "User First Name"
        // Typing 20 characters leaves 15 in the field, so the first-name field caps its length at
        // 15.
        val name = launch(AboutMe::class.java).type("A".repeat(20))
        assertEquals(15, name.text(R.id.Text).length)
        // An empty name gets the message made of the empty text plus " is too short". The stored
        // name stays and the screen stays open.
        name.type("").click(R.id.Update)
        assertTrue(shows(name, " is too short"))
        assertEquals("Abe", read("users/$uid/User First Name"))
        assertFalse(name.isFinishing)
        // In the verification flow too, a refused name does not move on to Help.
        AboutMe.Verified = true
        val verifying = launch(AboutMe::class.java).type("").click(R.id.Update)
        assertTrue(shows(verifying, " is too short"))
        assertNull(nextName(verifying))
        // Unlike the first name, Work accepts an empty value and stores the empty string.
        AboutMe.Profile = "Work"
        launch(AboutMe::class.java).type("").click(R.id.Update)
        assertEquals("", read("users/$uid/Work"))
    }

    @Test
    fun funPromptLoadsTheSavedOneAndAShortAnswerClearsIt() {
        val uid = signIn("""{"Prompt":{"Prompt":"My simple pleasures…","Answer":"Tea"}}""")
        val prompt = launch(FunPrompt::class.java)
        // On launch the saved prompt fills the title, and the counter shows the value for the
        // saved answer.
        assertEquals(listOf("My simple pleasures…", "147"), listOf(prompt.text(R.id.TitleFun), prompt.text(R.id.TextCountFun)))
        // A one-character answer removes the whole Prompt node instead of saving it.
        prompt.type("x", R.id.TextFun).click(R.id.UpdateFun)
        assertNull(read("users/$uid/Prompt"))
        // With no saved prompt, the next visit hides the answer field.
        assertEquals(View.GONE, launch(FunPrompt::class.java).findViewById<View>(R.id.TextFun).visibility)
    }

    @Test
    fun habitsShowTheHiddenSwitchAndKeepTheValueWithoutAChoice() {
        val uid = signIn("""{"Children":"Have children","Children Hidden":"ON"}""")
        Habits.Profile = "Children"
        val habits = launch(Habits::class.java)
        // The switch starts on because Children Hidden is ON.
        assertTrue(habits.findViewById<Switch>(R.id.SwitchHabbits).isChecked)
        // With no answer chosen, Update keeps the stored Children value and writes only the
        // switch's new state.
        habits.click(R.id.SwitchHabbits).click(R.id.Update)
        assertEquals(listOf("Have children", "OFF"), listOf(read("users/$uid/Children"), read("users/$uid/Children Hidden")))
    }

    @Test
    fun habitsAnswerDoesNotCarryOverToTheNextHabit() {
        val uid = signIn("{}")
        Habits.Profile = "Drinking"
        // Smoking is saved with no choice made, so the No picked for Drinking must not be written
        // for it.
        launch(Habits::class.java).click(R.id.No).click(R.id.Update)
        Habits.Profile = "Smoking"
        launch(Habits::class.java).click(R.id.Update)
        assertEquals(listOf("No", null), listOf(read("users/$uid/Drinking"), read("users/$uid/Smoking")))
    }

    /** A hidden-line switch that is on stays on when its screen is recreated, as after a rotation. */
    @Test
    fun hiddenSwitchesStayOnWhenTheScreenIsRecreated() {
        signIn("""{"Politics Hidden":"ON","Drugs Hidden":"ON"}""")
        Politics.Profile = "Politics"
        Habits.Profile = "Drugs"
        // Builds and sets up the screen, lets its loads finish, then recreates it and idles again
        // before returning the new instance.
        fun <T : Activity> recreated(type: Class<T>): Activity {
            val controller = Robolectric.buildActivity(type).setup()
            idle()
            // recreate saves and restores the instance state, as a configuration change does.
            controller.recreate()
            idle()
            return controller.get()
        }
        for (screen in listOf(recreated(Politics::class.java), recreated(Habits::class.java)))
            assertTrue(screen.javaClass.simpleName, screen.findViewById<Switch>(R.id.SwitchHabbits).isChecked)
    }

    /**
     * apply returns the receiver, so clicks and types can be chained; the idle lets listeners and
     * writes finish before the next step.
     */
    private fun Activity.click(id: Int) = apply { findViewById<View>(id).performClick(); idle() }
    /**
     * Sets the text directly, without key events; R.id.Text is the field used unless another id is
     * given.
     */
    private fun Activity.type(s: String, id: Int = R.id.Text) = apply { findViewById<TextView>(id).text = s }
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun shows(screen: Activity, text: String): Boolean {
        // Searches the window's whole view tree depth-first and compares full text, so a message
        // shown anywhere under the decor view counts, not only in the layout's own views.
        fun find(v: View): Boolean = v is TextView && v.text.toString() == text || v is ViewGroup && (0 until v.childCount).any { find(v.getChildAt(it)) }
        return find(screen.window.decorView)
    }

    /**
     * Clicks the row at position and returns the same screen, so the activity it started can be
     * read from it with next or nextName.
     */
    private fun row(screen: Activity, position: Int) = screen.apply { settingsRow(this, position).performClick(); idle() }
}
