/*
 * A single no-argument callback for implementers to define.
 */
package com.Valralio.valralio.Activities

interface OnPictureClickedListener {
    fun onPictureClickListener()
}
