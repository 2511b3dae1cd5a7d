// Stands in for the unavailable com.andrognito.pinlockview library. Written from this app's calls
// only: the callbacks PinLockView sends as the PIN is typed.
package com.andrognito.pinlockview

interface PinLockListener {
    fun onComplete(pin: String)

    fun onEmpty()

    fun onPinChange(pinLength: Int, intermediatePin: String?)
}
