/*
 * Robolectric tests for the photo editor reached from the viewer. Each editing test opens the
 * gallery over Gallery.mediaFolder(), taps Edit on the first picture and launches the
 * PhotoEditActivity it starts. Helpers pick editor tabs by index, drag a touch stroke across a
 * view, read the bitmap an ImageView shows and compare colours channel by channel with a
 * tolerance. Filter and crop results are handed back to the editor with receiveResult, because the
 * test launches each child screen itself. The last two tests check the crop screen's rotation
 * steps and Utils.scaleBitmap on their own.
 */
package com.example.gallleryapp

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.gallleryapp.activities.FilterActivity
import com.example.gallleryapp.activities.PhotoCropActivity
import com.example.gallleryapp.activities.PhotoEditActivity
import com.example.gallleryapp.utils.Utils
import com.google.android.material.tabs.TabLayout
import com.theartofdev.edmodo.cropper.CropImageView
import host.Host
import ja.burhanrashid52.photoeditor.PhotoEditorView
import mediastore.MediaStoreProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class EditorTest {
    /** The editor, opened from the viewer's Edit icon on the blue beach picture. */
    private fun editor(): PhotoEditActivity {
        // Group 0, index 0 is beach.png, the newest file, which Gallery.picture fills with
        // 0xFF1E78C8.
        val viewer = Gallery.viewer(Gallery.main(), 0, 0)
        viewer.findViewById<View>(R.id.iv_edit).performClick()
        // The editor is started after queued looper work, so the test waits for an intent before
        // launching it.
        Host.idleUntil { shadowOf(viewer).peekNextStartedActivity() != null }
        return Gallery.next(viewer, PhotoEditActivity::class.java)
    }

    /**
     * As the tests below drive them: 0 opens filters, 1 opens crop, 2 is the brush the editor
     * opens on, 3 erases, 4 adds text and 5 adds emoji.
     */
    private fun tab(editor: Activity, position: Int) = editor.findViewById<TabLayout>(R.id.editingTabLayout).getTabAt(position)!!.select()

    /**
     * Down, move and up all at height y with x going from 20 to 280, so the stroke crosses x =
     * 150, where the saved picture is sampled.
     */
    private fun drag(view: View, y: Float) {
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20f, y, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 150f, y, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 280f, y, 0))
    }

    /**
     * Throws ClassCastException if the view does not show a BitmapDrawable.
     */
    private fun picture(image: ImageView) = (image.drawable as BitmapDrawable).bitmap

    /**
     * Reads the PhotoEditorView source, which the filter and crop results replace.
     */
    private fun edited(editor: Activity) = picture(editor.findViewById<PhotoEditorView>(R.id.photo_editor).source)

    private fun center(bitmap: Bitmap) = bitmap.getPixel(bitmap.width / 2, bitmap.height / 2)

    /**
     * Compares red, green and blue (shifts 16, 8 and 0) and ignores alpha; each must differ by
     * less than 12. Example: 0xFF1E78C8 against 0xFF2077C4 differs by 2, 1 and 4, so near is true.
     */
    private fun near(expected: Int, actual: Int) =
        listOf(16, 8, 0).all { Math.abs((expected shr it and 255) - (actual shr it and 255)) < 12 }

    /**
     * Back must raise the unsaved-changes dialog; its positive button leaves, and the screen must
     * be finishing once the looper is idle.
     */
    private fun answerExitDialog(activity: Activity) {
        activity.onBackPressed()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(shadowOf(dialog).message.toString().contains("without saving"))
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Gallery.idle()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun brushAndEraserDrawOnThePictureAndDoneSavesIt() {
        val editor = editor()
        val view = editor.findViewById<PhotoEditorView>(R.id.photo_editor)
        // The editor starts from beach.png's own colour, so no edit has run yet.
        assertTrue(near(0xFF1E78C8.toInt(), center(picture(view.source))))
        assertEquals(2, editor.findViewById<TabLayout>(R.id.editingTabLayout).selectedTabPosition)
        assertEquals(View.VISIBLE, editor.findViewById<View>(R.id.seekBar_brush).visibility)
        val colours = editor.findViewById<RecyclerView>(R.id.rv_editor)
        assertEquals(Utils.colorsList(editor).size, colours.adapter!!.itemCount)
        // The fifth colour is expected to be R.color.red_color_picker, as the pixel check at the
        // end requires.
        Gallery.rows(colours)[4].performClick()
        drag(view, 40f)
        drag(view, 120f)
        // On tab 3 the colour list is hidden, and the stroke at y = 120 goes over the earlier red
        // one at that height.
        tab(editor, 3)
        assertEquals(View.GONE, colours.visibility)
        drag(view, 120f)

        editor.findViewById<View>(R.id.iv_done_edit).performClick()
        assertTrue(editor.isFinishing)
        // Done must write exactly one file there; single() throws on zero or several.
        val saved = File(MediaStoreProvider.root, "Pictures/Edited Pictures").listFiles()!!.single()
        // Bytes 1 to 3 of the PNG signature read PNG, so the picture was saved as PNG.
        assertEquals("PNG", String(saved.readBytes(), 1, 3))
        val bitmap = BitmapFactory.decodeFile(saved.path)
        // The first stroke at y = 40 stays red in the file, while the line at y = 120 must not be
        // red after the eraser pass.
        assertTrue(near(editor.getColor(R.color.red_color_picker), bitmap.getPixel(150, 40)))
        assertFalse(near(editor.getColor(R.color.red_color_picker), bitmap.getPixel(150, 120)))
    }

    @Test
    fun textAndEmojiAreAddedEditedUndoneAndRedone() {
        val editor = editor()
        val view = editor.findViewById<PhotoEditorView>(R.id.photo_editor)
        // Text and emoji are both added as TextView children of the editor view, so this lists
        // both in the order they were added.
        fun texts() = (0 until view.childCount).map { view.getChildAt(it) }.filterIsInstance<TextView>()
        tab(editor, 4)
        // Tab 4 adds one placeholder text view; tapping it opens the text dialog.
        assertEquals("Press to add text", texts().single().text.toString())
        texts().single().performClick()
        val dialog = ShadowDialog.getLatestDialog() as Dialog
        dialog.findViewById<EditText>(R.id.dialog_editText).setText("Hello")
        // The dialog's first colour is expected to be blue_color_picker, as checked below.
        Gallery.rows(dialog.findViewById(R.id.dialog_color_rv))[0].performClick()
        dialog.findViewById<Button>(R.id.dialog_btnDone).performClick()
        assertEquals("Hello", texts().single().text.toString())
        assertEquals(editor.getColor(R.color.blue_color_picker), texts().single().currentTextColor)

        tab(editor, 5)
        // The emoji tab hides the brush size bar as INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, editor.findViewById<View>(R.id.seekBar_brush).visibility)
        Gallery.rows(editor.findViewById(R.id.rv_editor))[0].performClick()
        assertEquals(listOf("Hello", "\uD83D\uDE00"), texts().map { it.text.toString() })
        // Undo removes the last added view, the emoji, and redo puts it back.
        editor.findViewById<View>(R.id.iv_undo).performClick()
        assertEquals(listOf("Hello"), texts().map { it.text.toString() })
        editor.findViewById<View>(R.id.iv_redo).performClick()
        assertEquals(2, texts().size)

        // Cancel leaves at once, with no exit dialog.
        editor.findViewById<View>(R.id.iv_cancel_edit).performClick()
        assertTrue(editor.isFinishing)
    }

    @Test
    fun filtersPreviewAndHandBackTheFilteredPicture() {
        val editor = editor()
        tab(editor, 0)
        // The request is read before Gallery.next consumes it, so the filter result can be handed
        // back to it later.
        val request = shadowOf(editor).peekNextStartedActivity()
        val filters = Gallery.next(editor, FilterActivity::class.java)
        val list = filters.findViewById<RecyclerView>(R.id.filter_rv)
        // Filter thumbnails arrive later, so the test waits until more than three are listed.
        Host.idleUntil { list.adapter!!.itemCount > 3 }
        val names = Gallery.rows(list).map { it.findViewById<TextView>(R.id.tv_filter_name).text.toString() }
        assertEquals("Normal", names[0])
        val grey = names.indexOf("Grayscale")
        Gallery.rows(list)[grey].performClick()
        val preview = center(picture(filters.findViewById(R.id.filterImage)))
        // A grayscale pixel has equal red, green and blue.
        assertTrue(Color.red(preview) == Color.green(preview) && Color.green(preview) == Color.blue(preview))
        Gallery.rows(list)[0].performClick()
        // Normal brings back the unfiltered picture colour.
        assertTrue(near(0xFF1E78C8.toInt(), center(picture(filters.findViewById(R.id.filterImage)))))

        Gallery.rows(list)[grey].performClick()
        filters.findViewById<View>(R.id.iv_done_filters).performClick()
        Host.idleUntil { filters.isFinishing }
        shadowOf(editor).receiveResult(request, shadowOf(filters).resultCode, shadowOf(filters).resultIntent)
        // The editor's source now shows the grayscale preview colour.
        assertTrue(near(preview, center(edited(editor))))

        // Tab 0 is still selected, so the test moves to tab 2 and back to start the filter screen
        // again.
        tab(editor, 2)
        tab(editor, 0)
        val again = shadowOf(editor).peekNextStartedActivity()
        val shown = edited(editor)
        val leaving = Gallery.next(editor, FilterActivity::class.java)
        // Leaving through the exit dialog must hand back a result that keeps the very same bitmap
        // object in the editor.
        answerExitDialog(leaving)
        shadowOf(editor).receiveResult(again, shadowOf(leaving).resultCode, shadowOf(leaving).resultIntent)
        assertSame(shown, edited(editor))
    }

    @Test
    fun cropTurnsAndHandsBackThePicture() {
        val editor = editor()
        tab(editor, 1)
        val request = shadowOf(editor).peekNextStartedActivity()
        val crop = Gallery.next(editor, PhotoCropActivity::class.java)
        crop.findViewById<View>(R.id.iv_rotate_right).performClick()
        // One right turn sets 90 degrees.
        assertEquals(90, crop.findViewById<CropImageView>(R.id.cropView).rotatedDegrees)
        crop.findViewById<View>(R.id.iv_done_crop).performClick()
        Host.idleUntil { crop.isFinishing }
        shadowOf(editor).receiveResult(request, shadowOf(crop).resultCode, shadowOf(crop).resultIntent)
        val turned = edited(editor)
        // The 64 × 48 picture turned a quarter comes back taller than it is wide.
        assertTrue(turned.height > turned.width)

        tab(editor, 2)
        tab(editor, 1)
        // Leaving crop through the exit dialog must also finish it.
        answerExitDialog(Gallery.next(editor, PhotoCropActivity::class.java))
    }

    @Test
    fun rotationStepsCycleThroughAQuarterTurnEachWay() {
        // Started with no intent, since counting rotation steps needs no picture.
        val crop = Robolectric.buildActivity(PhotoCropActivity::class.java).setup().get()
        val degrees = { id: Int -> crop.findViewById<View>(id).performClick(); crop.findViewById<CropImageView>(R.id.cropView).rotatedDegrees }
        // Right turns give 90, 180, 270, then 360 rather than 0, and wrap to 90; from 90 a left
        // turn goes to 360, then down again.
        assertEquals(listOf(90, 180, 270, 360, 90), List(5) { degrees(R.id.iv_rotate_right) })
        assertEquals(listOf(360, 270, 180, 90, 360), List(5) { degrees(R.id.iv_rotate_left) })
    }

    @Test
    fun scaleBitmapKeepsTheShapeWithinTheBounds() {
        // Fits a blank bitmap into 786 × 786 keeping its shape: 1000 × 500 scales by 0.786 to 786
        // × 393, and 300 × 300 is enlarged to 786 × 786.
        fun scaled(w: Int, h: Int) = Utils.scaleBitmap(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888), 786, 786).let { it.width to it.height }
        assertEquals(786 to 393, scaled(1000, 500))
        assertEquals(393 to 786, scaled(500, 1000))
        assertEquals(786 to 786, scaled(300, 300))
    }
}
