/*
 * Supplies a fixed list of twelve prompt rows for the RecyclerView in FunPromptsSelection. Each
 * row reuses the settings_cells layout with its switch hidden, shows one prompt text, and on a tap
 * passes its position to the listener given in the constructor. The listener turns that position
 * back into prompt text using its own table. The texts and their order here must therefore match
 * that table, or the user would tap one prompt and get another.
 */
package com.Valralio.valralio.Activities

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.Valralio.valralio.R

/**
 * The listener receives only the row index, never the text that was shown.
 */
class FunPromptSelectionAdapter(
    private val onSendAppSettingsClickListener: OnSendAppSettingsClickListener
) :
    RecyclerView.Adapter<FunPromptSelectionAdapter.FunPromptHolder>() {
    /**
     * Holds no view references; the views are looked up again on each bind.
     */
    class FunPromptHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    }
    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): FunPromptHolder {
        val view = LayoutInflater.from(parent.context).inflate(
            R.layout.settings_cells,
            parent,
            false
        )
        return FunPromptHolder(
            view
        )
    }

    override fun onBindViewHolder(
        holder: FunPromptHolder,
        position: Int
    ) {
        // Marking the holder non-recyclable keeps RecyclerView from reusing it for another
        // position, so the listener and text set here stay tied to this row.
        holder.setIsRecyclable(false)
        // The row layout includes a switch; prompt rows hide it because they only respond to taps.
        holder.itemView.findViewById<Switch>(R.id.Switch).visibility = View.GONE
        when (position) {
            0 -> {
                holder.itemView.setOnClickListener {
                    onSendAppSettingsClickListener.onSendAppSettingsClickListener(0)
                }
                holder.itemView.findViewById<TextView>(R.id.text).text =
                    "Who was the last person you texted and what did you say to them?"

            }
            1 -> {
                holder.itemView.setOnClickListener {
                    onSendAppSettingsClickListener.onSendAppSettingsClickListener(1)
                }
                holder.itemView.findViewById<TextView>(R.id.text).text =
                    "What is the last thing you Googled?"

            }
            2 -> {
                holder.itemView.setOnClickListener {
                    onSendAppSettingsClickListener.onSendAppSettingsClickListener(2)
                }
                holder.itemView.findViewById<TextView>(R.id.text).text =
                    "What’s the last photo on your camera roll of?"
            }
            3 -> {
                holder.itemView.setOnClickListener {
                    onSendAppSettingsClickListener.onSendAppSettingsClickListener(3)
                }
                holder.itemView.findViewById<TextView>(R.id.text).text =
                    "Name a non-negotiable for you when it comes to a relationship."
            }
            4 -> {
                holder.itemView.setOnClickListener {
                    onSendAppSettingsClickListener.onSendAppSettingsClickListener(4)
                }
                holder.itemView.findViewById<TextView>(R.id.text).text =
                    "What if I told you…"
            }
            5 -> {
                holder.itemView.setOnClickListener {
                    onSendAppSettingsClickListener.onSendAppSettingsClickListener(5)
                }
                holder.itemView.findViewById<TextView>(R.id.text).text =
                    "I’m looking for…."
            }
            6 -> {
                holder.itemView.setOnClickListener {
                    onSendAppSettingsClickListener.onSendAppSettingsClickListener(6)
                }
                holder.itemView.findViewById<TextView>(R.id.text).text =
                    "Don’t hate me if…."
            }
            7 -> {
                holder.itemView.setOnClickListener {
                    onSendAppSettingsClickListener.onSendAppSettingsClickListener(7)
                }
                holder.itemView.findViewById<TextView>(R.id.text).text =
                    "The dorkiest thing about me…"
            }
            8 -> {
                holder.itemView.setOnClickListener {
                    onSendAppSettingsClickListener.onSendAppSettingsClickListener(8)
                }
                holder.itemView.findViewById<TextView>(R.id.text).text =
                    "My simple pleasures…"
            }
            9 -> {
                holder.itemView.setOnClickListener {
                    onSendAppSettingsClickListener.onSendAppSettingsClickListener(9)
                }
                holder.itemView.findViewById<TextView>(R.id.text).text =
                    "I’m weirdly attracted to…"
            }
            10 -> {
                holder.itemView.setOnClickListener {
                    onSendAppSettingsClickListener.onSendAppSettingsClickListener(10)
                }
                holder.itemView.findViewById<TextView>(R.id.text).text =
                    "First round is on me…"
            }
            11 -> {
                holder.itemView.setOnClickListener {
                    onSendAppSettingsClickListener.onSendAppSettingsClickListener(11)
                }
                holder.itemView.findViewById<TextView>(R.id.text).text =
                    "My ideal fake sick day would…"
            }
        }
    }

    /**
     * Must equal the number of when branches above; a position without a branch would get no text
     * set and no click listener.
     */
    override fun getItemCount(): Int {
        return 12
    }
}
