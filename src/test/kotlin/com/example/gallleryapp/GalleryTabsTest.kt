/*
 * Robolectric tests for the main screen's Pictures, Albums and Favourites tabs over the four files
 * of Gallery.mediaFolder(). They cover date grouping, opening the viewer, album sizes returned
 * from ShowAllFilesActivity, a favourite removed in the viewer, the search box and a recreated
 * screen. Helpers turn each tab's adapter items into names or "name size" strings, so one
 * assertEquals checks both order and content. Results from child screens are handed back with
 * receiveResult because the tests launch those screens themselves. The last test sends MainModel
 * lists straight to the Pictures fragment to check grouping on fixed dates.
 */
package com.example.gallleryapp

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.gallleryapp.activities.DisplayPhotoActivity
import com.example.gallleryapp.activities.MainActivity
import com.example.gallleryapp.activities.ShowAllFilesActivity
import com.example.gallleryapp.models.AlbumModel
import com.example.gallleryapp.models.ChildRvModel
import com.example.gallleryapp.models.MainModel
import com.example.gallleryapp.models.ParentRVModel
import com.example.gallleryapp.utils.Utils
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class GalleryTabsTest {
    /**
     * One inner list of file names per date group, in display order.
     */
    private fun groups(main: MainActivity) =
        Gallery.items<ParentRVModel>(main.findViewById(R.id.rv_pictures)).map { g -> g.childList.map { it.fileName } }

    private fun albums(main: MainActivity) =
        Gallery.items<AlbumModel>(main.findViewById(R.id.rv_album_fragment)).map { "${it.albumName} ${it.albumSize}" }

    private fun favourites(main: MainActivity) =
        Gallery.items<MainModel>(main.findViewById(R.id.rv_favourites)).map { it.fileName }

    /**
     * Stores the favourites as a JSON array of paths under the key the app reads; it has to run
     * before Gallery.main() for the loaded screen to list them.
     */
    private fun favour(vararg files: File) {
        Gallery.context.getSharedPreferences("Gallery App", Context.MODE_PRIVATE).edit()
            .putString("favFilesList", Gson().toJson(files.map { it.path })).commit()
    }

    @Test
    fun picturesAreGroupedByDateAndOpenInTheViewer() {
        val main = Gallery.main()
        // Today holds beach.png then clip.mp4, yesterday holds sunset.png and the five-day-old
        // group holds screen.png.
        assertEquals(listOf(listOf("beach.png", "clip.mp4"), listOf("sunset.png"), listOf("screen.png")), groups(main))
        val rows = Gallery.rows(main.findViewById(R.id.rv_pictures))
        // Groups older than yesterday are titled with their dd-MMM-yyyy date.
        val fiveDaysAgo = SimpleDateFormat("dd-MMM-yyyy").format(Date(System.currentTimeMillis() - 5 * Gallery.DAY))
        assertEquals(listOf("Today", "Yesterday", fiveDaysAgo), rows.map { it.findViewById<TextView>(R.id.tv_date).text.toString() })

        // Tapping sunset.png opens the viewer with its path and with all four files, not just its
        // own group.
        Gallery.rows(rows[1].findViewById(R.id.rv_child))[0].performClick()
        val viewer = shadowOf(main).nextStartedActivity
        assertEquals(DisplayPhotoActivity::class.java.name, viewer.component!!.className)
        assertEquals("sunset.png", File(viewer.getStringExtra("image")!!).name)
        assertEquals(4, viewer.getParcelableArrayListExtra<MainModel>("filesList")!!.size)
    }

    @Test
    fun albumsOpenTheirFilesAndTakeBackTheirSize() {
        val main = Gallery.main()
        // One album per parent folder with its file count, in this order.
        assertEquals(listOf("Camera 2", "Movies 1", "Screenshots 1"), albums(main))
        val cells = Gallery.rows(main.findViewById(R.id.rv_album_fragment))
        assertEquals("2", cells[0].findViewById<TextView>(R.id.tv_album_count).text.toString())

        cells[1].performClick()
        val movies = Gallery.next(main, ShowAllFilesActivity::class.java)
        assertEquals("Movies", movies.findViewById<TextView>(R.id.tv_folderName).text.toString())
        // The video cell shows the play badge; a picture cell hides it, as checked below.
        assertEquals(View.VISIBLE, Gallery.rows(movies.findViewById(R.id.rv_files))[0].findViewById<ImageView>(R.id.item_view_album_iv_play).visibility)

        cells[0].performClick()
        // Read without consuming, so the album's result can later be returned to this request.
        val albumIntent = shadowOf(main).peekNextStartedActivity()
        val camera = Gallery.next(main, ShowAllFilesActivity::class.java)
        val files = camera.findViewById<RecyclerView>(R.id.rv_files)
        assertEquals(listOf("beach.png", "sunset.png"), Gallery.items<MainModel>(files).map { it.fileName })
        assertEquals(View.GONE, Gallery.rows(files)[0].findViewById<ImageView>(R.id.item_view_album_iv_play).visibility)
        Gallery.rows(files)[1].performClick()
        val viewer = shadowOf(camera).nextStartedActivity
        assertEquals(File(viewer.getStringExtra("image")!!).name, "sunset.png")

        // The viewer deleted its first file; back hands the album's new size to the Albums tab.
        shadowOf(camera).receiveResult(viewer, Activity.RESULT_OK, Intent().putExtra("itemsToRemoved", arrayListOf(0)))
        camera.onBackPressed()
        // Camera drops from 2 files to 1.
        shadowOf(main).receiveResult(albumIntent, Activity.RESULT_OK, shadowOf(camera).resultIntent)
        assertEquals("Camera 1", albums(main)[0])

        // Opened from the search results, the size goes back to the album that was tapped.
        main.findViewById<EditText>(R.id.editText_search).setText("Screen")
        // With the search Screen the only row is Screenshots, so the returned size of 0 lands on
        // it and not on Camera, which is row 0 unfiltered.
        Gallery.rows(main.findViewById(R.id.rv_album_fragment))[0].performClick()
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivity, Activity.RESULT_OK, Intent().putExtra("albumSize", 0))
        assertEquals(listOf("Screenshots 0"), albums(main))
    }

    @Test
    fun favouritesFollowTheViewer() {
        val root = Gallery.mediaFolder()
        favour(File(root, "Camera/sunset.png"), File(root, "Camera/beach.png"))
        val main = Gallery.main()
        assertEquals(listOf("sunset.png", "beach.png"), favourites(main))

        Gallery.rows(main.findViewById(R.id.rv_favourites))[0].performClick()
        val intent = shadowOf(main).peekNextStartedActivity()
        val viewer = Gallery.next(main, DisplayPhotoActivity::class.java)
        assertEquals("sunset.png", File(intent.getStringExtra("image")!!).name)
        val sunset = intent.getParcelableArrayListExtra<MainModel>("filesList")!![0]
        assertEquals(Utils.getFileSize(File(root, "Camera/sunset.png").length()), sunset.fileSize)
        viewer.findViewById<ImageView>(R.id.iv_favourite).performClick()
        viewer.onBackPressed()
        shadowOf(main).receiveResult(intent, shadowOf(viewer).resultCode, shadowOf(viewer).resultIntent)
        assertEquals(listOf("beach.png"), favourites(main))
    }

    @Test
    fun searchFiltersEveryTabAndClearingRestoresThem() {
        val root = Gallery.mediaFolder()
        favour(File(root, "Camera/sunset.png"), File(root, "Camera/beach.png"))
        val main = Gallery.main()
        val search = main.findViewById<EditText>(R.id.editText_search)
        // s keeps sunset.png and screen.png, the folders Movies and Screenshots, and only the
        // sunset favourite; beach.png and clip.mp4 hold no s.
        search.setText("s")
        assertEquals(listOf(listOf("sunset.png"), listOf("screen.png")), groups(main))
        assertEquals(listOf("Movies 1", "Screenshots 1"), albums(main))
        assertEquals(listOf("sunset.png"), favourites(main))
        // .png drops the video but keeps one picture in each of the three dates.
        search.setText(".png")
        assertEquals(listOf(listOf("beach.png"), listOf("sunset.png"), listOf("screen.png")), groups(main))

        // Clearing the search brings back every group, album and favourite.
        search.setText("")
        assertEquals(3, groups(main).size)
        assertEquals(3, albums(main).size)
        assertEquals(2, favourites(main).size)
    }

    @Test
    fun aRecreatedMainScreenShowsAndOpensThePictures() {
        // recreate() needs an ActivityController, so a second screen is built on the first one's
        // intent.
        val screen = Robolectric.buildActivity(MainActivity::class.java, Gallery.main().intent).setup()
        // After recreating and reloading, the screen must still group the pictures and open the
        // viewer with all four files.
        val main = Gallery.loaded(screen.recreate().get())
        assertEquals(3, groups(main).size)
        Gallery.rows(Gallery.rows(main.findViewById(R.id.rv_pictures))[1].findViewById(R.id.rv_child))[0].performClick()
        assertEquals(4, shadowOf(main).nextStartedActivity.getParcelableArrayListExtra<MainModel>("filesList")!!.size)
    }

    /**
     * One file with the given name and date string; every other field is fixed.
     */
    private fun model(name: String, date: String) = MainModel("b", name, "image/png", "/m/$name", Uri.EMPTY, date, "1 KB")

    private fun groupsOf(main: MainActivity, vararg files: MainModel): List<Pair<String, List<String>>> {
        // Replaces what the Pictures fragment shows and reads the groups back with their date
        // strings.
        main.getPicturesFragmentCommunicator()!!.sendData(arrayListOf(*files))
        return Gallery.items<ParentRVModel>(main.findViewById(R.id.rv_pictures)).map { g -> g.date to g.childList.map(ChildRvModel::fileName) }
    }

    @Test
    fun eachFileIsGroupedOnceUnderItsOwnDate() {
        val main = Gallery.main()
        // Three different dates give three groups of one file each, in the order sent.
        assertEquals(
            listOf("03-Mar-2020" to listOf("a"), "02-Mar-2020" to listOf("b"), "01-Mar-2020" to listOf("c")),
            groupsOf(main, model("a", "03-Mar-2020"), model("b", "02-Mar-2020"), model("c", "01-Mar-2020"))
        )
        val today = Utils.getCurrentDate()
        // Files sharing a date share one group, each file appears once, and today's group keeps
        // the raw date string.
        assertEquals(
            listOf(today to listOf("a", "b"), "01-Mar-2020" to listOf("c", "d")),
            groupsOf(main, model("a", today), model("b", today), model("c", "01-Mar-2020"), model("d", "01-Mar-2020"))
        )
    }
}
