/*
 * Describes one media file by its bucket, name, type, path, Uri, date and size. It is Parcelable,
 * so it can be passed through Intents or Bundles. The Parcel constructor and writeToParcel must
 * handle the fields in exactly the same order.
 */
package com.example.gallleryapp.models

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable

class MainModel(
        val bucketName: String,
        val fileName: String,
        val fileType: String,
        val filePath: String,
        val fileUri: Uri,
        val fileDate: String,
        val fileSize: String): Parcelable {
        /**
         * Reads the fields in the order they were written. A null string becomes the text "null",
         * and a missing Uri throws a NullPointerException.
         */
        constructor(parcel: Parcel) : this(
                parcel.readString().toString(),
                parcel.readString().toString(),
                parcel.readString().toString(),
                parcel.readString().toString(),
                parcel.readParcelable(Uri::class.java.classLoader)!!,
                parcel.readString().toString(),
                parcel.readString().toString()
        ) {
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
                parcel.writeString(bucketName)
                parcel.writeString(fileName)
                parcel.writeString(fileType)
                parcel.writeString(filePath)
                parcel.writeParcelable(fileUri, flags)
                parcel.writeString(fileDate)
                parcel.writeString(fileSize)
        }

        /**
         * Returns zero, since no field holds a file descriptor.
         */
        override fun describeContents(): Int {
                return 0
        }

        /**
         * Android looks up this companion by the name CREATOR to rebuild MainModel instances from
         * a Parcel.
         */
        companion object CREATOR : Parcelable.Creator<MainModel> {
                override fun createFromParcel(parcel: Parcel): MainModel {
                        return MainModel(parcel)
                }

                override fun newArray(size: Int): Array<MainModel?> {
                        return arrayOfNulls(size)
                }
        }
}
