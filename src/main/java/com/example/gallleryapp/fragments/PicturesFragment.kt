/*
 * Receives the full media list from MainActivity through sendData and regroups it into date
 * headers, each holding that date's file names and paths, for a nested RecyclerView. organizeData
 * needs onCreateView to have run first, because it reads currentDate and parentAdapter, which are
 * both lateinit. Searching builds a separate filtered copy of the groups and switches the adapter
 * to it, and clicks then index whichever list is shown. When the photo viewer returns RESULT_OK,
 * the list it sends back is handed to MainActivity.updateData rather than applied here.
 */
package com.example.gallleryapp.fragments

import android.app.Activity.RESULT_OK
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.example.gallleryapp.R
import com.example.gallleryapp.activities.DisplayPhotoActivity
import com.example.gallleryapp.activities.MainActivity
import com.example.gallleryapp.adapters.PicturesParentAdapter
import com.example.gallleryapp.interfaces.PicturesClickListener
import com.example.gallleryapp.interfaces.PicturesFragmentCommunicator
import com.example.gallleryapp.models.ChildRvModel
import com.example.gallleryapp.models.MainModel
import com.example.gallleryapp.models.ParentRVModel
import com.example.gallleryapp.utils.Constants
import com.example.gallleryapp.utils.Utils

/**
 * Groups pictures under date headers in a vertical list. mainList, the list last sent to it, is
 * what the photo viewer receives as "filesList".
 */
class PicturesFragment : Fragment(), PicturesClickListener, PicturesFragmentCommunicator {
    private val TAG = javaClass.canonicalName
    private lateinit var parentAdapter: PicturesParentAdapter
    private var parentRvList = arrayListOf<ParentRVModel>()
    private var mainList = arrayListOf<MainModel>()
    /**
     * Set in onCreateView and used only as the starting prevDate in organizeData.
     */
    private lateinit var currentDate: String
    private var isSearching = false
    var searchedArrayList : ArrayList<ParentRVModel> = arrayListOf()
    var searchedChildArrayList : ArrayList<ChildRvModel> = arrayListOf()

    override fun onAttach(context: Context) {
        super.onAttach(context)
        (context as MainActivity).setPicturesFragmentCommunicator(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_pictures, container, false)
        currentDate = Utils.getCurrentDate()
        initRecyclerView(view)
        return view
    }

    private fun initRecyclerView(view: View) {
        parentAdapter = PicturesParentAdapter(requireContext(), parentRvList, this)
        view.findViewById<RecyclerView>(R.id.rv_pictures).layoutManager = LinearLayoutManager(context)
        view.findViewById<RecyclerView>(R.id.rv_pictures).adapter = parentAdapter
    }

    private fun organizeData(newList: ArrayList<MainModel>) {
        parentRvList.clear()
        mainList = newList
        // The local currentDate declared below shadows the field. The list comes newest first, so
        // a group ends where the date changes; each file joins the group of its own date.
        var prevDate = currentDate
        var currentDate: String
        var childList = arrayListOf<ChildRvModel>()

        parentRvList.clear()

        for (i in 0 until mainList.size) {
            currentDate = mainList[i].fileDate
            if (prevDate != currentDate && childList.isNotEmpty()) {
                // The group gets a copy because childList is cleared and reused for the next date.
                // Example: dates D1, D1, D2 give (D1, two files) when D2 appears, then (D2, one
                // file) after the loop. Equal dates that are not adjacent form separate groups.
                val allData : ArrayList<ChildRvModel> = arrayListOf()
                allData.addAll(childList)

                parentRvList.add(
                    ParentRVModel(
                        prevDate,
                        allData
                    )

                )
                childList.clear()
            }
            childList.add(
                ChildRvModel(
                    mainList[i].fileName,
                    mainList[i].filePath
                )
            )
            prevDate = currentDate
        }
        // The last group has no later date to end it.
        if (childList.isNotEmpty()) {
            parentRvList.add(ParentRVModel(prevDate, childList))
        }
        // The adapter was built around parentRvList, which is cleared and refilled in place, so
        // notifying it is enough.
        parentAdapter.notifyDataSetChanged()
    }

    override fun onPictureClick(parentPosition: Int, childPosition: Int) {
        Constants.mainList = mainList
        // During a search, parentPosition refers to the filtered groups rather than to
        // parentRvList.
        val image = if (isSearching){
            searchedArrayList[parentPosition].childList[childPosition].filesPath
        } else{
            parentRvList[parentPosition].childList[childPosition].filesPath
        }

        // The request code must match the check in onActivityResult.
        startActivityForResult(
            Intent(requireContext(), DisplayPhotoActivity::class.java)
                .putExtra("image", image)
                .putParcelableArrayListExtra("filesList", mainList), Constants.DISPLAY_PHOTO
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == Constants.DISPLAY_PHOTO) {
            if (resultCode == RESULT_OK) {
                // Both the result intent and its filesList extra are asserted non-null, so the
                // viewer must return the list with RESULT_OK. The cast below assumes the host is
                // MainActivity.
                val myRefinedList = data!!.getParcelableArrayListExtra<MainModel>("filesList")
                (context as MainActivity).updateData(myRefinedList!!)
            }
        }
    }

    /**
     * Each new list replaces mainList and rebuilds every group.
     */
    override fun sendData(list: ArrayList<MainModel>) {
        organizeData(list)
    }

    override fun searchData(name: String) {
        searchedArrayList = arrayListOf()
        // Each group keeps only the children whose fileName contains the query, case-sensitive,
        // and groups with no match are dropped. Example: (D1: a.jpg, b.png) and (D2: c.jpg) with
        // query "jpg" give (D1: a.jpg) and (D2: c.jpg), two of three children, so searching stays
        // on.
        for (i in 0 until parentRvList.size) {
            searchedChildArrayList = arrayListOf()
            for (j in 0 until parentRvList[i].childList.size) {
                val childItem = parentRvList[i].childList[j]
                if (childItem.fileName.contains(name)) {
                    searchedChildArrayList.add(childItem)
                }
            }
            // The adapter switches as soon as one group matches. If no group matches, the previous
            // display and isSearching are kept.
            if (searchedChildArrayList.isNotEmpty()) {
                val parentItem = parentRvList[i]
                searchedArrayList.add(ParentRVModel(parentItem.date, searchedChildArrayList))
                parentAdapter.updateData(searchedArrayList)
                isSearching = true
            }
        }
        // This compares the matching children with all of them. When every picture matches (an
        // empty query, for instance), the full grouped list is restored.
        if (searchedArrayList.sumOf { it.childList.size } == parentRvList.sumOf { it.childList.size }) {
            isSearching = false
            parentAdapter.updateData(parentRvList)
        }
    }
}
