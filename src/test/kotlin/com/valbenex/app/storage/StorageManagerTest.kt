/*
 * Tests that StorageManager's free-space check deletes the oldest .mp4 clips first and leaves
 * other files alone; free space comes from ShadowStatFs blocks of 4096 bytes.
 */
package com.valbenex.app.storage

import com.valbenex.app.app
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowStatFs
import java.io.File

@RunWith(RobolectricTestRunner::class)
class StorageManagerTest {
    @Test fun ensureFreeSpaceDeletesTheOldestClipsFirst() {
        val sm = StorageManager(app())
        val dir = sm.getRecordingDir()!!
        ShadowStatFs.registerStats(dir, 1000, 10, 10) // 10 free blocks of 4 KB
        val free = sm.getFreeBytes(dir)
        val clips = (1..3).map { i ->
            File(dir, "clip$i.mp4").apply { writeBytes(ByteArray(4096)); setLastModified(1_000_000L * i) }
        }
        val note = File(dir, "old.txt").apply { writeText("x"); setLastModified(1L) }
        // Needing half of the free space counts as LOW, and needing one byte more than is free
        // counts as FULL.
        assertEquals(StorageState.LOW, sm.getStorageState(free / 2))
        assertEquals(StorageState.FULL, sm.getStorageState(free + 1))

        // The registered stats do not change when files are deleted. The 6000 extra bytes are met
        // once two 4096-byte clips (8192) are gone, so clip3 survives, and old.txt is kept even
        // though it is oldest.
        sm.ensureFreeSpace(free + 6000)
        assertEquals(listOf(false, false, true), clips.map { it.exists() })
        assertEquals(true, note.exists())
    }
}
