/*
 * Shows a list of colour ints as plain swatches: each inflated itemview_color cell takes its
 * colour as its background, and a tap hands the position to RvItemClickListener, so the caller
 * looks the colour up in its own list.
 */
package com.example.gallleryapp.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.example.gallleryapp.R
import com.example.gallleryapp.interfaces.RvItemClickListener

import java.util.ArrayList

/**
 * One swatch per colour; a tap reports the colour's position in the list.
 */
class ColorPickerAdapter(
    private val context: Context,
    private val arrayList: ArrayList<Int>,
    private val rvItemClickListener: RvItemClickListener
) : RecyclerView.Adapter<ColorPickerAdapter.ViewHolder>() {

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.itemview_color, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return arrayList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The Int is used directly as an ARGB colour, so the list must hold colour values, not
        // colour resource ids.
        holder.itemView.setBackgroundColor(arrayList[position])
        holder.itemView.setOnClickListener {
            rvItemClickListener.click(position)
        }
    }
}
