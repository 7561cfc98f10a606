/*
 * Checks MatchMade for a match chosen through the static MatchProfileID. The congratulation and
 * button texts use the match's first name. The picture comes from the first photo slot present,
 * which here is "Second" because the match has no "First". The two buttons start MessagesView and
 * MatchingView.
 */
package com.Valralio.valralio

import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.Valralio.valralio.Activities.MatchMade
import com.google.firebase.database.FirebaseDatabase.Companion.loadJson
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MatchMadeTest {
    @Before fun setUp() = resetApp()

    /** Name and first existing photo slot of the match; Message opens MessagesView, Keep Liking MatchingView. */
    @Test fun showsMatchAndRoutes() {
        signIn("""{"User First Name":"Ann"}""")
        loadJson("users/bob", """{"User First Name":"Bob","Photos":{"Second":{"URL":"file:///bob2.png"},"Third":{"URL":"file:///bob3.png"}}}""")
        MatchMade.MatchProfileID = "bob"
        val m = launch(MatchMade::class.java)
        assertEquals("Congrats!\nYou Matched with Bob!", m.findViewById<TextView>(R.id.CongratsMessage).text.toString())
        assertEquals("Message Bob", m.findViewById<Button>(R.id.MessageMatch).text.toString())
        // Glide keeps its request in this view tag; its text names the URL being loaded, so a
        // match on bob2.png shows that "Second" was picked over "Third".
        val request = m.findViewById<ImageView>(R.id.MatchProfilePicture).getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag)
        assertTrue(request.toString(), request.toString().contains("bob2.png"))
        m.findViewById<Button>(R.id.MessageMatch).performClick()
        assertEquals("MessagesView", nextName(m))
        m.findViewById<Button>(R.id.KeepLiking).performClick()
        assertEquals("MatchingView", nextName(m))
    }
}
