// Stand-in for the phone's Downloads store (MediaStore.Downloads), which Robolectric lacks: a media
// provider that takes an insert into Downloads and keeps what the app then writes in a file under
// target/downloads, at the relative path and display name the app gives it
// (target/downloads/Download/ValbeNex/trip_….gpx). The launcher and the tests that save install it.
package com.valbenex.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import org.robolectric.Robolectric
import java.io.File

class PhoneDownloads : ContentProvider() {
    private val files = mutableListOf<File>()

    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val name = values?.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) ?: return null
        val dir = File(ROOT, values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH) ?: Environment.DIRECTORY_DOWNLOADS)
        // a new entry: an empty file
        files += File(dir.apply { mkdirs() }, name).apply { writeBytes(ByteArray(0)) }
        return ContentUris.withAppendedId(uri, files.size.toLong())
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(files[ContentUris.parseId(uri).toInt() - 1], ParcelFileDescriptor.parseMode(mode))

    /**
     * Unlike MediaStore, query gives null here, and delete and update change nothing.
     */
    override fun query(u: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor? = null
    override fun getType(u: Uri): String? = null
    override fun delete(u: Uri, s: String?, a: Array<out String>?) = 0
    override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0

    companion object {
        val ROOT = File("target/downloads")

        /** Makes this the phone's media provider. */
        fun install(): PhoneDownloads = Robolectric.setupContentProvider(PhoneDownloads::class.java, MediaStore.AUTHORITY)
    }
}
