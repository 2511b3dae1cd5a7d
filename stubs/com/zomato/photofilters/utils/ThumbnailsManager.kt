// Stands in for the unavailable com.zomato.photofilters library. Written from this app's calls
// only; it really filters each thumbnail.
package com.zomato.photofilters.utils

import android.content.Context
import android.graphics.Bitmap

object ThumbnailsManager {
    private val thumbs = ArrayList<ThumbnailItem>()

    @Synchronized
    fun clearThumbs() {
        thumbs.clear()
    }

    @Synchronized
    fun addThumb(item: ThumbnailItem) {
        thumbs.add(item)
    }

    /**
     * Gives every queued item its own mutable copy of its image with the item's filter applied,
     * then returns the items in the order they were added and empties the queue, so an item is
     * never filtered twice.
     */
    @Synchronized
    @Suppress("UNUSED_PARAMETER")
    fun processThumbs(context: Context): List<ThumbnailItem> {
        val processed = ArrayList<ThumbnailItem>(thumbs)
        for (item in processed) {
            val image = item.image ?: continue
            item.image = item.filter.processFilter(image.copy(Bitmap.Config.ARGB_8888, true))
        }
        thumbs.clear()
        return processed
    }
}
