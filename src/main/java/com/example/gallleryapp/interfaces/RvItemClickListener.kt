/*
 * Reports a click or a long click on an item, by its position index.
 */
package com.example.gallleryapp.interfaces

interface RvItemClickListener {
    fun click(position: Int)
    fun longClick(position: Int)
}
