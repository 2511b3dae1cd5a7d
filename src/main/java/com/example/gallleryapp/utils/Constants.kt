/*
 * Holds process-wide constants and shared mutable state: integer request codes, global album and
 * media lists that any code may replace, and lists of dotted file extensions for video and photo
 * files.
 */
package com.example.gallleryapp.utils

import com.example.gallleryapp.models.AlbumModel
import com.example.gallleryapp.models.MainModel

object Constants {
    const val PERMISSION_REQUEST_CODE = 1240
    const val CROP_IMAGE = 123
    const val DELETE_FILE = 1122
    const val FILTER_PHOTO = 12
    var filesList = ArrayList<AlbumModel>()
    var mainList = ArrayList<MainModel>()
    var videoFormatsList = listOf(".3gp", ".avi", ".flv", ".h264", ".m4v", ".mkv", ".mov", ".mp4", ".mpg", ".mpeg", ".rm", ".swf", ".vob", ".wmv")
    var photoFormatsList = listOf(".jpg", ".png", ".webp",".gif")
    var isHiddenActivityOpened = false
    const val key = "CRYPTO_KEY_HERE!"
    const val DISPLAY_PHOTO = 2211
}
