// The launcher: under Robolectric (the stand-in for Android) it does the phone's part and no more.
// Android creates DvrApplication, MainActivity and DvrForegroundService (the real classes); the
// launcher grants the runtime permissions, starts the local stand-in server and points the app's
// endpoints at it, plugs the stand-in DVR and a stand-in UVC camera, installs the phone's Downloads
// store, feeds three GPS fixes, and opens the screens as a user would, writing a PNG of each to
// target/screens/ and keeping a copy of the app's log.
// Run: mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
package com.valbenex.stubs

import android.app.Application
import android.content.ComponentName
import android.graphics.Bitmap
import android.graphics.Canvas
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbInterface
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.valbenex.app.data.AppPrefs
import com.valbenex.app.service.DvrForegroundService
import com.valbenex.app.shadows.plugUsb
import com.valbenex.app.ui.MainActivity
import com.valbenex.app.util.PermissionUtils
import com.valbenex.app.util.PersistentLog
import com.valbenex.stubs.dvr.ShadowUvcCamera
import com.valbenex.stubs.dvr.StandInDvr
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowSystemClock
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi") // a car head unit's screen
class StartApp {
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var server: LocalServer
    private lateinit var service: ServiceController<DvrForegroundService>
    private val dvr = StandInDvr(StandInDvr.Kind.V1)
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule val chain: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            ShadowUvcCamera.reset()
            shadowOf(app).grantPermissions(*PermissionUtils.requiredRuntimePermissions())
            server = LocalServer()
            AppPrefs.get(app).apply { updateUrl = server.updateUrl; overpassServers = server.overpassServers }
            AppPrefs.get(app).updateAdas { it.copy(master = true, objects = true, track = true, speedCams = true) }
            for (d in 1..3) dvr.addFile(StandInDvr.FileKind.VIDEO, intArrayOf(2026, 12, d, 9, 30, 0), ByteArray(40_000 * d))
            dvr.addFile(StandInDvr.FileKind.PHOTO, intArrayOf(2026, 12, 4, 9, 31, 0), ByteArray(5_000))
            dvr.plug(app)
            plugUvcCamera()
            PhoneDownloads.install()
            // The phone's storage: 32 GB, 20 GB of it free
            for (dir in app.getExternalFilesDirs(null) + app.filesDir) ShadowStatFs.registerStats(dir, 8_000_000, 5_000_000, 5_000_000)
            service = Robolectric.buildService(DvrForegroundService::class.java).create()
            shadowOf(app).setComponentNameAndServiceForBindService(
                ComponentName(app, DvrForegroundService::class.java), service.get().onBind(null))
        }

        override fun after() {
            service.destroy()
            server.close()
        }
    }).around(compose)

    private fun plugUvcCamera() {
        val conf = UsbConfiguration(1, "c", 0, 100).apply { setInterfaces(arrayOf(UsbInterface(0, 0, "i", 14, 1, 0))) }
        val cam = UsbDevice.Builder("/dev/bus/usb/001/009", 0x0c45, 0x6366, 0xEF, 2, 1, "Webcam", "USB Camera", "1.0",
            arrayOf(conf), "UVC1", false, false, false, false, true).build(IUsbSerialReader.Default())
        plugUsb(app, cam)
    }

    /** GPS fixes a second apart, driving north through Moscow. */
    private fun drive() {
        val lm = shadowOf(app.getSystemService(LocationManager::class.java))
        for (i in 0 until 3) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(1100))
            lm.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = 55.745 + i * 0.0003; longitude = 37.61; speed = 15f; bearing = 0f; accuracy = 5f
                time = System.currentTimeMillis() + i * 1_000L; elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
        }
    }

    private fun settle(ms: Long = 1_500) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        compose.waitForIdle()
    }

    private fun shot(name: String) {
        settle()
        val v = compose.activity.window.decorView
        val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(bmp))
        val f = File("target/screens/$name.png").apply { parentFile.mkdirs() }
        f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: ${f.path}")
    }

    private fun tap(label: String) {
        val byText = compose.onAllNodesWithText(label)
        if (byText.fetchSemanticsNodes().isNotEmpty()) byText[0].performClick()
        else compose.onNodeWithContentDescription(label).performClick()
    }

    private fun back() = compose.activity.onBackPressedDispatcher.onBackPressed()

    @Test fun start() {
        val svc = service.get()
        svc.lorvivan.scan()
        val end = System.currentTimeMillis() + 10_000
        while (!svc.lorvivanState.value.commandsReady && System.currentTimeMillis() < end) settle(200)
        if (!svc.lorvivanState.value.recording) svc.lorvivan.toggleRecording()
        repeat(30) { dvr.sendPicture(); Thread.sleep(33) } // a second of the DVR's picture frames
        svc.ensureLocation()
        drive()
        shot("preview")
        tap("Настройки"); shot("settings")
        compose.onNodeWithText("Диагностика").performScrollTo().performClick(); shot("diagnostics"); back()
        compose.onNodeWithText("Поездки").performScrollTo().performClick(); shot("trips")
        compose.onAllNodesWithText("км/ч", substring = true)[0].performClick(); settle(); tap("GPX"); shot("trip_map"); back(); back()
        back()
        tap("Файлы"); shot("files")
        // the app's log lives in Robolectric's temporary folder, gone when the run ends: a copy stays
        val log = PersistentLog.currentFile!!
        println("log: ${log.copyTo(File("target/app-log.txt"), overwrite = true).path} (the app's ${log.path})")
    }
}
