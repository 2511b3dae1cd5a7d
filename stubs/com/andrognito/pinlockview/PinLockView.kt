// Stands in for the unavailable com.andrognito.pinlockview library. Written from this app's calls
// only: a working numeric keypad that collects a 4-digit PIN.
package com.andrognito.pinlockview

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout

/**
 * A keypad of Buttons "1".."9", "0" and "Del" laid out in four rows. Digits are collected up to
 * [PIN_LENGTH]; every change is reported to the listener and shown on the attached dots.
 */
class PinLockView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    constructor(context: Context) : this(context, null)

    private val pin = StringBuilder()
    private var listener: PinLockListener? = null
    private var indicatorDots: IndicatorDots? = null

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        val keys = listOf(
            listOf("1", "2", "3"),
            listOf("4", "5", "6"),
            listOf("7", "8", "9"),
            listOf("", "0", DELETE)
        )
        val size = (72 * resources.displayMetrics.density).toInt()
        for (rowKeys in keys) {
            val row = LinearLayout(context)
            row.orientation = HORIZONTAL
            for (key in rowKeys) {
                val cell: View = if (key.isEmpty()) {
                    View(context)
                } else {
                    Button(context).apply {
                        text = key
                        setOnClickListener { onKey(key) }
                    }
                }
                row.addView(cell, LayoutParams(size, size))
            }
            addView(row, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        }
    }

    fun attachIndicatorDots(dots: IndicatorDots) {
        indicatorDots = dots
        dots.updateDots(pin.length)
    }

    fun setPinLockListener(listener: PinLockListener) {
        this.listener = listener
    }

    /** Clears the entered PIN and the dots. */
    fun resetPinLockView() {
        pin.setLength(0)
        indicatorDots?.updateDots(0)
    }

    private fun onKey(key: String) {
        if (key == DELETE) {
            if (pin.isEmpty()) return
            pin.setLength(pin.length - 1)
            changed()
            if (pin.isEmpty()) listener?.onEmpty()
            return
        }
        if (pin.length >= PIN_LENGTH) return
        pin.append(key)
        changed()
        if (pin.length == PIN_LENGTH) listener?.onComplete(pin.toString())
    }

    private fun changed() {
        indicatorDots?.updateDots(pin.length)
        listener?.onPinChange(pin.length, pin.toString())
    }

    companion object {
        const val PIN_LENGTH = 4
        private const val DELETE = "Del"
    }
}
