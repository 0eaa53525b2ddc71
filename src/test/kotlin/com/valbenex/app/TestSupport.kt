package com.valbenex.app

import android.app.Application
import androidx.test.core.app.ApplicationProvider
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
