/*
 * Hosts an image editor: it loads the picture whose path arrives in the "imagePath" extra, scales
 * it and shows it in a PhotoEditor-backed view. A six-tab strip picks the tool. Selecting a tab
 * recolors the icons and either switches the editor into brush, eraser, text or emoji mode or
 * launches the filter or crop screen, whose result is read back from a cache file in
 * onActivityResult. One shared list under the tabs shows brush colors or emojis depending on the
 * tool, and the seek bar sizes the brush or eraser. Done renders all edits to a bitmap, stores it
 * and closes the screen.
 */
package com.example.gallleryapp.activities

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.widget.SeekBar

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.example.gallleryapp.R
import com.example.gallleryapp.adapters.ColorPickerAdapter
import com.example.gallleryapp.adapters.EmojiAdapter
import com.example.gallleryapp.interfaces.RvItemClickListener
import com.example.gallleryapp.utils.Constants
import com.example.gallleryapp.utils.FileUtils
import com.example.gallleryapp.utils.Utils
import com.google.android.material.tabs.TabLayout

import ja.burhanrashid52.photoeditor.OnPhotoEditorListener
import ja.burhanrashid52.photoeditor.OnSaveBitmap
import ja.burhanrashid52.photoeditor.PhotoEditor
import ja.burhanrashid52.photoeditor.PhotoEditorView
import ja.burhanrashid52.photoeditor.ViewType

import kotlinx.android.synthetic.main.activity_edit.*
import kotlinx.android.synthetic.main.dialog_add_text.*

import java.io.File

/**
 * Registers itself as the editor's listener so that tapping existing text on the canvas routes
 * back into onEditTextChangeListener and the edit dialog.
 */
class PhotoEditActivity : AppCompatActivity(), OnPhotoEditorListener{

    private val TAG = javaClass.canonicalName
    /**
     * Icon order must match the tab positions the when-branches and the seek bar listener test: 0
     * filters, 1 crop, 2 brush, 3 eraser, 4 text, 5 emoji.
     */
    private val iconTabs = intArrayOf(
        R.drawable.ic__filters,R.drawable.ic_crop, R.drawable.ic_brush, R.drawable.ic_eraser,
        R.drawable.ic_text,R.drawable.ic_emoji)

    private lateinit var bitmap: Bitmap
    private lateinit var imagePath: String
    private var emojisList = ArrayList<String>()
    /**
     * Assigned only in initEditor, so every listener and helper that touches it must run after
     * that call in onCreate.
     */
    lateinit var mPhotoEditor: PhotoEditor

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The synthetic view properties used below resolve against this layout, so it has to be
        // set before any of them are read.
        setContentView(R.layout.activity_edit)

        // The launching intent must carry this extra; if it is missing, the not-null assertion
        // throws and the screen crashes during creation.
        imagePath = intent.getStringExtra("imagePath")!!
        val options = BitmapFactory.Options()
        bitmap = BitmapFactory.decodeFile(imagePath, options)
        // The decoded image is replaced by a scaled copy using the same 786 by 786 bound that
        // onActivityResult applies to cropped or filtered results, so both paths put comparable
        // sizes into the view.
        bitmap = Utils.scaleBitmap(bitmap, 786, 786)

        photo_editor.source.setImageBitmap(bitmap)

        // Loaded once here and kept for showEmojiRV, whose click handler indexes into this same
        // list by adapter position.
        emojisList = Utils.getAllEmojis(this)

        // Must come before showColorRV and the tab listener, both of which call into mPhotoEditor.
        initEditor()

        //UNDO BUTTON CLICK LISTENER
        iv_undo.setOnClickListener {
            // Undo and redo act on the editor's own history of added views and strokes; they do
            // not restore a bitmap swapped in by crop or filter.
            mPhotoEditor.undo()
        }

        //REDO BUTTON CLICK LISTENER
        iv_redo.setOnClickListener {
            mPhotoEditor.redo()
        }

        //CANCEL BUTTON CLICK LISTENER
        iv_cancel_edit.setOnClickListener {
            onBackPressed()
        }

        //DONE BUTTON CLICK LISTENER
        iv_done_edit.setOnClickListener {
            // The progress dialog opened here is closed in both save callbacks, so neither success
            // nor failure leaves it on screen.
            Utils.showProgressDialog(this, "Saving...")
            mPhotoEditor.saveAsBitmap(object : OnSaveBitmap {
                override fun onBitmapReady(saveBitmap: Bitmap?) {

                    val imgPath = Environment.DIRECTORY_PICTURES + "/Edited Pictures"
                    // The not-null assertion means a null bitmap from the editor throws here
                    // instead of reaching onFailure.
                    FileUtils.saveImageToStorage(this@PhotoEditActivity, saveBitmap!!, imgPath)

                    sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(File(imgPath))))
                    Utils.dismissProgressDialog()
                    Utils.showToast(this@PhotoEditActivity, "Photo saved!")
                    finish()
                }

                // On failure the activity stays open with the edits intact, so the user can retry
                // Done.
                override fun onFailure(e: Exception?) {
                    Utils.dismissProgressDialog()
                    Utils.showToast(this@PhotoEditActivity,"Failed!")
                }
            })
        }

        //BRUSH SIZE SEEKBAR CHANGE LISTENER
        seekBar_brush.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Only the brush and eraser tabs react to the bar; on any other tab, dragging it
                // changes nothing in the editor.
                if (editingTabLayout.selectedTabPosition == 2) {
                    mPhotoEditor.setBrushSize(progress)
                } else if (editingTabLayout.selectedTabPosition == 3) {
                    mPhotoEditor.setBrushEraserSize(progress)
                    // Setting the eraser size alone does not switch modes, so eraser mode is
                    // re-entered after each size change.
                    mPhotoEditor.brushEraser()
                }
            }
            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
        // Brush is the starting tool, so its color list and seek bar are shown before the tab
        // listener exists.
        showColorRV()
        setTabIcons()
        tabLayoutListener()
    }

    /**
     * Runs before tabLayoutListener registers the callback, so the select() below fires no tab
     * event and the icon tints for the brush tab must be applied by hand.
     */
    private fun setTabIcons() {

        //SETTING TAB ICONS
        val topColor = ContextCompat.getColor(applicationContext, R.color.topColor)
        val unselectedColor = ContextCompat.getColor(applicationContext, R.color.unSelectedColor)

        editingTabLayout.getTabAt(0)!!.setIcon(iconTabs[0]) //FILTERS
        editingTabLayout.getTabAt(1)!!.setIcon(iconTabs[1]) //CROP
        editingTabLayout.getTabAt(2)!!.setIcon(iconTabs[2]) //BRUSH
        editingTabLayout.getTabAt(3)!!.setIcon(iconTabs[3]) // ERASER
        editingTabLayout.getTabAt(4)!!.setIcon(iconTabs[4]) // TEXT
        editingTabLayout.getTabAt(5)!!.setIcon(iconTabs[5]) // EMOJI

        //SELECT BRUSH TAB BY DEFAULT
        editingTabLayout.getTabAt(2)!!.select()
        // SRC_IN replaces each icon's own colors with the flat tint, so the selected tab shows
        // topColor and the rest show unselectedColor.
        editingTabLayout.getTabAt(0)!!.icon!!.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN)
        editingTabLayout.getTabAt(1)!!.icon!!.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN)
        editingTabLayout.getTabAt(2)!!.icon!!.setColorFilter(topColor, PorterDuff.Mode.SRC_IN)
        editingTabLayout.getTabAt(3)!!.icon!!.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN)
        editingTabLayout.getTabAt(4)!!.icon!!.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN)
        editingTabLayout.getTabAt(5)!!.icon!!.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN)

    }

    /**
     * Each branch first tints all six icons so that only the chosen one shows topColor, then
     * switches the editor into that tool's mode.
     */
    private fun tabLayoutListener() {

        //TAB LAYOUT LISTENER
        editingTabLayout.setOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {

            override fun onTabSelected(tab: TabLayout.Tab) {

                //SETTING TAB COLORS
                val topColor = ContextCompat.getColor(applicationContext, R.color.topColor)
                val unselectedColor = ContextCompat.getColor(applicationContext, R.color.unSelectedColor)

                when(tab.position){

                    0 -> { // FILTERS
                        editingTabLayout.getTabAt(0)!!.icon!!.setColorFilter(topColor, PorterDuff.Mode.SRC_IN)
                        editingTabLayout.getTabAt(1)!!.icon!!.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN)
                        editingTabLayout.getTabAt(2)!!.icon!!.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN)
                        editingTabLayout.getTabAt(3)!!.icon!!.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN)
                        editingTabLayout.getTabAt(4)!!.icon!!.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN)
                        editingTabLayout.getTabAt(5)!!.icon!!.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN)
                        // Filters and crop leave the current tab selected when they return, so
                        // tapping the same tab again goes to onTabReselected, which is empty, and
                        // does not reopen the screen.
                        chooseFilters()
                    }

                    1 -> { // CROP
                        editingTabLayout.getTabAt(0)!!.icon!!.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN)
                        editingTabLayout.getTabAt(1)!!.icon!!.setColorFilter(topColor, PorterDuff.Mode.SRC_IN)
                        editingTabLayout.getTabAt(2)!!.icon!!.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN)
                        editingTabLayout.getTabAt(3)!!.icon!!.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN)
                        editingTabLayout.getTabAt(4)!!.icon!!.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN)
                        editingTabLayout.getTabAt(5)!!.icon!!.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN)
                        startCropping()
                    }

                    2 -> { // BRUSH
                        editingTabLayout.getTabAt(0)!!.icon!!.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN)
                        editingTabLayout.getTabAt(1)!!.icon!!.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN)
                        editingTabLayout.getTabAt(2)!!.icon!!.setColorFilter(topColor, PorterDuff.Mode.SRC_IN)
                        editingTabLayout.getTabAt(3)!!.icon!!.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN)
                        editingTabLayout.getTabAt(4)!!.icon!!.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN)
                        editingTabLayout.getTabAt(5)!!.icon!!.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN)
                        // showColorRV sets drawing mode again, so this call only repeats it;
                        // together they turn the brush back on after eraser or emoji mode.
                        mPhotoEditor.setBrushDrawingMode(true)
                        showColorRV()
                    }

                    3 -> { // ERASER
                        editingTabLayout.getTabAt(0)!!.icon!!.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN)
                        editingTabLayout.getTabAt(1)!!.icon!!.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN)
                        editingTabLayout.getTabAt(2)!!.icon!!.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN)
                        editingTabLayout.getTabAt(3)!!.icon!!.setColorFilter(topColor, PorterDuff.Mode.SRC_IN)
                        editingTabLayout.getTabAt(4)!!.icon!!.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN)
                        editingTabLayout.getTabAt(5)!!.icon!!.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN)
                        mPhotoEditor.setBrushDrawingMode(false)
                        mPhotoEditor.brushEraser()
                        // The eraser hides the color list but shows the seek bar, since it sets
                        // the eraser size.
                        rv_editor.visibility = View.GONE
                        seekBar_brush.visibility = View.VISIBLE
                    }

                    4 -> { // ADD TEXT
                        editingTabLayout.getTabAt(0)!!.icon!!.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN)
                        editingTabLayout.getTabAt(1)!!.icon!!.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN)
                        editingTabLayout.getTabAt(2)!!.icon!!.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN)
                        editingTabLayout.getTabAt(3)!!.icon!!.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN)
                        editingTabLayout.getTabAt(4)!!.icon!!.setColorFilter(topColor, PorterDuff.Mode.SRC_IN)
                        editingTabLayout.getTabAt(5)!!.icon!!.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN)
                        // Each visit to this tab adds a fresh black placeholder text; the user
                        // then taps it to open the edit dialog through onEditTextChangeListener.
                        mPhotoEditor.addText("Press to add text", Color.BLACK)
                    }

                    5 -> { //EMOJIS
                        editingTabLayout.getTabAt(0)!!.icon!!.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN)
                        editingTabLayout.getTabAt(1)!!.icon!!.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN)
                        editingTabLayout.getTabAt(2)!!.icon!!.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN)
                        editingTabLayout.getTabAt(3)!!.icon!!.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN)
                        editingTabLayout.getTabAt(4)!!.icon!!.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN)
                        editingTabLayout.getTabAt(5)!!.icon!!.setColorFilter(topColor, PorterDuff.Mode.SRC_IN)
                        // Drawing mode is turned off so that touches move or scale emojis instead
                        // of painting over them.
                        mPhotoEditor.setBrushDrawingMode(false)
                        showEmojiRV()
                    }
                }
            }
            // Re-tapping the active tab does nothing, so filter or crop cannot be relaunched
            // without first switching to another tab.
            override fun onTabReselected(tab: TabLayout.Tab) {}

            override fun onTabUnselected(tab: TabLayout.Tab) {}
        })
    }

    /**
     * Returns through onActivityResult with request code FILTER_PHOTO; a RESULT_OK there makes the
     * editor reload its image from the shared cache file.
     */
    private fun chooseFilters(){

        //CHOOSE FILTER (RESULT IS HANDLED IN onActivityResult)
        val intent = Intent(this, FilterActivity::class.java)
        // The request code must match the check in onActivityResult.
        startActivityForResult(intent, Constants.FILTER_PHOTO)

    }

    private fun startCropping() {

        //CROP PHOTO (RESULT IS HANDLED IN onActivityResult)
        val intent = Intent(this, PhotoCropActivity::class.java)
        // The request code must match the check in onActivityResult.
        startActivityForResult(intent, Constants.CROP_IMAGE)

    }

    /**
     * Opens a dialog that edits an existing text view: it starts with that view's text and color,
     * lets the user pick a new color from the palette, and on Done passes the result back to
     * mPhotoEditor.editText for the same rootView.
     */
    private fun addText(rootView: View?, text: String, colorCode: Int) {
        val dialog = Dialog(this@PhotoEditActivity)
        dialog.setContentView(R.layout.dialog_add_text)
        // Starts at the view's current color, so pressing Done without picking a color keeps the
        // text color unchanged.
        var selectedColorCode = colorCode

        dialog.dialog_editText.setText(text)
        dialog.dialog_editText.setTextColor(colorCode)

        dialog.dialog_color_rv.adapter = ColorPickerAdapter(this, Utils.colorsList(this), object : RvItemClickListener {
            override fun click(position: Int) {
                // The palette is fetched again on each click and indexed by the adapter position,
                // which relies on colorsList returning the same order given to the adapter.
                selectedColorCode = Utils.colorsList(this@PhotoEditActivity)[position]
                dialog.dialog_editText.setTextColor(Utils.colorsList(this@PhotoEditActivity)[position])
            }

            override fun longClick(position: Int) {}
        })

        dialog.dialog_color_rv.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        dialog.dialog_btnDone.setOnClickListener {
            dialog.dismiss()
            // rootView is asserted non-null here, at Done time, not when the dialog opens.
            mPhotoEditor.editText(rootView!!, dialog.dialog_editText.text.toString(), selectedColorCode)
        }
        dialog.show()
    }

    /**
     * Shared by onCreate and the brush tab: it turns brush mode on and rebuilds the shared list as
     * a color palette.
     */
    private fun showColorRV() {

        //INITIAL BRUSH MODE
        mPhotoEditor.setBrushDrawingMode(true)

        //SHOWING COLOR PICKER AND BRUSH SIZE SEEKBAR
        rv_editor.visibility = View.VISIBLE
        seekBar_brush.visibility = View.VISIBLE

        rv_editor.adapter = ColorPickerAdapter(this, Utils.colorsList(this), object : RvItemClickListener {
            override fun click(position: Int) {
                // A tap changes the color only for strokes drawn after it; existing strokes keep
                // their colors.
                mPhotoEditor.setBrushColor(Utils.colorsList(this@PhotoEditActivity)[position])
            }
            override fun longClick(position: Int) {}
        })

        rv_editor.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
    }

    /**
     * Replaces the list's adapter with emojis; INVISIBLE rather than GONE hides the size bar but
     * keeps its space, so the row above does not shift.
     */
    private fun showEmojiRV() {

        //SHOWING EMOJI LIST AND HIDING BRUSH SIZE SEEKBAR
        rv_editor.visibility = View.VISIBLE
        seekBar_brush.visibility = View.INVISIBLE

        rv_editor.adapter = EmojiAdapter(this, emojisList, object : RvItemClickListener{
            override fun click(position: Int) {
                // Each tap adds a new emoji view to the canvas, so tapping the same item twice
                // adds two copies.
                mPhotoEditor.addEmoji(emojisList[position])
            }
            override fun longClick(position: Int) {
            }
        })

        rv_editor.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
    }

    private fun initEditor() {

        //INITIALIZING PHOTO EDITOR
        mPhotoEditor = PhotoEditor.Builder(this, photo_editor)
            .setPinchTextScalable(true)
            .build()

        mPhotoEditor.setOnPhotoEditorListener(this)

        //INITIAL BRUSH MODE
        mPhotoEditor.setBrushDrawingMode(true)
    }

    /**
     * Called by the editor when the user taps an existing text view; it passes that view along so
     * the dialog's result updates it and does not add a new one.
     */
    override fun onEditTextChangeListener(rootView: View?, text: String, colorCode: Int) {

        //ON TEXT CHANGED
        addText(rootView, text, colorCode)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Crop and filter both hand back their result through the same cache file.
        if(resultCode == Activity.RESULT_OK && (requestCode == Constants.CROP_IMAGE || requestCode == Constants.FILTER_PHOTO)){

            //READING CROPPED OR FILTERED BITMAP FROM CACHE
            val bitmap = BitmapFactory.decodeFile(cacheDir.path + "/File.png")
            // The same scale bound as in onCreate keeps reloaded images in the same size range as
            // the original.
            val scaledBitmap = Utils.scaleBitmap(bitmap, 786, 786)

            //SETTING BITMAP TO PHOTO_EDITOR VIEW
            photo_editor.source.setImageBitmap(scaledBitmap)

        }
    }

    /**
     * These editor callbacks have no effect here; adding, removing or dragging views triggers no
     * screen updates.
     */
    override fun onAddViewListener(viewType: ViewType?, numberOfAddedViews: Int) {
    }

    override fun onRemoveViewListener(viewType: ViewType?, numberOfAddedViews: Int) {
    }

    override fun onStartViewChangeListener(viewType: ViewType?) {
    }

    override fun onStopViewChangeListener(viewType: ViewType?) {
    }
}
