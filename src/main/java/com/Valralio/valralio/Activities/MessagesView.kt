/*
 * Shows the user's chat rooms as a vertical list and the user's "Personally Liked" keys as a
 * horizontal strip, both read from the user's node in Firebase Realtime Database. A reload starts
 * in fetchPersonallyLiked. It empties both lists, loads the first five liked keys and the total
 * like count, then calls fetchMessages with init set to load the newest fifteen rooms. Scrolling
 * to the end of either list pages in more entries, using the last loaded key or the oldest loaded
 * timestamp as the cursor. Two child listeners rerun the full reload when rooms change or a liked
 * entry is removed, and onDestroy removes them.
 */
package com.Valralio.valralio.Activities

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.Valralio.valralio.Config.ValralioConfiguration
import com.Valralio.valralio.R
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.GroupieViewHolder

class MessagesView : AppCompatActivity() {
    /**
     * Paging cursors for the room list: the key and timestamp of every room shown, in no fixed
     * order until the vertical scroll listener sorts it.
     */
    val chatRooms = mutableListOf<MessageDataStruct>()
    /**
     * Backs the room list; its itemCount also drives the alternating color flag in fetchMessages.
     */
    val messagesAdapter = GroupAdapter<GroupieViewHolder>()

    /**
     * Liked keys shown in the strip, in load order; last() is the cursor for the next page, and
     * contains() keeps a key from being added twice.
     */
    val personallyLiked = mutableListOf<String>()
    val personallyLikedAdapter = GroupAdapter<GroupieViewHolder>()
    /** The two lasting child listeners on the user's node, removed in onDestroy. */
    private val chatRoomsReference = ValralioConfiguration().userReference.child("Chat Rooms")
    private val personallyLikedReference = ValralioConfiguration().userReference.child("Personally Liked")
    private lateinit var chatRoomsListener: ChildEventListener
    private lateinit var personallyLikedListener: ChildEventListener
    /**
     * Shared flags read by this activity; they belong to the class, so they outlive any one
     * instance.
     */
    companion object {
        /**
         * Consumed once by onResume: it is cleared before the snackbar shows, so the next resume
         * does not repeat it.
         */
        var successfulPurchase = false
        var lastChatroom = ""
        /**
         * Only read in onCreate, before any data arrives.
         */
        var hideImage = false
    }

    override fun onResume() {
        super.onResume()

        if (successfulPurchase) {
            successfulPurchase = false
            val ref = ValralioConfiguration()
            val conLayout: ConstraintLayout = findViewById(R.id.MessagesID)
            ref.snackBar("Match Made Congrats!", conLayout)
        }
    }

    /**
     * Wires the UI first, then starts the first reload through the single read below; every list
     * fill after that happens in asynchronous database callbacks.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.messages)

        val mv = MainActivity()
        val backToMain: Button = findViewById(R.id.BackToMain)
        mv.buttonEffect(backToMain)

        val reference = ValralioConfiguration()
        val userReference = reference.userReference.child("Chat Rooms")
        // One-off read of the whole room node only to decide whether the empty-state image shows;
        // it then starts the full reload either way.
        userReference.addListenerForSingleValueEvent(object : ValueEventListener {
            @SuppressLint("NotifyDataSetChanged")
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                if (dataSnapshot.exists()) {
                    findViewById<ImageView>(R.id.MatchesWillAppearHere).visibility = View.GONE
                } else{
                    findViewById<ImageView>(R.id.MatchesWillAppearHere).visibility = View.VISIBLE
                }
                fetchPersonallyLiked()
            }

            override fun onCancelled(databaseError: DatabaseError) {
            }
        })

        // Firebase calls onChildAdded once for every room already stored when the listener
        // attaches, so each existing room also triggers a full reload at start, in addition to the
        // one from the single read above.
        chatRoomsListener = chatRoomsReference.addChildEventListener(object : ChildEventListener{
            override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {
                fetchPersonallyLiked()
            }

            override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) {
                fetchPersonallyLiked()
            }

            override fun onChildRemoved(snapshot: DataSnapshot) {
                fetchPersonallyLiked()
            }

            override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) {

            }

            override fun onCancelled(error: DatabaseError) {
            }

        })

        // Only removals reload; added or changed liked entries leave the strip as it is until
        // another reload or a scroll page picks them up.
        personallyLikedListener = personallyLikedReference.addChildEventListener(object : ChildEventListener{
            override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {

            }

            override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) {

            }

            override fun onChildRemoved(snapshot: DataSnapshot) {
                fetchPersonallyLiked()
            }

            override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) {
            }

            override fun onCancelled(error: DatabaseError) {
            }

        })
        // Applies at creation only; the asynchronous callbacks above and in fetchMessages can
        // later set the image visible again.
        if (hideImage) findViewById<ImageView>(R.id.MatchesWillAppearHere).visibility = View.GONE
        findViewById<Button>(R.id.BackToMain).setOnClickListener {
            val backToMain = Intent(this, MatchingView::class.java)
            // Clearing the task leaves MatchingView as the only activity, so Back from there does
            // not return here; the no-animation flag and the zero transition suppress the switch
            // animation.
            backToMain.flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TASK or
                    Intent.FLAG_ACTIVITY_NO_ANIMATION
            startActivity(backToMain)
            overridePendingTransition(0, 0)
        }

        findViewById<RecyclerView>(R.id.PurchaseLikes).addOnScrollListener(object :
            RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                // canScrollHorizontally(1) is false once the strip cannot move further right, and
                // this holds on every scroll callback at the end, so repeated pages are dropped by
                // the contains check.
                if (!recyclerView.canScrollHorizontally(1) && personallyLiked.isNotEmpty()) {
                    // The user has reached the end, trigger loading more data here
                    fetchMorePersonallyLiked(personallyLiked.last())
                }
            }
        })

        findViewById<RecyclerView>(R.id.MessagesRecyclerView).addOnScrollListener(object :
            RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                if (!recyclerView.canScrollVertically(1) && chatRooms.isNotEmpty()) {
                    // The user has reached the bottom, trigger loading more data here

                    if (chatRooms.size > 1) chatRooms.sortBy { it.timestamp }
                    // After the ascending sort, first() is the oldest loaded room; for example,
                    // with timestamps 100 to 114 loaded, the next page holds up to fifteen rooms
                    // older than 100.
                    fetchMessages(chatRooms.first())
                }
            }
        })

        findViewById<SwipeRefreshLayout>(R.id.MessagesRecyclerViewSwipe).setColorSchemeColors(
            resources.getColor(
                R.color.customDarkBrown
            )
        )

        findViewById<SwipeRefreshLayout>(R.id.MessagesRecyclerViewSwipe).setOnRefreshListener {
            // Blocks a second pull until the init load's callback turns swiping back on and stops
            // the spinner.
            findViewById<SwipeRefreshLayout>(R.id.MessagesRecyclerViewSwipe).isEnabled = false

            // With init true the cursor argument is ignored, so an empty key and a zero timestamp
            // are enough.
            fetchMessages(MessageDataStruct("", 0.0), true)
        }
    }

    /**
     * Rebuilds the whole screen: every list and adapter is emptied first, so each call from the
     * listeners discards any pages loaded by scrolling.
     */
    @SuppressLint("NotifyDataSetChanged")
    private fun fetchPersonallyLiked(){

        personallyLiked.clear()
        personallyLikedAdapter.clear()
        chatRooms.clear()
        messagesAdapter.clear()

        findViewById<TextView>(R.id.UserLikedYou).visibility = View.GONE
        findViewById<RecyclerView>(R.id.PurchaseLikes).visibility = View.GONE

        val reference = ValralioConfiguration()
        // Ordered by key, the first page holds the first five keys, and fetchMorePersonallyLiked
        // continues after the last one.
        val userReference = reference.userReference.child("Personally Liked").orderByKey()
            .limitToFirst(5)

        userReference.addListenerForSingleValueEvent(object : ValueEventListener {
            @SuppressLint("NotifyDataSetChanged")
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // The adapter and layout manager are reassigned on each reload; items added to
                // personallyLikedAdapter appear without a further notify call.
                val horizontalLayoutManager = LinearLayoutManager(
                    this@MessagesView, LinearLayoutManager.HORIZONTAL, false
                )
                findViewById<RecyclerView>(R.id.PurchaseLikes).adapter = personallyLikedAdapter
                findViewById<RecyclerView>(R.id.PurchaseLikes).layoutManager = horizontalLayoutManager
                findViewById<RecyclerView>(R.id.PurchaseLikes).setHasFixedSize(true)

                if (dataSnapshot.exists()) {
                    for (data in dataSnapshot.children) {
                        val personallyLiked = data.key
                        // The local val shadows the field, so the field is reached through
                        // this@MessagesView.
                        if (personallyLiked != null && !this@MessagesView.personallyLiked.contains(personallyLiked)) {
                            this@MessagesView.personallyLiked.add(personallyLiked)

                            val item = PersonallyLikedItem(
                                PersonallyLiked(personallyLiked)
                            )

                            personallyLikedAdapter.add(item)
                        }
                    }

                    // The count comes from a second read of the whole node, so the header can
                    // show, for example, 12 likes while the strip holds five; the rooms load only
                    // once this count returns, and not at all if that read is cancelled.
                    personallyLikedCount {
                        // A count of 1 gives "Like" and 3 gives "Likes"; a count of 0 also takes
                        // the singular branch.
                        if (it > 1) {
                            findViewById<TextView>(R.id.UserLikedYou).text =
                                "\uD83E\uDD0E You Have $it Likes \uD83E\uDD0E"
                        } else {
                            findViewById<TextView>(R.id.UserLikedYou).text =
                                "\uD83E\uDD0E You Have $it Like \uD83E\uDD0E"
                        }
                        findViewById<TextView>(R.id.UserLikedYou).visibility = View.VISIBLE
                        findViewById<RecyclerView>(R.id.PurchaseLikes).visibility = View.VISIBLE

                        // Starts the room load only after the like header is filled, so both
                        // sections appear in order.
                        fetchMessages(MessageDataStruct("", 0.0), init = true)
                    }

                } else {
                    findViewById<TextView>(R.id.UserLikedYou).visibility = View.GONE
                    findViewById<RecyclerView>(R.id.PurchaseLikes).visibility = View.GONE

                    // With no liked entries the header stays hidden and the rooms load at once.
                    fetchMessages(MessageDataStruct("", 0.0), init = true)
                }
            }

            override fun onCancelled(databaseError: DatabaseError) {
            }
        })
    }

    /**
     * Loads the next five keys strictly after lastKey and appends them; an empty result adds
     * nothing and leaves the strip unchanged.
     */
    private fun fetchMorePersonallyLiked(lastKey: String){

        val reference = ValralioConfiguration()
        val userReference = reference.userReference.child("Personally Liked").orderByKey()
            .startAfter(lastKey).limitToFirst(5)

        userReference.addListenerForSingleValueEvent(object : ValueEventListener {
            @SuppressLint("NotifyDataSetChanged")
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                for (data in dataSnapshot.children) {
                    val personallyLiked = data.key
                    if (personallyLiked != null && !this@MessagesView.personallyLiked.contains(personallyLiked)) {
                        this@MessagesView.personallyLiked.add(personallyLiked)

                        val item = PersonallyLikedItem(
                            PersonallyLiked(
                                personallyLiked
                            )
                        )

                        personallyLikedAdapter.add(item)
                    }
                }
            }

            override fun onCancelled(databaseError: DatabaseError) {
            }
        })
    }

    /**
     * With init, replaces the list with the newest fifteen rooms; otherwise appends up to fifteen
     * rooms older than the cursor, keeping the color alternation going across pages.
     */
    @SuppressLint("NotifyDataSetChanged")
    fun fetchMessages(lastChatroomKey: MessageDataStruct, init : Boolean = false) {
        val reference = ValralioConfiguration()
        if (init) {
            // limitToLast on the Timestamp ordering returns the fifteen largest timestamps,
            // delivered in ascending order.
            val userReference = reference.userReference.child("Chat Rooms")
                .orderByChild("Timestamp").limitToLast(15)
            userReference.addListenerForSingleValueEvent(object : ValueEventListener {
                @SuppressLint("NotifyDataSetChanged")
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    findViewById<RecyclerView>(R.id.MessagesRecyclerView).visibility = View.VISIBLE
                    chatRooms.clear()
                    messagesAdapter.clear()

                    findViewById<RecyclerView>(R.id.MessagesRecyclerView).adapter = messagesAdapter
                    val verticalLayoutManager = LinearLayoutManager(this@MessagesView)
                    verticalLayoutManager.reverseLayout = false
                    verticalLayoutManager.stackFromEnd = false
                    findViewById<RecyclerView>(R.id.MessagesRecyclerView).layoutManager =
                        verticalLayoutManager
                    findViewById<RecyclerView>(R.id.MessagesRecyclerView).setHasFixedSize(true)

                    val messagesList = mutableListOf<Message>()

                    // The loop below hides the image again as soon as any child is present.
                    if (dataSnapshot.childrenCount.toInt() == 0) {
                        findViewById<ImageView>(R.id.MatchesWillAppearHere).visibility =
                            View.VISIBLE
                    }

                    for (data in dataSnapshot.children) {
                        findViewById<ImageView>(R.id.MatchesWillAppearHere).visibility =
                            View.GONE

                        // The room key is read from the stored "Chat Room ID" child rather than
                        // from the snapshot's own key.
                        val key = data.child("Chat Room ID").value.toString()

                        if (key.isNotBlank()) {
                            // Timestamp must be stored as a Double for this cast to succeed.
                            val chatDataStruct = MessageDataStruct(
                                key,
                                data.child("Timestamp").value as Double
                            )

                            val messagedWith = data.child("Matched With").value.toString()
                            val lastMessage = if(data.hasChild("Last Message")) {
                                data.child("Last Message").value.toString()
                            } else {
                                ""
                            }

                            chatRooms.add(chatDataStruct)
                            messagesList.add(
                                Message(
                                    false,
                                    key,
                                    chatDataStruct.timestamp,
                                    messagedWith,
                                    lastMessage
                                )
                            )

                        }
                    }

                    // The descending sort puts the newest room at the top.
                    if (messagesList.size > 1)  messagesList.sortByDescending { it.timestamp }
                    for (message in messagesList) {
                        // Alternates by position: the first item gets false and the second true;
                        // on a later page the count continues, so with 15 items shown the
                        // sixteenth gets true.
                        message.color = messagesAdapter.itemCount % 2 != 0
                        messagesAdapter.add(MessageItem(message))
                    }

                    findViewById<SwipeRefreshLayout>(R.id.MessagesRecyclerViewSwipe).isRefreshing =
                        false
                    findViewById<SwipeRefreshLayout>(R.id.MessagesRecyclerViewSwipe).isEnabled =
                        true
                }

                override fun onCancelled(databaseError: DatabaseError) {
                }
            })
        } else {
            // endBefore with a value and key excludes the cursor room itself and anything ordered
            // after it; limitToLast then takes the fifteen closest older rooms.
            val userReference = reference.userReference.child("Chat Rooms")
                .orderByChild("Timestamp").endBefore(lastChatroomKey.timestamp, lastChatroomKey.key).limitToLast(15)

            userReference.addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    val messagesList = mutableListOf<Message>()
                    for (data in dataSnapshot.children) {
                        val key = data.child("Chat Room ID").value.toString()

                        // A page that arrives twice, from repeated scroll events, adds its rooms once.
                        if (key.isNotBlank() && chatRooms.none { it.key == key }) {
                            val chatDataStruct =
                                MessageDataStruct(
                                    key,
                                    data.child("Timestamp").value as Double
                                )

                            val messagedWith = data.child("Matched With").value.toString()
                            val lastMessage = if(data.hasChild("Last Message")) {
                                data.child("Last Message").value.toString()
                            } else {
                                ""
                            }

                            chatRooms.add(chatDataStruct)
                            messagesList.add(
                                Message(
                                    false,
                                    key,
                                    chatDataStruct.timestamp,
                                    messagedWith,
                                    lastMessage
                                )
                            )
                        }
                    }

                    // Each page is sorted on its own and appended below, so older pages stay under
                    // newer ones.
                    if (messagesList.size > 1)  messagesList.sortByDescending { it.timestamp }

                    for (message in messagesList) {
                        message.color = messagesAdapter.itemCount % 2 != 0
                        messagesAdapter.add(MessageItem(message))
                    }
                }

                override fun onCancelled(databaseError: DatabaseError) {
                }

            })
        }
    }

    /**
     * Counts children by downloading the whole liked node; the callback runs only on success.
     */
    private fun personallyLikedCount(callBack: (Int) -> Unit) {
        val ref = ValralioConfiguration()
        val userRef = ref.userReference.child("Personally Liked")

        userRef.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                callBack(dataSnapshot.childrenCount.toInt())
            }

            override fun onCancelled(databaseError: DatabaseError) {
            }
        })
    }

    override fun onDestroy() {
        // Resets shared state and detaches both persistent listeners, which would otherwise keep
        // firing and touching this activity's views after it is gone.
        lastChatroom = ""
        chatRoomsReference.removeEventListener(chatRoomsListener)
        personallyLikedReference.removeEventListener(personallyLikedListener)
        super.onDestroy()
    }
}
