/*
 * Hosts the gallery's main screen: a three-tab pager of picture, album and favourite fragments, a
 * search box, a popup menu, and exit and consent dialogs. On creation it shows the consent dialog
 * until a consent key is stored, then starts a background MediaStore query for images and videos,
 * newest first. Each row becomes a MainModel in fileList, and the finished list goes to all three
 * fragments through their communicator fields on the main thread. The same communicators receive
 * search text and any list passed to updateData, so all three must be set before results or typing
 * arrive, or the `!!` calls throw.
 */
package com.example.gallleryapp.activities

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.text.Editable
import android.text.Html
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.Log
import android.view.Gravity
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.loader.content.CursorLoader
import androidx.viewpager.widget.ViewPager

import com.example.gallleryapp.R
import com.example.gallleryapp.adapters.SwipeAdapter
import com.example.gallleryapp.fragments.AlbumsFragment
import com.example.gallleryapp.fragments.FavouritesFragment
import com.example.gallleryapp.fragments.PicturesFragment
import com.example.gallleryapp.interfaces.AlbumFragmentCommunicator
import com.example.gallleryapp.interfaces.FavouriteFragmentCommunicator
import com.example.gallleryapp.interfaces.PicturesFragmentCommunicator
import com.example.gallleryapp.models.MainModel
import com.example.gallleryapp.utils.Utils
import com.google.android.material.tabs.TabLayout

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : AppCompatActivity(), PopupMenu.OnMenuItemClickListener {
    private val TAG = javaClass.canonicalName
    private lateinit var swipeAdapter: SwipeAdapter
    /**
     * Backed by the private "Gallery App" preferences file; the only key this class reads or
     * writes is "user Consent".
     */
    private lateinit var sharedPreferences : SharedPreferences
    /**
     * Assigned only when the user agrees in the consent dialog, so it stays uninitialized for a
     * session that never shows it.
     */
    private lateinit var editor: SharedPreferences.Editor
    /**
     * Filled only by load, which appends one entry per matching MediaStore row to this list, which
     * starts empty.
     */
    var fileList = arrayListOf<MainModel>()
    // The media query; cancelled when the screen is destroyed, so it no longer touches it.
    private var loadJob: Job? = null



    fun getPicturesFragmentCommunicator(): PicturesFragmentCommunicator? {
        return picturesFragmentCommunicator
    }

    /**
     * The setters let fragments register themselves; the getters let other code reach the same
     * receivers that load, the search box and updateData feed.
     */
    fun setPicturesFragmentCommunicator(picturesFragmentCommunicator: PicturesFragmentCommunicator?) {
        this.picturesFragmentCommunicator = picturesFragmentCommunicator
    }

    fun getAlbumFragmentCommunicator(): AlbumFragmentCommunicator? {
        return albumFragmentCommunicator
    }

    fun setAlbumFragmentCommunicator(albumFragmentCommunicator: AlbumFragmentCommunicator?) {
        this.albumFragmentCommunicator = albumFragmentCommunicator
    }

    fun getFavouriteFragmentCommunicator(): FavouriteFragmentCommunicator? {
        return favouriteFragmentCommunicator
    }

    fun setFavouriteFragmentCommunicator(favouriteFragmentCommunicator: FavouriteFragmentCommunicator?) {
        this.favouriteFragmentCommunicator = favouriteFragmentCommunicator
    }

    private var picturesFragmentCommunicator : PicturesFragmentCommunicator? = null
    private var  albumFragmentCommunicator : AlbumFragmentCommunicator? = null
    private var  favouriteFragmentCommunicator : FavouriteFragmentCommunicator? = null


    /**
     * Order matters here: initializeWidget must run before the preference check, because it
     * assigns the lateinit sharedPreferences, and the adapter must hold all three fragments before
     * it is attached to the pager.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Keeps the keyboard hidden at launch even though the layout contains the search field.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
        initializeWidget()
        // Any stored value under this key, not just "Agree", skips the dialog on later launches.
        if(!sharedPreferences.contains("user Consent")){
            showUserConsentDialog()
        }
        loadJob = CoroutineScope(Dispatchers.IO).launch {
            load()
        }

        swipeAdapter.addFragment(PicturesFragment(), "Pictures")
        swipeAdapter.addFragment(AlbumsFragment(), "Albums")
        swipeAdapter.addFragment(FavouritesFragment(), "Favourites")

        // With three pages, this limit keeps every page's fragment alive when it is off screen.
        findViewById<ViewPager>(R.id.view_pager).offscreenPageLimit=3
        findViewById<ViewPager>(R.id.view_pager).adapter = swipeAdapter
        findViewById<ViewPager>(R.id.view_pager).adapter!!.notifyDataSetChanged()
        findViewById<TabLayout>(R.id.tab_layout).setupWithViewPager(findViewById(R.id.view_pager))

        //show or hide searched item according to our given char
        findViewById<EditText>(R.id.editText_search).addTextChangedListener(object :TextWatcher{
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }

            // Every keystroke sends the full current text, not just the changed part, to all three
            // fragments.
            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                picturesFragmentCommunicator!!.searchData(p0!!.toString())
                albumFragmentCommunicator!!.searchData(p0.toString())
                favouriteFragmentCommunicator!!.searchData(p0.toString())
            }

            override fun afterTextChanged(p0: Editable?) {

            }

        }
        )
        // Both buttons open the same screen; the boolean extra selects hidden-file mode (true) or
        // bin mode (false).
        findViewById<Button>(R.id.btnHide).setOnClickListener{
            startActivity(Intent(this, HiddenFilesActivity::class.java).putExtra("isHiddenFile",true))
        }
        findViewById<Button>(R.id.btnDelete).setOnClickListener{
            startActivity(Intent(this, HiddenFilesActivity::class.java).putExtra("isHiddenFile",false))
        }
        //setting popup menu
        findViewById<ImageView>(R.id.iv_menu).setOnClickListener { view1 ->
            val popup = PopupMenu(this, view1)
            val inflater: MenuInflater = popup.menuInflater
            popup.setOnMenuItemClickListener(this)
            inflater.inflate(R.menu.main_menu, popup.menu)
            popup.show()
        }

    }

    /**
     * Returns true to consume the two known items; any other id is handed to the superclass's
     * context-item handling.
     */
    override fun onMenuItemClick(item: MenuItem): Boolean {
        Log.e(TAG, "onMenuItemClick: ", )
        return when(item.itemId){
            R.id.hide -> {
                // The hide item opens the lock screen first, unlike btnHide, which goes straight
                // to HiddenFilesActivity.
                startActivity(Intent(this,LockScreenActivity::class.java).putExtra("isHiddenFile",true))
                true
            }
            R.id.bin -> {
                startActivity(Intent(this,HiddenFilesActivity::class.java).putExtra("isHiddenFile",false))
               true
            }
            else -> super.onContextItemSelected(item)
        }
    }


    private fun initializeWidget(){
        swipeAdapter = SwipeAdapter(supportFragmentManager)
        sharedPreferences = getSharedPreferences("Gallery App",MODE_PRIVATE)

    }

    /**
     * The caller runs this on Dispatchers.IO; only the loader's construction and the final
     * delivery to the fragments hop to the main thread.
     */
    suspend fun load() {
        val projection = arrayOf(
            MediaStore.Files.FileColumns._ID,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
            MediaStore.MediaColumns.DATA,
            MediaStore.Images.Media.DATE_ADDED,
            MediaStore.Files.FileColumns.MEDIA_TYPE,
            MediaStore.Files.FileColumns.DISPLAY_NAME,
            MediaStore.Files.FileColumns.SIZE,
            MediaStore.Files.FileColumns.MIME_TYPE,
            MediaStore.Files.FileColumns.TITLE,
            MediaStore.Files.FileColumns.DATE_TAKEN

            )
        // Keeps only rows whose media type is image or video, so the Files collection also yields
        // other files' rows that are filtered out here.
        val selection =
            "${MediaStore.Files.FileColumns.MEDIA_TYPE}=${MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE} OR " + "${MediaStore.Files.FileColumns.MEDIA_TYPE}=${MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO}"
        val sortOrder = "${MediaStore.Files.FileColumns.DATE_ADDED} DESC"
        val selectedUri = MediaStore.Files.getContentUri("external")

        // The CursorLoader is built on the main thread, but loadInBackground then runs
        // synchronously on this IO coroutine's thread.
        val cursorLoader = withContext(Dispatchers.Main) {
            CursorLoader(this@MainActivity, selectedUri, projection, selection, null, sortOrder)
        }
        val c = cursorLoader.loadInBackground()
        // Column indexes are resolved once, before the loop; getColumnIndexOrThrow throws if any
        // projected column is absent from the cursor.
        val bucket = c!!.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME)
        val path = c.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)
        val mimeType = c.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MIME_TYPE)
        val fileName = c.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DISPLAY_NAME)
        val dateTime = c.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATE_ADDED)
        val size = c.getColumnIndexOrThrow(MediaStore.Files.FileColumns.SIZE)

        while (c.moveToNext()) {
            val bucketName = c.getString(bucket)
            val filePath = c.getString(path)
            val fileType = c.getString(mimeType) ?: ""
            val displayName = c.getString(fileName)
            // DATE_ADDED is stored in seconds since the epoch; it is read as a long for the
            // conversion below.
            val dateAdded = c.getLong(dateTime)
            val fileSize = c.getLong(size)
            Log.e(TAG, "load: ${Utils.getFileSize(fileSize)}",)

            // A MIME type containing "video" builds the content Uri from the video collection, and
            // anything else, a null MIME type too, uses the images collection.
            val fileUri = if(fileType.contains("video")){
                Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,  c.getInt(c.getColumnIndex(
                    MediaStore.MediaColumns._ID)).toString());
            }else{
                Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,  c.getInt(c.getColumnIndex(
                    MediaStore.MediaColumns._ID)).toString());
            }

            // Seconds are multiplied by 1000 to get the milliseconds Date expects, so 86400
            // becomes 86400000, then formatted as day-month-year in the default locale and time
            // zone.
            val date =  SimpleDateFormat("dd-MMM-yyyy").format(Date(dateAdded*1000))
            fileList.add(MainModel(
                bucketName,
                displayName,
                fileType,
                filePath.toString(),
                fileUri,
                date,
                Utils.getFileSize(fileSize)
            ))
        }
        // The cursor is closed only after every row is copied into fileList, so the models hold no
        // cursor references.
        c.close()
        // Fragment delivery and hiding the spinner touch views, so they run on the main thread
        // after all rows are read.
        withContext(Dispatchers.Main) {
            picturesFragmentCommunicator!!.sendData(fileList)
            albumFragmentCommunicator!!.sendData(fileList)
            favouriteFragmentCommunicator!!.sendData(fileList)
            findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
        }

    }

    /**
     * Same fan-out as the end of load, but for a caller-supplied list, and it must be called on
     * the main thread.
     */
    fun updateData(updatedList : ArrayList<MainModel>) {
        picturesFragmentCommunicator!!.sendData(updatedList)
        albumFragmentCommunicator!!.sendData(updatedList)
        favouriteFragmentCommunicator!!.sendData(updatedList)
    }

    override fun onDestroy() {
        // Cancellation is cooperative, so it takes effect at load's withContext switches, not
        // inside the row loop.
        loadJob?.cancel()
        super.onDestroy()
    }

    /**
     * The superclass is never called, so Back never closes the screen directly; it always shows
     * the exit dialog.
     */
    override fun onBackPressed() {
        exitDialog()
    }
    /**
     * The dialog closes on Back but not on an outside tap; "yes" ends every activity in this task
     * through finishAffinity.
     */
    private fun exitDialog() {
        val exitDialog = Dialog(this@MainActivity)
        exitDialog.setContentView(R.layout.dialog_exit)
        exitDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        exitDialog.setCanceledOnTouchOutside(false)
        exitDialog.setCancelable(true)
        exitDialog.show()
        //Exit from the app
        val exit_yes = exitDialog.findViewById<Button>(R.id.btn_exit_yes)
        exit_yes.setOnClickListener {
            exitDialog.dismiss()
            finishAffinity()
        }
        //do not exit from the app
        val exit_no = exitDialog.findViewById<Button>(R.id.btn_exit_no)
        exit_no.setOnClickListener { exitDialog.dismiss() }

        //Rate us from the playstore
        val exit_rateUs = exitDialog.findViewById<Button>(R.id.btn_exit_rateUs)
        // Tries the market scheme first; if no installed app handles it, ActivityNotFoundException
        // falls back to the web store page for the same package.
        exit_rateUs.setOnClickListener {
            exitDialog.dismiss()
            val appPackageName = packageName
            try {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW, Uri.parse(
                            "market://details?id=$appPackageName"
                        )
                    )
                )
            } catch (e: ActivityNotFoundException) {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW, Uri.parse(
                            "https://play.google.com/store/apps/details?id=$appPackageName"
                        )
                    )
                )
            }
        }
    }

    /**
     * The dialog is pinned to the bottom and can't be dismissed by Back or an outside tap, so the
     * user must pick cancel or agree.
     */
    private fun showUserConsentDialog(){
        val userConsentDialog = Dialog(this)
        userConsentDialog.setContentView(R.layout.dialog_user_consent)
        userConsentDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        userConsentDialog.window!!.attributes = userConsentDialog.window!!.attributes.apply {
            gravity = Gravity.BOTTOM
        }

        userConsentDialog.setCanceledOnTouchOutside(false);
        userConsentDialog.setCancelable(false);
        userConsentDialog.show()

        // The HTML is rendered to styled text before the clickable span is applied, so the offsets
        // below count characters of the rendered text, not of the markup.
        val text = SpannableString(Html.fromHtml("<font color=#FF000000>By clicking AGREE, you agree to the terms stated in our</font> <font color=#4140B4> Privacy Policy</font>  <font color=#FF000000>.</font"));
        val clickableSpan = object : ClickableSpan() {
            override fun onClick(p0: View) {
                val builder = AlertDialog.Builder(this@MainActivity)
                builder.setMessage(R.string.privacy_policy)
                    .setCancelable(true)
                    .setPositiveButton("Okay") { dialog, id -> // if the user clicks OK, just close
                        dialog.cancel()

                    }
                builder.show()
            }

            // Replaces the default link styling: the topColor resource colour, with no underline.
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = resources.getColor(R.color.topColor)
                ds.isUnderlineText = false
            }
        };
        // The end offset is exclusive, so characters 64 to 71 are clickable; changing the HTML
        // text shifts which characters these fixed offsets cover.
        text.setSpan(clickableSpan, 64, 72, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        val tvConsentTermsPolicy =  userConsentDialog.findViewById<TextView>(R.id.dialog_tv_consent);
        tvConsentTermsPolicy.setText(text);
        // LinkMovementMethod is needed for the ClickableSpan to receive taps; the transparent
        // highlight hides the tap highlight.
        tvConsentTermsPolicy.setMovementMethod(LinkMovementMethod.getInstance());
        tvConsentTermsPolicy.setHighlightColor(Color.TRANSPARENT);
        val btnCancel = userConsentDialog.findViewById<Button>(R.id.dialog_consent_cancel)
        // Declining closes the whole task and stores nothing, so the dialog returns on the next
        // launch.
        btnCancel.setOnClickListener{
            userConsentDialog.dismiss()
            finishAffinity()
        }
        val btnAgree =  userConsentDialog.findViewById<Button>(R.id.dialog_consent_agree)
        btnAgree.setOnClickListener{
            userConsentDialog.dismiss()
            // apply writes asynchronously; the stored key is what onCreate checks to skip this
            // dialog later.
            editor = sharedPreferences.edit()
            editor.putString("user Consent","Agree")
            editor.apply()
        }
    }

}
