// Shared part of the replacements for CrystalRangeSeekbar and CrystalSeekbar: a bar between min_value and max_value with thumbs the user drags.
package com.crystal.crystalrangeseekbar.widgets

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

abstract class CrystalBar(
    context: Context, attrs: AttributeSet?, styleable: IntArray, minIndex: Int, maxIndex: Int, thumbs: Int
) : View(context, attrs) {
    protected val min: Float
    protected val max: Float
    /** Thumb values, left to right. */
    protected val values: FloatArray
    private val radius = 12 * resources.displayMetrics.density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeWidth = radius / 2; strokeCap = Paint.Cap.ROUND }
    private var dragged = 0

    init {
        val a = context.obtainStyledAttributes(attrs, styleable)
        min = a.getFloat(minIndex, 0f)
        max = a.getFloat(maxIndex, 100f)
        a.recycle()
        values = FloatArray(thumbs) { if (it == 0) min else max }
    }

    protected abstract fun notifyListener()

    /** Sets the thumbs in order, each kept between the bounds and the thumb left of it. */
    protected fun place(vararg starts: Float) {
        starts.forEachIndexed { i, v -> values[i] = v.coerceIn(if (i == 0) min else values[i - 1], max) }
        invalidate()
        notifyListener()
    }

    private fun xOf(value: Float) = radius + (value - min) / (max - min) * (width - 2 * radius)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(
            getDefaultSize(suggestedMinimumWidth, widthMeasureSpec),
            resolveSize((2 * radius).toInt() + paddingTop + paddingBottom, heightMeasureSpec)
        )
    }

    override fun onDraw(canvas: Canvas) {
        val y = height / 2f
        paint.color = Color.LTGRAY
        canvas.drawLine(radius, y, width - radius, y, paint)
        // A single thumb fills the bar from its start; two thumbs fill the range between them.
        paint.color = Color.rgb(0, 120, 215)
        canvas.drawLine(xOf(if (values.size == 1) min else values[0]), y, xOf(values.last()), y, paint)
        for (v in values) canvas.drawCircle(xOf(v), y, radius, paint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val value = min + (event.x - radius) / (width - 2 * radius) * (max - min)
        when (event.actionMasked) {
            // The thumb on the touched side of the middle between two thumbs is taken.
            MotionEvent.ACTION_DOWN -> dragged = if (values.size == 2 && event.x > (xOf(values[0]) + xOf(values[1])) / 2) 1 else 0
            MotionEvent.ACTION_MOVE -> {}
            else -> return true
        }
        val low = if (dragged == 0) min else values[0]
        val high = if (dragged == values.size - 1) max else values[1]
        values[dragged] = value.coerceIn(low, high)
        invalidate()
        notifyListener()
        return true
    }
}
