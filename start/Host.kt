package host

import android.content.pm.PackageManager
import android.os.Looper
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import com.example.gallleryapp.R
import com.example.gallleryapp.activities.MainActivity
import com.example.gallleryapp.activities.SplashActivity
import mediastore.MediaStoreProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * The host's part of a run: the media store over a folder, the storage prompt's answer, and time
 * for the app's background work.
 */
object Host {
    fun mediaStore(folder: File) {
        MediaStoreProvider.root = folder
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, "media")
    }

    /** Runs the main looper, and waits for background work, until done() holds. */
    fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "the app did not get there in time" }
            Thread.sleep(20)
        }
    }

    /** The user's answer to the last permission prompt the activity showed. */
    fun answerPermissions(activity: SplashActivity, granted: Boolean) {
        val request = shadowOf(activity).lastRequestedPermission
        shadowOf(activity).nextStartedActivity // the system's prompt, now answered
        if (granted) shadowOf(activity.application).grantPermissions(*request.requestedPermissions)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { result })
    }

    /** The items behind a list (the app's adapters hold them as arrayList). */
    @Suppress("UNCHECKED_CAST")
    fun <T> items(list: RecyclerView): List<T> {
        val field = list.adapter!!.javaClass.getDeclaredField("arrayList").apply { isAccessible = true }
        return field.get(list.adapter) as List<T>
    }

    /** From the launcher: Start, storage granted at the prompt, Start again; returns the main screen. */
    fun startApp(): MainActivity {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        splash.findViewById<Button>(R.id.btnStart).performClick()
        answerPermissions(splash, true)
        splash.findViewById<Button>(R.id.btnStart).performClick()
        val intent = shadowOf(splash).nextStartedActivity
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }
}
