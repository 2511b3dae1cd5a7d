package com.example.gallleryapp.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.IOException

/**
 * Decodes pictures scaled down by a power of two so that they stay close to the asked size.
 */
object BitmapUtils {
    fun getBitmapFromAssets(context: Context, fileName: String, width: Int, height: Int): Bitmap? {
        return try {
            decodeScaled(width, height) { options ->
                context.assets.open(fileName).use { BitmapFactory.decodeStream(it, null, options) }
            }
        } catch (e: IOException) {
            null
        }
    }

    fun getBitmapFromGallery(context: Context, path: String, width: Int, height: Int): Bitmap? {
        return decodeScaled(width, height) { BitmapFactory.decodeFile(path, it) }
    }

    /** Runs decode once for the bounds only, then again with the sample size they give. */
    private fun decodeScaled(width: Int, height: Int, decode: (BitmapFactory.Options) -> Bitmap?): Bitmap? {
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        decode(options)
        options.inSampleSize = calculateInSampleSize(options, width, height)
        options.inJustDecodeBounds = false
        return decode(options)
    }

    private fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
        var inSampleSize = 1
        while (options.outHeight / (inSampleSize * 2) >= reqHeight && options.outWidth / (inSampleSize * 2) >= reqWidth) {
            inSampleSize *= 2
        }
        return inSampleSize
    }
}
