/*
 * Runs the whole app over a folder of media and prints its screens rather than asserting anything.
 * run() points the media store at the folder, goes through the splash with Host.startApp and
 * agrees to consent. It then waits for the progress bar to go before reading the tabs, visible
 * buttons, date groups, albums and favourites. rows() builds and binds a view holder for each
 * adapter position, so labels can be read even for rows the list never laid out.
 */
package host

import android.app.Dialog
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.gallleryapp.R
import com.example.gallleryapp.models.ChildRvModel
import com.example.gallleryapp.models.MainModel
import com.google.android.material.tabs.TabLayout
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.nio.file.Files

/**
 * The start: the gallery in its host over the folder -Dgallery.media names (none: an empty
 * gallery), printing what each screen shows. Run with `mvn test -Dtest=Start -Dgallery.media=DIR`.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        // A blank property counts as unset, and a relative path is made absolute against the
        // working directory. With no folder given, a new empty temporary one is used.
        val folder = System.getProperty("gallery.media")?.takeIf { it.isNotBlank() }?.let { File(it).absoluteFile }
            ?: Files.createTempDirectory("empty-gallery").toFile()
        println("== Media folder: $folder")
        // Registered before Host.startApp, so the provider already exists when the app starts.
        Host.mediaStore(folder)
        val main = Host.startApp()
        println("== Splash: Start tapped, storage prompt answered: granted, Start tapped again")
        val consent = ShadowDialog.getLatestDialog() as Dialog
        println("== Consent dialog: ${consent.findViewById<TextView>(R.id.dialog_tv_consent).text} [Cancel] [Agree] -> Agree")
        consent.findViewById<Button>(R.id.dialog_consent_agree).performClick()
        // Host.idleUntil idles the main looper and checks again every 20 ms; if the bar still
        // shows after 20 seconds, it throws.
        Host.idleUntil { main.findViewById<View>(R.id.progressBar).visibility == View.GONE }

        val tabs = main.findViewById<TabLayout>(R.id.tab_layout)
        println("== Main screen, tabs: " + (0 until tabs.tabCount).joinToString(" | ") { tabs.getTabAt(it)!!.text.toString() })
        // Only the buttons currently visible are listed.
        println("== Main screen, buttons: " + listOf(R.id.btnHide, R.id.btnDelete).map { main.findViewById<Button>(it) }
            .filter { it.visibility == View.VISIBLE }.joinToString(" | ") { it.text })
        println("-- Pictures")
        // Each row is one date group, and its nested list's items give the file names.
        for (row in rows(main.findViewById(R.id.rv_pictures))) {
            val names = Host.items<ChildRvModel>(row.findViewById(R.id.rv_child)).map { it.fileName }
            println("   ${row.findViewById<TextView>(R.id.tv_date).text}: ${names.joinToString(", ")}")
        }
        println("-- Albums")
        for (row in rows(main.findViewById(R.id.rv_album_fragment))) {
            println("   ${row.findViewById<TextView>(R.id.tv_album_name).text} (${row.findViewById<TextView>(R.id.tv_album_count).text} files)")
        }
        println("-- Favourites")
        // An empty favourites list prints (none).
        println("   " + Host.items<MainModel>(main.findViewById(R.id.rv_favourites)).joinToString(", ") { it.fileName }.ifEmpty { "(none)" })
    }

    /** Each item of the list as the adapter draws it. */
    @Suppress("UNCHECKED_CAST")
    private fun rows(list: RecyclerView): List<View> {
        // The cast lets createViewHolder and bindViewHolder take a plain ViewHolder; each row is a
        // new view, not one on screen.
        val adapter = list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        return (0 until adapter.itemCount).map { i ->
            adapter.createViewHolder(list, adapter.getItemViewType(i)).also { adapter.bindViewHolder(it, i) }.itemView
        }
    }
}
