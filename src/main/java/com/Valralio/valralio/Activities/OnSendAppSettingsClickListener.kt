/*
 * A callback that receives an Int position, for implementers to define.
 */
package com.Valralio.valralio.Activities

interface OnSendAppSettingsClickListener{
    fun onSendAppSettingsClickListener(position: Int)
}
