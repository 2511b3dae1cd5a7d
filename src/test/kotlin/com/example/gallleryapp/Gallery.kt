package com.example.gallleryapp

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import android.os.Parcel
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.example.gallleryapp.activities.DisplayPhotoActivity
import com.example.gallleryapp.activities.MainActivity
import com.example.gallleryapp.utils.Constants
import com.example.gallleryapp.utils.Utils
import host.Host
import mediastore.MediaStoreProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.file.Files

/** What the tests share: a media folder of real files, and the app started over it. */
object Gallery {
    const val DAY = 86_400_000L
    val context: Context get() = RuntimeEnvironment.getApplication()

    fun picture(file: File, color: Int, age: Long = 0): File {
        file.parentFile!!.mkdirs()
        val bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        file.setLastModified(System.currentTimeMillis() - age)
        return file
    }

    /**
     * Camera/beach.png (now), Movies/clip.mp4 (a minute ago), Camera/sunset.png (yesterday) and
     * Screenshots/screen.png (five days ago), registered with the media store stand-in.
     */
    fun mediaFolder(): File {
        // Each test is a new run of the app: clear what it keeps in process-wide objects.
        Utils.progressDialog = null
        Constants.isHiddenActivityOpened = false
        val root = Files.createTempDirectory("media").toFile()
        picture(File(root, "Camera/beach.png"), 0xFF1E78C8.toInt())
        File(root, "Movies").mkdirs()
        File(root, "Movies/clip.mp4").apply { writeBytes(ByteArray(2048) { it.toByte() }); setLastModified(System.currentTimeMillis() - 60_000) }
        picture(File(root, "Camera/sunset.png"), 0xFFE67820.toInt(), DAY)
        picture(File(root, "Screenshots/screen.png"), 0xFF3CA03C.toInt(), 5 * DAY)
        Host.mediaStore(root)
        return root
    }

    /** The main screen over mediaFolder(), consent already given, media loaded. */
    fun main(): MainActivity {
        context.getSharedPreferences("Gallery App", Context.MODE_PRIVATE).edit().putString("user Consent", "Agree").commit()
        mediaFolder()
        return loaded(Host.startApp())
    }

    /** One of the app's private folders (imageDir, imageBin). */
    fun privateDir(name: String): File = context.getDir(name, Context.MODE_PRIVATE)

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun loaded(main: MainActivity): MainActivity {
        Host.idleUntil { main.findViewById<View>(R.id.progressBar).visibility == View.GONE }
        return main
    }

    /** Starts the activity on its own copy of the intent, parcelled as the system hands it on. */
    fun <T : Activity> launch(type: Class<T>, intent: Intent): T {
        val parcel = Parcel.obtain()
        intent.setClass(context, type).writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        val copy = Intent.CREATOR.createFromParcel(parcel).also { parcel.recycle() }
        return Robolectric.buildActivity(type, copy).setup().get()
    }

    /** The activity that `from` started last, launched. */
    fun <T : Activity> next(from: Activity, type: Class<T>): T {
        val intent = shadowOf(from).nextStartedActivity
        check(intent.component?.className == type.name) { "started ${intent.component}" }
        return launch(type, intent)
    }

    /** The viewer, opened by a tap on the Pictures tab's picture `index` of date group `group`. */
    fun viewer(main: MainActivity, group: Int, index: Int): DisplayPhotoActivity {
        val row = rows(main.findViewById(R.id.rv_pictures))[group]
        rows(row.findViewById(R.id.rv_child))[index].performClick()
        return next(main, DisplayPhotoActivity::class.java)
    }

    private var answered: Any? = null

    /** The user's answer to the system's delete request that the activity started, once it is a new one. */
    fun answerDeleteRequest(activity: Activity, granted: Boolean) {
        Host.idleUntil { shadowOf(activity).lastIntentSenderRequest.let { it != null && it !== answered } }
        val request = shadowOf(activity).lastIntentSenderRequest.also { answered = it }
        if (granted) MediaStoreProvider.pendingDeleteRequest.forEach { activity.contentResolver.delete(it, null, null) }
        shadowOf(activity).callOnActivityResult(
            request.requestCode, if (granted) Activity.RESULT_OK else Activity.RESULT_CANCELED, null
        )
    }

    /** The list's item views, laid out. */
    fun rows(list: RecyclerView): List<View> {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 20000)
        return (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
    }

    fun <T> items(list: RecyclerView): List<T> = Host.items(list)
}
