/*
 * Guards the hidden-files screen with a PIN kept in the "Gallery App" preferences under the
 * "Locked" key. When that key is absent, the first PIN entered is saved with a "Password Type" of
 * "Pin" and the hidden screen opens at once. When the key is present, an entered PIN must match
 * the stored one. onResume reads the shared Constants.isHiddenActivityOpened flag to close this
 * screen once the hidden screen has been shown.
 */
package com.example.gallleryapp.activities

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.andrognito.pinlockview.PinLockListener
import com.example.gallleryapp.R
import com.example.gallleryapp.utils.Constants
import com.example.gallleryapp.utils.Utils
import kotlinx.android.synthetic.main.activity_lock_screen.*

class LockScreenActivity : AppCompatActivity() {
    private lateinit var sharedPreferences: SharedPreferences
    private lateinit var editor: SharedPreferences.Editor
    // Set once in onCreate from whether a PIN already exists; false means the next completed PIN
    // creates it instead of being checked.
    private var isLocked = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lock_screen)
        sharedPreferences = this.getSharedPreferences("Gallery App", Context.MODE_PRIVATE)
        pinView.attachIndicatorDots(pinDots)
        if (sharedPreferences.contains("Locked")){
            tvLock.text = "Enter PIN to UnLock"
            isLocked = true
        }
        pinView.setPinLockListener(object : PinLockListener{
            override fun onComplete(pin: String) {
                if (!isLocked){
                    editor = sharedPreferences.edit()
                    editor.putString("Locked", pin)
                    editor.putString("Password Type", "Pin")
                    editor.apply()
                    startActivity(Intent(this@LockScreenActivity, HiddenFilesActivity::class.java).putExtra("isHiddenFile", true))
                }
                else{
                    if (sharedPreferences.getString("Locked", "") == pin){
                        startActivity(Intent(this@LockScreenActivity, HiddenFilesActivity::class.java).putExtra("isHiddenFile", true))
                    }
                    else{
                        // A wrong PIN clears the entered digits so the user can try again; nothing
                        // is saved.
                        pinView.resetPinLockView()
                        Utils.showToast(this@LockScreenActivity, "Wrong Pin!")
                    }
                }
            }
            override fun onEmpty() {
            }

            override fun onPinChange(pinLength: Int, intermediatePin: String?) {
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // The flag is cleared before finishing, so only one later resume acts on it.
        if (Constants.isHiddenActivityOpened){
            Constants.isHiddenActivityOpened = false
            finish()
        }
    }
}
