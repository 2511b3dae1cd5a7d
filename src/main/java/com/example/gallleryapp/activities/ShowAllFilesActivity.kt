/*
 * Shows, in a two-column grid, every image and video from the external MediaStore whose bucket
 * name equals the "albumName" extra. load queries all images and videos newest first and keeps
 * only the rows of that album. For each row it builds a content URI, a formatted date and a size,
 * and fills filesArrayList. Clicking an item opens DisplayPhotoActivity with the list, and any
 * indices it reports as removed are dropped on return. Back always returns RESULT_OK with the
 * remaining item count as "albumSize".
 */
package com.example.gallleryapp.activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import androidx.appcompat.app.AppCompatActivity
import androidx.loader.content.CursorLoader
import androidx.recyclerview.widget.GridLayoutManager
import com.example.gallleryapp.R
import com.example.gallleryapp.adapters.ShowAllFilesAdapter
import com.example.gallleryapp.interfaces.RvItemClickListener
import com.example.gallleryapp.models.MainModel
import com.example.gallleryapp.utils.Constants
import com.example.gallleryapp.utils.Utils
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.android.synthetic.main.activity_show_all_files.*

class ShowAllFilesActivity : AppCompatActivity(), RvItemClickListener {

    private val TAG = javaClass.canonicalName
    // If the extra is absent, toString on null turns it into the text "null".
    private lateinit var albumName: String
    // Passed to the adapter in initRecyclerView; load and onActivityResult change it in place and
    // then call notifyDataSetChanged.
    private var filesArrayList = arrayListOf<MainModel>()
    private var mimeType: Uri? = null
    private lateinit var showAllFilesAdapter: ShowAllFilesAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_show_all_files)

        albumName = intent.getStringExtra("albumName").toString()
        tv_folderName.text = albumName
        // The adapter must exist before load, which notifies it at the end.
        initRecyclerView()
        load()

        showFiles_back.setOnClickListener {
            onBackPressed()
        }
    }

    private fun initRecyclerView() {
        showAllFilesAdapter = ShowAllFilesAdapter(this, filesArrayList, this)
        rv_files.layoutManager = GridLayoutManager(this, 2)
        rv_files.adapter = showAllFilesAdapter
    }

    private fun load() {
        val projection = arrayOf(
            MediaStore.Files.FileColumns._ID,
            MediaStore.Files.FileColumns.DATA,
            MediaStore.Files.FileColumns.DATE_ADDED,
            MediaStore.MediaColumns.SIZE,
            MediaStore.Files.FileColumns.MEDIA_TYPE,
            MediaStore.Files.FileColumns.MIME_TYPE,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
            MediaStore.Images.Media.DISPLAY_NAME,
            MediaStore.Images.Media.TITLE
        )
        val contentUri = MediaStore.Files.getContentUri("external")
        // Only the media type is filtered in SQL; the album is matched row by row in the loop
        // below.
        val selection =
            (MediaStore.Files.FileColumns.MEDIA_TYPE
                    + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                    + " OR " + MediaStore.Files.FileColumns.MEDIA_TYPE
                    + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO)
        // Calling loadInBackground directly runs the query synchronously on the calling thread,
        // here the main thread during onCreate; the !! below throws if it returns null.
        val result = CursorLoader(
            this, contentUri, projection, selection, null,
            MediaStore.Files.FileColumns.DATE_ADDED + " DESC"
        ).loadInBackground()

        val dataColumn = result!!.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA)
        val mimeTypeColumn = result.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MIME_TYPE)
        val dateColumn = result.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATE_ADDED)
        val folderColumn = result.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME)
        val titleColumn = result.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME)
        val sizeColumn = result.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE)

        while (result.moveToNext()) {
            val fullFilePath = result.getString(dataColumn)
            // A null MIME type becomes empty text, which sends the row to the image URI branch.
            val fileType = result.getString(mimeTypeColumn) ?: ""
            val folderName = result.getString(folderColumn)
            val fileTitle = result.getString(titleColumn)
            val dateAdded = result.getLong(dateColumn)
            val fileSize = result.getLong(sizeColumn)

            // DATE_ADDED is in seconds; multiplying by 1000 gives the milliseconds Date expects,
            // e.g. 1600000000 becomes 1600000000000.
            val date = Date(dateAdded * 1000)
            val simpleDate = SimpleDateFormat("dd-MMM-yyyy")
            val convertedDate = simpleDate.format(date)

            // A null bucket name never equals albumName, so such rows are skipped.
            if (folderName == albumName) {
                // Videos and images get different collection URIs, each ending in the row's _ID.
                val fileUri = if (fileType.contains("video")) {
                    Uri.withAppendedPath(
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        result.getInt(result.getColumnIndex(MediaStore.Files.FileColumns._ID))
                            .toString()
                    )
                } else {
                    Uri.withAppendedPath(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        result.getInt(result.getColumnIndex(MediaStore.Files.FileColumns._ID))
                            .toString()
                    )
                }

                val size = Utils.getFileSize(fileSize)
                filesArrayList.add(
                    MainModel(
                        folderName,
                        fileTitle,
                        fileType,
                        fullFilePath,
                        fileUri,
                        convertedDate,
                        size
                    )
                )
            }
        }
        result.close()
        showAllFilesAdapter.notifyDataSetChanged()
    }

    override fun click(position: Int) {
        // The list is stored in Constants.mainList and is also sent as a parcelable extra.
        Constants.mainList = filesArrayList
        startActivityForResult(
            Intent(this, DisplayPhotoActivity::class.java).putExtra(
                "image",
                filesArrayList[position].filePath
            ).putParcelableArrayListExtra("filesList", filesArrayList), Constants.DISPLAY_PHOTO
        )

    }

    override fun longClick(position: Int) {
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == Constants.DISPLAY_PHOTO && resultCode == RESULT_OK) {
            // Indices are removed one after another in the order received. Each removal shifts
            // later entries down by one, so each index is read against the list as already
            // shortened.
            if (data!!.extras != null) {
                val items = data.getIntegerArrayListExtra("itemsToRemoved")!!
                for (i in 0 until items.size) {
                    filesArrayList.removeAt(items[i])
                }
                showAllFilesAdapter.notifyDataSetChanged()
            }

        }
    }

    // Returns RESULT_OK even when nothing changed, so the caller always receives the current
    // count.
    override fun onBackPressed() {
        val intent = Intent()
        intent.putExtra("albumSize", filesArrayList.size)
        setResult(RESULT_OK, intent)
        finish()
    }
}
