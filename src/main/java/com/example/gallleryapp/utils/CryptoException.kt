package com.example.gallleryapp.utils

/**
 * Wraps whatever made an encryption or decryption fail.
 */
class CryptoException(message: String, cause: Throwable) : Exception(message, cause)
