/*
 * Start screen that lets the user into MainActivity only once both storage permissions in
 * app_Permissions are granted, and shows the privacy policy on request. A tap on the start button
 * calls checkAndRequestPermissions. That method either reports that everything is granted, so
 * MainActivity opens, or asks the system for the missing permissions and returns false. The
 * system's answer arrives later in onRequestPermissionsResult, which offers a retry or the app
 * settings page for each denial. Granting there does not open MainActivity, so the user has to tap
 * start again.
 */
package com.example.gallleryapp.activities

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.example.gallleryapp.R
import com.example.gallleryapp.utils.Constants

class SplashActivity : AppCompatActivity() {
    /**
     * Checked on every start tap. Only the entries not yet granted are passed to the system
     * prompt.
     */
    var app_Permissions = arrayOf(
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        findViewById<Button>(R.id.btnStart).setOnClickListener{
            // False whenever a request was just sent, so MainActivity opens only when every
            // permission was already granted at the moment of the tap.
            val canContinue = checkAndRequestPermissions()
            if(canContinue){
                val intent = Intent(this@SplashActivity, MainActivity::class.java)
                startActivity(intent)
            }
        }

        // The policy dialog is cancelable, so back or an outside touch closes it as well as its
        // button.
        findViewById<TextView>(R.id.tv_pp).setOnClickListener{
            AlertDialog.Builder(this)
                .setMessage(R.string.privacy_policy)
                .setCancelable(true)
                .setPositiveButton("Okay") { dialog, id ->
                    dialog.cancel()
                }
                .show()
        }
    }

    private fun checkAndRequestPermissions(): Boolean {
        // Collects the permissions still missing. For example, with only the read permission
        // granted, this list ends up holding just the write permission.
        val listPermissionsNeeded: MutableList<String> = ArrayList()
        for (permission in app_Permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
                listPermissionsNeeded.add(permission)
        }
        if (listPermissionsNeeded.isEmpty()) return true
        // The request code must match the check in onRequestPermissionsResult.
        ActivityCompat.requestPermissions(
            this,
            listPermissionsNeeded.toTypedArray(),
            Constants.PERMISSION_REQUEST_CODE
        )
        // False tells the caller not to go on yet. The user's answer comes back asynchronously
        // through onRequestPermissionsResult.
        return false
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only answers to the request with code PERMISSION_REQUEST_CODE are handled here.
        if (requestCode == Constants.PERMISSION_REQUEST_CODE) {
            // Only denied entries are stored, keyed by permission name. permissions and
            // grantResults are parallel arrays, which is why index i reads both.
            val perms: MutableMap<String, Int> = HashMap()
            var deniedCount = 0
            // With permissions [read, write] and results [granted, denied], perms ends with only
            // write and deniedCount is 1. An empty result array leaves deniedCount at 0, and no
            // dialog is shown.
            for (i in grantResults.indices) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    perms[permissions[i]] = grantResults[i]
                    deniedCount++
                }
            }
            if (deniedCount != 0) {
                for ( (key, _) in perms) {
                    // True means the user may still be prompted again, so a plain retry is
                    // offered. False routes the user to the settings page instead.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(
                            this,
                            key
                        )
                    ) {
                        showDialog(
                            "",
                            "This App needs Permissions.",
                            "Yes, Grant Permissions",
                            { dialog, which ->
                                dialog.dismiss()
                                // Requests again only what is still missing. Its boolean is
                                // ignored here, so MainActivity still waits for another start tap.
                                checkAndRequestPermissions()
                            },
                            "No, Exit",
                            { dialog, which ->
                                dialog.dismiss()
                                finish()
                            },
                            false
                        )
                    } else {
                        showDialog(
                            "",
                            "You have denied some permissions. Allow all Permissions at[AppSettings] > [Permissions]",
                            "Go to AppSettings",
                            { dialog, which ->
                                dialog.dismiss()
                                // Opens this app's details page in system settings, addressed by a
                                // package URI built from packageName.
                                val intent = Intent(
                                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.fromParts("package", packageName, null)
                                )
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                startActivity(intent)
                            },
                            "No Exit App",
                            { dialog, which ->
                                dialog.dismiss()
                                finish()
                            },
                            false
                        )
                        // Leaves the loop after the first permission routed to settings, so that
                        // dialog is shown once.
                        break
                    }
                }
            }
        }
    }


    /**
     * Builds and shows a two-button alert and returns the shown dialog. Both callers pass false
     * for isCancelAble, which forces a choice between the two buttons.
     */
    private fun showDialog(
        title: String,
        msg: String,
        positiveLabel: String,
        positiveOnClick: DialogInterface.OnClickListener,
        negativeLabel: String,
        negativeOnClick: DialogInterface.OnClickListener,
        isCancelAble: Boolean
    ): AlertDialog {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(title)
        builder.setCancelable(isCancelAble)
        builder.setMessage(msg)
        builder.setPositiveButton(positiveLabel, positiveOnClick)
        builder.setNegativeButton(negativeLabel, negativeOnClick)
        val alertDialog = builder.create()
        alertDialog.show()
        return alertDialog
    }
}
