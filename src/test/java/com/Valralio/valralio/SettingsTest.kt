/*
 * Tests the Settings screen: the welcome text and first stored photo, the screen each button
 * opens, the Back intent, and a reload of header and photo after a stop and restart. Photos are
 * checked through the Glide request tag on the ImageButton rather than a loaded bitmap.
 */
package com.Valralio.valralio

import android.content.Intent
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import com.Valralio.valralio.Activities.PreviewPersonalProfile
import com.Valralio.valralio.Activities.Settings
import com.google.firebase.database.FirebaseDatabase
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @Before fun setUp() = resetApp()

    /**
     * String form of the Glide request tag on the view, which contains "[model=<url>,". Null when
     * Glide never targeted the view.
     */
    private fun glideModel(b: ImageButton) = b.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag)?.toString()

    /** Welcome name, the first stored photo, each button's screen, Back to MatchingView. */
    @Test fun settingsShowsUserAndOpensEachScreen() {
        // Fourth comes first in the JSON, yet the Second photo is expected on the button.
        val uid = signIn("""{"User First Name":"Ana","Photos":{"Fourth":{"URL":"file:///p/4.png"},"Second":{"URL":"file:///p/2.png"}}}""")
        val s = launch(Settings::class.java)
        assertEquals("Welcome Ana 🌻", s.findViewById<TextView>(R.id.UserName).text.toString())
        assertTrue(glideModel(s.findViewById(R.id.FirstPhoto))!!.contains("[model=file:///p/2.png,"))

        // Cleared so the check after the loop shows Preview sets it to the signed-in uid.
        PreviewPersonalProfile.userID = ""
        mapOf(R.id.FirstPhoto to "PicturesSignup", R.id.EditButton to "EditProfile", R.id.SettingButton to "EditSettings",
            R.id.PreferencesButton to "EditPreferences", R.id.PreviewButton to "PreviewPersonalProfile",
            R.id.RewardsMediaButton to "RewardsMedia", R.id.PremiumButton to "Premium").forEach { (id, screen) ->
            s.findViewById<android.view.View>(id).performClick()
            // nextName gives the short name of the activity the click started.
            assertEquals(screen, nextName(s))
        }
        assertEquals(uid, PreviewPersonalProfile.userID)

        s.findViewById<Button>(R.id.BackToMain).performClick()
        val back = shadowOf(s).nextStartedActivity
        assertEquals("MatchingView", back.component!!.shortClassName.substringAfterLast('.'))
        // Only CLEAR_TASK is required; other flags may also be set.
        assertTrue(back.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
    }

    /** Without photos the camera picture shows; coming back from an edit screen reloads the header and photo. */
    @Test fun cameraWithoutPhotosAndReloadOnReturn() {
        val uid = signIn("""{"User First Name":"Ana"}""")
        // Built through a controller so the lifecycle can be driven by hand later.
        val c = Robolectric.buildActivity(Settings::class.java).setup(); idle()
        val photo = c.get().findViewById<ImageButton>(R.id.FirstPhoto)
        // With no photos the button shows the camera drawable and Glide is never called.
        assertEquals(R.drawable.camera, shadowOf(photo.drawable).createdFromResId)
        assertNull(glideModel(photo))

        // Replaces the user node, so only a reload on return can show Bea and the new photo.
        FirebaseDatabase.loadJson("users/$uid", """{"User First Name":"Bea","Photos":{"First":{"URL":"file:///p/1.png"}}}""")
        c.pause().stop().restart().start().resume(); idle()
        assertEquals("Welcome Bea 🌻", c.get().findViewById<TextView>(R.id.UserName).text.toString())
        assertTrue(glideModel(photo)!!.contains("[model=file:///p/1.png,"))
    }
}
