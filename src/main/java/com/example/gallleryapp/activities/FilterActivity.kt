/*
 * Lets the user preview photo filters on an image kept as a PNG in the cache directory, then
 * writes the chosen result back over that same file. On create, the file is read twice: through
 * BitmapUtils at 300 by 300 into originalImage for the large preview, and fully decoded into
 * bitmap for thumbnail making on a background thread. Tapping a thumbnail applies its filter to a
 * fresh copy of originalImage, kept in filteredImage. Done saves filteredImage on an IO coroutine
 * and returns its path as the result, while cancel or back asks for confirmation before finishing.
 */
package com.example.gallleryapp.activities

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.util.Log
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.gallleryapp.R
import com.example.gallleryapp.adapters.FiltersAdapter
import com.example.gallleryapp.interfaces.RvItemClickListener
import com.example.gallleryapp.utils.BitmapUtils
import com.example.gallleryapp.utils.Utils
import com.zomato.photofilters.FilterPack
import com.zomato.photofilters.utils.ThumbnailItem
import com.zomato.photofilters.utils.ThumbnailsManager
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class FilterActivity : AppCompatActivity() {
    private val TAG = javaClass.canonicalName
    lateinit var filtersAdapter: FiltersAdapter
    var originalImage: Bitmap? = null
    var filteredImage: Bitmap? = null
    var finalImage: Bitmap? = null
    private lateinit var bitmap: Bitmap
    /**
     * The adapter holds this same list, so it is only changed on the main thread, followed by
     * notifyDataSetChanged.
     */
    var thumbnailItemList = ArrayList<ThumbnailItem>()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_filter)
        // Loaded before any filter runs, because the filter pack does its processing in this
        // native library.
        System.loadLibrary("NativeImageProcessor")
        bitmap = BitmapFactory.decodeFile(cacheDir.path + "/File.png")
        loadImage()
        initRecyclerView()
        // initRecyclerView must come first, because the thumbnail thread later calls
        // notifyDataSetChanged on filtersAdapter, which is lateinit.
        prepareThumbnail(bitmap)
        findViewById<ImageView>(R.id.iv_cancel_filters).setOnClickListener {
            onBackPressed()
        }
        findViewById<ImageView>(R.id.iv_done_filters).setOnClickListener {
            Utils.showProgressDialog(this@FilterActivity, "Processing...")
            // Compressing and writing the file happens off the main thread, and saveImageAndReturn
            // posts its dialog and result work back to the main thread.
            CoroutineScope(Dispatchers.IO).launch {
                saveImageAndReturn()
            }

        }


    }

    private fun initRecyclerView() {
        filtersAdapter = FiltersAdapter(this, thumbnailItemList, object : RvItemClickListener {
            override fun click(position: Int) {
                // A new mutable copy is taken on every tap, so each filter works on unfiltered
                // pixels and effects from earlier taps never stack.
                filteredImage = originalImage!!.copy(Bitmap.Config.ARGB_8888, true)
                findViewById<ImageView>(R.id.filterImage).setImageBitmap(thumbnailItemList[position].filter.processFilter(filteredImage))
            }

            override fun longClick(position: Int) {

            }

        })

        findViewById<RecyclerView>(R.id.filter_rv).layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        findViewById<RecyclerView>(R.id.filter_rv).adapter = filtersAdapter


    }

    private fun prepareThumbnail(bitmap: Bitmap?) {
        val r = Runnable {
            val size = 300
            // Scaled to an exact 300 by 300 square whatever the source shape, so thumbnails can
            // look stretched.
            val thumb = bitmap?.let { Bitmap.createScaledBitmap(it, size, size, false) }
                    ?: BitmapUtils.getBitmapFromAssets(this, " MainActivity.IMAGE_NAME", size, size)

            if (thumb == null)
                return@Runnable

            // Clearing the manager here, and the list where it is refilled, keeps both free of
            // duplicates if this runs again.
            ThumbnailsManager.clearThumbs()

            // add normal bitmap first
            val normal = ThumbnailItem()
            normal.image = thumb
            normal.filterName = getString(R.string.filter_normal)
            ThumbnailsManager.addThumb(normal)

            // Each filter in the pack gets one item that shares the same thumb bitmap, after the
            // normal entry at position 0.
            val filters = FilterPack.getFilterPack(this)

            for (filter in filters) {
                val item = ThumbnailItem()
                item.image = thumb
                item.filter = filter
                item.filterName = filter.name
                ThumbnailsManager.addThumb(item)
            }

            // The thumbnails are made on the worker thread; the adapter's list is refilled, and the
            // adapter told, on the main thread.
            val thumbs = ThumbnailsManager.processThumbs(this)

            runOnUiThread {
                thumbnailItemList.clear()
                thumbnailItemList.addAll(thumbs)
                filtersAdapter.notifyDataSetChanged()
            }
        }

        Thread(r).start()
    }


    private fun loadImage() {
        originalImage = BitmapUtils.getBitmapFromGallery(this, cacheDir.path + "/File.png", 300, 300)
        filteredImage = originalImage!!.copy(Bitmap.Config.ARGB_8888, true)
        finalImage = originalImage!!.copy(Bitmap.Config.ARGB_8888, true)
        findViewById<ImageView>(R.id.filterImage).setImageBitmap(originalImage)
    }

    /**
     * Overwrites the cache file the image was loaded from. On success the result carries that path
     * under "imagePath" with RESULT_OK. On a file error it only logs and dismisses the progress
     * dialog, and the activity stays open.
     */
    internal fun saveImageAndReturn() {
        val pictureFile = File(cacheDir.path + "/File.png")
        try {
            val outputStream = FileOutputStream(pictureFile)
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            filteredImage!!.compress(Bitmap.CompressFormat.PNG, 100, outputStream)
            outputStream.close()
            runOnUiThread {
                Utils.dismissProgressDialog()
                val returnIntent = Intent()
                returnIntent.putExtra("imagePath", pictureFile.path)
                setResult(Activity.RESULT_OK, returnIntent)
                finish()
            }


        } catch (e: FileNotFoundException) {
            Log.d(TAG, "File not found: " + e)
            runOnUiThread { Utils.dismissProgressDialog() }
        } catch (e: IOException) {
            Log.d(TAG, "Error accessing file: " + e)
            runOnUiThread { Utils.dismissProgressDialog() }
        }

    }

    /**
     * The cancel icon also comes here. Leaving without saving happens only after "Yes", and "No"
     * just closes the dialog.
     */
    override fun onBackPressed() {
        val dialog = AlertDialog.Builder(this@FilterActivity)
        dialog.setMessage("Do you want to exit without saving?")
        dialog.setNegativeButton("No") { dialog, which ->
            dialog.dismiss()
        }
        dialog.setPositiveButton("Yes") { dialog, which ->
            dialog.dismiss()
            finish()
        }

        dialog.show()

    }


}
