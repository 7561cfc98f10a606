/*
 * Runs a one-to-one chat screen on Firebase Realtime Database, for the room and match whose IDs a
 * caller stores in the companion object before starting the activity. onCreate wires the input
 * field, the send button, the block/unmatch/report menu and the header. getImage reads both users'
 * first photo URLs, and the match's read starts fetchMessages, which loads the newest 25 messages
 * once and then attaches a listener for each new one. Swipe-to-refresh loads older pages of 25,
 * keyed by the oldest loaded timestamp and ID. Sending checks that the room still exists, writes
 * the message and both users' room summaries, then sends a push through FcmPush.
 */
package com.Valralio.valralio.Activities

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.Valralio.valralio.Config.ValralioConfiguration
import com.Valralio.valralio.Config.isValidGlideContext
import com.Valralio.valralio.R
import com.bumptech.glide.Glide
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.GroupieViewHolder
import com.xwray.groupie.Item

import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID

class ChatRoom: AppCompatActivity() {
    /**
     * Built when the instance is constructed, from the companion's Chatroom at that moment, so the
     * caller must set Chatroom (and matchID, below) before the activity starts.
     */
    private val chatRoomReference = Firebase.database.reference.child("Chat Room").child(Chatroom)
    val matchReference = Firebase.database.reference.child("users").child(matchID)
    /**
     * Rows are ordered newest first: index 0 is the newest message and is drawn at the bottom,
     * because the layout manager in fetchMessages is reversed.
     */
    val adapter = GroupAdapter<GroupieViewHolder>()
    /**
     * Every message loaded so far, from the first page, older pages and sends. Entries are checked
     * with contains before adding, and the swipe handler sorts this list ascending to find the
     * oldest message as the paging cursor.
     */
    var messagesList = mutableListOf<ChatRoomMessage>()
    /** The room and live-message listeners, removed in onDestroy. */
    private var roomListener: ChildEventListener? = null
    private var liveMessagesListener: ChildEventListener? = null

    override fun onStart() {
        super.onStart()
        // Marks the room as present each time the screen becomes visible; the room listener below
        // sets it to false.
        ChatRoomExists = true
    }

    override fun onRestart() {
        super.onRestart()
        ChatRoomExists = true
        // Resets the bar background whenever the user returns to this screen from another
        // activity.
        findViewById<View>(R.id.ButtonBackground).setBackgroundResource(R.drawable.darkbrownwindow)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.message_chat_room)

        MainActivity().buttonEffect(findViewById<Button>(R.id.BackToMessages))
        MainActivity().buttonEffect(findViewById<ImageButton>(R.id.ReportUnmatch))
        // The caller sets hideImage to drop the prompt image before any text is typed.
        if (hideImage) {findViewById<ImageView>(R.id.dontbeshy).visibility = View.GONE}

        findViewById<Button>(R.id.BackToMessages).setOnClickListener {
            finish()
        }

        // Both calls store a photo URL in the companion's UserImage or MatchImage for the message
        // rows. Only the match's call goes on to load the messages.
        getImage(ValralioConfiguration().userID)
        getImage(matchID)

        // Reports a room that is deleted while open: removing any child of the room node, such as
        // its Messages, clears ChatRoomExists.
        roomListener = chatRoomReference.addChildEventListener(object: ChildEventListener {
            override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {}

            override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) {}

            override fun onChildRemoved(snapshot: DataSnapshot) {
                ChatRoomExists = false
            }

            override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) {}

            override fun onCancelled(error: DatabaseError) {}
        })

        findViewById<ImageButton>(R.id.ReportUnmatch).setOnClickListener {

            val keyboard = findViewById<EditText>(R.id.MessageInput)
            hideKeyboard(keyboard)
            val newViewMenu = findViewById<ImageButton>(R.id.ReportUnmatch)
            val popup = PopupMenu(newViewMenu.getContext(), newViewMenu)
            popup.inflate(R.menu.report_menu)
            popup.setGravity(Gravity.TOP or Gravity.END)
            // All three actions delete the room and, in both directions, each user's Chat Rooms
            // entry, the like and the match. Block also records the block on both sides, and
            // report does the same and then files a report. Each branch closes the screen and
            // returns true to mark the click handled.
            popup.setOnMenuItemClickListener { menuItem: MenuItem ->
                when (menuItem.itemId) {
                    R.id.block -> {
                        chatRoomReference.removeValue()
                        ValralioConfiguration().userReference.child("Chat Rooms").child(Chatroom).removeValue()
                        matchReference.child("Chat Rooms").child(Chatroom).removeValue()
                        ValralioConfiguration().userReference.child("User Likes").child(matchID).removeValue()
                        matchReference.child("User Likes").child(ValralioConfiguration().userID).removeValue()
                        ValralioConfiguration().userReference.child("Matches").child(matchID).removeValue()
                        matchReference.child("Matches").child(ValralioConfiguration().userID).removeValue()
                        // Each user's User Blocked list is keyed by the other user's ID, with that
                        // ID as the value.
                        matchReference.child("User Blocked").child(ValralioConfiguration().userID).setValue(ValralioConfiguration().userID)
                        ValralioConfiguration().userReference.child("User Blocked").child(matchID).setValue(matchID)
                        finish()
                        true
                    }
                    R.id.unmatch -> {
                        chatRoomReference.removeValue()
                        ValralioConfiguration().userReference.child("Chat Rooms").child(Chatroom).removeValue()
                        matchReference.child("Chat Rooms").child(Chatroom).removeValue()
                        ValralioConfiguration().userReference.child("User Likes").child(matchID).removeValue()
                        matchReference.child("User Likes").child(ValralioConfiguration().userID).removeValue()
                        ValralioConfiguration().userReference.child("Matches").child(matchID).removeValue()
                        matchReference.child("Matches").child(ValralioConfiguration().userID).removeValue()
                        finish()
                        true
                    }
                    R.id.report ->{
                        chatRoomReference.removeValue()
                        ValralioConfiguration().userReference.child("Chat Rooms").child(Chatroom).removeValue()
                        matchReference.child("Chat Rooms").child(Chatroom).removeValue()
                        ValralioConfiguration().userReference.child("User Likes").child(matchID).removeValue()
                        matchReference.child("User Likes").child(ValralioConfiguration().userID).removeValue()
                        ValralioConfiguration().userReference.child("Matches").child(matchID).removeValue()
                        matchReference.child("Matches").child(ValralioConfiguration().userID).removeValue()
                        matchReference.child("User Blocked").child(ValralioConfiguration().userID).setValue(ValralioConfiguration().userID)
                        ValralioConfiguration().userReference.child("User Blocked").child(matchID).setValue(matchID)
                        // Stored under Reported, then the reporting user's ID, then a random UUID,
                        // so repeated reports from the same user add entries instead of
                        // overwriting one. Verified starts as false.
                        val report = mapOf(
                            "User Reported" to matchID,
                            "Verified" to false
                        )
                        val reportReference = Firebase.database.reference.child("Reported")
                        reportReference.child(ValralioConfiguration().userID).child(UUID.randomUUID().toString()).setValue(report)
                        finish()
                        true
                    }

                    else -> {true}
                }
            }
            popup.show()
        }

        val text = findViewById<EditText>(R.id.MessageInput)
        // Caps a message at 300 characters; longer pasted text is cut off by the filter.
        text.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(300))

        // Enables the send button only while the input holds a non-whitespace character. For
        // example, "  " leaves it gray and not clickable, while " hi" turns it dark brown and
        // clickable. All three callbacks also jump the list to the newest message.
        findViewById<EditText>(R.id.MessageInput).addTextChangedListener (object: TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Any edit hides the prompt image for good, since nothing here shows it again.
                findViewById<ImageView>(R.id.dontbeshy).visibility = View.GONE
                findViewById<RecyclerView>(R.id.ChatRoomMessages).scrollToPosition(0)

                val trimmed = findViewById<EditText>(R.id.MessageInput).text
                if (trimmed.trim().length > 0) {
                    findViewById<Button>(R.id.Send).setTextColor(Color.parseColor("#491005"))
                    findViewById<Button>(R.id.Send).isClickable = true
                } else{
                    findViewById<Button>(R.id.Send).setTextColor(Color.parseColor(getString(R.color.darker_gray)))
                    findViewById<Button>(R.id.Send).isClickable = false
                }
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                findViewById<RecyclerView>(R.id.ChatRoomMessages).scrollToPosition(0)

                val trimmed = findViewById<EditText>(R.id.MessageInput).text
                if (trimmed.trim().length > 0) {
                    findViewById<Button>(R.id.Send).setTextColor(Color.parseColor("#491005"))
                    findViewById<Button>(R.id.Send).isClickable = true
                } else {
                    findViewById<Button>(R.id.Send).setTextColor(Color.parseColor(getString(R.color.darker_gray)))
                }
            }
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                findViewById<RecyclerView>(R.id.ChatRoomMessages).scrollToPosition(0)

                val trimmed = findViewById<EditText>(R.id.MessageInput).text
                if (trimmed.trim().length > 0) {
                    findViewById<Button>(R.id.Send).setTextColor(Color.parseColor("#491005"))
                    findViewById<Button>(R.id.Send).isClickable = true
                } else{
                    findViewById<Button>(R.id.Send).setTextColor(Color.parseColor(getString(R.color.darker_gray)))
                    findViewById<Button>(R.id.Send).isClickable = false
                }
            }
        })

        findViewById<ImageButton>(R.id.ProfilePreview).setOnClickListener {
            // Passes the match's ID through the preview activity's static field before starting
            // it.
            PreviewPersonalProfile.userID = matchID
            startActivity(Intent(this, PreviewPersonalProfile::class.java))
        }

        findViewById<Button>(R.id.Send).setOnClickListener {
            val trimmedMessage = findViewById<EditText>(R.id.MessageInput).text
            // The check repeats the one that sets clickability, so a message that is only
            // whitespace is never sent.
            if (trimmedMessage.trim().length > 0) {
                val messageID = UUID.randomUUID().toString()
                val message = findViewById<EditText>(R.id.MessageInput).text.toString()
                // Seconds since the epoch plus 0.01, for example 1700000000 becomes 1700000000.01.
                // The fraction keeps the stored value non-integral, so the database returns it as
                // a Double and the "as? Double" reads in fetchMessages accept it.
                val timestamp = (System.currentTimeMillis() / 1000) + 0.01
                findViewById<EditText>(R.id.MessageInput).text.clear()
                val keyboard = findViewById<EditText>(R.id.MessageInput)
                hideKeyboard(keyboard)
                val sendMessage = mapOf(
                    "Sender" to ValralioConfiguration().userID,
                    "Timestamp" to timestamp,
                    "Message" to message
                )

                // Reads the room once before writing. If the room was deleted (for example, the
                // other user unmatched), the screen closes instead of writing the message into a
                // room that no longer exists.
                chatRoomReference.addListenerForSingleValueEvent(object: ValueEventListener {
                    override fun onDataChange(roomshot: DataSnapshot) {
                        if (roomshot.exists()) {
                            // Both users' room summaries get the sender's ID under Last Message
                            // and the same timestamp as the message itself.
                            ValralioConfiguration().userReference.child("Chat Rooms").child(Chatroom).child("Last Message").setValue(ValralioConfiguration().userID)
                            ValralioConfiguration().userReference.child("Chat Rooms").child(Chatroom).child("Timestamp").setValue(timestamp)

                            matchReference.child("Chat Rooms").child(Chatroom).child("Last Message").setValue(ValralioConfiguration().userID)
                            matchReference.child("Chat Rooms").child(Chatroom).child("Timestamp").setValue(timestamp)

                            chatRoomReference.child("Messages").child(messageID).setValue(sendMessage)

                            // Push delivery starts only after the database writes are issued; it
                            // does not wait for them to complete.
                            sendMessage(message)
                        }
                        else {
                            finish()
                        }
                    }
                    override fun onCancelled(error: DatabaseError) {}
                })
            }

        }

        // Fills the header with the match's first name and the photo from the first slot, in
        // pictureArray order, that holds a URL string.
        matchReference.addListenerForSingleValueEvent(object: ValueEventListener{
            override fun onDataChange(snapshot: DataSnapshot) {
                findViewById<TextView>(R.id.NameTitle).text = snapshot.child("User First Name").value.toString()
                for (i in ValralioConfiguration().pictureArray) {
                    val imageURL = snapshot.child("Photos").child(i).child("URL").value as? String ?: continue
                    if (isValidGlideContext(this@ChatRoom)) {
                        Glide.with(this@ChatRoom)
                            .load(imageURL)
                            .circleCrop()
                            .into(findViewById<ImageButton>(R.id.ProfilePreview))
                    }

                    // Stops at the first slot with a URL, whether or not Glide could load it.
                    break
                }
            }

            override fun onCancelled(error: DatabaseError) {}
        })

        findViewById<SwipeRefreshLayout>(R.id.chatRoomMessageSwipe).setColorSchemeColors(resources.getColor(R.color.customDarkBrown))
        // Loads the page just older than the oldest loaded message. Example: with loaded
        // timestamps 300.01, 100.01 and 200.01, the ascending sort puts 100.01 first, and that
        // message's timestamp and key become the cursor. The swipe stays disabled until the
        // older-page handler enables it again.
        findViewById<SwipeRefreshLayout>(R.id.chatRoomMessageSwipe).setOnRefreshListener {
            findViewById<SwipeRefreshLayout>(R.id.chatRoomMessageSwipe).isEnabled = false
            if (messagesList.isNotEmpty()) {
                if (messagesList.size > 1) {
                    messagesList.sortBy { it.Timestamp }
                }

                fetchMessages(messagesList.first())
            }
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        // Detaches both database listeners so they stop calling back into this finished activity's
        // views.
        roomListener?.let { chatRoomReference.removeEventListener(it) }
        liveMessagesListener?.let {
            // Rebuilds the same path, ordering and limit used when the live listener was attached,
            // and passes that listener to it.
            chatRoomReference.child("Messages").orderByChild("Timestamp").limitToLast(1).removeEventListener(it)
        }
    }

    private fun hideKeyboard(view: View) {
        // Hides the soft keyboard shown for the given view's window; both the menu button and the
        // send button pass the message input.
        val inputMethodManager = view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * Sends a push to the match with the sender's first name as the title source and the message
     * text. It reads the sender's record, then the match's record, each once. If the sender has no
     * first-name string or the match has no Token string, no push is sent.
     */
    private fun sendMessage(message: String) {
        val userReference = ValralioConfiguration().userReference
        userReference.addListenerForSingleValueEvent(object: ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                matchReference.addListenerForSingleValueEvent(object: ValueEventListener {
                    override fun onDataChange(matchsnapshot: DataSnapshot) {
                        val from = snapshot.child("User First Name").value as? String ?: return
                        val token = matchsnapshot.child("Token").value as? String ?: return
                        FcmPush.instance.sendFCM(token, from, message)
                    }

                    override fun onCancelled(error: DatabaseError) {}
                })
            }

            override fun onCancelled(error: DatabaseError) {}
        })
    }

    /**
     * Set by the caller before this activity is created, and read statically by MessageItem when
     * binding rows. matchID and Chatroom choose the database paths. UserImage and MatchImage hold
     * the photo URLs that getImage fills.
     */
    companion object {
        var matchID = ""
        var Chatroom = ""
        var UserImage = ""
        var MatchImage = ""
        var hideImage = false
        var ChatRoomExists = true
    }

    /**
     * Loads the first photo URL for userID, from the first slot that has one.
     */
    private fun getImage(userID: String) {
        // Reads the whole user record once, then looks at the Photos slots in pictureArray order.
        val pictureReference = Firebase.database.reference.child("users").child(userID)

        pictureReference.addListenerForSingleValueEvent(object: ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                for (i in ValralioConfiguration().pictureArray) {
                    val imageURL = snapshot.child("Photos").child(i).child("URL").value as? String ?: continue
                    // The result goes to MatchImage for any ID other than the signed-in user's,
                    // and otherwise to UserImage.
                    if (userID != ValralioConfiguration().userID) {
                        MatchImage = imageURL
                    }
                    else {
                        UserImage = imageURL
                    }
                    break
                }
                // Messages are first loaded here, once the match's photo URL has been read, so
                // rows bind with that image; a match without photos still gets the messages.
                if (userID != ValralioConfiguration().userID) {
                    fetchMessages(ChatRoomMessage("", 0.0, "", ""), true)
                }
            }

            override fun onCancelled(error: DatabaseError) {}
        })
    }
    /**
     * With init true, the method sets up the list and shows the newest 25 messages, then starts
     * live updates. With init false, it appends the 25 messages that come before lastMessage. The
     * placeholder message passed with init is not read.
     */
    private fun fetchMessages(lastMessage: ChatRoomMessage, init: Boolean = false) {
        if (init) {
            findViewById<RecyclerView>(R.id.ChatRoomMessages).adapter = adapter
            val layoutManager = LinearLayoutManager(this)
            // reverseLayout together with stackFromEnd puts position 0 at the bottom and keeps
            // short conversations anchored there, like a chat.
            layoutManager.reverseLayout = true
            layoutManager.stackFromEnd = true
            findViewById<RecyclerView>(R.id.ChatRoomMessages).layoutManager = layoutManager
            findViewById<RecyclerView>(R.id.ChatRoomMessages).setHasFixedSize(true)
            // Ordered by Timestamp, limitToLast(25) picks the 25 newest messages. They arrive in
            // ascending order and are re-sorted below.
            val messageQuery = chatRoomReference.child("Messages").orderByChild("Timestamp").limitToLast(25)
            messageQuery.addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    for (i in snapshot.children) {
                        findViewById<ImageView>(R.id.dontbeshy).visibility = View.GONE
                        // Returning here ends the whole handler, not just this child, for a
                        // message missing Sender, Message or a Double Timestamp.
                        val sender = i.child("Sender").value as? String ?: return
                        val timestamp = i.child("Timestamp").value as? Double ?: return
                        val message = i.child("Message").value as? String ?: return
                        val message_object = ChatRoomMessage(sender, timestamp, message, i.key.toString())
                        if (!messagesList.contains(message_object)) {
                            messagesList.add(message_object)
                        }
                    }

                    if (messagesList.size > 1) {
                        // Descending order makes index 0 the newest message, which matches the
                        // reversed layout.
                        messagesList.sortByDescending { it.Timestamp }
                    }

                    for (i in messagesList) {
                        adapter.add(MessageItem(i))
                        findViewById<RecyclerView>(R.id.ChatRoomMessages).scrollToPosition(0)
                    }

                    // Reads all messages once only to learn whether any exist, which decides
                    // whether the live listener's first event is skipped.
                    chatRoomReference.child("Messages").addListenerForSingleValueEvent(object : ValueEventListener {
                        override fun onDataChange(snapshot: DataSnapshot) {
                            // The first child event repeats the newest message that is already shown
                            var lastMessageinit = false
                            // If the room has no messages yet, the flag stays false, so the first
                            // live event is a real new message and is shown.
                            if (snapshot.exists()) {
                                lastMessageinit = true
                            }
                            // A limitToLast(1) query fires onChildAdded for the current newest
                            // message when attached. After that it fires again each time a newer
                            // message becomes last, including messages this user sends.
                            val query = chatRoomReference.child("Messages").orderByChild("Timestamp").limitToLast(1)
                            liveMessagesListener = query.addChildEventListener(object : ChildEventListener {
                                override fun onChildAdded(
                                    snapshot: DataSnapshot,
                                    previousChildName: String?
                                ) {
                                    findViewById<ImageView>(R.id.dontbeshy).visibility = View.GONE
                                    val sender =
                                        snapshot.child("Sender").value as? String ?: return
                                    val timestamp =
                                        snapshot.child("Timestamp").value as? Double ?: return
                                    val message =
                                        snapshot.child("Message").value as? String ?: return
                                    val key = snapshot.key ?: return
                                    val message_object = ChatRoomMessage(sender, timestamp, message, key)
                                    if (lastMessageinit) {
                                        lastMessageinit = false
                                    } else {
                                        // A new message goes to position 0, which the reversed
                                        // layout draws at the bottom. It is not added to
                                        // messagesList.
                                        adapter.add(0, MessageItem(message_object))
                                        findViewById<RecyclerView>(R.id.ChatRoomMessages).scrollToPosition(0)
                                    }
                                }

                                override fun onChildChanged(
                                    snapshot: DataSnapshot,
                                    previousChildName: String?
                                ) {
                                }
                                override fun onChildRemoved(snapshot: DataSnapshot) {}
                                override fun onChildMoved(
                                    snapshot: DataSnapshot,
                                    previousChildName: String?
                                ) {
                                }
                                override fun onCancelled(error: DatabaseError) {}
                            })
                        }

                        override fun onCancelled(error: DatabaseError) {}
                    })
                }
                override fun onCancelled(error: DatabaseError) {}
            })
        }
        else {
            // endBefore with both value and key selects messages with an earlier Timestamp, or the
            // same Timestamp and an earlier key. limitToLast(25) then keeps the 25 closest to the
            // cursor.
            val messageQuery =
                chatRoomReference.child("Messages").orderByChild("Timestamp")
                    .endBefore(lastMessage.Timestamp, lastMessage.MessageID)
                    .limitToLast(25)
            messageQuery.addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    val olderMessages = mutableListOf<ChatRoomMessage>()
                    for (i in snapshot.children) {
                        findViewById<ImageView>(R.id.dontbeshy).visibility = View.GONE
                        val sender = i.child("Sender").value as? String ?: return
                        val timestamp = i.child("Timestamp").value as? Double ?: return
                        val message = i.child("Message").value as? String ?: return
                        val key = i.key ?: return
                        val message_object = ChatRoomMessage(sender, timestamp, message, key)
                        if (!messagesList.contains(message_object)) {
                            messagesList.add(message_object)
                            olderMessages.add(message_object)
                        }
                    }

                    // Older messages are appended newest first, so they continue the list upward
                    // above the ones already shown.
                    if (olderMessages.size > 1) {
                        olderMessages.sortByDescending { it.Timestamp }
                    }

                    for (i in olderMessages) {
                        adapter.add(MessageItem(i))
                    }

                    // Stops the refresh spinner and re-enables the swipe that the refresh handler
                    // disabled.
                    findViewById<SwipeRefreshLayout>(R.id.chatRoomMessageSwipe).isRefreshing = false
                    findViewById<SwipeRefreshLayout>(R.id.chatRoomMessageSwipe).isEnabled = true

                }

                override fun onCancelled(error: DatabaseError) {}
            })
        }

    }
    /**
     * One chat row. The layout and the avatar are chosen by comparing the sender with the
     * companion's matchID at bind time.
     */
    class MessageItem(val message: ChatRoomMessage) : Item<GroupieViewHolder>() {
        override fun getLayout(): Int {
            // Any sender other than the match, which in this room means the signed-in user, gets
            // the outgoing layout.
            return if (message.Sender != matchID) {
                R.layout.sending_message
            } else {
                R.layout.incoming_message
            }
        }

        override fun bind(viewHolder: GroupieViewHolder, position: Int) {
            viewHolder.itemView.setBackgroundResource(R.color.customLightGray)
            viewHolder.itemView.findViewById<TextView>(R.id.MessageText).text = message.Message
            // Timestamp is in seconds. toLong drops the fraction, so 1700000000.01 becomes
            // 1700000000 seconds, or 1700000000000 ms.
            val milli = message.Timestamp.toLong() * 1000
            // Month/day/year, a comma, then 12-hour time with AM/PM, using the device's default
            // locale and time zone.
            val sdf = SimpleDateFormat("MM/dd/yyyy', 'hh:mm a")
            val resultdate = Date(milli)
            viewHolder.itemView.findViewById<TextView>(R.id.Timestamp).text = sdf.format(resultdate)
            if (isValidGlideContext(viewHolder.itemView.findViewById<ImageView>(R.id.ProfilePicture).getContext())) {
                // The match's rows show MatchImage, and the user's own rows show UserImage.
                if (message.Sender == matchID) {
                    Glide.with(viewHolder.itemView.findViewById<ImageView>(R.id.ProfilePicture))
                        .load(MatchImage)
                        .circleCrop()
                        .into(viewHolder.itemView.findViewById<ImageView>(R.id.ProfilePicture))
                } else {
                    Glide.with(viewHolder.itemView.findViewById<ImageView>(R.id.ProfilePicture))
                        .load(UserImage)
                        .circleCrop()
                        .into(viewHolder.itemView.findViewById<ImageView>(R.id.ProfilePicture))
                }
            }

        }
    }

    /**
     * Timestamp is seconds since the epoch with a fractional part, and MessageID is the message's
     * database key. Together they form the paging cursor for endBefore.
     */
    class ChatRoomMessage(val Sender: String, val Timestamp: Double, val Message: String, val MessageID: String)

}
