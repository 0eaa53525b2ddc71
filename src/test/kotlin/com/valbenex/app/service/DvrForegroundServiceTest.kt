/*
 * Tests DvrForegroundService as a whole under Robolectric. Before each test, the app's singletons
 * and the UVC camera shadow are reset, the app is marked visible and the clock is moved a minute
 * ahead. A test then creates, starts and binds the service, plugs in a DVR or a USB camera, and
 * watches the service's state flows, notifications, files and windows. The checks cover the
 * notification title following recording, GPS fixes feeding trips, speed cameras and auto-lock,
 * and UVC segments freeing space. They also cover the stop action, the mini window, reconnecting
 * after a replug and the persistent log.
 */
package com.valbenex.app.service

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.WindowManager
import com.valbenex.app.DvrApplication
import com.valbenex.app.alerts.AlertKind
import com.valbenex.app.app
import com.valbenex.app.data.AppPrefs
import com.valbenex.app.resetSingletons
import com.valbenex.app.waitFor
import com.valbenex.app.util.AppVisibility
import com.valbenex.app.util.Constants
import com.valbenex.app.util.PersistentLog
import com.valbenex.stubs.dvr.ShadowUvcCamera
import com.valbenex.stubs.dvr.StandInDvr
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DvrForegroundServiceTest {
    private lateinit var controller: ServiceController<DvrForegroundService>
    private lateinit var svc: DvrForegroundService
    /**
     * JUnit builds a new test instance for each test, so each test gets a fresh V1 device.
     */
    private val dvr = StandInDvr(StandInDvr.Kind.V1)

    @Before fun setUp() {
        resetSingletons()
        ShadowUvcCamera.reset()
        AppVisibility.set(true)
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1))
    }

    @After fun tearDown() {
        // Destroys the service only if the test called start().
        if (::controller.isInitialized) controller.destroy()
    }

    /** Created, started and bound as CameraViewModel does it. */
    private fun start() {
        // Flags 0 and start id 1; binding afterwards returns the LocalBinder that hands out the
        // service instance.
        controller = Robolectric.buildService(DvrForegroundService::class.java).create().startCommand(0, 1)
        svc = (controller.get().onBind(Intent()) as DvrForegroundService.LocalBinder).getService()
    }

    private fun connectDvr() {
        dvr.plug(app())
        // scan() works asynchronously, so the connection is awaited on the state flow.
        svc.lorvivan.scan()
        waitFor("DVR connected") { svc.lorvivanState.value.isConnected }
    }

    /**
     * Null when no notification with Constants.NOTIFICATION_ID has been posted.
     */
    private fun notificationTitle() = shadowOf(app().getSystemService(NotificationManager::class.java))
        .getNotification(Constants.NOTIFICATION_ID)?.let { shadowOf(it).contentTitle.toString() }

    @Test fun dvrConnectsAndTheNotificationFollowsRecording() {
        start()
        assertEquals("Видеорегистратор ожидает", notificationTitle())
        connectDvr()
        // The device may already be recording after connecting, so recording is toggled only when
        // it is off.
        if (!dvr.recording) svc.lorvivan.toggleRecording()
        waitFor("recording") { svc.lorvivanState.value.recording && dvr.recording }
        waitFor("title") { notificationTitle() == "Видеорегистратор пишет" }
        svc.lorvivan.toggleRecording()
        waitFor("idle title") { notificationTitle() == "Видеорегистратор ожидает" }
    }

    @Test fun aGpsFixReachesTheTripLogSpeedCamsAndAutoLock() {
        AppPrefs.get(app()).updateAdas { it.copy(track = true, speedCams = true, autoLock = true, visual = true) }
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        start()
        connectDvr()
        svc.ensureLocation()
        val lm = shadowOf(app().getSystemService(LocationManager::class.java))
        // Fixes 0, 1 and 2 move 0.001° north each, so the last one is at 55.752. Speeds go from
        // km/h to m/s by dividing by 3.6.
        for ((i, kmh) in listOf(90f, 90f, 20f).withIndex()) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(1100)) // the tracker asks for a fix a second
            lm.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = 55.75 + i * 0.001; longitude = 37.61; speed = kmh / 3.6f; accuracy = 5f
                time = 1_700_000_000_000L + i * 1_000L; elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
            // Idling the main looper delivers the simulated fix to the service's location listener
            // before the next loop step.
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals(55.752, svc.currentGps().latitude, 1e-6)
        assertEquals(3, svc.tracks.trips().single().points)
        assertTrue(svc.speedCams.state.value.enabled)
        // 90 -> 20 km/h is hard braking: auto-lock locks the DVR's clip and says so
        waitFor("clip locked") { dvr.locked && svc.visualAlert.value?.kind == AlertKind.LOCKED }
    }

    @Test fun aUvcCameraRecordsSegmentsAndTheOldestClipMakesRoom() {
        // Interface class 14 is the USB video class, which makes the device a UVC camera.
        val conf = UsbConfiguration(1, "c", 0, 100).apply { setInterfaces(arrayOf(UsbInterface(0, 0, "i", 14, 1, 0))) }
        val cam = UsbDevice.Builder("/dev/bus/usb/001/007", 0x1234, 7, 0xEF, 2, 1, "Maker", "Cam", "1.0",
            arrayOf(conf), "S7", false, false, false, false, true).build(IUsbSerialReader.Default())
        shadowOf(app().getSystemService(Context.USB_SERVICE) as UsbManager).addOrUpdateUsbDevice(cam, true)
        start()
        val dir = File(app().getExternalFilesDirs(null)[0], "DVR")
        val old = File(dir.apply { mkdirs() }, "old.mp4").apply { writeBytes(ByteArray(4096)); setLastModified(1_000L) }
        ShadowStatFs.registerStats(dir, 1_000_000, 500_000, 500_000) // 2 GB free
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3))
        waitFor("segment") { svc.uiState.value.cameras.singleOrNull()?.isRecording == true }
        val first = dir.listFiles()!!.single { it.name.startsWith("CAM") }
        assertTrue(old.exists())
        // the card runs short: the next segment first deletes the oldest clip
        val blocks = svc.currentSettings.minFreeSpaceMb.toInt() * 256 - 1 // one 4 KB block short of the minimum
        ShadowStatFs.registerStats(dir, 1_000_000, blocks, blocks)
        // Stopping capture ends the current segment; starting the next one checks free space and
        // deletes old.mp4, the oldest file.
        svc.cameraController.getCameras().single().captureVideoStop()
        waitFor("second segment") { dir.listFiles()!!.count { it.name.startsWith("CAM") } == 2 }
        assertFalse(old.exists())
        assertTrue(first.exists())
        waitFor("recording again") { svc.uiState.value.cameras.single().isRecording }
    }

    @Test fun theStopActionStopsTheService() {
        start()
        // A second start command with the stop action and start id 2 makes the service stop
        // itself.
        controller.withIntent(Intent(app(), DvrForegroundService::class.java).setAction(Constants.ACTION_STOP_SERVICE))
            .startCommand(0, 2)
        assertTrue(shadowOf(svc).isStoppedBySelf)
    }

    @Test fun theMiniWindowShowsInTheBackgroundWithAConnectedDvr() {
        AppPrefs.get(app()).updateAdas { it.copy(miniWindow = true) }
        ShadowSettings.setCanDrawOverlays(true)
        start()
        connectDvr()
        val wm = Shadow.extract<ShadowWindowManagerImpl>(app().getSystemService(WindowManager::class.java))
        // With the mini window enabled, overlay permission granted and a DVR connected, sending
        // the app to the background adds one overlay view; coming back removes it.
        AppVisibility.set(false)
        waitFor("shown") { wm.views.size == 1 }
        AppVisibility.set(true)
        waitFor("hidden") { wm.views.isEmpty() }
    }

    @Test fun unpluggingTheDvrDisconnectsAndPluggingItBackReconnects() {
        start()
        connectDvr()
        dvr.unplug(app())
        waitFor("disconnected") { !svc.lorvivanState.value.isConnected }
        dvr.plug(app())
        // commandsReady comes back on replug without another scan() call.
        waitFor("reconnected without a tap") { svc.lorvivanState.value.commandsReady }
    }

    @Test fun theAppsOwnLinesReachThePersistentLog() {
        assertTrue(app() is DvrApplication)
        waitFor("log file") { PersistentLog.currentFile?.exists() == true }
        val log = PersistentLog.currentFile!!
        // Counts only lines with the connect message, so lines written before this test do not
        // matter.
        fun connects() = log.readLines().count { "Регистратор подключён" in it }
        val before = connects()
        start()
        connectDvr()
        waitFor("the app's line in the log") { connects() > before }
    }
}
