/*
 * Two no-argument callbacks that signal a file encryption success or a failure.
 */
package com.example.gallleryapp.interfaces

interface CryptoListener {
    fun onFileEncrypted()
    fun onFileFailed()
}
