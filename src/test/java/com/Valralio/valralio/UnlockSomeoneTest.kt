/*
 * Tests UnlockSomeone, the screen that turns a like into a match. The signed-in user has a
 * "Personally Liked" entry for each liker, and each liker's node holds a "User Likes" entry back.
 * The tests click Unlock or Remove, then read the database, the push sent and the next screen.
 * Unlocking goes ahead when the "Unlock" flag is true or subscription is set, and otherwise opens
 * Premium.
 */
package com.Valralio.valralio

import android.widget.Button
import android.widget.TextView
import com.Valralio.valralio.Activities.MessagesView
import com.Valralio.valralio.Activities.UnlockSomeone
import com.Valralio.valralio.Activities.subscription
import com.google.firebase.database.FirebaseDatabase.Companion.loadJson
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.time.LocalDate
import java.time.Period

@RunWith(RobolectricTestRunner::class)
class UnlockSomeoneTest {
    @Before fun setUp() {
        resetApp()
        // subscription is shared app state, so each test starts unsubscribed.
        subscription = false
    }

    private fun liker(me: String, id: String) = loadJson("users/$id",
        """{"User First Name":"Cat","DOB":"01/02/1990","Gender":"Woman","Token":"$id-token","UserLocation":{"Latitude":30.27,"Longitude":-97.74},"User Likes":{"$me":"$me"}}""")

    private fun unlock(u: UnlockSomeone) {
        u.findViewById<Button>(R.id.PurchaseUnlock).performClick()
        idle()
    }

    /** From the liked strip, the liker's details; with "Unlock" true, Unlock matches both ways, pushes, and MessagesView congratulates. */
    @Test fun unlockFromLikedStripMatchesAndPushes() = PushServer().use { server ->
        loadJson("Unlock", "true")
        val me = signIn("""{"User First Name":"Ann","Personally Liked":{"cat":"cat"}}""")
        liker(me, "cat")
        val messages = Robolectric.buildActivity(MessagesView::class.java).setup()
        idle()
        boundRow(messages.get().findViewById(R.id.PurchaseLikes), 0).performClick()
        val u = next(messages.get()) as UnlockSomeone
        // The expected age comes from the same 2 January 1990 birth date, so the text matches on
        // any day; the location field comes out empty.
        val age = Period.between(LocalDate.of(1990, 1, 2), LocalDate.now()).years
        assertEquals("🤎 Cat has liked you 🤎 \n✨ Gender: Woman ✨ \n🎂 Age: $age 🎂 \n📍 Location:  📍",
            u.findViewById<TextView>(R.id.PurchaseUserText).text.toString())
        unlock(u)
        assertTrue(u.isFinishing)
        val (id, entry) = (read("users/$me/Chat Rooms") as Map<*, *>).entries.single()
        // Timestamp is left out of the comparison; the single() above also checks that exactly one
        // chat room was made.
        assertEquals(mapOf("User1" to me, "User2" to "cat", "Valralio" to true), (read("Chat Room/$id") as Map<*, *>) - "Timestamp")
        assertEquals("cat", (entry as Map<*, *>)["Matched With"])
        assertEquals(me, read("users/cat/Chat Rooms/$id/Matched With"))
        assertEquals("cat", read("users/$me/Matches/cat"))
        assertEquals(me, read("users/cat/Matches/$me"))
        // A match removes the like on both sides.
        assertNull(read("users/$me/Personally Liked"))
        assertNull(read("users/cat/User Likes"))
        val (_, push) = server.next()!!
        assertEquals("cat-token", push.getString("to"))
        assertEquals("Ann thinks you're Valralio! \uD83D\uDE09 Say Hi!", push.getJSONObject("notification").getString("body"))
        // The snackbar is checked after MessagesView is paused and resumed.
        messages.pause().resume()
        idle()
        assertEquals("Match Made Congrats!", messages.get().findViewById<TextView>(com.google.android.material.R.id.snackbar_text).text.toString())
    }

    /** Locked and unsubscribed: Premium opens; subscribed: the match is made once; Remove drops the like. */
    @Test fun premiumWhenLockedSubscriptionUnlocksRemoveDropsLike() {
        val me = signIn("""{"User First Name":"Ann","Personally Liked":{"cat":"cat","dan":"dan"}}""")
        liker(me, "cat")
        liker(me, "dan")
        UnlockSomeone.unlockuser = "cat"
        val u = launch(UnlockSomeone::class.java)
        // Without the flag or a subscription, Unlock opens Premium and writes no chat room.
        unlock(u)
        assertEquals("Premium", nextName(u))
        assertNull(read("Chat Room"))
        subscription = true
        unlock(u)
        assertEquals("cat", read("users/$me/Matches/cat"))
        // A second unlock from a fresh screen for the same liker still leaves one chat room, so
        // the match is not made twice.
        unlock(launch(UnlockSomeone::class.java))
        assertEquals(1, (read("Chat Room") as Map<*, *>).size)
        UnlockSomeone.unlockuser = "dan"
        val d = launch(UnlockSomeone::class.java)
        // Remove finishes the screen, drops dan's like and makes no match.
        d.findViewById<Button>(R.id.RemoveUnlock).performClick()
        idle()
        assertTrue(d.isFinishing)
        assertNull(read("users/$me/Personally Liked/dan"))
        assertNull(read("users/$me/Matches/dan"))
    }

}
