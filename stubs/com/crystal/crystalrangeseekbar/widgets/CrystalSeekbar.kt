// Replacement for CrystalSeekbar: a bar with one draggable thumb reporting its value as a whole number.
package com.crystal.crystalrangeseekbar.widgets

import android.content.Context
import android.util.AttributeSet
import com.Valralio.valralio.R
import kotlin.math.roundToInt

fun interface OnSeekbarChangeListener {
    fun valueChanged(value: Number)
}

class CrystalSeekbar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : CrystalBar(
    context, attrs, R.styleable.CrystalSeekbar,
    R.styleable.CrystalSeekbar_min_value, R.styleable.CrystalSeekbar_max_value, 1
) {
    private var minStart = min
    private var listener: OnSeekbarChangeListener? = null

    fun setMinStartValue(value: Float): CrystalSeekbar {
        minStart = value
        return this
    }

    fun apply() = place(minStart)

    /**
     * Unlike the library, setting a listener in this stub does not report the current value at
     * once.
     */
    fun setOnSeekbarChangeListener(listener: OnSeekbarChangeListener) {
        this.listener = listener
    }

    override fun notifyListener() {
        listener?.valueChanged(values[0].roundToInt())
    }
}
