/*
 * Shows one row per date group: a header label above a nested two-column grid of that group's
 * pictures, which PicturesChildAdapter draws. For a click, the child adapter reports the picture
 * index, the listener made here adds this row's index, and the outer listener receives both as
 * (row, picture). updateData swaps in a new list and redraws every row.
 */
package com.example.gallleryapp.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.example.gallleryapp.R
import com.example.gallleryapp.interfaces.PicturesClickListener
import com.example.gallleryapp.models.ParentRVModel
import com.example.gallleryapp.utils.Utils

import java.util.ArrayList

class PicturesParentAdapter(
    private val context: Context,
    private var arrayList: ArrayList<ParentRVModel>,
    private val picturesClickListener: PicturesClickListener
) : RecyclerView.Adapter<PicturesParentAdapter.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.itemview_parent, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return arrayList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        // The header reads "Today" when the stored date string equals Utils.getCurrentDate()
        // exactly, "Yesterday" when Utils.isYesterday accepts it, and otherwise shows the raw
        // string. So the stored dates must use the same format as Utils.getCurrentDate().
        if (arrayList[position].date == Utils.getCurrentDate()) {
            holder.tvDate.text = "Today"
        } else if (Utils.isYesterday(arrayList[position].date)) {
            holder.tvDate.text = "Yesterday"
        } else {
            holder.tvDate.text = arrayList[position].date
        }

        // Each bind creates a new layout manager and a new child adapter, so a recycled row never
        // keeps the previous group's pictures or click target.
        holder.recyclerView.layoutManager = GridLayoutManager(holder.recyclerView.context, 2)
        holder.recyclerView.adapter = PicturesChildAdapter(holder.recyclerView.context, arrayList[position].childList,
            object : PicturesClickListener {
                override fun onPictureClick(parentPosition: Int, childPosition: Int) {
                    // The child's parentPosition is discarded and this row's position is used
                    // instead. For example, the third picture in the second group reports (1, 2).
                    picturesClickListener.onPictureClick(position, childPosition)
                }

            })
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val recyclerView: RecyclerView = itemView.findViewById(R.id.rv_child)
        val tvDate: TextView = itemView.findViewById(R.id.tv_date)
    }

    /**
     * The caller's list object is kept by reference, not copied, so later changes to it show up on
     * the next bind.
     */
    fun updateData(updatedArrayList: ArrayList<ParentRVModel>) {
        arrayList = updatedArrayList
        notifyDataSetChanged()
    }
}
