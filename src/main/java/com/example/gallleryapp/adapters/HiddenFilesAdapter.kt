/*
 * Shows HiddenFilesModel files in a grid through Glide and supports a selection mode. A tap and a
 * long press both report the position to RvItemClickListener, and the caller decides what each one
 * does. The only state the adapter keeps is isSelectionMode, which the caller switches with
 * updateSelectionStatus. While it is on, each cell shows the selected or unselected mark from its
 * model's isSelected; changing isSelected redraws nothing until the caller notifies the adapter.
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
import com.example.gallleryapp.models.HiddenFilesModel

import java.util.ArrayList

/**
 * Grid cells for hidden or binned files. While selection mode is on, each cell shows whether it
 * is selected.
 */
class HiddenFilesAdapter(
    private val context: Context,
    private val arrayList: ArrayList<HiddenFilesModel>,
    private val rvItemClickListener: RvItemClickListener
) : RecyclerView.Adapter<HiddenFilesAdapter.ViewHolder>() {
    /**
     * Starts off, so marks stay hidden until updateSelectionStatus(true) is called.
     */
    private var isSelectionMode = false

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val image: ImageView = itemView.findViewById(R.id.iv_hidden)
        val selectionMark: ImageView = itemView.findViewById(R.id.iv_hidden_selected)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.itemview_hidden, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return arrayList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        Glide.with(context).load(arrayList[position].file)
            .transform(CenterCrop(), RoundedCorners(20))
            .into(holder.image)
        // Both branches set the mark's visibility because cells are recycled; otherwise a cell
        // reused after selection mode ends could keep its mark.
        if (isSelectionMode) {
            holder.selectionMark.visibility = View.VISIBLE
            holder.selectionMark.setImageResource(
                if (arrayList[position].isSelected) R.drawable.ic_selected else R.drawable.ic_unselected
            )
        } else {
            holder.selectionMark.visibility = View.GONE
        }
        holder.itemView.setOnClickListener {
            rvItemClickListener.click(position)
        }
        holder.itemView.setOnLongClickListener {
            rvItemClickListener.longClick(position)
            // Returning true consumes the long press, so the click listener does not also fire for
            // the same touch.
            true
        }
    }

    fun updateSelectionStatus(isSelection: Boolean) {
        isSelectionMode = isSelection
        // The flag changes every visible cell, so all of them are redrawn.
        notifyDataSetChanged()
    }
}
