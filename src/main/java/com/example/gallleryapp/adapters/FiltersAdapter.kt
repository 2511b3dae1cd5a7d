/*
 * Lists ThumbnailItem entries from the photofilters library, each showing its ready-made bitmap
 * and its filter name, and reports taps by position to RvItemClickListener. The adapter does no
 * filtering and no background loading. Every thumbnail bitmap must already be built when the list
 * binds, or the cell shows whatever image holds at that moment.
 */
package com.example.gallleryapp.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.example.gallleryapp.R
import com.example.gallleryapp.interfaces.RvItemClickListener
import com.zomato.photofilters.utils.ThumbnailItem

import java.util.ArrayList

/**
 * One thumbnail per filter, with the filter's name under it.
 */
class FiltersAdapter(
    private val context: Context,
    private val arrayList: ArrayList<ThumbnailItem>,
    private val rvItemClickListener: RvItemClickListener
) : RecyclerView.Adapter<FiltersAdapter.ViewHolder>() {

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val thumbnail: ImageView = itemView.findViewById(R.id.iv_filter_thumb)
        val filterName: TextView = itemView.findViewById(R.id.tv_filter_name)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.itemview_filter, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return arrayList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // setImageBitmap shows the bitmap at once; a null image leaves the cell's thumbnail empty.
        holder.thumbnail.setImageBitmap(arrayList[position].image)
        holder.filterName.text = arrayList[position].filterName
        holder.itemView.setOnClickListener {
            // The caller gets only the position and looks the filter up in the list it passed in.
            rvItemClickListener.click(position)
        }
    }
}
