/*
 * Drives AboutMeInterests under Robolectric against the database seeded by the helpers. One path
 * reaches the screen from MainActivity with prefilled answers, and the other opens it directly.
 * Both check Next's refusals and what is saved; the direct path also checks the 150-character cap.
 */
package com.Valralio.valralio

import android.app.Activity
import android.content.Intent
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.Valralio.valralio.Activities.AboutMeInterests
import com.Valralio.valralio.Activities.Help
import com.Valralio.valralio.Activities.MainActivity
import com.google.firebase.database.FirebaseDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** AboutMeInterests, bio and interests both required, saved, then Help. */
@RunWith(RobolectricTestRunner::class)
class AboutMeInterestsTest {
    /**
     * Each test starts from a reset app and database.
     */
    @Before
    fun setUp() = resetApp()

    /**
     * Null when the view is absent, so a missing snackbar shows up as a null text.
     */
    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id)?.text?.toString()

    @Test
    fun prefilledFieldsCompletedSavedThenHelpAsNewTask() {
        // A whitespace-only Interests counts as missing: the start routes here and Next refuses it.
        val uid = signIn("""{"Active": "true", "Incognito": "False", "VerifyImage": "v.jpg", "BatchID": "b1",
            "Bio": "Hiker", "Interests": "   "}""")
        // Gives the start-up a location entry under the user's BatchID.
        FirebaseDatabase.loadJson("location/b1", """{"g": "s00", "l": [1.5, 2.5]}""")
        // MainActivity routes here on its own, and the screen opens with the stored Bio and
        // Interests filled in.
        val about = next(launch(MainActivity::class.java)) as AboutMeInterests
        assertEquals("Hiker", text(about, R.id.AboutMeText))
        assertEquals("   ", text(about, R.id.InterestsText))

        about.findViewById<Button>(R.id.Next).performClick()
        idle()
        assertEquals("Please fill my interests. Talk about your interests :)", text(about, com.google.android.material.R.id.snackbar_text))
        // A refused Next starts no activity.
        assertNull(nextName(about))

        about.findViewById<EditText>(R.id.InterestsText).setText("Chess")
        about.findViewById<Button>(R.id.Next).performClick()
        idle()
        // Only Bio and Interests are compared, since the user's node also holds the other seeded
        // fields.
        assertEquals(mapOf("Bio" to "Hiker", "Interests" to "Chess"), (read("users/$uid") as Map<*, *>).filterKeys { it == "Bio" || it == "Interests" })
        val help = shadowOf(about).nextStartedActivity
        assertEquals(Help::class.java.name, help.component!!.className)
        // Help starts as a new task that clears this one.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK, help.flags)
    }

    @Test
    fun emptyBioIsRefusedAndTextsAreCappedAt150() {
        val uid = signIn("""{"Active": "true"}""")
        val about = launch(AboutMeInterests::class.java)
        about.findViewById<EditText>(R.id.InterestsText).setText("Chess")
        about.findViewById<Button>(R.id.Next).performClick()
        idle()
        assertEquals("Please fill about me. Talk about yourself :)", text(about, com.google.android.material.R.id.snackbar_text))
        // The refusal writes nothing, not even the filled Interests.
        assertNull(read("users/$uid/Interests"))
        assertNull(nextName(about))

        about.findViewById<EditText>(R.id.AboutMeText).setText("x".repeat(200))
        // 200 characters are cut to 150, leaving 0 for the bio counter; "Chess" has 5, so the
        // interests counter shows 145.
        assertEquals(150, about.findViewById<EditText>(R.id.AboutMeText).length())
        assertEquals("0", text(about, R.id.AboutMeTextCount))
        assertEquals("145", text(about, R.id.MyInterestsTextCount))
    }
}
