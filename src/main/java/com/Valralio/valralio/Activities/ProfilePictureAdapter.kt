/*
 * Shows a list of image URLs as swipeable pages, one page per URL. Each page inflates
 * item_view_pager, and Glide loads the URL into that layout's SliderImages view, but only when
 * isValidGlideContext accepts that view's context.
 */
package com.Valralio.valralio.Activities

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.Valralio.valralio.Config.isValidGlideContext
import com.Valralio.valralio.R
import com.bumptech.glide.Glide

/**
 * The list defaults to empty, which gives zero pages.
 */
class ProfilePictureAdapter(private val images: List<String> = ArrayList()) :
    RecyclerView.Adapter<ProfilePictureAdapter.ViewPagerViewHolder>() {

    inner class ViewPagerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewPagerViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_view_pager, parent, false)
        return ViewPagerViewHolder(view)
    }

    override fun getItemCount(): Int = images.size

    override fun onBindViewHolder(holder: ViewPagerViewHolder, position: Int) {
        // The position indexes straight into images, so it must be within getItemCount's range.
        val imageUrl = images[position]
        val context = holder.itemView.findViewById<ImageView>(R.id.SliderImages).context
        // When this check fails, no Glide call is made for this position.
        if (isValidGlideContext(context)) {
            Glide.with(holder.itemView.findViewById<ImageView>(R.id.SliderImages))
                .load(imageUrl)
                .into(holder.itemView.findViewById<ImageView>(R.id.SliderImages))
        }
    }
}
