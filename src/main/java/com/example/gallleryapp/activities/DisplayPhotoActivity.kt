/*
 * Shows a swipeable full-screen pager over a list of media items passed in the launching intent,
 * and lets the user favourite, edit, share, delete or hide the item on screen. Most actions find
 * their target by reading displayPhotoList at slider_viewPager.currentItem. Favourites persist as
 * a JSON list of paths in shared preferences. Delete first moves the file into a private imageBin
 * folder, then asks the platform or the user to confirm; on success updateData drops the entry and
 * repositions the pager. Hiding encrypts the file into a hidden folder and then deletes the source
 * the same way.
 */
package com.example.gallleryapp.activities

import android.app.Dialog
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.FileProvider
import androidx.viewpager.widget.ViewPager

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.example.gallleryapp.R
import com.example.gallleryapp.adapters.ImageSliderAdapter
import com.example.gallleryapp.interfaces.CryptoListener
import com.example.gallleryapp.interfaces.DisplayPhotoCallBacks
import com.example.gallleryapp.models.MainModel
import com.example.gallleryapp.utils.Constants
import com.example.gallleryapp.utils.FileUtils
import com.example.gallleryapp.utils.MyCrypto
import com.example.gallleryapp.utils.Utils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException

import kotlinx.android.synthetic.main.activity_display_photo.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DisplayPhotoActivity : AppCompatActivity(), View.OnClickListener, DisplayPhotoCallBacks {
    private val TAG = javaClass.canonicalName
    private lateinit var imageSliderAdapter: ImageSliderAdapter
    private lateinit var sharedPreferences: SharedPreferences
    /**
     * Items shown in the pager, passed to the adapter at creation; updateData removes entries from
     * it and then notifies the adapter.
     */
    private var displayPhotoList = ArrayList<MainModel>()
    /**
     * Paths marked as favourites. Filled by getFavList from shared preferences and written back as
     * JSON by favourite after each toggle.
     */
    private var favFilesList = ArrayList<String>()
    /**
     * Set by updateMediaStore. Together with isFavouriteClicked, it decides in onBackPressed
     * whether the updated list is returned to the caller.
     */
    private var isFileDeleted = false
    private var isFavouriteClicked = false
    /**
     * Path of the most recent backup moved into imageBin. It stays empty until the first delete,
     * and the file is removed when the user declines or the delete request does not return
     * RESULT_OK.
     */
    private var newCreatedBinFilePath = ""
    /**
     * Pager positions recorded at each removal. They are indices into the list as it was at that
     * moment, so deleting position 2 twice in a row records [2, 2].
     */
    private var removedItemsIndex = ArrayList<Int>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_display_photo)

        sharedPreferences = getSharedPreferences("Gallery App", Context.MODE_PRIVATE)
        // Path of the item to open first, matched against each item's filePath below.
        val filePath = intent.getStringExtra("image")
        // The !! makes a missing "filesList" extra throw here, before any view is set up.
        displayPhotoList = intent.getParcelableArrayListExtra<MainModel>("filesList")!!

        imageSliderAdapter = ImageSliderAdapter(this, displayPhotoList, this)
        slider_viewPager.adapter = imageSliderAdapter
        // Keeps three pages on each side of the current one alive.
        slider_viewPager.offscreenPageLimit = 3

        // Must run before the loop below, so checkIfFavAndVideo sees the stored favourites when it
        // picks the icon.
        getFavList()

        // There is no break, so if several items share the path, the last match becomes the
        // current item. The page listener is added only afterwards, so the icons are set by a
        // direct call here.
        for (i in displayPhotoList.indices) {
            if (displayPhotoList[i].filePath == filePath) {
                slider_viewPager.currentItem = i
                checkIfFavAndVideo(i)
            }
        }

        iv_favourite.setOnClickListener(this)
        iv_edit.setOnClickListener(this)
        iv_share.setOnClickListener(this)
        iv_delete.setOnClickListener(this)
        iv_hide.setOnClickListener(this)
        // After the first positioning, updates the favourite icon and the edit button on every
        // page change.
        slider_viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            override fun onPageSelected(position: Int) {
                checkIfFavAndVideo(position)
            }

            override fun onPageScrollStateChanged(state: Int) {
            }

        })

        iv_info.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                showInfoDialog()
            }

        })

    }

    private fun showInfoDialog() {
        val dialog = Dialog(this)
        dialog.setContentView(R.layout.dialog_details)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // The back button can close the dialog, but a tap outside it cannot.
        dialog.setCanceledOnTouchOutside(false)
        dialog.setCancelable(true)
        dialog.show()

        // The image is centre-cropped and then given 20-pixel rounded corners. The texts below
        // come from the same current item.
        Glide.with(this)
            .load(displayPhotoList[slider_viewPager.currentItem].filePath)
            .transform(CenterCrop(), RoundedCorners(20))
            .into(dialog.findViewById(R.id.iv_dialog_details))

        dialog.findViewById<TextView>(R.id.tv_name_details).text =
            displayPhotoList[slider_viewPager.currentItem].fileName

        dialog.findViewById<TextView>(R.id.tv_date_details).text =
            displayPhotoList[slider_viewPager.currentItem].fileDate

        dialog.findViewById<TextView>(R.id.tv_size_details).text =
            displayPhotoList[slider_viewPager.currentItem].fileSize

        dialog.findViewById<Button>(R.id.btn_dialog_details).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                dialog.dismiss()
            }

        })


    }

    override fun onImageClick() {
        // Both branches set the bottom bar and the info icon together, so they are always shown or
        // hidden as a pair.
        if (display_bottom_layout.visibility == View.VISIBLE) {
            display_bottom_layout.visibility = View.GONE
            iv_info.visibility = View.GONE
        } else {
            display_bottom_layout.visibility = View.VISIBLE
            iv_info.visibility = View.VISIBLE
        }
    }

    override fun onVideoIconClick(position: Int) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(displayPhotoList[position].filePath))
        // setDataAndType replaces the data given to the constructor and fixes the type to
        // video/mp4, whatever the file's real format.
        intent.setDataAndType(
            Uri.parse(displayPhotoList[position].filePath),
            "video/mp4"
        )
        startActivity(intent)
    }

    override fun onClick(v: View?) {
        // The !! throws if the view is null.
        when (v!!.id) {
            iv_favourite.id -> {
                favourite()
            }

            iv_edit.id -> {
                Utils.showProgressDialog(this@DisplayPhotoActivity, "Processing...")
                // Decoding runs on the IO dispatcher. saveFileAndEdit posts the dialog dismissal
                // and the next screen back to the main thread.
                CoroutineScope(Dispatchers.IO).launch {
                    val bitmap =
                        BitmapFactory.decodeFile(displayPhotoList[slider_viewPager.currentItem].filePath)
                    saveFileAndEdit(bitmap)
                }
            }

            iv_share.id -> {
                share()
            }

            iv_delete.id -> {
                val path = displayPhotoList[slider_viewPager.currentItem].filePath
                val file = File(path)
                // The file is moved into imageBin before deletion is requested, so a copy already
                // exists when the user or the platform answers; declining removes that copy.
                CoroutineScope(Dispatchers.IO).launch {
                    makeBackupOfCurrentFile(file)
                    deleteFile(file, false)
                }
            }

            iv_hide.id -> {
                encryptAndDelete()
            }
        }
    }

    private fun saveFileAndEdit(bitmap: Bitmap) {
        // Uses a fixed name in the cache, so each edit overwrites the previous temporary file.
        val file = File(cacheDir.path + "/File.png")

        try {
            val fos = FileOutputStream(file)
            // PNG is lossless, so the quality value 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)
            fos.close()
            // This method runs on an IO thread, so the UI work is posted back with runOnUiThread.
            runOnUiThread {
                Utils.dismissProgressDialog()
                startActivity(
                    Intent(
                        this@DisplayPhotoActivity,
                        PhotoEditActivity::class.java
                    ).putExtra("imagePath", file.path)
                )
            }

        } catch (e: FileNotFoundException) {
            Log.d(TAG, "File not found: $e")
            runOnUiThread { Utils.dismissProgressDialog() }
        } catch (e: IOException) {
            Log.d(TAG, "Error accessing file: $e")
            runOnUiThread { Utils.dismissProgressDialog() }
        }
    }

    private fun encryptAndDelete() {
        // getExternalFilesDir may return null, and the !! then throws.
        val hiddenFolder = baseContext.getExternalFilesDir(".Hidden")
        if (!hiddenFolder!!.exists()) {
            hiddenFolder.mkdirs()
        }

        val item = displayPhotoList[slider_viewPager.currentItem]
        val srcFile = File(item.filePath)
        val destFile: File

        // From Android Q on, the target is the app-specific hidden folder; below that, it is a
        // folder in shared external storage. Either way "photo.jpg" becomes 16 random characters +
        // "photo.jpg.nomedia".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            destFile =
                File(hiddenFolder, Utils.getRandomString(16) + item.fileName + ".nomedia")
        } else {
            val directory = File(Environment.getExternalStorageDirectory(), ".Gallery Files/")
            if (!directory.exists()) {
                directory.mkdirs()
            }
            destFile =
                File(
                    directory,
                    Utils.getRandomString(16) + item.fileName + ".nomedia"
                )
        }

        Utils.showProgressDialog(this@DisplayPhotoActivity, "Hiding your file")
        // Encryption runs on the IO dispatcher. The progress dialog is closed in deleteFile or in
        // onFileFailed.
        CoroutineScope(Dispatchers.IO).launch {
            encrypt(srcFile, destFile)
        }

    }

    suspend fun encrypt(srcFile: File, destFile: File) {
        // Set only from onFileEncrypted. The check after encryptFile therefore deletes the source
        // only if the listener ran before encryptFile returned.
        var isEncrypted = false
        MyCrypto.encryptFile(Constants.key, srcFile, destFile,
            object : CryptoListener {
                override fun onFileEncrypted() {
                    isEncrypted = true
                    // Keeps a decrypted copy in the app's private imageDir
                    val contextWrapper = ContextWrapper(applicationContext)
                    val directory = contextWrapper.getDir("imageDir", Context.MODE_PRIVATE)
                    // Drops a ".nomedia" suffix if the source name has one, so the private copy
                    // keeps the plain file name.
                    val fileName = srcFile.name.replace(".nomedia", "")
                    val mFile = File(directory, fileName)

                    MyCrypto.decryptFile(Constants.key, destFile, mFile,
                        object : CryptoListener {
                            override fun onFileEncrypted() {
                            }

                            override fun onFileFailed() {

                            }

                        })
                }

                override fun onFileFailed() {
                    runOnUiThread {
                        Utils.showToast(this@DisplayPhotoActivity, "Failed!")
                        Utils.dismissProgressDialog()
                    }

                }

            })

        if (isEncrypted)
            // Passes true, so below Android R the source is deleted without a confirmation dialog,
            // since the encrypted copy exists.
            deleteFile(srcFile, true)
    }

    private fun getFavList() {
        val gson = Gson()
        // Without the key, favFilesList stays the empty list it was created with.
        if (sharedPreferences.contains("favFilesList")) {
            val json = sharedPreferences.getString("favFilesList", "")
            // A TypeToken keeps the generic list type, which Gson cannot get from a plain class
            // because of type erasure.
            val type = object : TypeToken<List<String?>?>() {}.type
            favFilesList = gson.fromJson(json, type)
        }
    }

    private fun favourite() {
        val editor: SharedPreferences.Editor = sharedPreferences.edit()
        // Toggles membership by path. The whole list is then serialised and saved with apply,
        // which writes asynchronously.
        if (favFilesList.contains(displayPhotoList[slider_viewPager.currentItem].filePath)) {
            favFilesList.remove(displayPhotoList[slider_viewPager.currentItem].filePath)
            iv_favourite.setImageResource(R.drawable.ic_favorite_empty)
        } else {
            favFilesList.add(displayPhotoList[slider_viewPager.currentItem].filePath)
            iv_favourite.setImageResource(R.drawable.ic_favorite_fill)
        }

        editor.putString("favFilesList", Gson().toJson(favFilesList))
        editor.apply()
        // Makes onBackPressed return the list even if the favourite was toggled back.
        isFavouriteClicked = true
    }

    private fun share() {
        val path = displayPhotoList[slider_viewPager.currentItem].filePath
        // getUriForFile throws IllegalArgumentException if the path lies outside the paths
        // configured for that provider authority.
        val contentUri: Uri = FileProvider.getUriForFile(
            this,
            "com.galleryapp.vault.photoalbum.photgallery.recyclebin.photoviewer.provider",
            File(path)
        )
        val shareIntent = Intent(Intent.ACTION_SEND)
        // The wildcard type lets any receiving app be offered in the chooser.
        shareIntent.type = "*/*"
        shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri)
        startActivity(Intent.createChooser(shareIntent, "Share File using"))
    }

    suspend fun deleteFile(fileToDelete: File, isEncrypted: Boolean) {
        // Switches to the main thread, because it is called from IO coroutines and touches dialogs
        // and starts activities.
        withContext(Dispatchers.Main) {
            if (Utils.progressDialog != null) {
                Utils.dismissProgressDialog()
            }

            // On Android R and newer, the system confirmation dialog replaces both the direct
            // delete and the custom dialog, even for hidden files.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                try {
                    // Uses the current item's content URI, not fileToDelete. The answer arrives in
                    // onActivityResult under request code DELETE_FILE.
                    val uris = listOf(displayPhotoList[slider_viewPager.currentItem].fileUri)
                    val intent = MediaStore.createDeleteRequest(contentResolver, uris)
                    startIntentSenderForResult(intent.intentSender, Constants.DELETE_FILE, null, 0, 0, 0)
                } catch (e: Exception) {
                    Log.e(TAG, "requestDeletePermission: $e")
                }
            } else {
                // Hidden files are deleted directly; other files go through the custom
                // confirmation dialog.
                if (isEncrypted) {
                    fileToDelete.delete()
                    updateData()
                } else {
                    showCustomDialogToDelete(fileToDelete)
                }
            }
        }
    }

    private fun showCustomDialogToDelete(fileToDelete: File) {
        val fileUri = displayPhotoList[slider_viewPager.currentItem].fileUri
        val dialog = Dialog(this)
        dialog.setContentView(R.layout.dialog_delete)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setCanceledOnTouchOutside(false)
        dialog.setCancelable(true)
        dialog.show()

        // Items whose URI is in the external video collection get video wording in the prompt.
        if (fileUri.toString().startsWith("content://media/external/video")) {
            dialog.findViewById<TextView>(R.id.tv_delete).text =
                "Are you sure you want to \n delete video?"
        }

        dialog.findViewById<Button>(R.id.btn_no_delete).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                dialog.dismiss()
                // Declining discards the backup copy made in makeBackupOfCurrentFile.
                if (newCreatedBinFilePath != "") {
                    File(newCreatedBinFilePath).delete()
                }
            }

        })

        dialog.findViewById<Button>(R.id.btn_yes_delete).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                dialog.dismiss()
                // The list and pager are updated only if File.delete reports success.
                if (fileToDelete.delete()) {
                    updateData()
                }
            }

        })
    }

    private fun makeBackupOfCurrentFile(srcFile: File) {
        val cw = ContextWrapper(applicationContext)
        val directory = cw.getDir("imageBin", Context.MODE_PRIVATE)
        // The backup keeps the source's name, so a later file with the same name goes to the same
        // path.
        val destFile = File(directory, srcFile.name)
        FileUtils.moveFile(srcFile, destFile)
        // Only the latest backup path is remembered.
        newCreatedBinFilePath = destFile.path
    }

    private fun updateData() {
        // Read before the removal, so it also serves as the index recorded in removedItemsIndex.
        var currentItem = slider_viewPager.currentItem
        val currentPath = displayPhotoList[currentItem].filePath
        updateMediaStore(currentPath)
        // Removes only the first item with the current path. The adapter is set again so the pager
        // rebuilds its pages.
        for (i in displayPhotoList.indices) {
            if (displayPhotoList[i].filePath == currentPath) {
                displayPhotoList.removeAt(i)
                imageSliderAdapter.notifyDataSetChanged()
                slider_viewPager.adapter = imageSliderAdapter
                break
            }
        }

        if (displayPhotoList.isNotEmpty()) {
            // Example: with five items and the last one (index 4) removed, size becomes 4, so the
            // pager moves to 3. Removing index 2 stays at 2, which now shows the next item.
            if (currentItem >= displayPhotoList.size) {
                currentItem--
                slider_viewPager.currentItem = currentItem
            } else {
                slider_viewPager.currentItem = currentItem
            }
        } else {
            // With no items left, the activity finishes without setting a result.
            finish()
        }
    }

    private fun updateMediaStore(currentPath: String) {
        this.isFileDeleted = true
        // Asks the media scanner to rescan the path so the media index can notice the removed
        // file.
        this.sendBroadcast(
            Intent(
                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(
                    File(currentPath)
                )
            )
        )
        removedItemsIndex.add(slider_viewPager.currentItem)
    }

    private fun checkIfFavAndVideo(position: Int) {
        if (favFilesList.contains(displayPhotoList[position].filePath)) {
            iv_favourite.setImageResource(R.drawable.ic_favorite_fill)
        } else {
            iv_favourite.setImageResource(R.drawable.ic_favorite_empty)
        }

        // Any URI containing "video" hides the edit button, because editing decodes a still
        // bitmap.
        if (displayPhotoList[position].fileUri.toString().contains("video")) {
            iv_edit.visibility = View.GONE
        } else {
            iv_edit.visibility = View.VISIBLE
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // DELETE_FILE matches the request code in deleteFile. A decline or any other result
        // discards the backup copy.
        if (requestCode == Constants.DELETE_FILE && resultCode == RESULT_OK) {
            updateData()
        } else {
            if (newCreatedBinFilePath != "") {
                File(newCreatedBinFilePath).delete()
            }
        }
    }

    override fun onBackPressed() {
        // Returns the updated list and the removed indices only if something changed; otherwise
        // the default back handling runs with no result.
        if (isFileDeleted || isFavouriteClicked) {
            val intent = Intent().apply {
                putParcelableArrayListExtra("filesList", displayPhotoList)
                // The ArrayList of Int goes in as a Serializable extra.
                putExtra("itemsToRemoved", removedItemsIndex)
            }
            setResult(RESULT_OK, intent)
            finish()
        } else
            super.onBackPressed()
    }
}
