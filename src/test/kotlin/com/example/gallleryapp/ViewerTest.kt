/*
 * Drives the swipe viewer opened from the main screen: its bars, the info dialog, video play, the
 * favourite heart, share, delete and hide, and MyCrypto on its own. Each test opens the viewer
 * through Gallery.viewer and reads state back from views, shared preferences, files under
 * imageBin, imageDir and the vault, and the result intent. The viewer reports changes through that
 * result's filesList and itemsToRemoved. The main screen changes only after that result is fed
 * back to it with receiveResult. Delete and hide first wait on a system request, which
 * Gallery.answerDeleteRequest answers.
 */
package com.example.gallleryapp

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager
import com.example.gallleryapp.activities.DisplayPhotoActivity
import com.example.gallleryapp.activities.HiddenFilesActivity
import com.example.gallleryapp.interfaces.CryptoListener
import com.example.gallleryapp.models.HiddenFilesModel
import com.example.gallleryapp.models.MainModel
import com.example.gallleryapp.models.ParentRVModel
import com.example.gallleryapp.utils.Constants
import com.example.gallleryapp.utils.MyCrypto
import host.Host
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class ViewerTest {
    private fun pager(viewer: Activity) = viewer.findViewById<ViewPager>(R.id.slider_viewPager)

    /**
     * The viewer's list as it stands now: the filesList of the result the viewer has set, if any,
     * otherwise the list it was launched with. This is how deletions show up here.
     */
    private fun current(viewer: Activity) = viewer.intent.getParcelableArrayListExtra<MainModel>("filesList")!!.let {
        shadowOf(viewer).resultIntent?.getParcelableArrayListExtra<MainModel>("filesList") ?: it
    }

    /**
     * Only the pages the pager has created as children, in child order, not every item; so pages
     * are picked by what they show rather than by position.
     */
    private fun pages(viewer: Activity) = (0 until pager(viewer).childCount).map { pager(viewer).getChildAt(it) }

    @Test
    fun viewerSwipesShowsInfoAndPlaysVideos() {
        // Opened with arguments 1, 0, the pager starts on item 2, which the info dialog below
        // shows is sunset.png.
        val viewer = Gallery.viewer(Gallery.main(), 1, 0)
        assertEquals(2, pager(viewer).currentItem)
        val bottomBar = viewer.findViewById<View>(R.id.display_bottom_layout)
        // A tap on the image hides the bottom bar and the info icon; a second tap brings the bar
        // back.
        pages(viewer)[0].findViewById<ImageView>(R.id.iv_slider).performClick()
        assertEquals(View.GONE, bottomBar.visibility)
        assertEquals(View.GONE, viewer.findViewById<View>(R.id.iv_info).visibility)
        pages(viewer)[0].findViewById<ImageView>(R.id.iv_slider).performClick()
        assertEquals(View.VISIBLE, bottomBar.visibility)

        viewer.findViewById<View>(R.id.iv_info).performClick()
        val info = ShadowDialog.getLatestDialog() as Dialog
        assertEquals("sunset.png", info.findViewById<TextView>(R.id.tv_name_details).text.toString())
        // The date and size shown are the model's own fileDate and fileSize strings.
        assertEquals(current(viewer)[2].fileDate, info.findViewById<TextView>(R.id.tv_date_details).text.toString())
        assertEquals(current(viewer)[2].fileSize, info.findViewById<TextView>(R.id.tv_size_details).text.toString())

        // Item 1 is the clip. A video page hides the edit icon, and exactly one created page shows
        // a play button.
        pager(viewer).currentItem = 1
        assertEquals(View.GONE, viewer.findViewById<View>(R.id.iv_edit).visibility)
        pages(viewer).map { it.findViewById<View>(R.id.iv_slider_play) }.single { it.visibility == View.VISIBLE }.performClick()
        // Play hands the video to another app as ACTION_VIEW with type video/mp4.
        val play = shadowOf(viewer).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, play.action)
        assertEquals("video/mp4", play.type)
        assertTrue(play.dataString!!.endsWith("Movies/clip.mp4"))
        pager(viewer).currentItem = 0
        assertEquals(View.VISIBLE, viewer.findViewById<View>(R.id.iv_edit).visibility)
    }

    @Test
    fun favouriteTogglesTheHeartAndTheStoredList() {
        val viewer = Gallery.viewer(Gallery.main(), 0, 0)
        val heart = viewer.findViewById<ImageView>(R.id.iv_favourite)
        val prefs = viewer.getSharedPreferences("Gallery App", Context.MODE_PRIVATE)
        // Compares drawables by constant state, which matches when both come from the same
        // resource.
        fun shows(drawable: Int) = heart.drawable.constantState == ContextCompat.getDrawable(viewer, drawable)!!.constantState
        assertTrue(shows(R.drawable.ic_favorite_empty))
        // The first tap fills the heart and adds beach.png to the favFilesList preference. The
        // second tap empties both, leaving the stored list as "[]".
        heart.performClick()
        assertTrue(shows(R.drawable.ic_favorite_fill))
        assertTrue(prefs.getString("favFilesList", "")!!.contains("beach.png"))
        heart.performClick()
        assertTrue(shows(R.drawable.ic_favorite_empty))
        assertEquals("[]", prefs.getString("favFilesList", ""))
        // Leaving the viewer sets RESULT_OK.
        viewer.onBackPressed()
        assertEquals(Activity.RESULT_OK, shadowOf(viewer).resultCode)
    }

    @Test
    fun shareOffersTheFileThroughTheFileProvider() {
        val viewer = Gallery.viewer(Gallery.main(), 0, 0)
        // Share starts a chooser wrapping an ACTION_SEND whose stream is a content URI under the
        // app's FileProvider authority rather than a file URI.
        viewer.findViewById<View>(R.id.iv_share).performClick()
        val chooser = shadowOf(viewer).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content", uri.scheme)
        assertEquals("com.galleryapp.vault.photoalbum.photgallery.recyclebin.photoviewer.provider", uri.authority)
        assertTrue(uri.path!!.endsWith("Camera/beach.png"))
    }

    @Test
    fun deleteMovesTheFileToTheBinOnceTheSystemAgrees() {
        val main = Gallery.main()
        val viewer = Gallery.viewer(main, 1, 0)
        val viewerIntent = viewer.intent
        // sunset.png is item 2 of the viewer's list.
        val sunset = File(current(viewer)[2].filePath)
        viewer.findViewById<View>(R.id.iv_delete).performClick()
        // Refusing the system's delete request leaves the file where it is and puts nothing in the
        // bin.
        Gallery.answerDeleteRequest(viewer, false)
        assertTrue(sunset.exists())
        assertFalse(File(Gallery.privateDir("imageBin"), "sunset.png").exists())

        viewer.findViewById<View>(R.id.iv_delete).performClick()
        // Agreeing moves the file into imageBin, and the pager drops it, going from four items to
        // three.
        Gallery.answerDeleteRequest(viewer, true)
        assertFalse(sunset.exists())
        assertTrue(File(Gallery.privateDir("imageBin"), "sunset.png").exists())
        assertEquals(3, pager(viewer).adapter!!.count)
        viewer.onBackPressed()
        // On back, the result lists index 2 under itemsToRemoved. Fed to the main screen, it drops
        // sunset.png and leaves beach.png, clip.mp4 and screen.png, and a new viewer opens on
        // three files.
        assertEquals(listOf(2), shadowOf(viewer).resultIntent.getIntegerArrayListExtra("itemsToRemoved"))
        shadowOf(main).receiveResult(viewerIntent, Activity.RESULT_OK, shadowOf(viewer).resultIntent)
        val names = Gallery.items<ParentRVModel>(main.findViewById(R.id.rv_pictures)).flatMap { g -> g.childList.map { it.fileName } }
        assertEquals(listOf("beach.png", "clip.mp4", "screen.png"), names)
        assertEquals(3, current(Gallery.viewer(main, 0, 0)).size)
    }

    @Test
    fun hideEncryptsTheFileIntoTheVault() {
        val viewer = Gallery.viewer(Gallery.main(), 0, 0)
        val beach = File(current(viewer)[0].filePath)
        val original = beach.readBytes()
        viewer.findViewById<View>(R.id.iv_hide).performClick()
        // Once the system agrees, hide removes the original and writes one vault file named by 16
        // lowercase letters or digits, then the name, then .nomedia. Its bytes differ from the
        // original, while the plain copy in imageDir keeps them.
        Gallery.answerDeleteRequest(viewer, true)
        assertFalse(beach.exists())
        val encrypted = viewer.getExternalFilesDir(".Hidden")!!.listFiles()!!.single()
        assertTrue(encrypted.name.matches(Regex("[0-9a-z]{16}beach\\.png\\.nomedia")))
        assertFalse(original.contentEquals(encrypted.readBytes()))
        assertArrayEquals(original, File(Gallery.privateDir("imageDir"), "beach.png").readBytes())

        // With the private copies gone, the hidden-files screen decrypts the vault again, then lists it.
        File(Gallery.privateDir("imageDir"), "beach.png").delete()
        val hidden = Gallery.launch(HiddenFilesActivity::class.java, Intent().putExtra("isHiddenFile", true))
        val names = { Gallery.items<HiddenFilesModel>(hidden.findViewById(R.id.hidden_files_rv)).map { it.fileName } }
        // Decryption completes later, so the list is polled until it fills; the copy it writes
        // must equal the original bytes and be the one name listed.
        Host.idleUntil { names().isNotEmpty() }
        val copy = Gallery.privateDir("imageDir").listFiles()!!.single()
        assertArrayEquals(original, copy.readBytes())
        assertEquals(listOf(copy.name), names())
    }

    @Test
    fun cryptoRoundTripsAndReportsAWrongKey() {
        val dir = Files.createTempDirectory("crypto").toFile()
        // 5000 bytes of a repeating pattern, each being its index times 7 cut to a byte.
        val plain = File(dir, "plain").apply { writeBytes(ByteArray(5000) { (it * 7).toByte() }) }
        val results = mutableListOf<String>()
        val listener = object : CryptoListener {
            override fun onFileEncrypted() { results.add("ok") }
            override fun onFileFailed() { results.add("failed") }
        }
        // Each call reports once through the listener. Encrypt and the right-key decrypt report
        // success; decrypt with another 16-character key reports failure and leaves no output
        // file.
        MyCrypto.encryptFile(Constants.key, plain, File(dir, "enc"), listener)
        MyCrypto.decryptFile(Constants.key, File(dir, "enc"), File(dir, "dec"), listener)
        assertArrayEquals(plain.readBytes(), File(dir, "dec").readBytes())
        MyCrypto.decryptFile("another key 16 b", File(dir, "enc"), File(dir, "bad"), listener)
        assertEquals(listOf("ok", "ok", "failed"), results)
        assertFalse(File(dir, "bad").exists())
    }
}
