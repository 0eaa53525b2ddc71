package com.valbenex.app.viewmodel

import android.content.ComponentName
import androidx.lifecycle.viewModelScope
import com.valbenex.app.app
import com.valbenex.app.data.AppPrefs
import com.valbenex.app.location.GpsInfo
import com.valbenex.app.lorvivan.DvrFileType
import com.valbenex.app.resetSingletons
import com.valbenex.app.service.DvrForegroundService
import com.valbenex.app.storage.VideoStorage
import com.valbenex.app.waitFor
import com.valbenex.stubs.PhoneDownloads
import com.valbenex.stubs.dvr.ShadowUvcCamera
import com.valbenex.stubs.dvr.StandInDvr
import com.valbenex.stubs.dvr.StandInDvr.FileKind
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowStatFs
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CameraViewModelTest {
    private lateinit var service: ServiceController<DvrForegroundService>
    private lateinit var vm: CameraViewModel
    private val dvr = StandInDvr(StandInDvr.Kind.V1)
    private val events = mutableListOf<String>()
    /**
     * A getter, so each use reads the service from the current controller.
     */
    private val svc get() = service.get()

    /** The service as the app starts and binds it, with the stand-in DVR plugged and connected. */
    @Before fun setUp() {
        resetSingletons()
        ShadowUvcCamera.reset()
        service = Robolectric.buildService(DvrForegroundService::class.java).create()
        shadowOf(app()).setComponentNameAndServiceForBindService(
            ComponentName(app(), DvrForegroundService::class.java), svc.onBind(null))
        vm = CameraViewModel(app())
        vm.bindService()
        waitFor("bound") { vm.isServiceBound }
        // These empty collectors keep a subscriber on both state flows for the whole test, while
        // the tests read their values.
        vm.viewModelScope.launch { vm.lorvivanState.collect {} }
        vm.viewModelScope.launch { vm.adasState.collect {} }
        // Events arrive on another coroutine than the test thread, hence the lock around the list.
        vm.viewModelScope.launch { vm.lorvivanEvents.collect { synchronized(events) { events += it } } }
        // The two videos differ in size, 20,000 bytes against 3,000, so a copy can be told apart
        // by length. The first holds a repeating 0 to 255 pattern, the second only 7s.
        dvr.addFile(FileKind.VIDEO, intArrayOf(2025, 3, 1, 10, 0, 0), ByteArray(20_000) { it.toByte() })
        dvr.addFile(FileKind.VIDEO, intArrayOf(2025, 3, 2, 10, 0, 0), ByteArray(3_000) { 7 })
        dvr.plug(app())
        vm.reconnect()
        waitFor("connected") { vm.lorvivanState.value.commandsReady }
    }

    @After fun tearDown() {
        vm.unbindService()
        service.destroy()
    }

    /**
     * Waits until any collected event contains the text.
     */
    private fun said(msg: String) = waitFor(msg) { synchronized(events) { events.any { msg in it } } }

    @Test fun toggleRecordingReachesTheDvrAndComesBack() {
        val before = dvr.recording
        vm.toggleRecording()
        waitFor("toggled") { dvr.recording != before && vm.lorvivanState.value.recording != before }
    }

    @Test fun copyFilesCopiesWithProgressAndCancelStopsAQueue() {
        // The view model enters playback before listing, and both run in one blocking call.
        val files = runBlocking { vm.enterPlayback(); vm.listFiles(DvrFileType.VIDEO) }
        assertEquals(2, files.size)
        val target = VideoStorage.targets(app()).first()
        val dir = VideoStorage.dir(app(), target, "Saved")!!
        // 1,000 free blocks give the target directory room for the 23,000 bytes of the two files.
        ShadowStatFs.registerStats(dir, 1000, 1000, 1000)
        val progress = mutableListOf<Long>()
        // unconfined: every progress value is seen in the copying thread, none conflated away
        vm.viewModelScope.launch(Dispatchers.Unconfined) { vm.copyState.collect { if (it.done > 0) synchronized(progress) { progress += it.done } } }
        vm.copyFiles(files, target)
        // Waits for the event saying two files were copied.
        said("Скопировано: 2")
        assertTrue(progress.isNotEmpty())
        // The single 3,000-byte file must match the source byte for byte.
        assertArrayEquals(ByteArray(3_000) { 7 }, dir.listFiles()!!.single { it.length() == 3_000L }.readBytes())
        // After a finished copy the state must equal a default CopyState.
        assertEquals(CopyState(), vm.copyState.value)

        // The copied files are removed so the second run copies both again.
        dir.listFiles()!!.forEach(File::delete)
        vm.copyFiles(files, target)
        // Cancelled right after starting; the event saying copying was stopped must follow, and
        // the state must no longer be active.
        vm.cancelCopy()
        said("Копирование остановлено")
        assertTrue(!vm.copyState.value.active)
    }

    @Test fun tripsAreListedExportedAndDeleted() {
        // Three fixes 20 s apart, each 0.001 degrees of latitude further on, are recorded as one
        // trip.
        for (i in 0 until 3) svc.tracks.onLocation(
            GpsInfo(55.0 + i * 0.001, 37.6, 50f, hasFix = true, timestampMs = 1_700_000_000_000L + i * 20_000L))
        val trip = runBlocking { vm.trips() }.single()
        PhoneDownloads.install()
        val path = runBlocking { vm.exportGpx(trip.id) }
        assertEquals("Download/ValbeNex/trip_${trip.id}.gpx", path)
        // One trkpt element is expected for each of the three fixes.
        assertEquals(3, Regex("<trkpt").findAll(File(PhoneDownloads.ROOT, path!!).readText()).count())
        runBlocking { vm.deleteTrip(trip.id) }
        assertTrue(runBlocking { vm.trips() }.isEmpty())
    }

    @Test fun adasSettingsPersistAndReachTheEngine() {
        vm.updateAdas { it.copy(master = true, enabled = true) }
        waitFor("engine on") { vm.adasState.value.enabled }
        resetSingletons()
        // Turning on master and enabled must leave needsLanes true in the prefs read after the
        // reset.
        assertTrue(AppPrefs.get(app()).adas.value.needsLanes)
    }

    @Test fun recordingSettingsReachTheCameraController() {
        val settings = SettingsViewModel(app())
        settings.setPreviewSize(1920, 1080)
        settings.setSegmentDurationMin(5)
        // Both values set through SettingsViewModel must reach the camera controller, and the
        // height set with the width must show in currentSettings.
        waitFor("camera settings") { svc.cameraController.settings.run { previewWidth == 1920 && segmentDurationMin == 5 } }
        assertEquals(1080, svc.currentSettings.previewHeight)
    }
}
