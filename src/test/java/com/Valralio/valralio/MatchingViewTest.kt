/*
 * Drives MatchingView against seeded profiles: which candidates are offered and in what order,
 * what Like, Pass and Report write on both users' records, the empty state, and the in-house ad.
 * setUp turns off the help overlay, the ads and the subscription, and it empties userBatchKeys,
 * the shared list the screen fills with candidate IDs, so no queue carries over from an earlier
 * test. seed signs in four candidates, each adding itself to the location index through
 * GeofireUpdateBatch, and then signs in the user last, so the screen opens for "me". Counters such
 * as Profiles Left are read only after idle, once the queued writes have landed.
 */
package com.Valralio.valralio

import android.view.View
import android.widget.TextView
import androidx.appcompat.view.menu.MenuItemImpl
import com.Valralio.valralio.Activities.GeofireUpdateBatch
import com.Valralio.valralio.Activities.MatchingView
import com.Valralio.valralio.Activities.subscription
import com.Valralio.valralio.Activities.subscriptionCheck
import com.Valralio.valralio.Activities.userBatchKeys
import com.google.firebase.database.FirebaseDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.LocalDate
import java.time.Period

@RunWith(RobolectricTestRunner::class)
class MatchingViewTest {
    /**
     * fit and liked hold candidate IDs that the assertions compare against, and me is the user's
     * own ID; seed sets all three, and emptyStateOpensEditPreferences does not use them.
     */
    private lateinit var fit: String
    private lateinit var liked: String
    private lateinit var me: String

    @Before
    fun setUp() {
        resetApp()
        MatchingView.setHelp(false)
        MatchingView.showAdBool = false
        MatchingView.adMobs = false
        userBatchKeys.clear()
        subscription = false
        subscriptionCheck = "Free"
    }

    /** A profile as DOB.kt and LocationActivity write it; [extra] adds fields (JSON members). */
    private fun profile(name: String, gender: String, seeks: String, ethnicity: String, seeksEthnicity: String, extra: String = "") = """{
        "User First Name": "$name", "Gender": "$gender", "Gender Preference": "$seeks",
        "User Ethnicity": "$ethnicity", "User Preference Ethnicity": "$seeksEthnicity", "DOB": "3/7/1995",
        "Incognito": "False", "Active": "true", "Distance": 10, "Reports": 1, "Profiles Left": 10,
        "Purchased Profiles Left": 0, "Age": {"Minumum": 18, "Maximum": 40},
        "UserLocation": {"Latitude": 9.0301, "Longitude": 38.7402} $extra}"""

    /** A candidate signed in, its "location" entry written by the app's own GeofireUpdateBatch. */
    private fun candidate(name: String, gender: String = "Women", seeks: String = "Man"): String {
        // Every candidate is an Ethiopian seeking Eritreans, with the shared date of birth and
        // location from profile, so only gender, passes and likes separate them.
        val uid = signIn(profile(name, gender, seeks, "Ethiopian", "Eritrean"), name)
        // The app's own batch update runs after each sign-in so that the candidate who just signed
        // in gets its "location" entry; idle lets that write finish before the next sign-in.
        GeofireUpdateBatch.instance.updateBatch()
        idle()
        return uid
    }

    /**
     * The user (an Eritrean man seeking women of any ethnicity) and, at the same spot, four Ethiopians seeking
     * Eritreans: a woman who fits, a man seeking women, a woman the user passed, a woman who liked the user.
     */
    private fun seed() {
        // Fit matches the user's wish for women; Wrong is a man, so the user's gender preference
        // drops him; Passed is listed in the user's User Passes and Liked in Personally Liked.
        fit = candidate("Fit")
        candidate("Wrong", "Man", "Women")
        val passed = candidate("Passed")
        liked = candidate("Liked")
        me = signIn(profile("Me", "Man", "Women", "Eritrean", "Both",
            """, "User Passes": {"$passed": "$passed"}, "Personally Liked": {"$liked": "$liked"}"""), "me")
    }

    /**
     * Only VISIBLE counts as shown; INVISIBLE and GONE both read as hidden.
     */
    private fun shown(view: MatchingView, id: Int) = view.findViewById<View>(id).visibility == View.VISIBLE

    private fun name(view: MatchingView) = view.findViewById<TextView>(R.id.Name_Age).text.toString()

    /** Everyone here was born 3/7/1995. */
    private val age = Period.between(LocalDate.of(1995, 3, 7), LocalDate.now()).years

    @Test
    fun offersFittingLikedFirstThenLikeMatchesAndLikes() {
        seed()
        var view = launch(MatchingView::class.java)
        // Two of the four candidates remain, and liked comes before fit even though fit signed in
        // first.
        assertEquals(listOf(liked, fit), userBatchKeys)
        assertEquals("Liked | $age", name(view))

        // Like on someone who liked the user: the match, its chat room, and MatchMade.
        view.findViewById<View>(R.id.LikeButton).performClick()
        idle()
        assertEquals("MatchMade", nextName(view))
        // The room key is generated, so it is taken as the single key under the user's Chat Rooms
        // instead of being known in advance.
        val room = (read("users/$me/Chat Rooms") as Map<*, *>).keys.single()
        // Timestamp is removed before comparing because its value depends on when the write ran.
        assertEquals(mapOf("Matched With" to liked, "Chat Room ID" to room), (read("users/$me/Chat Rooms/$room") as Map<*, *>) - "Timestamp")
        assertEquals(me, read("users/$liked/Chat Rooms/$room/Matched With"))
        assertEquals(listOf(me, liked), listOf(read("Chat Room/$room/User1"), read("Chat Room/$room/User2")))
        assertEquals(liked, read("users/$me/Matches/$liked"))
        assertEquals(me, read("users/$liked/Matches/$me"))
        // Profiles Left starts at 10 in profile; this Like takes it to 9, and the next one takes
        // it to 8.
        assertEquals(9L, read("users/$me/Profiles Left"))

        // Back on the screen the fitting one is next; Like writes both sides and moves on.
        view = launch(MatchingView::class.java)
        assertEquals("Fit | $age", name(view))
        view.findViewById<View>(R.id.LikeButton).performClick()
        idle()
        assertEquals(fit, read("users/$me/User Likes/$fit"))
        assertEquals(me, read("users/$fit/Personally Liked/$me"))
        assertEquals(8L, read("users/$me/Profiles Left"))
        // Both offered candidates are used up, so the queue is empty and the seen-everyone message
        // shows.
        assertTrue(userBatchKeys.isEmpty())
        assertTrue(shown(view, R.id.SeenEveryoneMessageText))
    }

    @Test
    fun aRenewedTokenOfTheMatchMakesNoSecondMatch() {
        seed()
        launch(MatchingView::class.java).findViewById<View>(R.id.LikeButton).performClick()
        idle()
        assertEquals("Fit | $age", name(launch(MatchingView::class.java)))
        // A new Token written on the matched user after the match must not repeat the match: there
        // is still one Chat Room and one Matches entry.
        FirebaseDatabase.loadJson("users/$liked/Token", "\"renewed\"")
        idle()
        assertEquals(1, (read("Chat Room") as Map<*, *>).size)
        assertEquals(setOf(liked), (read("users/$me/Matches") as Map<*, *>).keys)
    }

    @Test
    fun passWritesUserPassesAndNoProfilesLeftOpensPremium() {
        seed()
        val view = launch(MatchingView::class.java)
        view.findViewById<View>(R.id.PassButton).performClick()
        idle()
        // Pass records the candidate under User Passes, keyed and valued by its ID, and costs one
        // profile just as Like does, from 10 to 9; Fit is shown next.
        assertEquals(liked, read("users/$me/User Passes/$liked"))
        assertEquals(9L, read("users/$me/Profiles Left"))
        assertEquals("Fit | $age", name(view))
        view.findViewById<View>(R.id.Close).performClick()
        idle()

        // Nothing left to spend: Like and Pass open Premium and write nothing.
        FirebaseDatabase.loadJson("users/$me/Profiles Left", "0")
        view.findViewById<View>(R.id.LikeButton).performClick()
        idle()
        assertEquals("Premium", nextName(view))
        view.findViewById<View>(R.id.PassButton).performClick()
        idle()
        assertEquals("Premium", nextName(view))
        assertEquals(null, read("users/$me/User Likes"))
        assertEquals(null, read("users/$me/User Passes/$fit"))
    }

    @Test
    fun emptyStateOpensEditPreferences() {
        // No candidate is signed in and the user's UserLocation is set to null, so the screen
        // opens on its empty state with Like hidden.
        FirebaseDatabase.loadJson("users/${signIn(profile("Me", "Man", "Women", "Eritrean", "Both"), "me")}/UserLocation", "null")
        val view = launch(MatchingView::class.java)
        assertTrue(shown(view, R.id.SeenEveryoneMessageText))
        assertFalse(shown(view, R.id.LikeButton))
        view.findViewById<View>(R.id.ExpandPreferenceButton).performClick()
        assertEquals("EditPreferences", nextName(view))
    }

    @Test
    fun reportWritesReportedAndBlocksBothWays() {
        seed()
        val view = launch(MatchingView::class.java)
        view.findViewById<View>(R.id.ReportButton).performClick()
        idle()
        val list = popupList()
        // The popup adapter holds MenuItemImpl entries; mapping them to itemId checks that block
        // comes before report.
        val items = (0 until list.adapter.count).map { (list.adapter.getItem(it) as MenuItemImpl).itemId }
        assertEquals(listOf(R.id.block, R.id.report), items)
        list.performItemClick(null, items.indexOf(R.id.report), 0)
        idle()
        // A report is stored under a generated key below the reporter, so the single value is read
        // rather than a known key.
        val report = (read("Reported/$me") as Map<*, *>).values.single()
        assertEquals(mapOf("User Reported" to liked, "Verified" to false), report)
        // Reports starts at 1 in profile and is 0 after one report.
        assertEquals(0L, read("users/$me/Reports"))
        assertEquals(liked, read("users/$me/User Blocked/$liked"))
        assertEquals(me, read("users/$liked/User Blocked/$me"))
        // The reported Liked is now blocked on both sides, and Fit is shown in its place.
        assertEquals("Fit | $age", name(view))
    }

    @Test
    fun inHouseAdShowsOverProfileAndCloseCountsView() {
        seed()
        // showAdBool is set before launch so that the ad covers the first profile, with the blur
        // showing and Like disabled until Close.
        MatchingView.showAdBool = true
        val view = launch(MatchingView::class.java)
        assertEquals("Valralio Premium", view.findViewById<TextView>(R.id.companyName).text.toString())
        assertTrue(shown(view, R.id.BlurrView))
        assertFalse(view.findViewById<View>(R.id.LikeButton).isEnabled)
        view.findViewById<View>(R.id.Close).performClick()
        idle()
        // Close adds one to the ad's Views counter, which had no entry before, so it reads 1.
        assertEquals(1L, read("Advertisement/valralio-premium/Views"))
        assertFalse(shown(view, R.id.BlurrView))
        assertTrue(view.findViewById<View>(R.id.LikeButton).isEnabled)
    }
}
