/*
 * Binds a list of AlbumModel entries to grid cells. Each cell loads albumImage through Glide with
 * a centre crop and rounded corners, and shows albumName and albumSize. A tap hands the cell's
 * adapter position to RvItemClickListener. updateData can later swap in another list object, and
 * from then on positions refer to that list.
 */
package com.example.gallleryapp.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.example.gallleryapp.R
import com.example.gallleryapp.interfaces.RvItemClickListener
import com.example.gallleryapp.models.AlbumModel

import java.util.ArrayList

/**
 * One cell per album: its cover (first file), its name and how many files it holds.
 */
class AlbumsAdapter(
    private val context: Context,
    private var arrayList: ArrayList<AlbumModel>,
    private val rvItemClickListener: RvItemClickListener
) : RecyclerView.Adapter<AlbumsAdapter.ViewHolder>() {

    /**
     * Looks up the three child views once per inflated cell, so each bind only sets their
     * contents.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val albumCover: ImageView = itemView.findViewById(R.id.iv_album_cover)
        val albumName: TextView = itemView.findViewById(R.id.tv_album_name)
        val albumCount: TextView = itemView.findViewById(R.id.tv_album_count)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.itemview_album_folder, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return arrayList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Glide loads in the background into the recycled ImageView; a new load into the same view
        // replaces the earlier request, so a reused cell does not end up with another album's
        // cover.
        Glide.with(context).load(arrayList[position].albumImage)
            .transform(CenterCrop(), RoundedCorners(20))
            .into(holder.albumCover)
        holder.albumName.text = arrayList[position].albumName
        // albumSize is turned into a string because setText with a bare Int would take it as a
        // string resource id.
        holder.albumCount.text = arrayList[position].albumSize.toString()
        // The listener is set again on every bind, so a recycled cell reports the position it
        // shows now.
        holder.itemView.setOnClickListener {
            rvItemClickListener.click(position)
        }
    }

    /**
     * This replaces the list reference and redraws every cell.
     */
    fun updateData(updatedArrayList: ArrayList<AlbumModel>) {
        // The caller's list object is kept as it is, not copied, so later edits the caller makes
        // to it appear only after another notify call.
        arrayList = updatedArrayList
        notifyDataSetChanged()
    }
}
