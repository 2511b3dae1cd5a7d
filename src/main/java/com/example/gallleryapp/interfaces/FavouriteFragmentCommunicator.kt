/*
 * Callbacks that pass a MainModel list, or a search name, to whatever implements them.
 */
package com.example.gallleryapp.interfaces

import com.example.gallleryapp.models.MainModel

interface FavouriteFragmentCommunicator {
    fun sendData(list:ArrayList<MainModel>)
    fun searchData(name:String)
}
