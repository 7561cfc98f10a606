/*
 * Binds one conversation row in a Groupie list from a Message. The color flag picks the layout and
 * the timestamp gives the date. Three one-shot Realtime Database reads fill in the partner's name
 * and photo, the Valralio marker and the newest message. Each read compares the row's tag with the
 * chat room before writing, because a recycled view may be showing another conversation by the
 * time the read returns. Taps store the target IDs in static fields on ChatRoom or
 * PreviewPersonalProfile, then start that activity.
 */
package com.Valralio.valralio.Activities

import android.content.Intent
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.Valralio.valralio.Config.ValralioConfiguration
import com.Valralio.valralio.Config.isValidGlideContext
import com.Valralio.valralio.R
import com.bumptech.glide.Glide
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import com.xwray.groupie.GroupieViewHolder
import com.xwray.groupie.Item
import java.text.SimpleDateFormat
import java.util.Date

class MessageItem(val message: Message): Item<GroupieViewHolder>(){
    
    
    /**
     * Groupie uses the layout ID as the default view type, so rows with color true and rows with
     * color false are recycled in separate pools.
     */
    override fun getLayout(): Int {
        return if (message.color){
            R.layout.messages_cells
        }else{
            R.layout.messages_cell_brown
        }
    }

    override fun bind(viewHolder: GroupieViewHolder, position: Int) {
        
        
        // The quoted ', ' is a literal comma and space, and hh is the 12-hour clock followed by
        // the AM/PM marker, for example "03:05 PM". Both the device's default locale and its
        // default time zone apply.
        val format = SimpleDateFormat("MM/dd/yyyy', 'hh:mm a")
        val time = message.timestamp
        // the stored timestamp is in seconds
        val stamp = time.toLong()*1000
        // Example: a stored 90 becomes 90000 milliseconds, which is 90 seconds after the epoch.
        val timestamp = Date(stamp)
        val date = format.format(timestamp)
        viewHolder.itemView.findViewById<TextView>(R.id.DateText).text = date
        // A recycled row starts without the marks of its last conversation, and remembers which
        // room it shows so that reads for an earlier binding are dropped.
        viewHolder.itemView.findViewById<ImageView>(R.id.NewMessage).visibility = View.GONE
        viewHolder.itemView.findViewById<TextView>(R.id.ValralioUsed).text = ""
        viewHolder.itemView.tag = message.chatRoom
        
        // The static ChatRoom fields are set first. The activity starts only when the read of Last
        // Message, under the user's own chat-room entry, returns, and hideImage records whether
        // that node exists. If the read is cancelled, no screen opens.
        viewHolder.itemView.setOnClickListener {
            ChatRoom.matchID = message.matchedWith
            ChatRoom.Chatroom=message.chatRoom
            var ref = ValralioConfiguration().userReference.child("Chat Rooms").child(ChatRoom.Chatroom).child("Last Message")
            ref.addListenerForSingleValueEvent(object : ValueEventListener{
                override fun onCancelled(p0: DatabaseError) {

                }

                override fun onDataChange(p0: DataSnapshot) {
                    ChatRoom.hideImage = p0.exists()
                    ContextCompat.startActivity(
                        viewHolder.itemView.context,
                        Intent(viewHolder.itemView.context, ChatRoom::class.java),
                        null
                    )
                }

            })

        }
        viewHolder.itemView.findViewById<ImageButton>(R.id.ProfilePicture).setOnClickListener {
            PreviewPersonalProfile.userID = message.matchedWith
            ContextCompat.startActivity(
                viewHolder.itemView.context,
                Intent(
                    viewHolder.itemView.context,
                    PreviewPersonalProfile::class.java
                ),
                null
            )
        }
        // Reads the partner's whole user node once, for both the first name and the picture.
        var matchRef = Firebase.database.reference.child("users").child(message.matchedWith)
        matchRef.addListenerForSingleValueEvent(object : ValueEventListener{
            override fun onCancelled(p0: DatabaseError) {

            }

            override fun onDataChange(p0: DataSnapshot) {
                if (viewHolder.itemView.tag != message.chatRoom) return
                val name = p0.child("User First Name").value.toString()
                viewHolder.itemView.findViewById<TextView>(R.id.NameText).setText(name)

                // The order of pictureArray sets priority. The first key present under Photos
                // supplies the picture and the loop breaks there, whether or not the Glide context
                // check lets the load run.
                for (i in ValralioConfiguration().pictureArray) {
                    if (p0.child("Photos").hasChild(i)){
                        var url = p0.child("Photos").child(i).child("URL").value.toString()

                        if (isValidGlideContext(viewHolder.itemView.findViewById<ImageButton>(R.id.ProfilePicture).context)) {

                            // Glide.with(view) ties the request to that view's lifecycle, and
                            // circleCrop crops the image to a circle.
                            Glide.with(viewHolder.itemView.findViewById<ImageButton>(R.id.ProfilePicture))
                                .load(url)
                                .circleCrop()


                                .into(viewHolder.itemView.findViewById<ImageButton>(R.id.ProfilePicture))
                        }

                        break
                    }
                }

            }

        })
        // A false Valralio value leaves ValralioUsed empty, as it was cleared at the start of
        // bind.
        var chatRef = Firebase.database.reference.child("Chat Room").child(message.chatRoom)
        chatRef.addListenerForSingleValueEvent(object : ValueEventListener{
            override fun onCancelled(p0: DatabaseError) {

            }

            override fun onDataChange(p0: DataSnapshot) {
                if (viewHolder.itemView.tag != message.chatRoom) return
                // A missing or non-Boolean "Valralio" value returns without touching ValralioUsed.
                val valralio: Boolean = p0.child("Valralio").value as? Boolean ?: return
                if (valralio){
                    // 0x1F49B is outside the 16-bit char range, so Character.toChars yields a
                    // surrogate pair for each side of " Valralio ".
                    viewHolder.itemView.findViewById<TextView>(R.id.ValralioUsed).text = String(Character.toChars(0x1F49B)) + " Valralio "+ String(Character.toChars(0x1F49B))
                }
            }

        })


        if (!(message.lastMessage == "")){
            // Ordering by Timestamp and keeping only the last entry yields at most the newest
            // message, so the loop below runs zero or one time.
            var query = Firebase.database.reference.child("Chat Room").child(message.chatRoom).child("Messages").orderByChild("Timestamp").limitToLast(1)
           query.addListenerForSingleValueEvent(object: ValueEventListener{
               override fun onCancelled(p0: DatabaseError) {

               }

               override fun onDataChange(p0: DataSnapshot) {
                   if (viewHolder.itemView.tag != message.chatRoom) return
                   for (i in p0.children) {

                       var messageText = i.child("Message").value.toString()
                       viewHolder.itemView.findViewById<TextView>(R.id.LastMessageText).setText(messageText)
                       val sender = i.child("Sender").value.toString()
                       // The unread dot is hidden at the start of bind and appears only when the
                       // newest sender differs from the current user ID.
                       if (!(sender == ValralioConfiguration().userID)){
                           viewHolder.itemView.findViewById<ImageView>(R.id.NewMessage).visibility=View.VISIBLE
                       }
                   }

               }

           })
            
        }else{
            viewHolder.itemView.findViewById<TextView>(R.id.LastMessageText).setText("Say Hi")
            
        }


    }

}
