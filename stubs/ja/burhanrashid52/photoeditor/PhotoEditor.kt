// Stand-in for the unavailable photo-editor library, written from this app's calls;
// it does the real work on real pixels (real views, real strokes, a real rendered Bitmap).
package ja.burhanrashid52.photoeditor

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.View.MeasureSpec
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

/**
 * Keeps two lists of undoable entries: finished strokes reported by the drawing view and the text
 * or emoji views it adds are pushed onto the added list, and any new entry empties the undone
 * list. Undo pops the last added entry, takes its stroke or view off the PhotoEditorView and
 * pushes it onto the undone list; redo does the reverse. The listener hears each change with the
 * new added count. Saving draws the PhotoEditorView into a new ARGB bitmap on the calling thread,
 * first laying it out at the picture's own size if it has none.
 */
class PhotoEditor private constructor(builder: Builder) {

    /** One undoable thing: a brush/eraser stroke or an added text/emoji view. */
    private class Entry(val type: ViewType, val stroke: BrushDrawingView.Stroke?, val view: View?)

    private val context: Context = builder.context
    private val parentView: PhotoEditorView = builder.parentView
    private val drawingView: BrushDrawingView = parentView.drawingView
    private var listener: OnPhotoEditorListener? = null
    private val added = ArrayList<Entry>()
    private val undone = ArrayList<Entry>()

    init {
        drawingView.onStrokeStart = { listener?.onStartViewChangeListener(ViewType.BRUSH_DRAWING) }
        drawingView.onStrokeEnd = { stroke ->
            listener?.onStopViewChangeListener(ViewType.BRUSH_DRAWING)
            record(Entry(ViewType.BRUSH_DRAWING, stroke, null))
        }
    }

    fun setOnPhotoEditorListener(onPhotoEditorListener: OnPhotoEditorListener) {
        listener = onPhotoEditorListener
    }

    fun setBrushDrawingMode(brushDrawingMode: Boolean) {
        drawingView.drawingEnabled = brushDrawingMode
        drawingView.eraser = false
    }

    fun setBrushSize(size: Int) {
        drawingView.brushSize = size.toFloat()
    }

    fun setBrushEraserSize(brushEraserSize: Int) {
        drawingView.eraserSize = brushEraserSize.toFloat()
    }

    fun setBrushColor(color: Int) {
        drawingView.brushColor = color
    }

    fun brushEraser() {
        drawingView.drawingEnabled = true
        drawingView.eraser = true
    }

    fun addText(text: String, colorCodeTextView: Int) {
        val textView = newTextView(text, colorCodeTextView, 24f)
        textView.setOnClickListener {
            listener?.onEditTextChangeListener(it, textView.text.toString(), textView.currentTextColor)
        }
        add(Entry(ViewType.TEXT, null, textView))
    }

    fun editText(view: View, inputText: String, colorCode: Int) {
        val textView = view as? TextView ?: return
        textView.text = inputText
        textView.setTextColor(colorCode)
    }

    fun addEmoji(emojiName: String) {
        add(Entry(ViewType.EMOJI, null, newTextView(emojiName, Color.BLACK, 48f)))
    }

    fun undo(): Boolean {
        val entry = added.removeLastOrNull() ?: return false
        hide(entry)
        undone.add(entry)
        listener?.onRemoveViewListener(entry.type, added.size)
        return true
    }

    fun redo(): Boolean {
        val entry = undone.removeLastOrNull() ?: return false
        show(entry)
        added.add(entry)
        listener?.onAddViewListener(entry.type, added.size)
        return true
    }

    fun saveAsBitmap(onSaveBitmap: OnSaveBitmap) {
        val result: Bitmap = try {
            var width = parentView.width
            var height = parentView.height
            if (width <= 0 || height <= 0) {
                // Never laid out: lay the views out at the picture's own size.
                val drawable = parentView.source.drawable
                val picture = (drawable as? BitmapDrawable)?.bitmap
                width = picture?.width ?: drawable?.intrinsicWidth ?: 0
                height = picture?.height ?: drawable?.intrinsicHeight ?: 0
                check(width > 0 && height > 0) { "PhotoEditorView has no size and no picture" }
                parentView.measure(exactly(width), exactly(height))
                parentView.layout(0, 0, width, height)
            }
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also { parentView.draw(Canvas(it)) }
        } catch (e: Exception) {
            onSaveBitmap.onFailure(e)
            return
        }
        onSaveBitmap.onBitmapReady(result)
    }

    private fun exactly(size: Int) = MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY)

    private fun add(entry: Entry) {
        show(entry)
        record(entry)
    }

    private fun record(entry: Entry) {
        added.add(entry)
        undone.clear()
        listener?.onAddViewListener(entry.type, added.size)
    }

    private fun show(entry: Entry) {
        entry.stroke?.let { drawingView.addStroke(it) }
        entry.view?.let {
            val wrap = ViewGroup.LayoutParams.WRAP_CONTENT
            parentView.addView(it, FrameLayout.LayoutParams(wrap, wrap, Gravity.CENTER))
        }
    }

    private fun hide(entry: Entry) {
        entry.stroke?.let { drawingView.removeStroke(it) }
        entry.view?.let { parentView.removeView(it) }
    }

    private fun newTextView(text: String, textColor: Int, sizeSp: Float): TextView =
        TextView(context).apply {
            this.text = text
            setTextColor(textColor)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp)
            gravity = Gravity.CENTER
        }

    class Builder(internal val context: Context, internal val parentView: PhotoEditorView) {
        /** Texts here are not pinch-scaled either way; the call only keeps the builder chain. */
        @Suppress("UNUSED_PARAMETER")
        fun setPinchTextScalable(pinchTextScalable: Boolean): Builder = this

        fun build(): PhotoEditor = PhotoEditor(this)
    }
}
