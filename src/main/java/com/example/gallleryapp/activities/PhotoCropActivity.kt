/*
 * Lets the user crop and rotate the image cached at cacheDir/File.png and hands the result back to
 * the caller. Done reads the crop on the main thread, then writes it over the same cache file on
 * an IO coroutine. It returns that file's path as the "imagePath" extra with RESULT_OK. The rotate
 * buttons step lastRotation through fixed 90-degree values and push it to the crop view. Cancel
 * and Back both go through a confirmation dialog before finishing without a result.
 */
package com.example.gallleryapp.activities

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.example.gallleryapp.R
import com.example.gallleryapp.utils.Utils
import com.theartofdev.edmodo.cropper.CropImage
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import kotlinx.android.synthetic.main.activity_photo_crop.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class PhotoCropActivity : AppCompatActivity() {

    private val TAG = javaClass.canonicalName

    /**
     * Starts at 0, which neither rotate helper matches, so the first right turn gives 90 and the
     * first left turn gives 360.
     */
    private var lastRotation = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_photo_crop)

        // decodeFile yields null if the file is missing or cannot be decoded.
        val loadedImage = BitmapFactory.decodeFile(cacheDir.path + "/File.png")

        cropView.setImageBitmap(loadedImage)
        iv_done_crop.setOnClickListener {
            Utils.showProgressDialog(this, "Processing...")
            // The crop is read here, before the coroutine starts, so the view is touched only on
            // the main thread.
            val croppedImage = cropView.getCroppedImage()
            CoroutineScope(Dispatchers.IO).launch {
                saveImageAndReturn(croppedImage)
            }
        }
        iv_rotate_right.setOnClickListener {
            lastRotation = rightRotate(lastRotation)
            cropView.rotatedDegrees = lastRotation
        }
        iv_rotate_left.setOnClickListener {
            lastRotation = leftRotate(lastRotation)
            cropView.rotatedDegrees = lastRotation
        }
        iv_cancel_crop.setOnClickListener{
            onBackPressed()
        }
    }


    /**
     * Runs on an IO thread, so the dialog dismissal, setResult and finish are posted back with
     * runOnUiThread. PNG is lossless, so the quality value 100 has no effect. On a file error the
     * dialog is dismissed and the activity stays open with no result set.
     */
    fun saveImageAndReturn(croppedBitmap: Bitmap) {
        val pictureFile = File(cacheDir.path + "/File.png")

        try {
            val fos = FileOutputStream(pictureFile)
            croppedBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)
            fos.close()
            runOnUiThread {
                Utils.dismissProgressDialog()
                val intent = Intent()
                intent.putExtra("imagePath", pictureFile.path)
                setResult(RESULT_OK, intent)
                finish()
            }

        } catch (e: FileNotFoundException) {
            Log.d(TAG, "File not found: ${e}")
            runOnUiThread { Utils.dismissProgressDialog() }
        } catch (e: IOException) {
            Log.d(TAG, "Error accessing file: ${e}")
            runOnUiThread { Utils.dismissProgressDialog() }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            val result = CropImage.getActivityResult(data)
            if (resultCode == RESULT_OK) {
                val resultUri: Uri = result.uri
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                val error = result.error
            }
        }
    }

    /**
     * Finishes only on Yes; No just closes the dialog and keeps the crop screen.
     */
    override fun onBackPressed() {
        val alertDialog = AlertDialog.Builder(this)
        alertDialog.setMessage("Do you want exit without saving?")
        alertDialog.setNegativeButton("No") { dialog, _ ->
            dialog.dismiss()
        }
        alertDialog.setPositiveButton("Yes") { dialog, _ ->
            dialog.dismiss()
            finish()
        }
        alertDialog.show()
    }


    // Rotation steps are in degrees, cycling through 90, 180, 270 and 360
    private fun leftRotate(degrees: Int): Int {
        // Worked cycle: 0 -> 360 -> 270 -> 180 -> 90 -> 360, since both 90 and 0 fall to the else
        // branch.
        return when (degrees) {
            180 -> {
                90
            }
            270 -> {
                180
            }
            360 -> {
                270
            }
            else -> 360
        }
    }

    /**
     * Worked cycle: 0 -> 90 -> 180 -> 270 -> 360 -> 90; any value other than 90, 180 or 270
     * restarts at 90.
     */
    private fun rightRotate(degrees: Int): Int {
        return when (degrees) {
            90 -> {
                180
            }
            180 -> {
                270
            }
            270 -> {
                360
            }
            else -> 90
        }
    }
}
