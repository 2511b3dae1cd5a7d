/*
 * Callbacks for a click on a video icon at a position, and for an image click.
 */
package com.example.gallleryapp.interfaces

interface DisplayPhotoCallBacks {
    fun onVideoIconClick(position: Int)
    fun onImageClick()
}
