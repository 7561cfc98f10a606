/*
 * Feeds a ListView one text row per string and paints the rows in alternating color pairs, so
 * neighbouring rows stand apart.
 */
package com.Valralio.valralio.Activities

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.Valralio.valralio.R

class RowsForCodesAdapter(context: Context, array: ArrayList<String> = ArrayList()) : BaseAdapter()
{
    private val mContext = context
    /**
     * This list is public and mutable. Replacing it changes getCount(), but the list only redraws
     * after notifyDataSetChanged() is called.
     */
    var mArray: ArrayList<String> = array
    override fun getCount(): Int {return mArray.size}
    override fun getItem(pos: Int):Any {return ""}
    override fun getItemId(pos: Int):Long {return pos.toLong()}

    /**
     * Inflates a fresh row_main on every call instead of reusing convertView. The parent is passed
     * only so the row gets its layout params.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View
    {
        val rowMain = LayoutInflater.from(mContext).inflate(R.layout.row_main, parent, false)
        rowMain.findViewById<TextView>(R.id.Country_Name_Code).text = mArray[position]

        // Odd positions (1, 3, 5…) get the dark background with light text. Even positions,
        // including 0, get the two colors swapped.
        if (position % 2 == 1) {
            rowMain.setBackgroundColor(Color.parseColor("#491005"))
            rowMain.findViewById<TextView>(R.id.Country_Name_Code).setTextColor(Color.parseColor("#f2f2f2"))
        }

        else {
            rowMain.setBackgroundColor(Color.parseColor("#f2f2f2"))
            rowMain.findViewById<TextView>(R.id.Country_Name_Code).setTextColor(Color.parseColor("#491005"))
        }

        return rowMain
    }
}
