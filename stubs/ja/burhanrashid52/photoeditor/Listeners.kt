// Stand-in for the unavailable photo-editor library, written from this app's calls;
// the editor classes next to this file do the real work on real pixels.
package ja.burhanrashid52.photoeditor

import android.graphics.Bitmap
import android.view.View

/** What kind of thing was added to, removed from or changed on the picture. */
enum class ViewType {
    BRUSH_DRAWING, TEXT, EMOJI
}

interface OnPhotoEditorListener {
    fun onEditTextChangeListener(rootView: View?, text: String, colorCode: Int)
    fun onAddViewListener(viewType: ViewType?, numberOfAddedViews: Int)
    fun onRemoveViewListener(viewType: ViewType?, numberOfAddedViews: Int)
    fun onStartViewChangeListener(viewType: ViewType?)
    fun onStopViewChangeListener(viewType: ViewType?)
}

interface OnSaveBitmap {
    fun onBitmapReady(saveBitmap: Bitmap?)
    fun onFailure(e: Exception?)
}
