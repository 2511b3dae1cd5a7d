// Stands in for the unavailable com.andrognito.pinlockview library. Written from this app's calls
// only: a row of dots showing how many PIN digits are entered.
package com.andrognito.pinlockview

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout

class IndicatorDots(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    constructor(context: Context) : this(context, null)

    private val dots = ArrayList<View>()

    /** How many dots are currently filled. */
    var filledCount = 0
        private set

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER
        val density = resources.displayMetrics.density
        val size = (14 * density).toInt()
        val margin = (6 * density).toInt()
        repeat(PinLockView.PIN_LENGTH) {
            val dot = View(context)
            dot.layoutParams = LayoutParams(size, size).apply { setMargins(margin, margin, margin, margin) }
            dot.background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setStroke((1 * density).toInt().coerceAtLeast(1), FILLED_COLOR)
            }
            dots.add(dot)
            addView(dot)
        }
        updateDots(0)
    }

    /** Fills the first [count] dots and empties the rest. */
    fun updateDots(count: Int) {
        filledCount = count.coerceIn(0, dots.size)
        dots.forEachIndexed { i, dot ->
            (dot.background as GradientDrawable).setColor(if (i < filledCount) FILLED_COLOR else EMPTY_COLOR)
            dot.invalidate()
        }
    }

    companion object {
        val FILLED_COLOR = Color.rgb(33, 33, 33)
        val EMPTY_COLOR = Color.rgb(224, 224, 224)
    }
}
