// Stands in for the unavailable com.theartofdev.edmodo.cropper library. Written from this app's
// calls only: it reads a crop result back out of a result Intent.
package com.theartofdev.edmodo.cropper

import android.content.Intent
import android.net.Uri

object CropImage {
    const val CROP_IMAGE_ACTIVITY_REQUEST_CODE = 7301
    const val CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = 7302

    /** Extra holding the cropped image's Uri (a Parcelable). */
    private const val EXTRA_RESULT_URI = "com.theartofdev.edmodo.cropper.RESULT_URI"

    /** Extra holding the Exception (a Serializable) of a failed crop. */
    private const val EXTRA_RESULT_ERROR = "com.theartofdev.edmodo.cropper.RESULT_ERROR"

    class ActivityResult(val uri: Uri, val error: Exception?)

    /** Reads the result from [data]; missing parts come back as Uri.EMPTY and null. */
    @Suppress("DEPRECATION")
    fun getActivityResult(data: Intent?): ActivityResult {
        val uri = data?.getParcelableExtra<Uri>(EXTRA_RESULT_URI) ?: Uri.EMPTY
        val error = data?.getSerializableExtra(EXTRA_RESULT_ERROR) as? Exception
        return ActivityResult(uri, error)
    }
}
