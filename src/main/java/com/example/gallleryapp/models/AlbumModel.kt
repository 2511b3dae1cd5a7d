/*
 * Holds an album's name, its cover image string and a changeable item count.
 */
package com.example.gallleryapp.models

class AlbumModel(val albumName:String,val albumImage:String,var albumSize:Int)
