/*
 * Drives the splash and main screens under Robolectric: the storage request behind Start, the two
 * denial dialogs, the privacy policy, the consent dialog, and the exit dialog with its rate-us
 * link. Each test builds a fresh SplashActivity or main screen and clicks views found by id. It
 * then reads back what Robolectric's shadows recorded: the last permission request, the latest
 * dialog, and the queue of started intents. Host.answerPermissions must run between the first and
 * second Start tap, and it pops the prompt's own intent off that queue before anything else reads
 * it.
 */
package com.example.gallleryapp

import android.Manifest
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.example.gallleryapp.activities.MainActivity
import com.example.gallleryapp.activities.SplashActivity
import host.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class StartTest {
    /**
     * Creates, starts and resumes a SplashActivity, so its views exist and respond to clicks
     * before the test touches them.
     */
    private fun splash() = Robolectric.buildActivity(SplashActivity::class.java).setup().get()

    /**
     * The cast throws if no dialog has been shown yet, so the check that expects no dialog calls
     * ShadowDialog.getLatestDialog directly.
     */
    private fun latestDialog() = ShadowDialog.getLatestDialog() as Dialog

    @Test
    fun startWithStorageGrantedOpensTheMainScreen() {
        val splash = splash()
        // The first tap only asks for storage; nothing is launched until the permission is held.
        splash.findViewById<Button>(R.id.btnStart).performClick()
        val request = shadowOf(splash).lastRequestedPermission
        // The answer is delivered back under this request code, which is why
        // Host.answerPermissions reuses request.requestCode rather than a fixed number.
        assertEquals(1240, request.requestCode)
        assertTrue(request.requestedPermissions.contains(Manifest.permission.READ_EXTERNAL_STORAGE))
        Host.answerPermissions(splash, true)
        // A grant leaves no dialog behind; only a denial brings one up.
        assertNull(ShadowDialog.getLatestDialog())
        splash.findViewById<Button>(R.id.btnStart).performClick()
        // nextStartedActivity takes intents off a queue. Host.answerPermissions already removed
        // the prompt's intent, so the next one is the main screen's launch.
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
    }

    @Test
    fun deniedStorageAsksAgainOrExits() {
        val splash = splash()
        splash.findViewById<Button>(R.id.btnStart).performClick()
        // Marks every permission the splash asks for as one the system would explain again, which
        // picks the ask-again dialog.
        for (permission in splash.app_Permissions) shadowOf(splash.packageManager).setShouldShowRequestPermissionRationale(permission, true)
        Host.answerPermissions(splash, false)
        val dialog = latestDialog() as AlertDialog
        assertEquals("This App needs Permissions.", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // The negative button closes the splash; Gallery.idle lets posted work run before
        // isFinishing is read.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        Gallery.idle()
        assertTrue(splash.isFinishing)
    }

    @Test
    fun deniedForGoodSendsToTheAppSettings() {
        val splash = splash()
        splash.findViewById<Button>(R.id.btnStart).performClick()
        // With no rationale flag set, the same denial leads to a dialog whose positive button
        // opens this app's details page in system settings, addressed by a package: URI.
        Host.answerPermissions(splash, false)
        val dialog = latestDialog() as AlertDialog
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Gallery.idle()
        val settings = shadowOf(splash).nextStartedActivity
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:com.example.gallleryapp", settings.dataString)
    }

    @Test
    fun privacyPolicyShowsThePolicy() {
        val splash = splash()
        splash.findViewById<TextView>(R.id.tv_pp).performClick()
        val dialog = latestDialog() as AlertDialog
        // The message is the privacy_policy string resource itself, so editing that string does
        // not break this check.
        assertEquals(splash.getString(R.string.privacy_policy), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
    }

    @Test
    fun consentIsAskedUntilAgreed() {
        // Called only for its setup before the app starts; the folder it returns is not used here.
        Gallery.mediaFolder()
        val first = Host.startApp()
        val consent = latestDialog()
        assertTrue(consent.isShowing)
        // Agreeing dismisses the dialog and stores "Agree" under "user Consent" in the "Gallery
        // App" preferences.
        consent.findViewById<Button>(R.id.dialog_consent_agree).performClick()
        assertFalse(consent.isShowing)
        assertEquals("Agree", first.getSharedPreferences("Gallery App", Context.MODE_PRIVATE).getString("user Consent", null))

        // A second main screen built after agreement must show no dialog of its own, so the latest
        // dialog is still the first one's consent dialog.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(consent, ShadowDialog.getLatestDialog())
    }

    @Test
    fun cancellingConsentClosesTheApp() {
        Gallery.mediaFolder()
        val main = Host.startApp()
        // Cancel on the consent dialog finishes the main screen.
        latestDialog().findViewById<Button>(R.id.dialog_consent_cancel).performClick()
        assertTrue(main.isFinishing)
    }

    @Test
    fun backAsksBeforeLeaving() {
        val main = Gallery.main()
        // Back does not leave at once but shows the exit dialog; No only dismisses it, Yes
        // finishes the activity.
        main.onBackPressed()
        val exit = latestDialog()
        exit.findViewById<Button>(R.id.btn_exit_no).performClick()
        assertFalse(exit.isShowing)
        assertFalse(main.isFinishing)

        // A fresh press shows a fresh dialog, so latestDialog is read again.
        main.onBackPressed()
        latestDialog().findViewById<Button>(R.id.btn_exit_yes).performClick()
        assertTrue(main.isFinishing)
    }

    @Test
    fun rateUsOpensTheStoreOrItsWebPage() {
        val main = Gallery.main()
        main.onBackPressed()
        latestDialog().findViewById<Button>(R.id.btn_exit_rateUs).performClick()
        // By default Robolectric records any started intent, so the market link counts as opened
        // even with no store installed.
        assertEquals("market://details?id=com.example.gallleryapp", shadowOf(main).nextStartedActivity.dataString)

        // No market app: only a browser answers.
        shadowOf(main.application).checkActivities(true)
        // With checkActivities on, starting an intent that nothing resolves throws. Only this
        // https page gets a resolver, so the market link fails and the button's next started
        // intent is the web page.
        val web = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.gallleryapp"))
        shadowOf(main.packageManager).addResolveInfoForIntent(web, ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" } })
        main.onBackPressed()
        latestDialog().findViewById<Button>(R.id.btn_exit_rateUs).performClick()
        assertEquals(web.dataString, shadowOf(main).nextStartedActivity.dataString)
    }
}
