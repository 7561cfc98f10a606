/*
 * Supplies the 21 rows of the Edit profile list, all inflated from the settings_cells layout and
 * grouped into four sections. Positions 0, 2, 9 and 17 are section headers (Profile Pictures,
 * About Me, My Virtues, My Habits). They are styled with a white background, a dark text color and
 * 20sp text, and have no click listener. Every other position shows a field label and, when
 * tapped, reports its own position to the OnSendAppSettingsClickListener passed in; EditProfile
 * supplies itself as that listener. Positions are hard-coded, so inserting a row means renumbering
 * each later case, the count in getItemCount and the matching branches in EditProfile.
 */
package com.Valralio.valralio.Activities

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.Valralio.valralio.R

class EditProfileAdapter (private val onSendAppSettingsClickListener: OnSendAppSettingsClickListener): RecyclerView.Adapter<EditProfileAdapter.EditProfileHolder>(){

    /**
     * The holder keeps no view references, so each bind repeats the findViewById lookups on the
     * inflated cell.
     */
    class EditProfileHolder(itemView: View): RecyclerView.ViewHolder(itemView) {}



    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EditProfileHolder {
        // The parent is passed so the cell gets layout parameters from the RecyclerView, and
        // attachToRoot is false because RecyclerView adds the view itself.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.settings_cells, parent, false)
        return EditProfileHolder(view)
    }

    override fun onBindViewHolder(holder: EditProfileHolder, position: Int) {


        // Headers change the background, text color and size, and field rows attach click
        // listeners, but no branch resets these. Turning off recycling keeps a reused holder from
        // showing a header's look or sending a previous row's position.
        holder.setIsRecyclable(false)
        // The cell layout is shared with other settings lists and carries a Switch, which this
        // list always hides.
        holder.itemView.findViewById<Switch>(R.id.Switch).visibility = View.GONE

        when (position) {
            // The same four header styling lines are repeated at positions 2, 9 and 17, so
            // changing the header look means editing all four blocks.
            0 -> {
                holder.itemView.setBackgroundResource(R.color.white)
                holder.itemView.findViewById<TextView>(R.id.text)
                    .setTextColor(Color.parseColor("#491005"))
                holder.itemView.findViewById<TextView>(R.id.text).text = "Profile Pictures"
                holder.itemView.findViewById<TextView>(R.id.text).textSize = 20F

            }
            1 -> {
                // The lambda captures the literal 1 rather than reading the holder's position, so
                // the number sent is fixed when the row is bound.
                holder.itemView.setOnClickListener{
                    onSendAppSettingsClickListener.onSendAppSettingsClickListener(1)
                }
                holder.itemView.findViewById<TextView>(R.id.text).text = "Photos"
            }
            2 -> {
                // The "About Me" header splits the list: its fields run from 3 to 8, and
                // EditProfile opens them through AboutMe, FunPrompt or Habits depending on the
                // number.
                holder.itemView.setBackgroundResource(R.color.white)
                holder.itemView.findViewById<TextView>(R.id.text)
                    .setTextColor(Color.parseColor("#491005"))
                holder.itemView.findViewById<TextView>(R.id.text).text = "About Me"
                holder.itemView.findViewById<TextView>(R.id.text).textSize = 20F
            }
            3 -> {
                holder.itemView.setOnClickListener{
                    onSendAppSettingsClickListener.onSendAppSettingsClickListener(3)
                }
                holder.itemView.findViewById<TextView>(R.id.text).text = "Bio"
            }
            4 -> {
                holder.itemView.setOnClickListener{
                    onSendAppSettingsClickListener.onSendAppSettingsClickListener(4)
                }
                holder.itemView.findViewById<TextView>(R.id.text).text = "Interests"
            }
            5 -> {
                holder.itemView.setOnClickListener{
                    onSendAppSettingsClickListener.onSendAppSettingsClickListener(5)
                }
                holder.itemView.findViewById<TextView>(R.id.text).text = "Fun Prompts"
            }
            6 -> {
                holder.itemView.setOnClickListener{
                    onSendAppSettingsClickListener.onSendAppSettingsClickListener(6)
                }
                holder.itemView.findViewById<TextView>(R.id.text).text = "Children"
            }
            7 -> {
                holder.itemView.setOnClickListener{
                    onSendAppSettingsClickListener.onSendAppSettingsClickListener(7)
                }
                holder.itemView.findViewById<TextView>(R.id.text).text = "Family Plans"
            }
            8 -> {
                holder.itemView.setOnClickListener{
                    onSendAppSettingsClickListener.onSendAppSettingsClickListener(8)
                }
                holder.itemView.findViewById<TextView>(R.id.text).text = "Name"
            }

            // Header 9 starts the My Virtues section, whose fields occupy positions 10 to 16, so
            // there is no clickable row with the number 9.
            9 -> {
                holder.itemView.setBackgroundResource(R.color.white)
                holder.itemView.findViewById<TextView>(R.id.text)
                    .setTextColor(Color.parseColor("#491005"))
                holder.itemView.findViewById<TextView>(R.id.text).text = "My Virtues"
                holder.itemView.findViewById<TextView>(R.id.text).textSize = 20F
            }
            10 -> {
                holder.itemView.setOnClickListener{
                    onSendAppSettingsClickListener.onSendAppSettingsClickListener(10)
                }
                holder.itemView.findViewById<TextView>(R.id.text).text = "Work"
            }
            11 -> {
                holder.itemView.setOnClickListener{
                    onSendAppSettingsClickListener.onSendAppSettingsClickListener(11)
                }
                holder.itemView.findViewById<TextView>(R.id.text).text = "Job Title"
            }
            12 -> {
                holder.itemView.setOnClickListener{
                    onSendAppSettingsClickListener.onSendAppSettingsClickListener(12)
                }
                holder.itemView.findViewById<TextView>(R.id.text).text = "School"
            }
            13 -> {
                holder.itemView.setOnClickListener{
                    onSendAppSettingsClickListener.onSendAppSettingsClickListener(13)
                }
                holder.itemView.findViewById<TextView>(R.id.text).text = "Education Level"
            }
            14 -> {
                holder.itemView.setOnClickListener{
                    onSendAppSettingsClickListener.onSendAppSettingsClickListener(14)
                }
                holder.itemView.findViewById<TextView>(R.id.text).text = "Religion"
            }
            15 -> {
                holder.itemView.setOnClickListener{
                    onSendAppSettingsClickListener.onSendAppSettingsClickListener(15)
                }
                holder.itemView.findViewById<TextView>(R.id.text).text = "Hometown"
            }
            16 -> {
                holder.itemView.setOnClickListener{
                // Tapping this row sends 16, which EditProfile answers by setting Politics.Profile
                // and starting Politics.
                onSendAppSettingsClickListener.onSendAppSettingsClickListener(16)
            }
                holder.itemView.findViewById<TextView>(R.id.text).text = "Politics"
            }
            17 -> {
                // Header 17 starts the My Habits section, covering the last three positions, 18 to
                // 20, all of which EditProfile routes to Habits.
                holder.itemView.setBackgroundResource(R.color.white)
                holder.itemView.findViewById<TextView>(R.id.text)
                    .setTextColor(Color.parseColor("#491005"))
                holder.itemView.findViewById<TextView>(R.id.text).text = "My Habits"
                holder.itemView.findViewById<TextView>(R.id.text).textSize = 20F
            }
            18 -> {
                holder.itemView.setOnClickListener{
                    onSendAppSettingsClickListener.onSendAppSettingsClickListener(18)
                }
                holder.itemView.findViewById<TextView>(R.id.text).text = "Drinking"
            }
            19 -> {
                holder.itemView.setOnClickListener{
                    onSendAppSettingsClickListener.onSendAppSettingsClickListener(19)
                }
                holder.itemView.findViewById<TextView>(R.id.text).text = "Smoking"
            }
            20 -> {
                holder.itemView.setOnClickListener{
                    onSendAppSettingsClickListener.onSendAppSettingsClickListener(20)
                }
                // Drugs is the last row; its position 20 is the highest value this adapter ever
                // sends.
                holder.itemView.findViewById<TextView>(R.id.text).text = "Drugs"
            }
        }
    }

    override fun getItemCount(): Int {
        // The count 21 covers positions 0 through 20, matching the highest when case. A larger
        // count would add rows that fall outside every case and stay unlabeled and inert.
        return 21
    }


}
