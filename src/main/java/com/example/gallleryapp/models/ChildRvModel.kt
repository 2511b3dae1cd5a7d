/*
 * Pairs one file name with its path, as one entry inside a ParentRVModel.
 */
package com.example.gallleryapp.models

class ChildRvModel(val fileName:String,val filesPath:String)
