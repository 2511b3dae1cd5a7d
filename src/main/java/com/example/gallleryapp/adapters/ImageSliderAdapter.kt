package com.example.gallleryapp.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.viewpager.widget.PagerAdapter

import com.bumptech.glide.Glide
import com.example.gallleryapp.R
import com.example.gallleryapp.interfaces.DisplayPhotoCallBacks
import com.example.gallleryapp.models.MainModel

import java.util.ArrayList

/**
 * One viewer page per file. A tap on the picture reports onImageClick; videos carry a play badge
 * that reports onVideoIconClick with the page's position.
 */
class ImageSliderAdapter(
    private val context: Context,
    private val arrayList: ArrayList<MainModel>,
    private val displayPhotoCallBacks: DisplayPhotoCallBacks
) : PagerAdapter() {

    override fun getCount(): Int {
        return arrayList.size
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view === `object`
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = LayoutInflater.from(context).inflate(R.layout.itemview_slider, container, false)
        val image = view.findViewById<ImageView>(R.id.iv_slider)
        val play = view.findViewById<View>(R.id.iv_slider_play)
        Glide.with(context).load(arrayList[position].filePath).into(image)
        image.setOnClickListener { displayPhotoCallBacks.onImageClick() }
        // Same rule as the viewer uses to hide Edit: the media store Uri names the video collection.
        if (arrayList[position].fileUri.toString().contains("video")) {
            play.visibility = View.VISIBLE
            play.setOnClickListener { displayPhotoCallBacks.onVideoIconClick(position) }
        } else {
            play.visibility = View.GONE
        }
        container.addView(view)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }
}
