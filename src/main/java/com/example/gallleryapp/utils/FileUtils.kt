package com.example.gallleryapp.utils

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.OutputStream

/**
 * Writes media to storage. It copies one file's bytes into another, saves a bitmap as a PNG
 * through MediaStore or a plain file depending on the Android version, and registers an existing
 * video file with MediaStore. The methods share no state, and both save methods build their names
 * from Utils.currentTime().
 */
object FileUtils {
    /**
     * Copies src into dst in chunks, creating or truncating dst; src itself is not changed here.
     */
    fun moveFile(src: File, dst: File) {
        val inputStream = FileInputStream(src)
        // The nested finally blocks close the output before the input, and the input is still
        // closed if opening dst throws.
        try {
            val outputStream = FileOutputStream(dst)
            try {
                val buf = ByteArray(1024)
                var len: Int
                // read returns -1 at the end of the stream, so a 2500-byte file is copied as 1024,
                // 1024 and then 452 bytes before the loop ends.
                while (inputStream.read(buf).also { len = it } > 0) {
                    outputStream.write(buf, 0, len)
                }
            } finally {
                outputStream.close()
            }
        } finally {
            inputStream.close()
        }
    }
    fun saveImageToStorage(context: Context, bitmap: Bitmap, directory: String) {
        val fileName = Utils.currentTime()+".png"
        val externalUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val fos: OutputStream
        // directory is first treated as a standalone path and created if missing, before either
        // branch uses it.
        if(!File(directory).exists()){
            File(directory).mkdirs()
        }
        // From Android Q on, the image goes through MediaStore with directory as its relative
        // path; earlier versions write a file under public external storage.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val contentValues = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                put(MediaStore.MediaColumns.MIME_TYPE, "image/png")
                put(MediaStore.MediaColumns.RELATIVE_PATH, directory)
            }

            val resolver = context.contentResolver
            // If the insert or the stream opening gives null, the method returns without writing
            // or reporting anything.
            val imageUri: Uri = resolver.insert(externalUri, contentValues) ?: return
            fos = resolver.openOutputStream(imageUri) ?: return
        } else {
            val imagesDir = Environment.getExternalStoragePublicDirectory(directory).absolutePath
            if(!File(imagesDir).exists()){
                File(imagesDir).mkdirs()
            }
            val image = File(imagesDir, fileName)
            fos = FileOutputStream(image)
        }

        // use closes the stream even if compression throws; PNG is lossless, so the quality of 100
        // has no effect.
        fos.use {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
        }
    }
    fun saveVideoToStorage(context: Context, videoFile: File): Uri? {
        // A capacity of 3 matches the three values put below.
        val contentValues = ContentValues(3)
        contentValues.put(MediaStore.Video.Media.TITLE, Utils.currentTime())
        contentValues.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
        // No bytes are copied: the new MediaStore row only points at the existing file through its
        // absolute path in DATA.
        contentValues.put(MediaStore.Video.Media.DATA, videoFile.absolutePath)
        // Returns the new row's Uri, or null when the insert gives none.
        return context.contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, contentValues)
    }

}
