// Replacement for Groupie's GroupAdapter: a RecyclerView adapter over a list of items, each inflating getLayout().
package com.xwray.groupie

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

open class GroupAdapter<VH : GroupieViewHolder> : RecyclerView.Adapter<VH>() {
    private val items = mutableListOf<Item<VH>>()

    fun add(item: Item<VH>) {
        items.add(item)
        notifyItemInserted(items.size - 1)
    }

    fun add(index: Int, item: Item<VH>) {
        items.add(index, item)
        notifyItemInserted(index)
    }

    fun clear() {
        val count = items.size
        items.clear()
        notifyItemRangeRemoved(0, count)
    }

    override fun getItemCount(): Int = items.size

    // The layout is the view type, so rows of one layout share view holders.
    override fun getItemViewType(position: Int): Int = items[position].getLayout()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val item = items.first { it.getLayout() == viewType }
        return item.createViewHolder(LayoutInflater.from(parent.context).inflate(viewType, parent, false))
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        // Only binds the item; Groupie also attaches the adapter's click listeners here.
        items[position].bind(holder, position)
    }
}
