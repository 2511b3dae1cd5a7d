/*
 * Shows a two-column grid of either hidden files, decrypted from the encrypted store, or
 * recycle-bin files, and lets the user select items to delete for good or restore to shared
 * storage. onCreate reads the "isHiddenFile" extra to pick the source, and loadData fills
 * arrayList before updateUI attaches the adapter. arrayList is the state everything shares: the
 * adapter draws it, clicks toggle isSelected on its entries, and delete and restore remove entries
 * and then refresh the adapter and the bottom bar. A long click starts selection; a plain click
 * with nothing selected opens the viewer.
 */
package com.example.gallleryapp.activities

import android.content.ContentValues
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager

import com.example.gallleryapp.R
import com.example.gallleryapp.adapters.HiddenFilesAdapter
import com.example.gallleryapp.interfaces.CryptoListener
import com.example.gallleryapp.interfaces.RvItemClickListener
import com.example.gallleryapp.models.HiddenFilesModel
import com.example.gallleryapp.utils.Constants
import com.example.gallleryapp.utils.FileUtils
import com.example.gallleryapp.utils.MyCrypto
import com.example.gallleryapp.utils.Utils

import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream

import kotlinx.android.synthetic.main.activity_hidden_files.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class HiddenFilesActivity : AppCompatActivity() {
    private val TAG = javaClass.canonicalName
    /**
     * Set by loadHiddenFiles to the directory holding the encrypted copies; stays null for the
     * recycle bin.
     */
    private var encryptedFilesPath: File? = null
    /**
     * Picks the source directory and decides whether delete and restore also remove the matching
     * encrypted copy.
     */
    private var isHiddenFiles = false
    /**
     * Set true on a long click and never reset in this class.
     */
    var isSelection = false
    /**
     * The same list instance is handed to the adapter, so every change to it must be followed by a
     * notify call before the grid is redrawn.
     */
    var arrayList = ArrayList<HiddenFilesModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_hidden_files)
        // A missing extra means false, so the screen falls back to the recycle bin.
        isHiddenFiles = intent.getBooleanExtra("isHiddenFile", false)
        if (isHiddenFiles) {
            Constants.isHiddenActivityOpened = true
            hiddenFiles_tv.text = "Hidden"
            loadHiddenFiles()
        } else {
            hiddenFiles_tv.text = "Recycle Bin"
            loadDeletedFiles()
        }

        btn_delete.setOnClickListener {
            deleteFiles()
        }
        btn_restore.setOnClickListener {
            restoreFiles()
        }
        hiddenFile_back_iv.setOnClickListener {
            onBackPressed()
        }

    }

    private fun deleteFiles() {
        // The loop runs from the end so that removeAt(i) only shifts items already visited; with
        // three items, removing index 1 leaves index 0 where it was. An item whose file cannot be
        // deleted stays in the list and stays selected.
        for (i in arrayList.size - 1 downTo 0) {
            if (arrayList[i].isSelected) {
                if (File(arrayList[i].filePath).delete()) {
                    // A hidden entry also has an encrypted copy, matched by name, which is
                    // removed too.
                    if (isHiddenFiles) deleteEncryptedFile(arrayList[i].fileName)
                    arrayList.removeAt(i)
                }
            }
        }
        (hidden_files_rv.adapter as HiddenFilesAdapter).notifyDataSetChanged()
        bottomLayoutVisibility()
        // The toast is shown even when some deletions failed.
        Utils.showToast(this, "All files deleted")
    }

    private fun restoreFiles() {
        Utils.showProgressDialog(this, "Restoring Files...")
        Thread {
            // The positions restored, highest first as the loop visits them; they leave the list on
            // the UI thread.
            val restored = ArrayList<Int>()
            // The loop walks backwards, so the restored list ends up in descending order.
            for (i in arrayList.size - 1 downTo 0) {
                if (arrayList[i].isSelected) {
                    // On Q and later the item is written out through MediaStore. A written photo's
                    // source file and encrypted copy go; a video stays where its new entry points.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        if (Utils.isPhoto(arrayList[i].filePath)) {
                            val theBitmap = BitmapFactory.decodeFile(arrayList[i].filePath)
                            if (saveImageToStorage(theBitmap)) {
                                File(arrayList[i].filePath).delete()
                                if (isHiddenFiles) deleteEncryptedFile(arrayList[i].fileName)
                            }
                        } else {
                            val file = File(arrayList[i].filePath)
                            FileUtils.saveVideoToStorage(this, file)
                        }
                    } else {
                        val file = File(arrayList[i].filePath)
                        // Before Q the file is moved into a "Gallery" folder at the root of
                        // external storage, and that folder is created on first use.
                        val destinationFolder = File(Environment.getExternalStorageDirectory(), "Gallery")

                        if (!destinationFolder.exists()) {
                            destinationFolder.mkdirs()
                        }
                        FileUtils.moveFile(file, File(destinationFolder, "/" + arrayList[i].fileName))
                        file.delete()
                        if (isHiddenFiles) deleteEncryptedFile(arrayList[i].fileName)
                    }
                    restored.add(i)
                }
            }
            // The list, the adapter and the bottom bar may only be touched on the UI thread.
            runOnUiThread {
                // Removing in descending order keeps the remaining indices valid; for restored [4,
                // 1], removing 4 first leaves index 1 on the same item.
                for (i in restored) arrayList.removeAt(i)
                Utils.dismissProgressDialog()
                (hidden_files_rv.adapter as HiddenFilesAdapter).notifyDataSetChanged()
                bottomLayoutVisibility()
            }
        }.start()
    }

    private fun saveImageToStorage(bitmap: Bitmap): Boolean {
        // The name comes from the current time, so two saves within the same time value get the
        // same display name.
        val displayName = Utils.currentTime() + ".png"
        val relativeLocation = Environment.DIRECTORY_PICTURES + "/Gallery"
        val externalContentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI

        if (!File(relativeLocation).exists()) {
            File(relativeLocation).mkdirs()
        }

        val fos: OutputStream?

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val contentValues = ContentValues()
            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/png")
            contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, relativeLocation)
            // insert returns null when the row cannot be created; fos is then null and the method
            // returns false.
            val imageUri = contentResolver.insert(externalContentUri, contentValues)
            fos = imageUri?.let { contentResolver.openOutputStream(it) }
        } else {
            // Before Q the PNG is written straight into the public Pictures/Gallery directory.
            val imagesDir = Environment.getExternalStoragePublicDirectory(relativeLocation).absolutePath
            val image = File(imagesDir, displayName)
            fos = FileOutputStream(image)
        }
        // use closes the stream even when compress throws. False when nothing was written.
        return fos?.use {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
        } ?: false
    }

    /**
     * The bar is visible only while at least one item is selected; with an empty list it is
     * hidden.
     */
    fun bottomLayoutVisibility() {
        var isVisible = false
        for (i in 0 until arrayList.size) {
            if (arrayList[i].isSelected) isVisible = true
        }
        if (!isVisible) {
            bottom_layout.visibility = View.GONE
        } else {
            bottom_layout.visibility = View.VISIBLE
        }
    }

    private fun deleteEncryptedFile(fileName: String) {
        // Uses the same SDK-dependent directory as loadHiddenFiles, so the copies it deletes are
        // the ones that were decrypted.
        val filesList = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) baseContext.getExternalFilesDir(".Hidden")!!.listFiles() else File(
            Environment.getExternalStorageDirectory(), ".Gallery Files/"
        ).listFiles()
        for (i in filesList!!.indices) {
            // Encrypted names are the shown name plus ".nomedia", behind the viewer's 16-character
            // random prefix unless the shown name kept it; e.g. "a.jpg" matches "<16>a.jpg.nomedia".
            val name = filesList[i].name.removeSuffix(".nomedia")
            if (name == fileName || name.drop(16) == fileName) {
                filesList[i].delete()
            }
        }
    }

    private fun loadHiddenFiles() {
        // The app-specific ".Hidden" directory is created on every SDK version, but before Q it is
        // replaced by ".Gallery Files" at the external storage root.
        var directory = baseContext.getExternalFilesDir(".Hidden")!!
        if (!directory.exists()) directory.mkdirs()
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            directory = File(Environment.getExternalStorageDirectory(), ".Gallery Files/")
            if (!directory.exists()) directory.mkdirs()
        }
        encryptedFilesPath = directory
        val encryptedFiles = encryptedFilesPath!!.listFiles()
        val cw = ContextWrapper(applicationContext)
        // getDir creates this private directory when it is missing, so listFiles() returns an
        // array here, even if that array is empty.
        val cacheFilesDirectory = cw.getDir("imageDir", Context.MODE_PRIVATE)
        // Decrypt the hidden files into the private directory only when it is still empty, and
        // list them once that is done
        if (cacheFilesDirectory.listFiles()!!.isEmpty()) {
            Utils.showProgressDialog(this, "Loading Files...")
            CoroutineScope(Dispatchers.IO).launch {
                for (encryptedFile in encryptedFiles!!) {
                    val fileName = encryptedFile.name
                    // Removing ".nomedia" turns "x.jpg.nomedia" into "x.jpg". deleteEncryptedFile
                    // relies on this naming to match a shown name back to its encrypted copy.
                    val decryptedFileName = fileName.replace(".nomedia", "")
                    val decryptedFile = File(cacheFilesDirectory, decryptedFileName)
                    decryptFiles(encryptedFile, decryptedFile)
                }
                // loadData builds the adapter and touches views, so it has to run on the main
                // thread.
                runOnUiThread { loadData(cacheFilesDirectory) }
            }
        } else loadData(cacheFilesDirectory)
    }

    private fun loadDeletedFiles() {
        val cw = ContextWrapper(applicationContext)
        // Recycle-bin files are stored unencrypted, so they are listed directly.
        val binFilesDirectory = cw.getDir("imageBin", Context.MODE_PRIVATE)
        loadData(binFilesDirectory)
    }

    private fun decryptFiles(inputFile: File, outputFile: File) {
        // Both callbacks are empty, so a file that fails to decrypt is simply missing from the
        // list.
        MyCrypto.decryptFile(Constants.key, inputFile, outputFile, object : CryptoListener {
            override fun onFileFailed() {
            }

            override fun onFileEncrypted() {
            }
        })
    }

    private fun loadData(filePath: File) {
        // Entries are appended without clearing the list, and each one starts out unselected.
        val decryptedFilesList = filePath.listFiles()!!
        for (i in 0 until decryptedFilesList.size) {
            Log.e(TAG, "onCreate: ${decryptedFilesList[i].path}")
            arrayList.add(
                HiddenFilesModel(
                    decryptedFilesList[i].name, decryptedFilesList[i].path, decryptedFilesList[i], false
                )
            )
        }
        updateUI()
    }

    private fun updateUI() {
        // Only the decrypting path shows a progress dialog, so the null check covers the paths
        // that never opened one.
        if (Utils.progressDialog != null) Utils.dismissProgressDialog()
        // A new adapter is created on each call, but it wraps the same arrayList.
        hidden_files_rv.adapter = HiddenFilesAdapter(this,
            arrayList,
            object : RvItemClickListener {
                override fun click(position: Int) {
                    val adapter = hidden_files_rv.adapter as HiddenFilesAdapter
                    // With nothing selected the click opens the viewer for the item's file path;
                    // otherwise it toggles that item's selection.
                    var isVisible = false
                    for (i in 0 until arrayList.size) {
                        if (arrayList[i].isSelected) isVisible = true
                    }
                    if (!isVisible) {
                        adapter.updateSelectionStatus(false)
                        startActivity(
                            Intent(
                                this@HiddenFilesActivity, ViewPhotoAndVideoActivity::class.java
                            ).putExtra("filePath", arrayList[position].filePath)
                        )
                    } else {
                        arrayList[position].isSelected = !arrayList[position].isSelected
                        adapter.notifyItemChanged(position)
                        bottomLayoutVisibility()
                    }
                }

                override fun longClick(position: Int) {
                    // Long press selects the pressed item and switches the adapter into selection
                    // mode. The bottom bar is shown directly, without a bottomLayoutVisibility
                    // check.
                    isSelection = true
                    bottom_layout.visibility = View.VISIBLE
                    arrayList[position].isSelected = true
                    (hidden_files_rv.adapter as HiddenFilesAdapter).updateSelectionStatus(true)
                }

            })
        hidden_files_rv.layoutManager = GridLayoutManager(this, 2)
    }
}
