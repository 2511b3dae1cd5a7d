/*
 * Shows media files in a grid, loading each filePath with Glide as a rounded, center-cropped
 * thumbnail. A play icon is drawn over entries whose type marks them as video. A tap reports the
 * bound position to the RvItemClickListener, which decides what to open. updateData replaces the
 * backing list and refreshes the whole grid.
 */
package com.example.gallleryapp.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.example.gallleryapp.R
import com.example.gallleryapp.interfaces.RvItemClickListener
import com.example.gallleryapp.models.MainModel

import java.util.ArrayList

class ShowAllFilesAdapter(
    private val context: Context,
    private var arrayList: ArrayList<MainModel>,
    private val rvItemClickListener: RvItemClickListener
) : RecyclerView.Adapter<ShowAllFilesAdapter.ViewHolder>() {

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val albumImage: ImageView = itemView.findViewById(R.id.item_view_iv_album)
        /**
         * This is the overlay icon that marks a file as video; onBindViewHolder toggles it per
         * row.
         */
        val ivPlay: ImageView = itemView.findViewById(R.id.item_view_album_iv_play)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ShowAllFilesAdapter.ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.itemview_albums, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return arrayList.size
    }

    override fun onBindViewHolder(holder: ShowAllFilesAdapter.ViewHolder, position: Int) {
        Glide.with(context).load(arrayList[position].filePath)
            .transform(CenterCrop(), RoundedCorners(20))
            .into(holder.albumImage)
        // The check is a substring match on fileType, so "video/mp4" shows the icon and
        // "image/jpeg" hides it. Both branches set visibility so that a recycled holder does not
        // keep the previous row's state.
        if (arrayList[position].fileType.contains("video"))
            holder.ivPlay.visibility = View.VISIBLE
        else
            holder.ivPlay.visibility = View.GONE
        holder.itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The position is captured at bind time, so it indexes whichever list was current
                // when this row was last bound.
                rvItemClickListener.click(position)
            }

        })
    }

    fun updateData(updatedArrayList: ArrayList<MainModel>) {
        arrayList = updatedArrayList
        notifyDataSetChanged()
    }

}
