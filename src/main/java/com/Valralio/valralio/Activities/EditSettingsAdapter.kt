/*
 * Builds a fixed list of 20 settings rows from a single cell layout. Each row's text, styling,
 * switch and click behaviour are chosen purely by its position. Header rows (0, 2, 4, 7, 11, 14,
 * 17) get a white background, a set text colour and 20sp text. Action rows send their own position
 * to the OnSendAppSettingsClickListener, which decides what happens. Rows 3, 5 and 6 also depend
 * on the signed-in user's database record, read through ValralioConfiguration().userReference.
 */
package com.Valralio.valralio.Activities

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import android.widget.TextView
import androidx.core.app.NotificationManagerCompat
import androidx.recyclerview.widget.RecyclerView
import com.Valralio.valralio.Config.ValralioConfiguration
import com.Valralio.valralio.R
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase

/**
 * The listener is normally the EditSettings activity. The adapter itself never navigates; it only
 * reports which position was tapped.
 */
class EditSettingsAdapter(val onSendAppSettingsClickListener: OnSendAppSettingsClickListener): RecyclerView.Adapter<EditSettingsAdapter.EditSettingsHolder>() {


    /**
     * The holder keeps no view fields. Every bind looks up "text" and "Switch" again with
     * findViewById.
     */
    class EditSettingsHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EditSettingsAdapter.EditSettingsHolder {

        var inflater =  LayoutInflater.from(parent.context)
        // attachToRoot is false because RecyclerView attaches the row itself. Every row uses
        // settings_cells, whatever its position.
        var view = inflater.inflate(R.layout.settings_cells, parent, false)

        return EditSettingsHolder(view)
    }

    override fun onBindViewHolder(holder: EditSettingsAdapter.EditSettingsHolder, position: Int) {

        // A non-recyclable holder is not handed on to another position. This means a row's
        // styling, hidden switch and listeners, all set below by position, never carry over to a
        // different row.
        holder.setIsRecyclable(false)

        // This listener is added on every bind and keeps firing on each change to the user node
        // until the row leaves the window, as when the screen closes.
        val userReference = ValralioConfiguration().userReference
        val userListener = userReference.addValueEventListener(object: ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {

               //Mobile
                val Mobile = snapshot.child("Number").value as? String

                //Email
                val Email = snapshot.child("Email").value as? String

                // Geo points at the top-level "location" node, not at anything under the user.
                var Geo = Firebase.database.reference.child("location")

                //Mobile
                if(position == 5){
               holder.itemView.findViewById<TextView>(R.id.text).text = Mobile
                }

                // The email row's click listener is attached only here, inside the database
                // callback. Row 6 therefore does nothing when tapped until the user record has
                // loaded at least once.
                if(position == 6){
                    holder.itemView.findViewById<TextView>(R.id.text).text = Email
                    holder.itemView.setOnClickListener{
                        onSendAppSettingsClickListener.onSendAppSettingsClickListener(6)

                    }
                }

                // The incognito switch's click handler is set again on every data change. Each
                // time, it captures that snapshot, so BatchID comes from the most recent read.
                if(position == 3){
                    holder.itemView.findViewById<Switch>(R.id.Switch).setOnClickListener{

                        if(it.findViewById<Switch>(R.id.Switch).isChecked){
                           // Checking the switch writes "True" first. If BatchID is absent or not
                           // a String, the handler stops there and location/<BatchID> is left as
                           // it is.
                           ValralioConfiguration().userReference.child("Incognito").setValue("True")

                            val BatchID = snapshot.child("BatchID").value as? String ?: return@setOnClickListener

                            Geo.child(BatchID).removeValue()

                        }else{
                           // Unchecking writes "False" and then calls
                           // GeofireUpdateBatch.instance.updateBatch().
                           ValralioConfiguration().userReference.child("Incognito").setValue("False")
                            GeofireUpdateBatch.instance.updateBatch()

                        }
                    }
                }



            }
            //Database Error
            override fun onCancelled(error: DatabaseError) {

            }

        })
        // userListener is the object that addValueEventListener returned, so detaching removes
        // exactly the listener added in this bind.
        holder.itemView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {}
            override fun onViewDetachedFromWindow(v: View) {
                userReference.removeEventListener(userListener)
            }
        })

        //Section Header
        if(position == 0){
            // All header rows set the same four properties: white background, the fixed text
            // colour, the title and 20sp size. Only the title changes from one header to the next.
            holder.itemView.setBackgroundResource(R.color.white)
            holder.itemView.findViewById<TextView>(R.id.text).setTextColor(Color.parseColor("#491005"))
            holder.itemView.findViewById<TextView>(R.id.text).text = "Notification"
            holder.itemView.findViewById<TextView>(R.id.text).setTextSize(20f)


        }
        //Notification status switch
        if(position == 1){

            holder.itemView.findViewById<TextView>(R.id.text).text = "Notification Status"

            // Tapping the notification switch just reports position 1. The activity then opens the
            // system app-details page, because the app itself does not store this setting.
            holder.itemView.findViewById<Switch>(R.id.Switch).setOnClickListener(){
                onSendAppSettingsClickListener.onSendAppSettingsClickListener(1)

            }

            var notificationCheck = NotificationManagerCompat.from(holder.itemView.context)
            var areNotificationsEnabled = notificationCheck.areNotificationsEnabled()

            if(areNotificationsEnabled){
                // toggle() flips the freshly inflated switch from its default state. The switch
                // therefore shows whether the system currently allows the app's notifications, as
                // read on each bind.
                holder.itemView.findViewById<Switch>(R.id.Switch).toggle()

            }
        }
        if(position == 2){
            holder.itemView.setBackgroundResource(R.color.white)
            holder.itemView.findViewById<TextView>(R.id.text).setTextColor(Color.parseColor("#491005"))
            holder.itemView.findViewById<TextView>(R.id.text).text = "Pause Account"
            holder.itemView.findViewById<TextView>(R.id.text).setTextSize(20f)

        }

        if(position == 3){

            // This one-time read sets the switch's starting position. The live listener above only
            // installs the click handler.
            ValralioConfiguration().userReference.addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot){
                    if(position == 3){

                        // If Incognito is missing or not a String, the switch keeps its default
                        // position. Only the exact string "True" flips it; any other value leaves
                        // it alone.
                        val incognitoMode = snapshot.child("Incognito").value as? String ?: return

                         if(incognitoMode == "True"){
                            holder.itemView.findViewById<Switch>(R.id.Switch).toggle()
                        }

                    }
                }
                override fun onCancelled(error: DatabaseError) {
                }
            })

            // Two lines at 15sp make room for the explanation that follows the title.
            holder.itemView.findViewById<TextView>(R.id.text).setMaxLines(2)
            holder.itemView.findViewById<TextView>(R.id.text).text = "Incognito Mode \n(You can still chat with current matches.)"
            holder.itemView.findViewById<TextView>(R.id.text).setTextSize(15f)

        }

        if(position == 4){
            holder.itemView.setBackgroundResource(R.color.white)
            holder.itemView.findViewById<TextView>(R.id.text).setTextColor(Color.parseColor("#491005"))
            holder.itemView.findViewById<TextView>(R.id.text).text = "Login | Email"
            holder.itemView.findViewById<TextView>(R.id.text).setTextSize(20f)

        }


        // Only the notification row (1) and the incognito row (3) show a switch; every other row
        // hides it with GONE.
        if(position != 1 && position != 3 ){
            holder.itemView.findViewById<Switch>(R.id.Switch).visibility = View.GONE
        }


        //Membership
        if(position == 7){
            holder.itemView.setBackgroundResource(R.color.white)
            holder.itemView.findViewById<TextView>(R.id.text).setTextColor(Color.parseColor("#491005"))
            holder.itemView.findViewById<TextView>(R.id.text).text = "Membership"
            holder.itemView.findViewById<TextView>(R.id.text).setTextSize(20f)
        }

        //Premium
        if(position == 8){
            holder.itemView.findViewById<TextView>(R.id.text).text = "Premium"
            holder.itemView.setOnClickListener{
                onSendAppSettingsClickListener.onSendAppSettingsClickListener(8)

            }
        }

        //Pledge
        if(position == 9){
            holder.itemView.findViewById<TextView>(R.id.text).text = "Pledge"
            holder.itemView.setOnClickListener{
                onSendAppSettingsClickListener.onSendAppSettingsClickListener(9)

            }
        }

        //Verification
        if(position == 10){
            holder.itemView.findViewById<TextView>(R.id.text).text = "Verified"
            holder.itemView.setOnClickListener{
                onSendAppSettingsClickListener.onSendAppSettingsClickListener(10)

            }
        }

        //Legal
        if(position == 11){
            holder.itemView.setBackgroundResource(R.color.white)
            holder.itemView.findViewById<TextView>(R.id.text).setTextColor(Color.parseColor("#491005"))
            holder.itemView.findViewById<TextView>(R.id.text).text = "Legal"
            holder.itemView.findViewById<TextView>(R.id.text).setTextSize(20f)

        }

        //Privacy
        if(position == 12){
            holder.itemView.findViewById<TextView>(R.id.text).text = "Privacy Policy"
            holder.itemView.setOnClickListener{
                onSendAppSettingsClickListener.onSendAppSettingsClickListener(12)

            }
        }

        //Terms
        if(position == 13){
            holder.itemView.findViewById<TextView>(R.id.text).text = "Terms and Conditions"
            holder.itemView.setOnClickListener{
                onSendAppSettingsClickListener.onSendAppSettingsClickListener(13)

            }
        }

        //Feedback and Help
        if(position == 14){
            holder.itemView.setBackgroundResource(R.color.white)
            holder.itemView.findViewById<TextView>(R.id.text).setTextColor(Color.parseColor("#491005"))
            holder.itemView.findViewById<TextView>(R.id.text).text = "Feedback | Help"
            holder.itemView.findViewById<TextView>(R.id.text).setTextSize(20f)

        }



        if(position == 15){
            holder.itemView.findViewById<TextView>(R.id.text).text = "Feedback"
            holder.itemView.setOnClickListener{
                onSendAppSettingsClickListener.onSendAppSettingsClickListener(15)

            }
        }

        if(position == 16){
            holder.itemView.findViewById<TextView>(R.id.text).text = "Help"
            holder.itemView.setOnClickListener{
                onSendAppSettingsClickListener.onSendAppSettingsClickListener(16)

            }
        }

        //Logout
        if(position == 17) {
            holder.itemView.setBackgroundResource(R.color.white)
            holder.itemView.findViewById<TextView>(R.id.text).setTextColor(Color.parseColor("#491005"))
            holder.itemView.findViewById<TextView>(R.id.text).text = "Logout | Delete Account"
            holder.itemView.findViewById<TextView>(R.id.text).setTextSize(20f)

        }


        //Logout
        if(position == 18){
            holder.itemView.findViewById<TextView>(R.id.text).text = "Log Out"
            holder.itemView.setOnClickListener{
                onSendAppSettingsClickListener.onSendAppSettingsClickListener(18)

            }

        }


        //Delete Account
        if(position == 19){
            holder.itemView.findViewById<TextView>(R.id.text).text = "Delete Account"

            holder.itemView.setOnClickListener{
                onSendAppSettingsClickListener.onSendAppSettingsClickListener(19)

            }

        }


    }


    /**
     * Fixed at 20, so positions run from 0 to 19. The branches above and the cases in
     * EditSettings.onSendAppSettingsClickListener depend on this numbering.
     */
    override fun getItemCount(): Int {
        return 20
    }
}
