/*
 * Checks that each store keeps values across a fresh instance. resetSingletons clears the AppPrefs
 * and AppDatabase instances, so the next get reads from storage. AppDatabase keys DVR profiles by
 * a selected key, with flips per camera index. SettingsRepository is read back through a second
 * repository on the same application.
 */
package com.valbenex.app.data

import com.valbenex.app.app
import com.valbenex.app.resetSingletons
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataStoresTest {
    /**
     * Each test starts with no singletons left from an earlier one.
     */
    @Before fun fresh() = resetSingletons()

    @Test fun adasSettingsPersistAndComeBackInANewInstance() {
        AppPrefs.get(app()).updateAdas { it.copy(master = true, horizonPercent = 42, voice = true, beep = true) }
        // Dropping the instance forces the next get to read what was written.
        resetSingletons()
        val back = AppPrefs.get(app()).adas.value
        assertEquals(42, back.horizonPercent)
        assertTrue(back.master)
        // voice wins over beep when both are asked for
        assertTrue(back.voice)
        assertFalse(back.beep)
    }

    @Test fun dvrProfileFlipsAreStoredInSqlite() {
        val db = AppDatabase.get(app())
        db.updateFlip(2) { it.copy(mirror = true) } // no DVR selected: nothing is stored
        db.select("dvr-1")
        // Index 2 is stored as the rear flip, and index 1 as the front flip and front hardware
        // flag, as the checks below show.
        db.updateFlip(2) { it.copy(mirror = true) }
        db.updateFlip(1) { it.copy(flip = true) }
        db.setHw(1, true)
        resetSingletons()
        val back = AppDatabase.get(app()).load("dvr-1")
        assertEquals(CameraFlip(mirror = true), back.rear)
        assertEquals(CameraFlip(flip = true), back.front)
        assertTrue(back.frontHw)
        // the displayed front flip is the identity while the lens is corrected in hardware
        assertEquals(CameraFlip(), back.displayFor(1))
        // A key never written loads as a default profile carrying that key.
        assertEquals(DvrProfile(key = "other"), AppDatabase.get(app()).load("other"))
    }

    @Test fun recordingSettingsRoundTripThroughDataStore() = runBlocking {
        val repo = SettingsRepository(app())
        repo.setPreviewSize(1920, 1080)
        repo.setMirror(horizontal = true, vertical = false)
        repo.setSegmentDurationMin(45)
        repo.setMinFreeSpaceMb(20)
        repo.setRecordAudio(false)
        // A second repository reads the stored settings through the first value of settingsFlow
        // and compares them with one whole DvrSettings.
        assertEquals(DvrSettings(1920, 1080, true, false, 30, 100, false), SettingsRepository(app()).settingsFlow.first())
    }
}
