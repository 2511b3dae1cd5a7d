// Stand-in for the unavailable photo-editor library, written from this app's calls;
// it does the real work on real pixels: strokes are real Paths drawn into the overlay's own
// bitmap, and eraser strokes clear pixels of that bitmap with PorterDuff CLEAR.
package ja.burhanrashid52.photoeditor

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.view.MotionEvent
import android.view.View

/** The overlay above the picture that takes touches and draws (or erases) brush strokes. */
class BrushDrawingView(context: Context) : View(context) {

    internal class Stroke(val path: Path, val paint: Paint)

    internal var drawingEnabled = false
    internal var eraser = false
    internal var brushSize = 25f
    internal var eraserSize = 50f
    internal var brushColor = Color.BLACK
    internal var onStrokeStart: (() -> Unit)? = null
    internal var onStrokeEnd: ((Stroke) -> Unit)? = null

    private val strokes = ArrayList<Stroke>()
    private var current: Stroke? = null
    private var layer: Bitmap? = null

    internal fun addStroke(stroke: Stroke) = strokes.add(stroke).also { invalidate() }

    internal fun removeStroke(stroke: Stroke) = strokes.remove(stroke).also { invalidate() }

    private fun newPaint(): Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
        if (eraser) {
            strokeWidth = eraserSize
            xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
        } else {
            strokeWidth = brushSize
            color = brushColor
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!drawingEnabled) return false
        val x = event.x
        val y = event.y
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                val path = Path().apply { moveTo(x, y); lineTo(x, y) } // a tap alone leaves a dot
                val stroke = Stroke(path, newPaint())
                current = stroke
                strokes.add(stroke)
                onStrokeStart?.invoke()
            }
            MotionEvent.ACTION_MOVE -> {
                val path = current?.path ?: return true
                for (i in 0 until event.historySize) {
                    path.lineTo(event.getHistoricalX(i), event.getHistoricalY(i))
                }
                path.lineTo(x, y)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                val stroke = current ?: return true
                stroke.path.lineTo(x, y)
                current = null
                onStrokeEnd?.invoke(stroke)
            }
        }
        invalidate()
        return true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (width <= 0 || height <= 0) return
        val bitmap = layer?.takeIf { it.width == width && it.height == height }
            ?: Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also { layer = it }
        bitmap.eraseColor(Color.TRANSPARENT)
        val layerCanvas = Canvas(bitmap)
        strokes.forEach { layerCanvas.drawPath(it.path, it.paint) }
        canvas.drawBitmap(bitmap, 0f, 0f, null)
    }
}
