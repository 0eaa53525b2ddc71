package com.valbenex.app.ui

import androidx.compose.ui.test.onAllNodesWithText
import com.valbenex.app.app
import com.valbenex.app.lorvivan.DvrFamily
import com.valbenex.stubs.dvr.StandInDvr
import com.valbenex.stubs.dvr.StandInDvr.FileKind
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** FVSM_FILE: the DVR that shows up as a USB drive, with no USB DVR plugged. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp")
class FileDvrTest : ScreenHost() {
    private val drive = StandInDvr(StandInDvr.Kind.FVSM)

    /**
     * Runs after every test, so the drive is also ejected when an assertion fails before the
     * test's own eject.
     */
    @After fun eject() = drive.ejectDrive(app())

    @Test fun theDriveConnectsRecordsListsItsClipsAndEjectDisconnects() {
        drive.addFile(FileKind.VIDEO, intArrayOf(2025, 3, 1, 10, 0, 0), ByteArray(100))
        drive.insertDrive(app())
        svc.lorvivan.scan()
        waitFor { svc.lorvivanState.value.commandsReady }
        assertEquals(DvrFamily.FVSM_FILE, svc.lorvivanState.value.family)
        vm.toggleRecording()
        waitFor { drive.recording && svc.lorvivanState.value.recording }
        compose.setContent { FilesScreen(vm, {}, {}) }
        // The expected name carries the date parts given to addFile: 2025, 3, 1, 10, 0, 0 appears
        // as 20250301_100000, matched as a substring of the node text.
        waitFor { compose.onAllNodesWithText("20250301_100000_ch0.mp4", substring = true).fetchSemanticsNodes().isNotEmpty() }
        drive.ejectDrive(app())
        waitFor { !svc.lorvivanState.value.isConnected }
    }
}
