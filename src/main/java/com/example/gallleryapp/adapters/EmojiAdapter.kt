/*
 * Shows each string of the list as the text of one cell and reports taps by position to
 * RvItemClickListener, so the caller maps the position back to the string it passed in.
 */
package com.example.gallleryapp.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.example.gallleryapp.R
import com.example.gallleryapp.interfaces.RvItemClickListener

import java.util.ArrayList

/**
 * One cell per emoji; a tap reports the emoji's position in the list.
 */
class EmojiAdapter(
    private val context: Context,
    private val arrayList: ArrayList<String>,
    private val rvItemClickListener: RvItemClickListener
) : RecyclerView.Adapter<EmojiAdapter.ViewHolder>() {

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val emoji: TextView = itemView.findViewById(R.id.tv_emoji)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.itemview_emoji, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return arrayList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Each entry is set as text unchanged, so an emoji made of several chars stays whole in
        // one cell.
        holder.emoji.text = arrayList[position]
        // The listener is set on every bind, so a recycled cell reports its current position, not
        // the one it was first bound to.
        holder.itemView.setOnClickListener {
            rvItemClickListener.click(position)
        }
    }
}
