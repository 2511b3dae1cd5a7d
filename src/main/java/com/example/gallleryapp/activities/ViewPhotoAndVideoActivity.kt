/*
 * Full-screen viewer for one media file whose path arrives in the "filePath" intent extra.
 * Utils.isPhoto picks the branch once in onCreate. Photos load into the image view through Glide,
 * and anything else plays in the VideoView with media controls. The info button opens a details
 * dialog showing a thumbnail, the name, the last-modified time and the size. That button is hidden
 * in the video branch, so only photos reach the dialog.
 */
package com.example.gallleryapp.activities

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.MediaController
import android.widget.TextView
import android.widget.VideoView
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.example.gallleryapp.R
import com.example.gallleryapp.utils.Utils
import java.io.File
import java.text.SimpleDateFormat

class ViewPhotoAndVideoActivity : AppCompatActivity() {
    private lateinit var filePath:String
    /**
     * Set once in onCreate, and decides which of the two views stays visible.
     */
    private var isPhoto = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view_photo_and_video)

        filePath = intent.getStringExtra("filePath").toString()
        isPhoto = Utils.isPhoto(filePath)

        if(isPhoto){
            showPhoto()
        }else{
            playVideo()
        }
        findViewById<View>(R.id.iv_infoPhoto).setOnClickListener{
            showInfoDialog()
        }
    }
    private fun showPhoto(){
        // Hides the video view so the image view fills the screen. The info button stays visible
        // in this branch.
        findViewById<VideoView>(R.id.videoView).visibility = View.GONE
        Glide.with(this)
            .load(filePath)
            .into(findViewById<ImageView>(R.id.iv_viewPhoto))
    }

    private fun playVideo(){
        findViewById<ImageView>(R.id.iv_viewPhoto).visibility = View.GONE
        findViewById<View>(R.id.iv_infoPhoto).visibility = View.GONE
        // The controller both drives and is anchored to the same VideoView, so its playback bar
        // sits over the video.
        val mediaController = MediaController(this)
        mediaController.setMediaPlayer(findViewById<VideoView>(R.id.videoView))
        mediaController.setAnchorView(findViewById<VideoView>(R.id.videoView))
        findViewById<VideoView>(R.id.videoView).setMediaController(mediaController)
        findViewById<VideoView>(R.id.videoView).setVideoPath(filePath)
        // Playback is requested right after the path is set. VideoView prepares the file itself
        // and starts once it is ready.
        findViewById<VideoView>(R.id.videoView).start()
    }
    private fun showInfoDialog(){
        val imFile = File(filePath)
        // Day-month-year with 24-hour time, using the device's default locale and time zone.
        val sdf = SimpleDateFormat("dd-MM-yyyy HH:mm:ss")
        val lastModDte = sdf.format(imFile.lastModified())
        val dialog = Dialog(this)
        dialog.setContentView(R.layout.dialog_details)
        // A transparent window background lets the layout's own shape show instead of the default
        // dialog frame.
        dialog.window!!.setBackgroundDrawable(
            ColorDrawable(
                Color.TRANSPARENT
            )
        )
        // Outside touches are ignored, but back still closes the dialog.
        dialog.setCanceledOnTouchOutside(false)
        dialog.setCancelable(true)

        dialog.show()

        // Glide applies the transforms in order: the thumbnail is first cropped to fill the view,
        // then given rounded corners with a radius of 20 pixels.
        Glide.with(this)
            .load(filePath)
            .transform(CenterCrop(), RoundedCorners(20))
            .into(dialog.findViewById<ImageView>(R.id.iv_dialog_details))
        dialog.findViewById<TextView>(R.id.tv_name_details).text = imFile.name
        dialog.findViewById<TextView>(R.id.tv_date_details).text = lastModDte
        // The size in bytes comes from File.length, which is 0 for a missing file.
        // Utils.getFileSize turns it into display text.
        dialog.findViewById<TextView>(R.id.tv_size_details).text = Utils.getFileSize(imFile.length())

        dialog.findViewById<Button>(R.id.btn_dialog_details).setOnClickListener{
            dialog.dismiss()
        }
    }
}
