/*
 * Groups the media list that MainActivity sends into albums keyed by bucketName and shows them in
 * a two-column grid through AlbumsAdapter. onAttach registers this fragment with MainActivity, and
 * that is how sendData and searchData calls reach it. Tapping an album opens ShowAllFilesActivity
 * for that album name with request code DISPLAY_PHOTO, and a returned albumSize updates that
 * album's count. isSearching decides whether a position indexes searchedArrayList or
 * albumsArrayList, so it must match the list the adapter is currently showing.
 */
package com.example.gallleryapp.fragments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.example.gallleryapp.R
import com.example.gallleryapp.activities.MainActivity
import com.example.gallleryapp.activities.ShowAllFilesActivity
import com.example.gallleryapp.adapters.AlbumsAdapter
import com.example.gallleryapp.interfaces.AlbumFragmentCommunicator
import com.example.gallleryapp.interfaces.RvItemClickListener
import com.example.gallleryapp.models.AlbumModel
import com.example.gallleryapp.models.MainModel
import com.example.gallleryapp.utils.Constants

import java.util.ArrayList

class AlbumsFragment : Fragment(), RvItemClickListener, AlbumFragmentCommunicator {
    private var isSearching = false
    private val TAG = this.javaClass.canonicalName
    private var albumsArrayList: ArrayList<AlbumModel> = ArrayList()
    private lateinit var albumsAdapter: AlbumsAdapter
    /**
     * Holds the index of the last album tapped, so onActivityResult knows which entry to update.
     * It indexes the list that was visible at the time of the tap.
     */
    private var albumOpened = 0
    var searchedArrayList: ArrayList<AlbumModel> = ArrayList()

    /**
     * The cast throws ClassCastException if the hosting activity is not MainActivity.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        (context as MainActivity).setAlbumFragmentCommunicator(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_albums, container, false)
        initRecyclerView(view)
        return view
    }

    private fun initRecyclerView(view: View) {
        // The adapter holds this same albumsArrayList instance, so organizeAlbumData can refill
        // the list in place and only needs to notify the adapter.
        albumsAdapter = AlbumsAdapter(requireContext(), albumsArrayList, this)
        view.findViewById<RecyclerView>(R.id.rv_album_fragment).layoutManager =
            GridLayoutManager(context, 2)
        view.findViewById<RecyclerView>(R.id.rv_album_fragment).adapter = albumsAdapter
    }

    /**
     * The first file seen in each bucket becomes that album's cover. For example, buckets [Camera,
     * Camera, Downloads] produce Camera (size 2, cover from the first file) and Downloads (size
     * 1). Each new bucket rescans the whole list, so the work grows with files times albums.
     */
    private fun organizeAlbumData(albumList: ArrayList<MainModel>) {
        val duplicateChecker: ArrayList<String> = ArrayList()
        // The list is cleared first, so each sendData call rebuilds the albums instead of
        // appending duplicates.
        albumsArrayList.clear()
        for (i in albumList.indices) {
            val albumUri = albumList[i].filePath
            val albumName = albumList[i].bucketName
            if (!duplicateChecker.contains(albumName)) {
                duplicateChecker.add(albumName)
                albumsArrayList.add(
                    AlbumModel(
                        albumName,
                        albumUri,
                        getSizeOfAlbum(albumList, albumName)
                    )
                )
            }
        }
        albumsAdapter.notifyDataSetChanged()
    }

    /**
     * Counts the entries whose bucketName matches; the list is only used for its size.
     */
    private fun getSizeOfAlbum(mainModelArrayList: ArrayList<MainModel>, albumName: String): Int {
        val filesList: ArrayList<String> = ArrayList()
        for (i in mainModelArrayList.indices) {
            if (albumName == mainModelArrayList[i].bucketName) {
                filesList.add(albumName)
            }
        }
        return filesList.size
    }

    override fun click(position: Int) {

        albumOpened = position


        // The tapped position refers to whichever list is on screen, so the album name is read
        // from that same list.
        val albName: String = if (isSearching) {
            searchedArrayList.get(position).albumName
        } else {
            albumsArrayList.get(position).albumName
        }

        startActivityForResult(
            Intent(context, ShowAllFilesActivity::class.java).putExtra(
                "albumName",
                albName
            ), Constants.DISPLAY_PHOTO
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The size is written back only for DISPLAY_PHOTO with RESULT_OK and non-null data. A
        // missing "albumSize" extra becomes 0.
        if (requestCode == Constants.DISPLAY_PHOTO) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    val size = data.getIntExtra("albumSize", 0)
                    (if (isSearching) searchedArrayList else albumsArrayList)[albumOpened].albumSize = size
                    // Only the reopened row is redrawn, not the whole grid.
                    albumsAdapter.notifyItemChanged(albumOpened)
                }
            }
        }
    }

    override fun sendData(list: ArrayList<MainModel>) {
        organizeAlbumData(list)
    }

    /**
     * Album names are matched by case-sensitive substring. The adapter switches to
     * searchedArrayList once the first match is found and is refreshed again on each later item.
     * If nothing matches, isSearching and the displayed list stay as they were.
     */
    override fun searchData(name: String) {
        searchedArrayList = ArrayList()
        for (item in albumsArrayList) {
            if (item.albumName.contains(name))
                searchedArrayList.add(item)

            if (searchedArrayList.isNotEmpty()) {
                isSearching = true
                albumsAdapter.updateData(searchedArrayList)
            }
        }
        // When every album matches, for example 3 of 3, searching is turned off and the full list
        // is shown again.
        if (searchedArrayList.size == albumsArrayList.size) {
            isSearching = false
            albumsAdapter.updateData(albumsArrayList)
        }
    }

    override fun longClick(position: Int) {
    }
}
