/*
 * Shows favourite files in a two-column grid, rebuilt from a JSON list of file paths kept in
 * shared preferences. The hosting MainActivity holds this fragment as its communicator and calls
 * sendData and searchData. Both of these read the RecyclerView through requireView, so they must
 * arrive after onCreateView. The adapter is built once around mainList, and getFavList refills
 * that same list before notifying it, so the adapter sees the new rows. A tap opens
 * DisplayPhotoActivity with the tapped path and the whole list, and a RESULT_OK return reloads the
 * favourites from preferences.
 */
package com.example.gallleryapp.fragments

import android.app.Activity.RESULT_OK
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.example.gallleryapp.R
import com.example.gallleryapp.activities.DisplayPhotoActivity
import com.example.gallleryapp.activities.MainActivity
import com.example.gallleryapp.adapters.ShowAllFilesAdapter
import com.example.gallleryapp.interfaces.FavouriteFragmentCommunicator
import com.example.gallleryapp.interfaces.RvItemClickListener
import com.example.gallleryapp.models.MainModel
import com.example.gallleryapp.utils.Constants
import com.example.gallleryapp.utils.Utils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.io.File
import java.lang.reflect.Type

class FavouritesFragment : Fragment(), FavouriteFragmentCommunicator {
    private val TAG = javaClass.canonicalName
    private var isSearching = false
    private lateinit var sharedPreferences: SharedPreferences
    private var favFilesList: ArrayList<String> = arrayListOf()
    private var mainList: ArrayList<MainModel> = arrayListOf()
    var searchedArrayList: ArrayList<MainModel> = arrayListOf()
    override fun onAttach(context: Context) {
        // The cast below means this fragment can only attach to MainActivity; any other host
        // throws ClassCastException.
        super.onAttach(context)
        (context as MainActivity).setFavouriteFragmentCommunicator(this)
    }
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_favourites, container, false)
        initRecyclerView(view)
        return view
    }
    private fun initRecyclerView(view: View) {
        // The adapter keeps a reference to mainList, so that list is cleared and refilled in place
        // rather than replaced.
        view.findViewById<RecyclerView>(R.id.rv_favourites).adapter = ShowAllFilesAdapter(requireContext(), mainList, object : RvItemClickListener{
            override fun click(position: Int) {
                Constants.mainList = mainList
                // While a search is shown, the position refers to the filtered list, yet the
                // viewer still receives every favourite as filesList.
                val image = if (isSearching){
                    searchedArrayList[position].filePath
                } else{
                    Constants.mainList[position].filePath
                }
                // The request code must match the check in onActivityResult.
                startActivityForResult(
                    Intent(requireContext(), DisplayPhotoActivity::class.java)
                        .putExtra("image", image)
                        .putParcelableArrayListExtra("filesList", mainList), Constants.DISPLAY_PHOTO
                )
            }

            // Long presses are ignored in this grid.
            override fun longClick(position: Int) {

            }

        })
        view.findViewById<RecyclerView>(R.id.rv_favourites).layoutManager = GridLayoutManager(requireContext(), 2)
    }

    private fun getFavList() {
        mainList.clear()
        // If the key is absent, favFilesList keeps whatever it held before, which starts as an
        // empty list.
        sharedPreferences = requireContext().getSharedPreferences("Gallery App", Context.MODE_PRIVATE)
        val gson = Gson()
        if (sharedPreferences.contains("favFilesList")) {
            val json = sharedPreferences.getString("favFilesList", "")
            val type: Type = object : TypeToken<List<String?>?>() {}.type
            favFilesList = gson.fromJson(json, type)
        }
        for (i in 0 until favFilesList.size) {
            val s = favFilesList[i]
            val file = File(s)
            // Each path becomes a model with a fixed folder label and the file name used twice.
            // lastModified is stored as text in milliseconds, which java.io.File reports as 0 for
            // a missing file, and the size comes from Utils.
            mainList.add(
                MainModel(
                            "Folder Name",
                            file.name,
                            file.name,
                            file.path,
                            Uri.parse(file.path),
                            file.lastModified().toString(),
                            Utils.getFileSize(file.length())
                        )
            )
        }
        (requireView().findViewById<RecyclerView>(R.id.rv_favourites).adapter as ShowAllFilesAdapter).notifyDataSetChanged()
    }

    /**
     * Reloads favourites only when the viewer started with DISPLAY_PHOTO returns RESULT_OK.
     */
    override  fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == Constants.DISPLAY_PHOTO) {
            if (resultCode == RESULT_OK){
                getFavList()
            }
        }
    }
    override fun sendData(list: ArrayList<MainModel>) {
        // The list argument is not used; favourites are always reloaded from preferences.
        Log.e(TAG, "sendData: Fav", )
        getFavList()
    }

    /**
     * Matching is a case-sensitive substring test on fileName. If nothing matches, the adapter and
     * isSearching stay as they were.
     */
    override fun searchData(name: String) {
        searchedArrayList = arrayListOf()
        val adapter = requireView().findViewById<RecyclerView>(R.id.rv_favourites).adapter as ShowAllFilesAdapter

        mainList.forEach {
            if (it.fileName.contains(name)){
                searchedArrayList.add(it)


            }
            if (searchedArrayList.isNotEmpty()){
                adapter.updateData(searchedArrayList)
                isSearching = true

            }
        }
        // Example: with three favourites, a query matching two shows those two with isSearching
        // true. An empty query matches all three, because contains of an empty string is true, and
        // restores mainList.
        if (searchedArrayList.size == mainList.size){
            adapter.updateData(mainList)
            isSearching = false

        }
    }


}
