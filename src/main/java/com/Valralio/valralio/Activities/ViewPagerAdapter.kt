/*
 * Supplies RecyclerView pages from a list of drawable resource ids, giving one page per id. Each
 * page inflates item_view_pager and uses the drawable as its background.
 */
package com.Valralio.valralio.Activities

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.Valralio.valralio.R

class ViewPagerAdapter(private val images: List<Int>) : RecyclerView.Adapter<ViewPagerAdapter.ViewPagerViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewPagerViewHolder {
        // attachToRoot is false because RecyclerView attaches the returned view itself.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_view_pager, parent, false)
        return ViewPagerViewHolder(view)
    }

    override fun getItemCount(): Int = images.size

    override fun onBindViewHolder(holder: ViewPagerViewHolder, position: Int) {
        val image = images[position]
        // Each Int must be a drawable resource id; it becomes the whole page's background rather
        // than an image view's content.
        holder.itemView.setBackgroundResource(image)
    }

    inner class ViewPagerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
