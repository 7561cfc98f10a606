/*
 * Shows each string of a list as one text row, inflating profile_cells for every holder.
 */
package com.Valralio.valralio.Activities

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.Valralio.valralio.R

/**
 * Rows follow the list order, and a null entry displays as empty text.
 */
class ProfileInputAdapter(private val inputs: List<String?> = ArrayList()) :
    RecyclerView.Adapter<ProfileInputAdapter.ProfileViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProfileViewHolder {

        return ProfileViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.profile_cells, parent, false)
        )

    }

    override fun getItemCount(): Int = inputs.size

    override fun onBindViewHolder(holder: ProfileViewHolder, position: Int) {

        val currentProfileText = inputs[position]

        // Each holder is marked as not recyclable, so RecyclerView does not reuse it for another
        // position.
        holder.setIsRecyclable(false)

        holder.itemView.findViewById<TextView>(R.id.ProfileText).apply {

            text = currentProfileText

        }

    }

    /**
     * Holds only the item view; the TextView is looked up again on each bind.
     */
    class ProfileViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

}
