/*
 * Reports a click by parent index and by child index within that parent.
 */
package com.example.gallleryapp.interfaces

interface PicturesClickListener {
    fun onPictureClick(parentPosition: Int, childPosition: Int)
}
