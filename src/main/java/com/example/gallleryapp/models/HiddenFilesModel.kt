/*
 * Holds one file's name, path and File handle, plus a selection flag that can change.
 */
package com.example.gallleryapp.models

import java.io.File

class HiddenFilesModel(val fileName:String,val filePath:String,val file:File,var isSelected:Boolean)
