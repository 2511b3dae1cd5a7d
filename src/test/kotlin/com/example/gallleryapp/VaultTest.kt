/*
 * Exercises the PIN lock, the hidden-files vault, the recycle bin and the single-file viewer.
 * hide() puts files in the vault by writing an encrypted copy under the app's .Hidden folder and a
 * plain copy in the private imageDir. The bin is filled by copying files into imageBin. Both are
 * shown by HiddenFilesActivity, with isHiddenFile true for the vault and false for the bin, and
 * driven through long-click selection, delete and restore. Restore completes later, so those
 * checks wait with Host.idleUntil, which idles the main looper every 20 ms for up to 20 seconds.
 */
package com.example.gallleryapp

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.BitmapFactory
import android.provider.MediaStore
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.VideoView
import com.andrognito.pinlockview.IndicatorDots
import com.andrognito.pinlockview.PinLockView
import com.example.gallleryapp.activities.HiddenFilesActivity
import com.example.gallleryapp.activities.LockScreenActivity
import com.example.gallleryapp.activities.ViewPhotoAndVideoActivity
import com.example.gallleryapp.interfaces.CryptoListener
import com.example.gallleryapp.models.HiddenFilesModel
import com.example.gallleryapp.utils.Constants
import com.example.gallleryapp.utils.MyCrypto
import com.example.gallleryapp.utils.Utils
import host.Host
import mediastore.MediaStoreProvider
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
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class VaultTest {
    /**
     * Taps each digit of pin on the PinLockView keypad. findViewsWithText appends its matches, so
     * the list is cleared for each digit, and single() fails unless exactly one key shows that
     * digit. For example, "1234" makes four taps in order.
     */
    private fun enter(lock: Activity, pin: String) {
        val keypad = lock.findViewById<PinLockView>(R.id.pinView)
        val keys = ArrayList<View>()
        for (digit in pin) keypad.findViewsWithText(keys.apply { clear() }, digit.toString(), View.FIND_VIEWS_WITH_TEXT).also { keys.single().performClick() }
    }

    /**
     * Opens the main screen's popup menu and fires its item listener directly with the item of the
     * given id. It then pops and returns the intent that choice started, or null if none.
     */
    private fun menu(main: Activity, item: Int): Intent {
        main.findViewById<View>(R.id.iv_menu).performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(item))
        return shadowOf(main).nextStartedActivity
    }

    /**
     * Reads the file names straight from the list adapter's data, in list order, without needing
     * the rows drawn.
     */
    private fun names(screen: Activity) =
        Gallery.items<HiddenFilesModel>(screen.findViewById(R.id.hidden_files_rv)).map { it.fileName }

    @Test
    fun pinIsSetFirstThenChecked() {
        val main = Gallery.main()
        val lockIntent = menu(main, R.id.hide)
        assertEquals(LockScreenActivity::class.java.name, lockIntent.component!!.className)
        // This first lock screen has no PIN stored yet, so entering 1234 stores it and goes
        // straight on to the hidden files with isHiddenFile set.
        val first = Robolectric.buildActivity(LockScreenActivity::class.java, lockIntent).setup()
        enter(first.get(), "1234")
        val hidden = shadowOf(first.get()).nextStartedActivity
        assertTrue(hidden.getBooleanExtra("isHiddenFile", false))
        Gallery.launch(HiddenFilesActivity::class.java, hidden)
        // Once the hidden-files screen is up, pausing and resuming the first lock screen makes it
        // finish.
        first.pause().resume()
        assertTrue(first.get().isFinishing)

        // A second lock screen, with the PIN now stored, asks for it instead of setting it.
        val lock = Gallery.launch(LockScreenActivity::class.java, lockIntent)
        assertEquals("Enter PIN to UnLock", lock.findViewById<TextView>(R.id.tvLock).text.toString())
        // A wrong PIN shows a toast, clears the dots back to zero and starts nothing.
        enter(lock, "1111")
        assertEquals("Wrong Pin!", ShadowToast.getTextOfLatestToast())
        assertEquals(0, lock.findViewById<IndicatorDots>(R.id.pinDots).filledCount)
        assertNull(shadowOf(lock).nextStartedActivity)
        enter(lock, "1234")
        assertEquals(HiddenFilesActivity::class.java.name, shadowOf(lock).nextStartedActivity.component!!.className)
    }

    /**
     * Puts source into the vault as the screens below expect to find it. The encrypted copy is
     * named with a 16-character random prefix, then the original name, then .nomedia, and a plain
     * copy goes in imageDir. The source itself stays in place, and the listener's results are
     * ignored.
     */
    private fun hide(source: File) {
        val listener = object : CryptoListener {
            override fun onFileEncrypted() {}
            override fun onFileFailed() {}
        }
        val vault = Gallery.context.getExternalFilesDir(".Hidden")!!.apply { mkdirs() }
        MyCrypto.encryptFile(Constants.key, source, File(vault, Utils.getRandomString(16) + source.name + ".nomedia"), listener)
        source.copyTo(File(Gallery.privateDir("imageDir"), source.name))
    }

    @Test
    fun hiddenFilesAreSelectedDeletedAndRestored() {
        val root = Gallery.mediaFolder()
        for (name in listOf("Camera/beach.png", "Camera/sunset.png", "Movies/clip.mp4")) hide(File(root, name))
        val screen = Gallery.launch(HiddenFilesActivity::class.java, Intent().putExtra("isHiddenFile", true))
        assertEquals("Hidden", screen.findViewById<TextView>(R.id.hiddenFiles_tv).text.toString())
        // Nothing here fixes the list order, so names are compared sorted and rows are found by
        // the index of a name.
        val order = names(screen)
        assertEquals(listOf("beach.png", "clip.mp4", "sunset.png"), order.sorted())
        // A lambda, so each use reads the rows as the list holds them after the last change.
        val cells = { Gallery.rows(screen.findViewById(R.id.hidden_files_rv)) }
        val beach = order.indexOf("beach.png")

        // With nothing selected, a tap opens the file in the single-file viewer and passes its
        // path.
        cells()[beach].performClick()
        val view = shadowOf(screen).nextStartedActivity
        assertEquals(ViewPhotoAndVideoActivity::class.java.name, view.component!!.className)
        assertTrue(view.getStringExtra("filePath")!!.endsWith("beach.png"))

        val bottomBar = screen.findViewById<View>(R.id.bottom_layout)
        // A long click starts selection: the bottom bar and the row's check mark appear.
        cells()[beach].performLongClick()
        assertEquals(View.VISIBLE, bottomBar.visibility)
        assertEquals(View.VISIBLE, cells()[beach].findViewById<ImageView>(R.id.iv_hidden_selected).visibility)
        // Any index of the three except beach's; for example, beach at 2 gives 0. Tapping it twice
        // selects and then deselects it, so the delete below removes beach alone.
        val other = (beach + 1) % 3
        cells()[other].performClick()
        cells()[other].performClick()
        // Delete removes both the vault file and the imageDir copy, empties the selection and
        // hides the bar.
        screen.findViewById<Button>(R.id.btn_delete).performClick()
        assertEquals(listOf("clip.mp4", "sunset.png"), names(screen).sorted())
        assertEquals(View.GONE, bottomBar.visibility)
        assertEquals(2, screen.getExternalFilesDir(".Hidden")!!.listFiles()!!.size)
        assertFalse(File(Gallery.privateDir("imageDir"), "beach.png").exists())

        // Selects both remaining rows: the long click picks the first and the tap adds the second.
        cells()[0].performLongClick()
        cells()[1].performClick()
        Gallery.idle() // lay the list out before the restore thread changes it
        screen.findViewById<Button>(R.id.btn_restore).performClick()
        // Restore completes on its own time; this waits until the list is empty.
        Host.idleUntil { names(screen).isEmpty() }
        // Exactly one file lands in Pictures/Gallery, and its pixel at (5, 5) must have the
        // expected colour, so it decodes as an image again.
        val restored = File(root, "Pictures/Gallery").listFiles()!!.single()
        assertEquals(0xFFE67820.toInt(), BitmapFactory.decodeFile(restored.path).getPixel(5, 5))
        // The restored image leaves neither its private copy nor any vault file with its name
        // behind.
        assertFalse(File(Gallery.privateDir("imageDir"), "sunset.png").exists())
        assertFalse(screen.getExternalFilesDir(".Hidden")!!.listFiles()!!.any { it.name.contains("sunset") })
        // Collects every path in the media store's video table; the restored clip is registered
        // there under its imageDir path.
        val paths = screen.contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)!!
            .use { videos -> generateSequence { if (videos.moveToNext()) videos.getString(0) else null }.toList() }
        assertTrue(paths.contains(File(Gallery.privateDir("imageDir"), "clip.mp4").absolutePath))
    }

    @Test
    fun deletingAHiddenFileKeepsTheOneWhoseNameHoldsItsName() {
        // The name sunbeach.png contains beach.png, so this checks that deleting beach.png leaves
        // sunbeach.png and its vault file in place.
        val beach = File(Gallery.mediaFolder(), "Camera/beach.png")
        hide(beach)
        // copyTo returns the new file, which is hidden as well, so the vault holds two entries.
        hide(beach.copyTo(File(beach.parentFile, "sunbeach.png")))
        val screen = Gallery.launch(HiddenFilesActivity::class.java, Intent().putExtra("isHiddenFile", true))
        Gallery.rows(screen.findViewById(R.id.hidden_files_rv))[names(screen).indexOf("beach.png")].performLongClick()
        screen.findViewById<Button>(R.id.btn_delete).performClick()
        assertEquals(listOf("sunbeach.png"), names(screen))
        assertTrue(screen.getExternalFilesDir(".Hidden")!!.listFiles()!!.single().name.endsWith("sunbeach.png.nomedia"))
    }

    @Test
    fun recycleBinListsDeletedFilesAndRestoresThem() {
        val main = Gallery.main()
        main.findViewById<Button>(R.id.btnDelete).performClick()
        val binIntent = shadowOf(main).nextStartedActivity
        // getBooleanExtra defaults to true here, so the check passes only if the intent carries
        // isHiddenFile set to false.
        assertFalse(binIntent.getBooleanExtra("isHiddenFile", true))
        // The menu's bin item opens the same screen as the Delete button.
        assertEquals(binIntent.component, menu(main, R.id.bin).component)
        // The folder the media store reads, as set through Host.mediaStore; the bin is filled by
        // copying two of its pictures into imageBin.
        val root = MediaStoreProvider.root!!
        File(root, "Camera/sunset.png").copyTo(File(Gallery.privateDir("imageBin"), "sunset.png"))
        File(root, "Camera/beach.png").copyTo(File(Gallery.privateDir("imageBin"), "beach.png"))

        val bin = Gallery.launch(HiddenFilesActivity::class.java, binIntent)
        assertEquals("Recycle Bin", bin.findViewById<TextView>(R.id.hiddenFiles_tv).text.toString())
        val cells = { Gallery.rows(bin.findViewById(R.id.hidden_files_rv)) }
        cells()[names(bin).indexOf("beach.png")].performLongClick()
        // In the bin, delete removes the selected file from imageBin.
        bin.findViewById<Button>(R.id.btn_delete).performClick()
        assertEquals(listOf("sunset.png"), names(bin))
        assertFalse(File(Gallery.privateDir("imageBin"), "beach.png").exists())

        cells()[0].performLongClick()
        Gallery.idle()
        bin.findViewById<Button>(R.id.btn_restore).performClick()
        // Restoring the last bin file empties the list and writes one file to Pictures/Gallery.
        Host.idleUntil { names(bin).isEmpty() }
        assertEquals(1, File(root, "Pictures/Gallery").listFiles()!!.size)
    }

    @Test
    fun singleFileViewerShowsPhotosWithInfoAndPlaysVideos() {
        val root = Gallery.mediaFolder()
        val sunset = File(root, "Camera/sunset.png")
        val photo = Gallery.launch(ViewPhotoAndVideoActivity::class.java, Intent().putExtra("filePath", sunset.path))
        // A photo path hides the VideoView. The info icon opens a dialog with the file's name and
        // its size as Utils.getFileSize formats the byte length.
        assertEquals(View.GONE, photo.findViewById<View>(R.id.videoView).visibility)
        photo.findViewById<View>(R.id.iv_infoPhoto).performClick()
        val info = ShadowDialog.getLatestDialog() as Dialog
        assertEquals("sunset.png", info.findViewById<TextView>(R.id.tv_name_details).text.toString())
        assertEquals(Utils.getFileSize(sunset.length()), info.findViewById<TextView>(R.id.tv_size_details).text.toString())

        val clip = File(root, "Movies/clip.mp4").path
        // A video path hides the info and view icons instead, hands the path to the VideoView and
        // starts it, which the shadow records as START.
        val video = Gallery.launch(ViewPhotoAndVideoActivity::class.java, Intent().putExtra("filePath", clip))
        assertEquals(View.GONE, video.findViewById<View>(R.id.iv_infoPhoto).visibility)
        assertEquals(View.GONE, video.findViewById<View>(R.id.iv_viewPhoto).visibility)
        val player = shadowOf(video.findViewById<VideoView>(R.id.videoView))
        assertEquals(clip, player.videoPath)
        assertEquals(org.robolectric.shadows.ShadowVideoView.START, player.currentVideoState)
    }
}
