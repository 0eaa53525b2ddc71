package com.valbenex.app

import android.app.Application
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertTrue
import com.valbenex.app.data.AppDatabase
import com.valbenex.app.data.AppPrefs

/** The application Robolectric made for this test. */
fun app(): Application = ApplicationProvider.getApplicationContext()

/**
 * Drops the app's per-process singletons, which Robolectric's reused class loader would otherwise
 * carry from one test's application into the next (or, within a test, gives a fresh instance).
 */
fun resetSingletons() {
    for (c in listOf(AppPrefs::class.java, AppDatabase::class.java)) {
        c.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }
}

/**
 * A plain media provider that takes one Downloads insert (Robolectric's own refuses the GPX type);
 * what the app writes to it lands in the returned stream.
 */
fun fakeDownloads(): ByteArrayOutputStream {
    ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, object : ContentProvider() {
        override fun onCreate() = true
        override fun insert(uri: Uri, values: ContentValues?) = ContentUris.withAppendedId(uri, 7)
        override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
        override fun getType(uri: Uri): String? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    })
    return ByteArrayOutputStream().also {
        shadowOf(app().contentResolver).registerOutputStream(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 7), it)
    }
}

/** Waits up to 8 s for [cond], running the main looper meanwhile. */
fun waitFor(what: String, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + 8_000
    while (!cond()) {
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue("timeout: $what", System.currentTimeMillis() < end)
        Thread.sleep(20)
    }
}
