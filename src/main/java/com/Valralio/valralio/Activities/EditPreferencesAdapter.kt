/*
 * Supplies the six rows of a preferences menu in a RecyclerView, each inflated from the shared
 * settings_cells layout. Row 0 is a header that cannot be clicked, styled with a white background,
 * a dark text color and 20sp text. Rows 1 to 5 show a label. When tapped, each of those rows
 * passes its own position to the OnSendAppSettingsClickListener given to the constructor, and that
 * listener decides what to open.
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

/**
 * The listener is held for the adapter's whole lifetime and is captured by the click lambdas that
 * each bind creates.
 */
class EditPreferencesAdapter (private val onSendAppSettingsClickListener: OnSendAppSettingsClickListener): RecyclerView.Adapter<EditPreferencesAdapter.EditPreferencesHolder>(){

    /**
     * The holder keeps no view references, so every bind looks up the text and switch views again
     * with findViewById.
     */
    class EditPreferencesHolder(itemView: View): RecyclerView.ViewHolder(itemView) {}



    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EditPreferencesHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.settings_cells, parent, false)
        return EditPreferencesHolder(
            view
        )
    }

    override fun onBindViewHolder(holder: EditPreferencesHolder, position: Int) {


        // Binding sets the background, text color, size and click listener only for some positions
        // and never resets them. Marking holders as not recyclable keeps the header's styling or a
        // stale click action from carrying over to another row.
        holder.setIsRecyclable(false)
        // The shared cell layout contains a Switch that this menu never uses, so it is removed
        // from layout on every row.
        holder.itemView.findViewById<Switch>(R.id.Switch).visibility = View.GONE

        when (position) {
            0 -> {
                holder.itemView.setBackgroundResource(R.color.white)
                holder.itemView.findViewById<TextView>(R.id.text)
                    .setTextColor(Color.parseColor("#491005"))
                holder.itemView.findViewById<TextView>(R.id.text).text = "Preferences"
                holder.itemView.findViewById<TextView>(R.id.text).textSize = 20F

            }
            1 -> {
                holder.itemView.findViewById<TextView>(R.id.text).text = "Age & Distance Preferences"
                // The number sent equals the row position, so the receiver's branches must use the
                // same numbers as these cases.
                holder.itemView.setOnClickListener{
                    onSendAppSettingsClickListener.onSendAppSettingsClickListener(1)
                }
            }
            2 -> {
                holder.itemView.findViewById<TextView>(R.id.text).text = "Ethnicity Preferences"
                holder.itemView.setOnClickListener{
                    onSendAppSettingsClickListener.onSendAppSettingsClickListener(2)
                }
            }
            3 -> {
                holder.itemView.findViewById<TextView>(R.id.text).text = "Gender Preferences"
                holder.itemView.setOnClickListener{
                    onSendAppSettingsClickListener.onSendAppSettingsClickListener(3)
                }
            }
            4 -> {
                holder.itemView.findViewById<TextView>(R.id.text).text = "Go Through Potential Matches Again"
                holder.itemView.setOnClickListener{
                onSendAppSettingsClickListener.onSendAppSettingsClickListener(4)
            }
            }
            5 -> {
                holder.itemView.findViewById<TextView>(R.id.text).text = "Location"
                holder.itemView.setOnClickListener{
                    onSendAppSettingsClickListener.onSendAppSettingsClickListener(5)
                }
            }
        }
    }

    override fun getItemCount(): Int {
        // This count must stay in step with the when cases. Only positions 0 to 5 are handled, so
        // raising it without adding cases would show rows left as inflated, with no label set and
        // no click action.
        return 6
    }


}
