// Stands in for the unavailable com.zomato.photofilters library. Written from this app's calls
// only: one entry of the filter thumbnail list.
package com.zomato.photofilters.utils

import android.graphics.Bitmap
import com.zomato.photofilters.Filter

class ThumbnailItem {
    var image: Bitmap? = null

    /** Defaults to the identity filter, so an item without one shows its image unchanged. */
    var filter: Filter = Filter()

    var filterName: String? = null
}
