/*
 * Exercises ChatRoom under Robolectric against the seeded database and a PushServer. seed builds
 * two matched users, Ann (the signed-in user) and Bob, who share room1, and open sets ChatRoom's
 * static fields the way a caller would. The tests cover paging and live messages, and sending with
 * a push. They also cover the block, unmatch and report menu, an empty or removed room, a match
 * without photos, and a destroyed screen that stops listening.
 */
package com.Valralio.valralio

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.Valralio.valralio.Activities.ChatRoom
import com.Valralio.valralio.Activities.MessagesView
import com.Valralio.valralio.Activities.PreviewPersonalProfile
import com.google.firebase.database.FirebaseDatabase.Companion.loadJson
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatRoomTest {
    /**
     * Every test begins from a reset app and database.
     */
    @Before fun setUp() = resetApp()

    private lateinit var me: String
    /**
     * Seeded timestamps run upward from base, so all of them are in the past and a message sent
     * now sorts after them.
     */
    private val base = System.currentTimeMillis() / 1000 - 1000

    /** Ann and Bob matched in room1 with [count] messages (even ones Ann's); Bob's photo in [slot], or none. */
    private fun seed(count: Int, slot: String? = "First") {
        me = signIn("""{"User First Name":"Ann","Photos":{"First":{"URL":"file:///ann.png"}},"Matches":{"bob":"bob"},"User Likes":{"bob":"bob"}}""")
        // Seeded so a send has a server key for its push.
        loadJson("serverKey", "\"k\"")
        loadJson("users/$me/Chat Rooms/room1", """{"Matched With":"bob","Chat Room ID":"room1","Timestamp":$base.01,"Last Message":"bob"}""")
        val photos = slot?.let { """"Photos":{"$it":{"URL":"file:///bob.png"}},""" } ?: ""
        loadJson("users/bob", """{"User First Name":"Bob","Token":"bob-token",$photos
            "Chat Rooms":{"room1":{"Matched With":"$me","Chat Room ID":"room1","Timestamp":$base.01}},"Matches":{"$me":"$me"},"User Likes":{"$me":"$me"}}""")
        // Keys start at m11, so for up to 89 messages they all have two digits and sort in the
        // same order as their timestamps; message i is at base + i + 0.01.
        val messages = (1..count).joinToString(",") { """"m${it + 10}":{"Sender":"${if (it % 2 == 0) me else "bob"}","Timestamp":${base + it}.01,"Message":"m$it"}""" }
        loadJson("Chat Room/room1", """{"User1":"$me","User2":"bob","Timestamp":$base.01,"Valralio":false,"Messages":{$messages}}""")
    }

    /**
     * Sets the fields ChatRoom reads at start instead of going through MessagesView.
     */
    private fun open(): ChatRoom {
        ChatRoom.matchID = "bob"
        ChatRoom.Chatroom = "room1"
        ChatRoom.hideImage = false
        return launch(ChatRoom::class.java)
    }

    /**
     * Row i of the bound list, where row 0 is the newest message.
     */
    private fun shown(chat: ChatRoom, i: Int) = boundRow(chat.findViewById(R.id.ChatRoomMessages), i).findViewById<TextView>(R.id.MessageText).text.toString()

    private fun send(chat: ChatRoom, text: String) {
        chat.findViewById<EditText>(R.id.MessageInput).setText(text)
        chat.findViewById<Button>(R.id.Send).performClick()
        idle()
    }

    /** From MessagesView, the last 25 messages newest at the bottom, a live one, an older page, send with push, profile preview. */
    @Test fun chatLoadsLiveAndOlderAndSendsWithPush() = PushServer().use { server ->
        seed(30)
        val messages = launch(MessagesView::class.java)
        // Tapping the first MessagesView row opens the chat for room1.
        boundRow(messages.findViewById(R.id.MessagesRecyclerView), 0).performClick()
        idle()
        val chat = next(messages) as ChatRoom
        assertEquals("Bob", chat.findViewById<TextView>(R.id.NameTitle).text.toString())
        // Only the latest 25 of the 30 messages load at first.
        assertEquals(25, chat.adapter.itemCount)
        // Newest first, so row 24 is m6, since 30 - 24 = 6.
        assertEquals(listOf("m30", "m29", "m6"), listOf(0, 1, 24).map { shown(chat, it) })
        val list = chat.findViewById<RecyclerView>(R.id.ChatRoomMessages)
        // m30 is even, so it is Ann's and uses the sent layout; m29 is Bob's and incoming.
        assertEquals(listOf(R.layout.sending_message, R.layout.incoming_message), (0..1).map { list.adapter!!.getItemViewType(it) })
        loadJson("Chat Room/room1/Messages/new", """{"Sender":"bob","Timestamp":${base + 50}.01,"Message":"live"}""")
        idle()
        assertEquals("live", shown(chat, 0))
        // The older page adds m1 to m5, so 25 + 1 live + 5 gives 31, with m1 last at row 30.
        pullRefresh(chat.findViewById(R.id.chatRoomMessageSwipe))
        idle()
        assertEquals(31, chat.adapter.itemCount)
        assertEquals("m1", shown(chat, 30))
        // A blank message sends nothing: the count of 32 is 30 seeded, the live one and "Hello
        // Bob".
        send(chat, "   ")
        send(chat, "Hello Bob")
        val (_, push) = server.next()!!
        assertEquals("bob-token", push.getString("to"))
        assertEquals("Ann", push.getJSONObject("notification").getString("title"))
        assertEquals("Hello Bob", push.getJSONObject("notification").getString("body"))
        assertEquals(32, (read("Chat Room/room1/Messages") as Map<*, *>).size)
        assertEquals("Hello Bob", shown(chat, 0))
        // Both users' room entries record the sender as the last message, with one shared
        // timestamp later than the live message.
        for (user in listOf(me, "bob")) assertEquals(me, read("users/$user/Chat Rooms/room1/Last Message"))
        val time = read("users/bob/Chat Rooms/room1/Timestamp") as Double
        assertTrue(time > base + 50)
        assertEquals(time, read("users/$me/Chat Rooms/room1/Timestamp"))
        chat.findViewById<View>(R.id.ProfilePreview).performClick()
        assertEquals("PreviewPersonalProfile", nextName(chat))
        assertEquals("bob", PreviewPersonalProfile.userID)
    }

    /** Block, unmatch and report close the chat and drop the room, matches and likes both ways; block and report block both ways, report files a report. */
    @Test fun menuBlockUnmatchReport() {
        // Each action's index is its position in the popup menu.
        for ((index, action) in listOf(R.id.block, R.id.unmatch, R.id.report).withIndex()) {
            // Each action runs on fresh data, so one action's deletions cannot satisfy the next
            // check.
            resetApp()
            seed(1)
            val chat = open()
            chat.findViewById<View>(R.id.ReportUnmatch).performClick()
            idle()
            val list = popupList()
            assertEquals(action, (list.adapter.getItem(index) as android.view.MenuItem).itemId)
            list.performItemClick(null, index, 0)
            idle()
            assertTrue(chat.isFinishing)
            // The path is the failure message, so it names the node left behind.
            for (p in listOf("Chat Room", "users/$me/Chat Rooms", "users/bob/Chat Rooms", "users/$me/Matches", "users/bob/Matches", "users/$me/User Likes", "users/bob/User Likes")) assertNull(p, read(p))
            val blocks = action != R.id.unmatch
            assertEquals(if (blocks) "bob" else null, read("users/$me/User Blocked/bob"))
            assertEquals(if (blocks) me else null, read("users/bob/User Blocked/$me"))
            // There is exactly one report record, and only for report.
            assertEquals(if (action == R.id.report) mapOf("User Reported" to "bob", "Verified" to false) else null, (read("Reported/$me") as Map<*, *>?)?.values?.single())
        }
    }

    /** A match whose photo is not in "First" still gets the chat; the first message of an empty room shows live; Send in a removed room closes the screen and writes nothing. */
    @Test fun emptyRoomLiveFirstMessageAndRemovedRoomClosesOnSend() {
        seed(0, "Second")
        val chat = open()
        // The empty-room image shows until a first message arrives.
        assertEquals(View.VISIBLE, chat.findViewById<ImageView>(R.id.dontbeshy).visibility)
        loadJson("Chat Room/room1/Messages/a", """{"Sender":"bob","Timestamp":${base + 1}.01,"Message":"hi"}""")
        idle()
        assertEquals("hi", shown(chat, 0))
        assertEquals(View.GONE, chat.findViewById<ImageView>(R.id.dontbeshy).visibility)
        // Writing null removes the whole room before Send.
        loadJson("Chat Room/room1", "null")
        send(chat, "still there?")
        assertTrue(chat.isFinishing)
        assertNull(read("Chat Room"))
        // Nothing was written for the removed room.
        assertNull(read("users/bob/Chat Rooms/room1/Last Message"))
    }

    @Test fun aMatchWithoutPhotosStillShowsTheMessages() {
        seed(3, null)
        val chat = open()
        assertEquals(listOf("m3", "m2", "m1"), (0..2).map { shown(chat, it) })
    }

    /** A closed chat stops following the room and its new messages. */
    @Test fun aClosedChatStopsListening() {
        seed(3)
        ChatRoom.matchID = "bob"
        ChatRoom.Chatroom = "room1"
        // Built by hand so the controller can later take the activity through destroy.
        val controller = Robolectric.buildActivity(ChatRoom::class.java).setup()
        idle()
        val chat = controller.get()
        assertEquals(3, chat.adapter.itemCount)
        controller.pause().stop().destroy()
        // Set true just before the room gets a new message and loses User2; after idle the flag is
        // still true and the count still 3.
        ChatRoom.ChatRoomExists = true
        loadJson("Chat Room/room1/Messages/late", """{"Sender":"bob","Timestamp":${base + 9}.01,"Message":"late"}""")
        loadJson("Chat Room/room1/User2", "null")
        idle()
        assertEquals(3, chat.adapter.itemCount)
        assertTrue(ChatRoom.ChatRoomExists)
    }
}
