// Stand-in for the unavailable photo-editor library, written from this app's calls;
// it does the real work on real pixels (a real ImageView under a real drawing overlay).
package ja.burhanrashid52.photoeditor

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView

/** Child 0 is [source] (the picture), child 1 is [drawingView] (strokes), both filling the view;
 *  texts and emoji added by [PhotoEditor] go centered on top. */
class PhotoEditorView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    val source: ImageView = ImageView(context)
    val drawingView: BrushDrawingView = BrushDrawingView(context)

    init {
        val fill = ViewGroup.LayoutParams.MATCH_PARENT
        addView(source, FrameLayout.LayoutParams(fill, fill))
        addView(drawingView, FrameLayout.LayoutParams(fill, fill))
    }
}
