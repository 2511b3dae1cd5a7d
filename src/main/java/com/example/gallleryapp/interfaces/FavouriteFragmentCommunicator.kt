package com.example.gallleryapp.interfaces

import com.example.gallleryapp.models.MainModel

interface FavouriteFragmentCommunicator {
    fun sendData(list:ArrayList<MainModel>)
    /**
     * Unlike the album and pictures variants, the search name here may be null.
     */
    fun searchData(name:String?)
}
