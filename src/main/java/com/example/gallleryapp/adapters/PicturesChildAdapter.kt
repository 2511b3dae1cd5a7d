/*
 * Shows a list of ChildRvModel pictures, loading each filesPath with Glide as a center-cropped
 * thumbnail with rounded corners. A tap on a row goes to the supplied PicturesClickListener.
 * PicturesParentAdapter builds one of these adapters per date row and wraps the listener so that
 * the first argument becomes that row's index.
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
import com.example.gallleryapp.interfaces.PicturesClickListener
import com.example.gallleryapp.models.ChildRvModel

import java.util.ArrayList

class PicturesChildAdapter(
    private val context: Context,
    private val arrayList: ArrayList<ChildRvModel>,
    private val picturesClickListener: PicturesClickListener
) : RecyclerView.Adapter<PicturesChildAdapter.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.itemview_child, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return arrayList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        Glide.with(context).load(arrayList[position].filesPath)
            .transform(CenterCrop(), RoundedCorners(20))
            .into(holder.iv)
        holder.itemView.setOnClickListener(object : View.OnClickListener
        {
            override fun onClick(v: View?) {
                // Both arguments get the position captured when this row was bound. The wrapper in
                // PicturesParentAdapter reads only the second one and puts its own row index in
                // the first.
                picturesClickListener.onPictureClick(position, position)
            }

        })
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val iv: ImageView = itemView.findViewById(R.id.iv_child)
        val name: TextView = itemView.findViewById(R.id.tv_fileName)
    }
}
