/*
 * Binds one row of the unlockusercell layout for a user ID. It reads that user's first name once,
 * then makes the name and three image views visible. It also sets a click that passes the ID to
 * UnlockSomeone through its static unlockuser field before starting that activity. Until the read
 * returns, the views keep whatever visibility and text the layout or the previous binding left.
 */
package com.Valralio.valralio.Activities

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.Valralio.valralio.R
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import com.xwray.groupie.GroupieViewHolder
import com.xwray.groupie.Item

class PersonallyLikedItem(val personallyLiked: PersonallyLiked): Item<GroupieViewHolder>() {
    
    override fun bind(viewHolder: GroupieViewHolder, position: Int) {
        // The row remembers whom it was bound to last, so a read for an earlier binding is dropped.
        viewHolder.itemView.tag = personallyLiked.userID
        var UserRef = Firebase.database.reference.child("users").child(personallyLiked.userID).child("User First Name")
        UserRef.addListenerForSingleValueEvent(object: ValueEventListener{
            override fun onCancelled(p0: DatabaseError) {
                
            }

            override fun onDataChange(p0: DataSnapshot) {
                if (viewHolder.itemView.tag != personallyLiked.userID) return
                val name = p0.value.toString()
                viewHolder.itemView.findViewById<TextView>(R.id.Name).visibility = View.VISIBLE
                viewHolder.itemView.findViewById<ImageView>(R.id.UnlockImage).visibility = View.VISIBLE
                viewHolder.itemView.findViewById<ImageView>(R.id.NewMessage).visibility = View.VISIBLE
                viewHolder.itemView.findViewById<ImageView>(R.id.brown).visibility = View.VISIBLE
                viewHolder.itemView.findViewById<TextView>(R.id.Name).text = name
                // The click is attached only after the name arrives, so a row whose read is
                // cancelled gets no click handler from this item.
                viewHolder.itemView.setOnClickListener {
                    UnlockSomeone.unlockuser = personallyLiked.userID
                    ContextCompat.startActivity(
                        viewHolder.itemView.context,
                        Intent(viewHolder.itemView.context, UnlockSomeone::class.java),
                        null
                    )
                }


            }

        })
    }

    override fun getLayout(): Int {
        // Every row uses this one layout, so all rows share one view type.
        return R.layout.unlockusercell
    }
}
