// Replacement for Groupie's GroupieViewHolder: a RecyclerView view holder over an item's inflated layout.
package com.xwray.groupie

import android.view.View
import androidx.recyclerview.widget.RecyclerView

open class GroupieViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
