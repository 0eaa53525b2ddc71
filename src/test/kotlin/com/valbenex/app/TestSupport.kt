package com.valbenex.app

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Shadows.shadowOf
import org.junit.Assert.assertTrue
import com.valbenex.app.data.AppDatabase
import com.valbenex.app.data.AppPrefs
import com.valbenex.app.storage.VideoStorage

/** The application Robolectric made for this test. */
fun app(): Application = ApplicationProvider.getApplicationContext()

/**
 * Drops the app's per-process singletons, which Robolectric's reused class loader would otherwise
 * carry from one test's application into the next (or, within a test, gives a fresh instance).
 */
fun resetSingletons() {
    // The private field must be named "instance"; a rename fails here at run time.
    for (c in listOf(AppPrefs::class.java, AppDatabase::class.java)) {
        c.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }
    // the storage targets and their folders, found once
    VideoStorage::class.java.getDeclaredField("cacheMs").apply { isAccessible = true }.set(null, 0L)
    (VideoStorage::class.java.getDeclaredField("bases").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    // the settings DataStore, once a test: its delegate keeps the first application's, whose lock an
    // edit left waiting on an earlier test's main looper still holds
    if (dataStoreApp !== app()) {
        // The application whose DataStore delegate was last reset is remembered, so the reset
        // happens once per test application.
        dataStoreApp = app()
        val delegate = Class.forName("com.valbenex.app.data.SettingsRepositoryKt").getDeclaredField("dataStore\$delegate")
            .apply { isAccessible = true }.get(null)
        // Clearing INSTANCE makes the next access build a DataStore for the current application.
        delegate.javaClass.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(delegate, null)
    }
}

private var dataStoreApp: Application? = null

/** Waits up to 8 s for [cond], running the main looper meanwhile. */
fun waitFor(what: String, cond: () -> Boolean) {
    // The deadline is 8 s. cond is checked again after each looper idle, and the assertion fails
    // with "timeout: <what>".
    val end = System.currentTimeMillis() + 8_000
    while (!cond()) {
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue("timeout: $what", System.currentTimeMillis() < end)
        // The short sleep lets background threads progress between main-looper idles.
        Thread.sleep(20)
    }
}
