/*
 * Compose UI tests for the calibration, player and trips screens, using the compose rule, view
 * model and DVR inherited from ScreenHost. Each test sets one screen, acts through text or
 * content-description nodes, and checks the stored prefs, DVR play state, files or shown messages.
 * Work done off the main thread is awaited with waitFor.
 */
package com.valbenex.app.ui

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.webkit.WebView
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.core.view.allViews
import com.valbenex.app.app
import com.valbenex.app.data.AppPrefs
import com.valbenex.app.lorvivan.DvrFileType
import com.valbenex.app.lorvivan.PlayState
import com.valbenex.app.resetSingletons
import com.valbenex.stubs.PhoneDownloads
import com.valbenex.stubs.dvr.StandInDvr.FileKind
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp")
class CalibrationPlayerTripsTest : ScreenHost() {
    /**
     * Counts calls of the screens' back callback.
     */
    private var back = 0

    @Test fun draggingTheHorizonAndSavingPersistsIt() {
        compose.setContent { CalibrationScreen(vm) { back++ } }
        // the vanishing point sits mid-frame (50 %, 50 %); drag it down a tenth of the height
        compose.onRoot().performTouchInput { swipe(center, center + Offset(0f, height * 0.1f)) }
        compose.onNodeWithText("Сохранить").performClick()
        assertEquals(1, back)
        // Resetting singletons makes AppPrefs read the saved values back from storage.
        resetSingletons() // read back what was stored
        val s = AppPrefs.get(app()).adas.value
        assertTrue(s.calibrated)
        // A drag of a tenth of the height moves the horizon from 50 % to about 55–60 %; the centre
        // and hood values are unchanged.
        assertTrue(s.horizonPercent in 55..60)
        assertEquals(50, s.centerXPercent)
        assertEquals(95, s.hoodPercent)
    }

    @Test fun thePlayersButtonsDrivePlayback() {
        dvr.addFile(FileKind.VIDEO, intArrayOf(2025, 3, 1, 10, 0, 0), ByteArray(1000))
        connect()
        // Playback mode is entered and the single video selected before the player is shown.
        vm.selectedFile = runBlocking { vm.enterPlayback(); vm.listFiles(DvrFileType.VIDEO).single() }
        compose.setContent { PlayerScreen(vm) { back++ } }
        val dvr = vm.lorvivanState // what the screen reads
        // Opening the player starts playing the selected file.
        waitFor { dvr.value.playState == PlayState.PLAYING && dvr.value.playTotalSec == 60 }
        compose.onNodeWithContentDescription("Шаг вперёд").performClick()
        waitFor { dvr.value.playPositionSec == 5 }
        compose.onNodeWithContentDescription("Пауза или продолжить").performClick()
        waitFor { dvr.value.playState == PlayState.PAUSED }
        compose.onNodeWithContentDescription("Пауза или продолжить").performClick()
        waitFor { dvr.value.playState == PlayState.PLAYING }
        compose.onNodeWithContentDescription("Шаг назад").performClick()
        waitFor { dvr.value.playPositionSec == 0 }
        compose.onNodeWithContentDescription("Назад").performClick()
        // Back stops playback and calls the back callback once.
        waitFor { dvr.value.playState == PlayState.STOPPED }
        assertEquals(1, back)
    }

    /**
     * The trip file is named by its start time, and the GPX name reuses that name.
     */
    private val trip by lazy { File(app().filesDir, "tracks/20250301_100000.csv") }

    /** One trip in the list; [open] taps it to open its map. */
    private fun showTrips(open: Boolean = true) {
        // Two points, one per line, as time;latitude;longitude;speed.
        trip.writeText("1740823200000;55.750000;37.610000;50.0\n1740823500000;55.760000;37.620000;95.0\n")
        var map by mutableStateOf(false)
        // One content switches between the list and the map, so the map's back and the list's open
        // callback flip map.
        compose.setContent { if (map) TripMapScreen(vm) { map = false } else TripsScreen(vm, {}) { map = true } }
        if (!open) return
        // The trip row is found by its speed text; the map is ready once the loading text is gone.
        compose.onNodeWithText("км/ч", substring = true).performClick()
        waitFor { compose.onAllNodesWithText("Загрузка…").fetchSemanticsNodes().isEmpty() }
    }

    @Test fun aTripsMapHoldsItsPointsAndExportsGpx() {
        val cm = app().getSystemService(ConnectivityManager::class.java)!!
        // Gives the active network internet capability so the map page loads online.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        })
        showTrips()
        val web = compose.activity.window.decorView.allViews.filterIsInstance<WebView>().single()
        val page = shadowOf(web).lastLoadDataWithBaseURL.data
        // The page holds the trip's points as [lat,lon] pairs.
        assertTrue(page.contains("[[55.75,37.61],[55.76,37.62]]"))
        // Robolectric's media provider refuses the GPX type: a failed export says so
        compose.onNodeWithText("GPX").performClick()
        waitFor { compose.onAllNodesWithText("Не удалось сохранить").fetchSemanticsNodes().size == 1 }
        PhoneDownloads.install()
        compose.onNodeWithText("GPX").performClick()
        val path = "Download/ValbeNex/trip_${trip.nameWithoutExtension}.gpx"
        waitFor { compose.onAllNodesWithText("Сохранено: $path").fetchSemanticsNodes().size == 1 }
        assertTrue(File(PhoneDownloads.ROOT, path).readText().contains("<trkpt lat=\"55.760000\" lon=\"37.620000\">"))
    }

    @Test fun offlineTheSketchShows() {
        shadowOf(app().getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        showTrips()
        compose.onNodeWithText("Нет интернета — показана схема маршрута").assertExists()
    }

    @Test fun aTripIsDeletedOnlyAfterConfirming() {
        showTrips(open = false)
        waitFor { compose.onAllNodesWithText("Удалить").fetchSemanticsNodes().isNotEmpty() } // the list loads off the main thread
        compose.onNodeWithText("Удалить").performClick()
        compose.onNodeWithText("Отмена").performClick()
        assertTrue(trip.exists())
        compose.onNodeWithText("Удалить").performClick()
        compose.onNodeWithText("Удалить поездку?").assertExists()
        // Both the list and the dialog show the delete text, so the match is narrowed to the
        // dialog's button.
        compose.onNode(hasText("Удалить") and hasAnyAncestor(isDialog())).performClick()
        waitFor { !trip.exists() }
        compose.onNodeWithText("Поездок нет", substring = true).assertExists()
    }
}
