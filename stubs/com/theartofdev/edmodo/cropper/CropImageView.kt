// Stands in for the unavailable com.theartofdev.edmodo.cropper library. Written from this app's
// calls only; it really rotates, draws and cuts the bitmap.
package com.theartofdev.edmodo.cropper

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Shows a bitmap rotated clockwise by [rotatedDegrees] with a crop window over it. Touching near
 * an edge or corner of the window drags that edge or corner; touching inside it moves the whole
 * window. The window is kept in the rotated image's pixel coordinates and never leaves the image.
 */
class CropImageView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    constructor(context: Context) : this(context, null)

    private var source: Bitmap? = null
    private var rotated: Bitmap? = null

    /** The crop window, in the rotated image's pixels. */
    private val cropRect = RectF()

    /** Where the rotated image is drawn in this view, and its scale from image to view pixels. */
    private val imageBounds = RectF()
    private var scale = 1f

    private val density = resources.displayMetrics.density
    private val touchRadius = 24 * density

    private val bitmapPaint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val dimPaint = Paint().apply { color = Color.argb(150, 0, 0, 0) }
    private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeWidth = 2 * density
    }

    private var dragLeft = false
    private var dragTop = false
    private var dragRight = false
    private var dragBottom = false
    private var dragMove = false
    private var lastX = 0f
    private var lastY = 0f

    /** Clockwise rotation of the shown image; 360 means upright. Resets the crop window. */
    var rotatedDegrees: Int = 0
        set(value) {
            field = value
            rebuild()
        }

    fun setImageBitmap(bitmap: Bitmap?) {
        source = bitmap
        rebuild()
    }

    /** The rotated image cut to the crop window; a 1x1 bitmap when there is no image. */
    fun getCroppedImage(): Bitmap {
        val img = rotated ?: return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        val left = cropRect.left.roundToInt().coerceIn(0, img.width - 1)
        val top = cropRect.top.roundToInt().coerceIn(0, img.height - 1)
        val right = cropRect.right.roundToInt().coerceIn(left + 1, img.width)
        val bottom = cropRect.bottom.roundToInt().coerceIn(top + 1, img.height)
        return Bitmap.createBitmap(img, left, top, right - left, bottom - top)
    }

    private fun rebuild() {
        val src = source
        rotated = if (src == null) {
            null
        } else {
            val degrees = ((rotatedDegrees % 360) + 360) % 360
            val matrix = Matrix().apply { postRotate(degrees.toFloat()) }
            Bitmap.createBitmap(src, 0, 0, src.width, src.height, matrix, true)
        }
        val img = rotated
        if (img == null) {
            cropRect.setEmpty()
        } else {
            cropRect.set(0f, 0f, img.width.toFloat(), img.height.toFloat())
        }
        clearDrag()
        invalidate()
    }

    /** Fits the rotated image into the view's content area; false when there is nothing to fit. */
    private fun layoutImage(): Boolean {
        val img = rotated ?: return false
        val availWidth = (width - paddingLeft - paddingRight).toFloat()
        val availHeight = (height - paddingTop - paddingBottom).toFloat()
        if (availWidth <= 0f || availHeight <= 0f) return false
        scale = min(availWidth / img.width, availHeight / img.height)
        val w = img.width * scale
        val h = img.height * scale
        val left = paddingLeft + (availWidth - w) / 2
        val top = paddingTop + (availHeight - h) / 2
        imageBounds.set(left, top, left + w, top + h)
        return true
    }

    private fun windowInView(): RectF {
        return RectF(
            imageBounds.left + cropRect.left * scale,
            imageBounds.top + cropRect.top * scale,
            imageBounds.left + cropRect.right * scale,
            imageBounds.top + cropRect.bottom * scale
        )
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val img = rotated ?: return
        if (!layoutImage()) return
        canvas.drawBitmap(img, null, imageBounds, bitmapPaint)
        val w = windowInView()
        val b = imageBounds
        canvas.drawRect(b.left, b.top, b.right, w.top, dimPaint)
        canvas.drawRect(b.left, w.bottom, b.right, b.bottom, dimPaint)
        canvas.drawRect(b.left, w.top, w.left, w.bottom, dimPaint)
        canvas.drawRect(w.right, w.top, b.right, w.bottom, dimPaint)
        canvas.drawRect(w, borderPaint)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!layoutImage()) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                if (!startDrag(event.x, event.y)) return false
                lastX = event.x
                lastY = event.y
                parent?.requestDisallowInterceptTouchEvent(true)
            }
            MotionEvent.ACTION_MOVE -> {
                drag((event.x - lastX) / scale, (event.y - lastY) / scale)
                lastX = event.x
                lastY = event.y
                invalidate()
            }
            MotionEvent.ACTION_UP -> {
                clearDrag()
                performClick()
            }
            MotionEvent.ACTION_CANCEL -> clearDrag()
        }
        return true
    }

    /** Picks what a touch at view point (x, y) drags; false when it hits nothing. */
    private fun startDrag(x: Float, y: Float): Boolean {
        clearDrag()
        val w = windowInView()
        val r = touchRadius
        val withinRows = y >= w.top - r && y <= w.bottom + r
        val withinColumns = x >= w.left - r && x <= w.right + r
        val nearLeft = withinRows && abs(x - w.left) <= r
        val nearRight = withinRows && abs(x - w.right) <= r
        val nearTop = withinColumns && abs(y - w.top) <= r
        val nearBottom = withinColumns && abs(y - w.bottom) <= r
        if (nearLeft && nearRight) {
            if (abs(x - w.left) <= abs(x - w.right)) dragLeft = true else dragRight = true
        } else {
            dragLeft = nearLeft
            dragRight = nearRight
        }
        if (nearTop && nearBottom) {
            if (abs(y - w.top) <= abs(y - w.bottom)) dragTop = true else dragBottom = true
        } else {
            dragTop = nearTop
            dragBottom = nearBottom
        }
        if (!dragLeft && !dragRight && !dragTop && !dragBottom) {
            dragMove = w.contains(x, y)
        }
        return dragLeft || dragRight || dragTop || dragBottom || dragMove
    }

    /** Moves the dragged part by (dx, dy) image pixels, keeping the window inside the image. */
    private fun drag(dx: Float, dy: Float) {
        val img = rotated ?: return
        val imgWidth = img.width.toFloat()
        val imgHeight = img.height.toFloat()
        val minSize = minOf(imgWidth, imgHeight, MIN_CROP_PIXELS)
        if (dragMove) {
            val mx = dx.coerceIn(-cropRect.left, imgWidth - cropRect.right)
            val my = dy.coerceIn(-cropRect.top, imgHeight - cropRect.bottom)
            cropRect.offset(mx, my)
            return
        }
        if (dragLeft) cropRect.left = (cropRect.left + dx).coerceIn(0f, cropRect.right - minSize)
        if (dragRight) cropRect.right = (cropRect.right + dx).coerceIn(cropRect.left + minSize, imgWidth)
        if (dragTop) cropRect.top = (cropRect.top + dy).coerceIn(0f, cropRect.bottom - minSize)
        if (dragBottom) cropRect.bottom = (cropRect.bottom + dy).coerceIn(cropRect.top + minSize, imgHeight)
    }

    private fun clearDrag() {
        dragLeft = false
        dragTop = false
        dragRight = false
        dragBottom = false
        dragMove = false
    }

    private companion object {
        /** Smallest crop window side, in image pixels (or the image's own side if smaller). */
        const val MIN_CROP_PIXELS = 16f
    }
}
