/*
 * Groups ChildRvModel entries under one date string.
 */
package com.example.gallleryapp.models

class ParentRVModel(val date:String,val childList:ArrayList<ChildRvModel>)
