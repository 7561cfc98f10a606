/*
 * Checks PreviewPersonalProfile: the header (name | age, place, verified icon), the photo pager
 * with its dots, and the list of lines built from stored fields and their Hidden flags. The screen
 * is reached from Settings for the signed-in user, or launched directly with
 * PreviewPersonalProfile.userID naming another profile. A Geocoder shadow returns a fixed place so
 * the location text is predictable.
 */
package com.Valralio.valralio

import android.location.Address
import android.location.Geocoder
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.Valralio.valralio.Activities.PreviewPersonalProfile
import com.Valralio.valralio.Activities.Settings
import com.google.firebase.database.FirebaseDatabase
import me.relex.circleindicator.CircleIndicator3
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.time.LocalDate
import java.time.Period
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class PreviewProfileTest {
    @Before fun setUp() = resetApp()

    /** The profile lines as the list shows them. */
    private fun lines(p: PreviewPersonalProfile): List<String> {
        // Creates and binds a fresh holder for every adapter position and reads its ProfileText.
        // The whole list is read without layout or scrolling, assuming every row uses view type 0.
        val rv = p.findViewById<RecyclerView>(R.id.ProfileRecyclerView)
        val a = rv.adapter!!
        return (0 until a.itemCount).map { i ->
            a.createViewHolder(rv, 0).also { a.bindViewHolder(it, i) }.itemView.findViewById<TextView>(R.id.ProfileText).text.toString()
        }
    }

    /**
     * The drawable resource the verification icon's background was created from.
     */
    private fun icon(p: PreviewPersonalProfile) = shadowOf(p.findViewById<ImageView>(R.id.VerificationIcon).background).createdFromResId

    /** The device's geocoder, placing every position in Austin, Texas. */
    @Implements(Geocoder::class)
    class AustinGeocoder {
        @Implementation
        fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> =
            listOf(Address(Locale.US).apply { locality = "Austin"; adminArea = "Texas" })
    }

    /** Settings' Preview shows name | age, place, verified icon, photos with dots and the lines in order. */
    @Config(shadows = [AustinGeocoder::class])
    @Test fun previewFromSettingsShowsProfile() {
        // Two photos, stored under Third and First. Children and Smoking have Hidden set to "ON",
        // so their lines should drop out. Family has no Hidden flag at all.
        val uid = signIn("""{"User First Name":"Ana","DOB":"11/25/1990","ProfileVerified":true,
            "UserLocation":{"Latitude":30.27,"Longitude":-97.74},
            "Photos":{"Third":{"URL":"file:///p/3.png"},"First":{"URL":"file:///p/1.png"}},
            "Bio":"Hi","Interests":"Chess","Prompt":{"Prompt":"Best day","Answer":"Sunday"},
            "Children":"None","Children Hidden":"ON","Family":"Big","Work":"Acme","Job Title":"Chef","School":"UT",
            "Education":"BA","Education Hidden":"OFF","Religion":"Zen","Hometown":"Waco",
            "Politics":"Moderate","Politics Hidden":"OFF","Drinking":"Socially","Drinking Hidden":"OFF",
            "Smoking":"No","Smoking Hidden":"ON","Drugs":"Never","Drugs Hidden":"OFF"}""")
        val s = launch(Settings::class.java)
        s.findViewById<ImageButton>(R.id.PreviewButton).performClick()
        val p = next(s) as PreviewPersonalProfile

        // Whole years from the birth date to today, so the expected text stays right as the date
        // moves.
        val age = Period.between(LocalDate.of(1990, 11, 25), LocalDate.now()).years
        assertEquals("Ana | $age", p.findViewById<TextView>(R.id.Name_Age).text.toString())
        assertEquals("Austin, Texas", p.findViewById<TextView>(R.id.LocationText).text.toString())
        assertEquals(R.drawable.verified, icon(p))
        // Two photos give two pages and two indicator dots.
        assertEquals(2, p.findViewById<ViewPager2>(R.id.ProfilePictures).adapter!!.itemCount)
        assertEquals(2, p.findViewById<CircleIndicator3>(R.id.FrontPageCircleIndicator).childCount)
        // Bio and Interests each follow a section header, and the prompt shows its question, then
        // its answer. The other values each carry an emoji in a fixed order, with Children and
        // Smoking left out as hidden.
        assertEquals(listOf("About Me 🤙", "Hi", "My Interests 😎", "Chess", "Best day 😆", "Sunday", "Big 👪",
            "Acme 💼", "Chef 💼", "UT 🏫", "BA 🎓", "Zen 🙏", "Waco 🏠", "Moderate 🗳", "Socially 🍷", "Never 🌿"), lines(p))
        // Opening the preview writes the missing Family Hidden flag as "OFF".
        assertEquals("OFF", read("users/$uid/Family Hidden"))
    }

    /** Another user's preview: a missing verified flag is stored on that profile as false, empty sections and an unanswered prompt are left out. */
    @Test fun missingFlagsAreWrittenOnTheProfileShown() {
        val me = signIn("{}")
        // Empty Bio and empty prompt answer, with Politics the only filled section.
        FirebaseDatabase.loadJson("users/other", """{"User First Name":"Bo","DOB":"1/2/2000",
            "UserLocation":{"Latitude":1,"Longitude":2},"Bio":"","Prompt":{"Prompt":"Best day","Answer":""},"Politics":"Left"}""")
        // Names the profile to show; it must be set before launch.
        PreviewPersonalProfile.userID = "other"
        val p = launch(PreviewPersonalProfile::class.java)
        assertEquals(R.drawable.notverified, icon(p))
        // The missing verified flag is written as false on the shown profile's node, not under the
        // viewer's own node.
        assertEquals(false, read("users/other/ProfileVerified"))
        assertNull(read("users/$me/other"))
        // The empty Bio and the unanswered prompt leave only the Politics line.
        assertEquals(listOf("Left 🗳"), lines(p))
        // Every one of the seven Hidden flags was missing and is now written as "OFF".
        assertEquals(listOf("OFF"), listOf("Children", "Family", "Education", "Politics", "Drinking", "Smoking", "Drugs")
            .map { read("users/other/$it Hidden") }.distinct())
        // With no Photos node the pager is empty.
        assertEquals(0, p.findViewById<ViewPager2>(R.id.ProfilePictures).adapter!!.itemCount)
    }

    /** A profile without a stored location is still drawn, with no location text. */
    @Test fun aProfileWithoutALocationIsStillDrawn() {
        signIn("{}")
        // No UserLocation is stored, yet the screen still renders, with empty location text.
        FirebaseDatabase.loadJson("users/other", """{"User First Name":"Bo","DOB":"1/2/2000","Bio":"Hi"}""")
        PreviewPersonalProfile.userID = "other"
        val p = launch(PreviewPersonalProfile::class.java)
        assertEquals("", p.findViewById<TextView>(R.id.LocationText).text.toString())
        assertEquals(listOf("About Me 🤙", "Hi"), lines(p))
    }
}
