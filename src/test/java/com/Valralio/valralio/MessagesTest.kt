/*
 * Tests MessagesView: the list of chat rooms, the strip of people who liked the user, paging of
 * both lists, pull to refresh, row reuse, and the end of listening once the screen is destroyed.
 * Rooms are written with loadJson under "users/<me>/Chat Rooms" and "Chat Room", and partner names
 * under each partner's user record. Then the screen is launched, and rows are bound one at a time
 * with boundRow, which idles so that each row's own reads arrive before its text is checked.
 * boundRow and pullRefresh are internal to the package, so other test files can share them.
 */
package com.Valralio.valralio

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.Valralio.valralio.Activities.ChatRoom
import com.Valralio.valralio.Activities.MessagesView
import com.Valralio.valralio.Activities.UnlockSomeone
import com.google.firebase.database.FirebaseDatabase.Companion.loadJson
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.text.SimpleDateFormat
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class MessagesTest {
    @Before fun setUp() = resetApp()

    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    /** Rooms newest first in alternating rows with name, last message or "Say Hi", date and marks; likes strip; rows open ChatRoom and UnlockSomeone. */
    @Test fun listsRoomsAndLikesAndOpensThem() {
        // Seven liked IDs, l1 to l7, are more than one page of the strip holds, so the strip needs
        // a second page.
        val me = signIn("""{"User First Name":"Ann","Personally Liked":{${(1..7).joinToString(",") { "\"l$it\":\"l$it\"" }}}}""")
        // room writes the partner's upper-cased name, the user's index entry with its Timestamp
        // and its Last Message (JSON null when [last] is null), and the room itself with its
        // Valralio flag and one message from [sender].
        fun room(id: String, with: String, time: Int, last: String?, valralio: Boolean, sender: String?) {
            loadJson("users/$with", """{"User First Name":"${with.uppercase()}"}""")
            loadJson("users/$me/Chat Rooms/$id", """{"Matched With":"$with","Chat Room ID":"$id","Timestamp":$time.01,"Last Message":${last?.let { "\"$it\"" }}}""")
            loadJson("Chat Room/$id", """{"Valralio":$valralio,"Messages":{"a":{"Sender":"$sender","Timestamp":$time.01,"Message":"from $sender"}}}""")
        }
        // The timestamps put r2 newest (…003), then r3 (…002), then r1 (…001), which gives the
        // CAT, DAN, BOB order checked below.
        room("r1", "bob", 1700000001, "bob", false, "bob")
        room("r2", "cat", 1700000003, null, true, null)
        room("r3", "dan", 1700000002, me, false, me)
        for (i in 1..7) loadJson("users/l$i/User First Name", "\"L$i\"")
        val a = launch(MessagesView::class.java)
        val rooms = a.findViewById<RecyclerView>(R.id.MessagesRecyclerView)
        val rows = (0..2).map { boundRow(rooms, it) }
        assertEquals(listOf("CAT", "DAN", "BOB"), rows.map { text(it, R.id.NameText) })
        // r2 has no Last Message, so its row says "Say Hi"; the other rows show their single
        // message.
        assertEquals(listOf("Say Hi", "from $me", "from bob"), rows.map { text(it, R.id.LastMessageText) })
        // Only bob's room, whose last message came from the partner, shows the new-message mark;
        // dan's last message is the user's own, and cat's room has none.
        assertEquals(listOf(View.GONE, View.GONE, View.VISIBLE), rows.map { it.findViewById<View>(R.id.NewMessage).visibility })
        assertEquals(listOf(true, false, false), rows.map { text(it, R.id.ValralioUsed).contains(" Valralio ") })
        // Row types alternate by position, starting brown.
        assertEquals(listOf(R.layout.messages_cell_brown, R.layout.messages_cells, R.layout.messages_cell_brown), (0..2).map { rooms.adapter!!.getItemViewType(it) })
        // The room Timestamp is in seconds: 1700000003.01 becomes Date(1700000003000), formatted
        // with the device's local pattern.
        assertEquals(SimpleDateFormat("MM/dd/yyyy', 'hh:mm a").format(Date(1700000003000)), text(rows[0], R.id.DateText))
        assertEquals(View.GONE, a.findViewById<ImageView>(R.id.MatchesWillAppearHere).visibility)
        // Five likes a page; scrolling the strip to its end fetches the rest.
        assertEquals("\uD83E\uDD0E You Have 7 Likes \uD83E\uDD0E", text(a.window.decorView, R.id.UserLikedYou))
        // Scrolling to index 4, the last of the first page of likes, loads the other two, for 7 in
        // all.
        a.findViewById<RecyclerView>(R.id.PurchaseLikes).scrollToPosition(4)
        idle()
        assertEquals(7, a.personallyLikedAdapter.itemCount)
        val liked = boundRow(a.findViewById(R.id.PurchaseLikes), 0)
        assertEquals("L1", text(liked, R.id.Name))
        liked.performClick()
        assertEquals("UnlockSomeone", nextName(a))
        // A tapped like passes its ID through the static UnlockSomeone.unlockuser.
        assertEquals("l1", UnlockSomeone.unlockuser)
        rows[2].performClick()
        idle()
        assertEquals("ChatRoom", nextName(a))
        // rows[2] is bob's room r1; ChatRoom receives the partner and the room ID through static
        // fields, and hideImage is set.
        assertEquals("bob" to "r1", ChatRoom.matchID to ChatRoom.Chatroom)
        assertTrue(ChatRoom.hideImage)
        a.findViewById<Button>(R.id.BackToMain).performClick()
        assertEquals("MatchingView", nextName(a))
    }

    /** No rooms: the placeholder shows; 17 rooms: 15 first, the rest on scroll to the end, refresh starts over. */
    @Test fun emptyPlaceholderThenRoomsPageOnScrollAndRefresh() {
        val me = signIn("""{"User First Name":"Ann"}""")
        val empty = launch(MessagesView::class.java)
        // With no rooms the placeholder shows and the likes header stays gone.
        assertEquals(View.VISIBLE, empty.findViewById<View>(R.id.MatchesWillAppearHere).visibility)
        assertEquals(View.GONE, empty.findViewById<View>(R.id.UserLikedYou).visibility)
        for (i in 1..17) {
            // Room ri has Timestamp 1700000000+i, so r17 is the newest and the list runs from U17
            // down.
            loadJson("users/$me/Chat Rooms/r$i", """{"Matched With":"u$i","Chat Room ID":"r$i","Timestamp":${1700000000 + i}.01}""")
            loadJson("users/u$i/User First Name", "\"U$i\"")
        }
        val a = launch(MessagesView::class.java)
        val rooms = a.findViewById<RecyclerView>(R.id.MessagesRecyclerView)
        fun matched() = (0 until a.messagesAdapter.itemCount).map { text(boundRow(rooms, it), R.id.NameText) }
        // The first page holds 15 rooms, U17 to U3.
        assertEquals((17 downTo 3).map { "U$it" }, matched())
        // Scrolling to index 14, the last loaded row, brings in the remaining two.
        rooms.scrollToPosition(14)
        idle()
        assertEquals((17 downTo 1).map { "U$it" }, matched())
        val swipe = a.findViewById<SwipeRefreshLayout>(R.id.MessagesRecyclerViewSwipe)
        pullRefresh(swipe)
        idle()
        // Refresh starts again from the first page, so the list drops back to 15, and the swipe
        // stays enabled for another pull.
        assertEquals((17 downTo 3).map { "U$it" }, matched())
        assertTrue(swipe.isEnabled)
    }

    /** A row reused for a room whose last message is the user's own drops the new-message marker; a new room shows while the screen is open, not after it closed. */
    @Test fun reusedRowDropsTheMarkerAndAClosedScreenStopsListening() {
        val me = signIn("{}")
        for ((i, sender) in listOf("bob", "dan", me).withIndex()) {
            // Timestamps of 1700000009 - i put r0 first and r2, whose last message is the user's
            // own, last.
            loadJson("users/$me/Chat Rooms/r$i", """{"Matched With":"u$i","Chat Room ID":"r$i","Timestamp":${1700000009 - i}.01,"Last Message":"$sender"}""")
            loadJson("Chat Room/r$i/Messages/a", """{"Sender":"$sender","Timestamp":1.01,"Message":"hi"}""")
        }
        val controller = Robolectric.buildActivity(MessagesView::class.java).setup()
        idle()
        val rooms = controller.get().findViewById<RecyclerView>(R.id.MessagesRecyclerView)
        val adapter = rooms.adapter!!
        // One holder is bound to row 0 and then to row 2, which checks that rebinding clears a
        // marker the earlier row set.
        val holder = adapter.createViewHolder(rooms, adapter.getItemViewType(0))
        adapter.bindViewHolder(holder, 0)
        idle()
        assertEquals(View.VISIBLE, holder.itemView.findViewById<View>(R.id.NewMessage).visibility)
        adapter.bindViewHolder(holder, 2)
        idle()
        assertEquals(View.GONE, holder.itemView.findViewById<View>(R.id.NewMessage).visibility)

        loadJson("users/$me/Chat Rooms/r8", """{"Matched With":"u8","Chat Room ID":"r8","Timestamp":1700000010.01}""")
        idle()
        // r8 arrives while the screen runs, so the three rooms become four.
        assertEquals(4, controller.get().messagesAdapter.itemCount)
        // Once the activity is destroyed, r9 is not added, so the count stays at 4.
        controller.pause().stop().destroy()
        loadJson("users/$me/Chat Rooms/r9", """{"Matched With":"u9","Chat Room ID":"r9","Timestamp":1700000011.01}""")
        idle()
        assertEquals(4, controller.get().messagesAdapter.itemCount)
    }
}

/** Binds row [i] of [list]'s adapter into a fresh holder, lets its reads arrive, and returns its view. */
internal fun boundRow(list: RecyclerView, i: Int): View {
    val adapter = list.adapter!!
    // The holder is created with the adapter's view type for row i, so it gets the layout that row
    // expects.
    val holder = adapter.createViewHolder(list, adapter.getItemViewType(i))
    adapter.bindViewHolder(holder, i)
    idle()
    return holder.itemView
}

/** Calls the refresh listener a swipe would. */
internal fun pullRefresh(swipe: SwipeRefreshLayout) =
    (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
