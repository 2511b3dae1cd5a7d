/*
 * Encrypts and decrypts with AES, using a key made from the raw bytes of a string, on either whole
 * files held in memory or streams copied through a cipher in 1 KB chunks. On the file path,
 * encryptFile and decryptFile force every argument non-null and pass a mode to applyCrypto.
 * applyCrypto reads the whole input, runs a single doFinal, writes the result and then notifies
 * the listener. On the stream path, encrypt and decrypt wrap the output in a CipherOutputStream
 * and close it in finally, which writes the last block. Only decrypt has no listener, so its
 * exceptions reach the caller.
 */
package com.example.gallleryapp.utils

import android.util.Log
import com.example.gallleryapp.interfaces.CryptoListener
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.CipherOutputStream
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import javax.crypto.spec.SecretKeySpec
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException

class MyCrypto {

    companion object {
        private const val ALGORITHM: String = "AES"
        /**
         * The stream methods pass ALGORITHM to Cipher.getInstance instead; both hold the same
         * value, so both paths build the same cipher with the provider's default mode and padding.
         */
        private const val TRANSFORMATION: String = "AES"
        /**
         * Inside the companion, this is the companion object, so the tag is the companion's
         * canonical name rather than MyCrypto's.
         */
        private val TAG = this::class.java.canonicalName

        @Throws(CryptoException::class)
        fun encryptFile(key: String?, inputFile: File?, outputFile: File?, cryptoListener: CryptoListener?) {
            // A null argument throws NullPointerException here, before applyCrypto's catches, so
            // the listener is never told.
            applyCrypto(Cipher.ENCRYPT_MODE, key!!, inputFile!!, outputFile!!, cryptoListener!!)
        }

        @Throws(CryptoException::class)
        fun decryptFile(key: String?, inputFile: File?, outputFile: File?, cryptoListener: CryptoListener?){
            // Decryption shares applyCrypto, so a successful decrypt also calls onFileEncrypted.
            applyCrypto(Cipher.DECRYPT_MODE, key!!, inputFile!!, outputFile!!, cryptoListener!!)
        }

        // Failures are reported to the listener and logged; the wrapping CryptoException is only printed, not propagated.
        @Throws(CryptoException::class)
        private fun applyCrypto(
            cipherMode: Int,
            key: String,
            inputFile: File,
            outputFile: File,
            cryptoListener: CryptoListener
        ) {
            // The key is the string's UTF-8 bytes used as is; AES takes 16, 24 or 32 bytes, so a
            // 16-character ASCII key gives AES-128, while a 10-character one fails at init with
            // InvalidKeyException.
            val secretKey: Key = SecretKeySpec(key.toByteArray(), ALGORITHM)
            try {
                val cipher = Cipher.getInstance(TRANSFORMATION)
                cipher.init(cipherMode, secretKey)
                // The buffer is sized from the file length and filled by one read call; a file too
                // large to hold twice in memory ends in the OutOfMemoryError branch.
                val inputBytes = ByteArray(inputFile.length().toInt())
                FileInputStream(inputFile).use { it.read(inputBytes) }
                // doFinal processes the whole input at once, so padding or block-size problems in
                // the input surface here as BadPaddingException or IllegalBlockSizeException.
                val outputBytes = cipher.doFinal(inputBytes)
                // The output file is opened only after the cipher has succeeded, so a failed run
                // leaves an existing output file as it was.
                FileOutputStream(outputFile).use { it.write(outputBytes) }
                cryptoListener.onFileEncrypted()
            } catch (e: NoSuchPaddingException) {
                // The same steps repeat for each caught type below; an exception type without its
                // own branch escapes to the caller without notifying the listener.
                try {
                    cryptoListener.onFileFailed()
                    Log.e(TAG, "Error: $e")
                    throw CryptoException("Error encrypting/decrypting file", e)
                } catch (e1: CryptoException) {
                    e1.printStackTrace()
                }

            } catch (e: NoSuchAlgorithmException) {
                try {
                    cryptoListener.onFileFailed()
                    Log.e(TAG, "Error: $e")

                    throw CryptoException("Error encrypting/decrypting file", e)
                } catch (e1: CryptoException) {
                    e1.printStackTrace()
                }
            } catch (e: InvalidKeyException) {
                try {
                    cryptoListener.onFileFailed()
                    Log.e(TAG, "Error: $e")

                    throw CryptoException("Error encrypting/decrypting file", e)
                } catch (e1: CryptoException) {
                    e1.printStackTrace()
                }

            } catch (e: BadPaddingException) {
                try {
                    cryptoListener.onFileFailed()
                    Log.e(TAG, "Error: $e")
                    throw CryptoException("Error encrypting/decrypting file", e)
                } catch (e1: CryptoException) {
                    e1.printStackTrace()
                }

            } catch (e: IllegalBlockSizeException) {
                try {
                    cryptoListener.onFileFailed()
                    Log.e(TAG, "Error: $e")

                    throw CryptoException("Error encrypting/decrypting file", e)
                } catch (e1: CryptoException) {
                    e1.printStackTrace()
                }
            } catch (e: OutOfMemoryError) {
                try {
                    cryptoListener.onFileFailed()
                    Log.e(TAG, "Error: $e")

                    throw CryptoException("Error encrypting/decrypting file", e)
                } catch (e1: CryptoException) {
                    e1.printStackTrace()
                }

            } catch (e: IOException) {
                try {
                    cryptoListener.onFileFailed()
                    Log.e(TAG, "Error: $e")

                    throw CryptoException("Error encrypting/decrypting file", e)
                } catch (e1: CryptoException) {
                    e1.printStackTrace()
                }
            }
        }

        @Throws(CryptoException::class, IOException::class)
        fun encrypt(key: String?, `in`: InputStream, out: OutputStream, cryptoListener: CryptoListener) {
            // Closed at the end: the cipher stream once created, otherwise the plain output stream
            var cos: OutputStream = out
            try {
                // Key building is inside the try, so a null key or a bad key length is reported
                // through onFileFailed instead of being thrown.
                val secretKey = SecretKeySpec(key!!.toByteArray(), ALGORITHM)
                val cipher = Cipher.getInstance(ALGORITHM)
                cipher.init(Cipher.ENCRYPT_MODE, secretKey)
                // From here on, closing cos also closes out, and the final padded block is written
                // only by the close in finally, after onFileEncrypted has already run.
                cos = CipherOutputStream(out, cipher)
                val buffer = ByteArray(1024);
                var count = `in`.read(buffer);
                // read returns -1 at end of stream, which stops the loop; each chunk of up to 1024
                // bytes goes through the cipher as it is read.
                while (count >= 0) {
                    cos.write(buffer, 0, count);
                    count = `in`.read(buffer);
                }
                cryptoListener.onFileEncrypted()
            } catch (e: Exception) {
                cryptoListener.onFileFailed()
            } finally {
                // An IOException from close is not caught here and reaches the caller, even after
                // success has been reported.
                cos.close();
            }

        }

        @Throws(
            NoSuchAlgorithmException::class,
            NoSuchPaddingException::class,
            InvalidKeyException::class,
            InvalidAlgorithmParameterException::class,
            IOException::class
        )
        /**
         * Without a listener or a catch, any failure here, a null key included, propagates after
         * the stream is closed.
         */
        fun decrypt(key: String?, `in`: InputStream, out: OutputStream) {
            // Closed at the end: the cipher stream once created, otherwise the plain output stream
            var cos: OutputStream = out
            try {
                val secretKey = SecretKeySpec(key!!.toByteArray(), ALGORITHM)
                val cipher = Cipher.getInstance(ALGORITHM)
                cipher.init(Cipher.DECRYPT_MODE, secretKey)
                cos = CipherOutputStream(out, cipher)
                val buffer = ByteArray(1024);
                var count = `in`.read(buffer);
                while (count >= 0) {
                    cos.write(buffer, 0, count);
                    count = `in`.read(buffer);
                }
            } finally {
                cos.close();
            }
        }
    }
}
