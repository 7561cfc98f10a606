// Replacement for CrystalRangeSeekbar: a bar with two draggable thumbs reporting the chosen range as whole numbers.
package com.crystal.crystalrangeseekbar.widgets

import android.content.Context
import android.util.AttributeSet
import com.Valralio.valralio.R
import kotlin.math.roundToInt

fun interface OnRangeSeekbarChangeListener {
    fun valueChanged(minValue: Number, maxValue: Number)
}

class CrystalRangeSeekbar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : CrystalBar(
    context, attrs, R.styleable.CrystalRangeSeekbar,
    R.styleable.CrystalRangeSeekbar_min_value, R.styleable.CrystalRangeSeekbar_max_value, 2
) {
    private var minStart = min
    private var maxStart = max
    private var listener: OnRangeSeekbarChangeListener? = null

    fun setMinStartValue(value: Float): CrystalRangeSeekbar {
        minStart = value
        return this
    }

    fun setMaxStartValue(value: Float): CrystalRangeSeekbar {
        maxStart = value
        return this
    }

    fun apply() = place(minStart, maxStart)

    /**
     * Unlike the library, setting a listener in this stub does not report the current range at
     * once; only apply() or a drag does.
     */
    fun setOnRangeSeekbarChangeListener(listener: OnRangeSeekbarChangeListener) {
        this.listener = listener
    }

    override fun notifyListener() {
        listener?.valueChanged(values[0].roundToInt(), values[1].roundToInt())
    }
}
