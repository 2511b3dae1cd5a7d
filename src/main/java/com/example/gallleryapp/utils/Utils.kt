/*
 * Stateless helpers for toasts, date strings, bitmap loading and scaling, random strings, picker
 * colors and emojis, photo-suffix checks and readable file sizes. The exception is progressDialog:
 * showProgressDialog replaces it and dismissProgressDialog dismisses it, so a show must come
 * before a dismiss. getCurrentDate and isYesterday share one date pattern, so their strings can be
 * compared directly.
 */
package com.example.gallleryapp.utils

import android.annotation.SuppressLint
import android.app.ProgressDialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.example.gallleryapp.R
import java.io.IOException
import java.io.InputStream
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.Random
import kotlin.math.log10
import kotlin.math.pow

object Utils {
    /**
     * 36 characters, the 10 digits and 26 lowercase letters, from which getRandomString draws with
     * equal chance for each.
     */
    private var ALLOWED_CHARACTERS = "0123456789qwertyuiopasdfghjklzxcvbnm"
     /**
      * Holds only the most recent dialog created by showProgressDialog.
      */
     var progressDialog:ProgressDialog? = null
    fun showToast(context: Context, message: String) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }
   @SuppressLint("SimpleDateFormat")
    fun getCurrentDate(): String {
        val c = Calendar.getInstance()
        // Day, month name abbreviated in the device locale, and four-digit year, so the same day
        // reads differently under different locales.
        val df = SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault())
        return df.format(c.time)
    }

    fun currentTime(): String {
        val c = Calendar.getInstance()
        // Uses Date.toString in the default time zone, not the dd-MMM-yyyy pattern of the other
        // date helpers.
        return c.time.toString()
    }
    @SuppressLint("SimpleDateFormat")
    fun isYesterday(checkDate:String):Boolean{
        val sdf = SimpleDateFormat("dd-MMM-yyyy",Locale.getDefault())
        // Parsing today's formatted date gives midnight at the start of today in the default time
        // zone.
        val date = sdf.parse(getCurrentDate())

        // Today's midnight minus 2 ms falls on the previous day
        val previous = Date(date!!.time-2)



        // Formatted with the same pattern, so checkDate matches only a string that getCurrentDate
        // produced on the previous day.
        val toChecked = sdf.format(previous)
        Log.e("TAG", "isYesterday: $toChecked", )
        return checkDate == toChecked
    }
    fun getBitmapFromAsset(context: Context, strName: String): Bitmap? {
        val assetManager = context.assets
        var bitmap: Bitmap? = null
        var istr: InputStream? = null
        try {
            istr = assetManager.open(strName)
            bitmap = BitmapFactory.decodeStream(istr)
            istr.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return bitmap
    }
    /**
     * Fits the longer side to its limit and scales the other side by the same factor: 2000x1000
     * with limits 500x500 gives a factor of 4 and a 500x250 result, while a square image takes
     * maxWidth and maxHeight exactly as given.
     */
    fun scaleBitmap(bitmap: Bitmap, maxWidth: Int, maxHeight: Int): Bitmap {
        val origWidth = bitmap.width
        val origHeight = bitmap.height
        var  newWidth  = maxWidth;
        var newHeight = maxHeight;
        when {
            origWidth > origHeight -> {
                newHeight = (origHeight / (origWidth.toFloat() / maxWidth.toFloat())).toInt()
            }
            origHeight > origWidth -> {
                newWidth = (origWidth / (origHeight.toFloat() / maxHeight.toFloat())).toInt()
            }
        }

        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true)
    }
    fun getRandomString(sizeOfRandomString: Int): String {
        val random = Random()
        val sb = StringBuilder(sizeOfRandomString)
        // Each position is drawn independently, so characters can repeat.
        for (i in 0 until sizeOfRandomString) sb.append(ALLOWED_CHARACTERS[random.nextInt(ALLOWED_CHARACTERS.length)])
        return sb.toString()
    }
    fun colorsList(context: Context):ArrayList<Int>{

        val colorsList = ArrayList<Int>()
        colorsList.add(ContextCompat.getColor(context,R.color.blue_color_picker))
        colorsList.add(ContextCompat.getColor(context,R.color.brown_color_picker))
        colorsList.add(ContextCompat.getColor(context,R.color.green_color_picker))
        colorsList.add(ContextCompat.getColor(context,R.color.orange_color_picker))
        colorsList.add(ContextCompat.getColor(context,R.color.red_color_picker))
        colorsList.add(ContextCompat.getColor(context,R.color.black))
        colorsList.add(ContextCompat.getColor(context,R.color.red_orange_color_picker))
        colorsList.add(ContextCompat.getColor(context,R.color.sky_blue_color_picker))
        colorsList.add(ContextCompat.getColor(context,R.color.violet_color_picker))
        colorsList.add(ContextCompat.getColor(context,R.color.white))
        colorsList.add(ContextCompat.getColor(context,R.color.yellow_color_picker))
        colorsList.add(ContextCompat.getColor(context,R.color.yellow_green_color_picker))
        return colorsList
    }
    /**
     * An entry that fails to parse still adds the empty result of convertEmoji, so the list is
     * always as long as the resource array.
     */
    fun getAllEmojis(context: Context):ArrayList<String>{
        val unicode : ArrayList<String> = ArrayList()
        val unicodeEmojiList = context.resources.getStringArray(R.array.emoji_list)


        for( i in unicodeEmojiList)
        {
            val emoji = convertEmoji(i)
            unicode.add(emoji)
        }
        return unicode
    }
    // Entries look like "U+1F600": the hex code point after the two-character prefix
    private fun convertEmoji(emoji: String): String {
        var returnedEmoji = ""
        try {
            // "U+1F600" becomes "1F600", then 128512, and toChars returns a surrogate pair for
            // code points above 0xFFFF.
            val convertEmojiToInt = emoji.substring(2).toInt(16)
            returnedEmoji = String(Character.toChars(convertEmojiToInt))
        } catch (e: NumberFormatException) {

        }

        return returnedEmoji
    }
    fun showProgressDialog(context: Context,message:String){
        progressDialog = ProgressDialog(context)
        progressDialog!!.setMessage(message)
        progressDialog!!.show()
    }
    fun dismissProgressDialog(){
        // Needs showProgressDialog to have run first, or the !! throws NullPointerException.
        progressDialog!!.dismiss()
    }
    /**
     * Suffix matching is case-sensitive, and a video match returns false just like no match, so
     * only a photo suffix yields true.
     */
    fun isPhoto(filePath:String):Boolean{
        for(photoFormat in Constants.photoFormatsList){
            if(filePath.endsWith(photoFormat)){
                return true
            }
        }
        for(videoFormat in Constants.videoFormatsList){
            if(filePath.endsWith(videoFormat)){
                return false
            }
        }
        return false

    }
    /**
     * digitGroups is the whole part of log base 1024 of size: for 1536 it is 1, so 1536 / 1024 =
     * 1.5 and the result is "1.5 KB".
     */
    fun getFileSize(size: Long): String {
        if (size <= 0) return "0 Bytes"
        val units = arrayOf("Bytes", "KB", "MB", "GB", "TB")
        val digitGroups = (log10(size.toDouble() )/ log10(1024.0)).toInt()
        return DecimalFormat("#,##0.#").format(
            size
                    / 1024.0.pow(digitGroups.toDouble())
        ).toString() + " " + units[digitGroups]
    }
}
