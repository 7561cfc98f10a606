// Replacement for Groupie's Item: one row that names its layout and binds itself to a view holder.
package com.xwray.groupie

import android.view.View

abstract class Item<VH : GroupieViewHolder> {
    abstract fun getLayout(): Int

    abstract fun bind(viewHolder: VH, position: Int)

    @Suppress("UNCHECKED_CAST")
    open fun createViewHolder(itemView: View): VH = GroupieViewHolder(itemView) as VH
}
