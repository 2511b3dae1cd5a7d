/*
 * Stand-in for Android's media store (the host's MediaProvider, authority "media"), which
 * Robolectric does not have. It answers from the real files of one folder, `root`: every picture
 * and video under it is a row (bucket = parent folder name, date added = last modified), new
 * pictures written through it land in real files under root, and its delete request is a
 * PendingIntent the host answers. Only the start and the tests register it.
 */
package mediastore

import android.app.PendingIntent
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.provider.MediaStore.Files.FileColumns
import java.io.File

/**
 * Answers media-store calls from an in-memory SQLite table that sync() rebuilds from the files
 * under root before every query. insert, openFile, delete and getType map a Uri's trailing numeric
 * id to the row's _data path. call turns a delete request into a PendingIntent and keeps its Uris
 * in pendingDeleteRequest until the host answers.
 */
class MediaStoreProvider : ContentProvider() {
    companion object {
        const val DELETE_REQUEST_ACTION = "mediastore.action.DELETE_REQUEST"
        private val TYPES = mapOf(
            "jpg" to "image/jpeg", "jpeg" to "image/jpeg", "png" to "image/png", "gif" to "image/gif",
            "webp" to "image/webp", "mp4" to "video/mp4", "3gp" to "video/3gpp", "mkv" to "video/x-matroska",
            "webm" to "video/webm", "mov" to "video/quicktime", "avi" to "video/x-msvideo"
        )

        /** The folder whose files are the media. */
        var root: File? = null

        /** The Uris of the last delete request, until the host answers it. */
        var pendingDeleteRequest: List<Uri> = emptyList()
    }

    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL(
            "CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE, " +
                "bucket_display_name TEXT, _display_name TEXT, title TEXT, mime_type TEXT, " +
                "media_type INTEGER, _size INTEGER, date_added INTEGER, datetaken INTEGER)"
        )
        return true
    }

    /** Brings the table in line with the files: new ones get rows, vanished ones lose theirs. */
    private fun sync() {
        root?.walkTopDown()?.onEnter { !it.name.startsWith(".") }
            ?.filter { it.isFile && mimeOf(it) != null }?.forEach { register(it) }
        db.query("files", arrayOf("_id", "_data"), null, null, null, null, null).use {
            while (it.moveToNext()) {
                if (!File(it.getString(1)).exists()) db.delete("files", "_id = ?", arrayOf(it.getString(0)))
            }
        }
    }

    private fun mimeOf(file: File) = TYPES[file.extension.lowercase()]

    private fun register(file: File, mimeType: String? = mimeOf(file)): Long {
        db.query("files", arrayOf("_id"), "_data = ?", arrayOf(file.absolutePath), null, null, null).use {
            if (it.moveToFirst()) {
                db.update("files", ContentValues().apply { put("_size", file.length()) }, "_id = ?", arrayOf(it.getString(0)))
                return it.getLong(0)
            }
        }
        val values = ContentValues().apply {
            put("_data", file.absolutePath)
            put("bucket_display_name", file.parentFile?.name)
            put("_display_name", file.name)
            put("title", file.nameWithoutExtension)
            put("mime_type", mimeType)
            put("media_type", if (mimeType?.startsWith("video") == true) FileColumns.MEDIA_TYPE_VIDEO else FileColumns.MEDIA_TYPE_IMAGE)
            put("_size", file.length())
            put("date_added", file.lastModified() / 1000)
            put("datetaken", file.lastModified())
        }
        return db.insert("files", null, values)
    }

    /** The collection's media type (null for the Files table) and the row id, if the Uri names one. */
    private fun target(uri: Uri): Pair<Int?, String?> {
        val segments = uri.pathSegments
        val type = when (segments.getOrNull(1)) {
            "images" -> FileColumns.MEDIA_TYPE_IMAGE
            "video" -> FileColumns.MEDIA_TYPE_VIDEO
            else -> null
        }
        val id = segments.last().takeIf { s -> s.all { it.isDigit() } }
        return Pair(type, id)
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        sync()
        val (type, id) = target(uri)
        val where = mutableListOf<String>()
        val args = mutableListOf<String>()
        if (selection != null) {
            where.add("($selection)")
            selectionArgs?.let { args.addAll(it) }
        }
        if (type != null) {
            where.add("media_type = ?")
            args.add(type.toString())
        }
        if (id != null) {
            where.add("_id = ?")
            args.add(id)
        }
        return db.query("files", projection, where.joinToString(" AND ").ifEmpty { null }, args.toTypedArray(), null, null, sortOrder)
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val (type, _) = target(uri)
        val data = values?.getAsString(MediaStore.MediaColumns.DATA)
        val file = if (data != null) File(data) else {
            val dir = File(root, values?.getAsString(MediaStore.MediaColumns.RELATIVE_PATH) ?: "")
            dir.mkdirs()
            File(dir, values?.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) ?: return null).apply { createNewFile() }
        }
        val mimeType = values?.getAsString(MediaStore.MediaColumns.MIME_TYPE) ?: mimeOf(file)
        val id = register(file, mimeType)
        if (id < 0) return null
        val collection = if (type == FileColumns.MEDIA_TYPE_VIDEO) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        return ContentUris.withAppendedId(collection, id)
    }

    private fun pathOf(uri: Uri): String? {
        val id = target(uri).second ?: return null
        db.query("files", arrayOf("_data"), "_id = ?", arrayOf(id), null, null, null).use {
            return if (it.moveToFirst()) it.getString(0) else null
        }
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? {
        val path = pathOf(uri) ?: return null
        return ParcelFileDescriptor.open(File(path), ParcelFileDescriptor.parseMode(mode))
    }

    /**
     * This stub ignores the selection and its arguments, so a collection Uri without a numeric id
     * deletes nothing and returns 0, unlike Android's MediaStore, which deletes the rows the
     * selection matches.
     */
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        val path = pathOf(uri) ?: return 0
        File(path).delete()
        return db.delete("files", "_id = ?", arrayOf(target(uri).second))
    }

    /**
     * This stub always returns 0 and changes no row, unlike Android's MediaStore, which writes the
     * values into the matching rows.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int = 0

    override fun getType(uri: Uri): String? = pathOf(uri)?.let { mimeOf(File(it)) }

    /** MediaStore.createDeleteRequest: a PendingIntent for the user's answer on the Uris it names. */
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        if (method != "create_delete_request") return null
        val clip = extras?.getParcelable("clip_data", ClipData::class.java) ?: return null
        pendingDeleteRequest = (0 until clip.itemCount).map { clip.getItemAt(it).uri }
        val intent = Intent(DELETE_REQUEST_ACTION).apply { clipData = clip }
        val pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE)
        return Bundle().apply { putParcelable("result", pendingIntent) }
    }
}
