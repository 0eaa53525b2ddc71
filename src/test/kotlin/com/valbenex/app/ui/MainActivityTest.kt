package com.valbenex.app.ui

import android.content.ComponentName
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.valbenex.app.app
import com.valbenex.app.data.AppPrefs
import com.valbenex.app.resetSingletons
import com.valbenex.app.service.DvrForegroundService
import com.valbenex.app.util.PermissionUtils
import com.valbenex.app.waitFor
import com.valbenex.stubs.dvr.ShadowUvcCamera
import com.valbenex.stubs.dvr.StandInDvr
import org.junit.Assert.assertTrue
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

/** The app as it starts: MainActivity binding the service, with the stand-in DVR plugged. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
class MainActivityTest {
    private lateinit var service: ServiceController<DvrForegroundService>
    private val compose = createAndroidComposeRule<MainActivity>()
    private val dvr = StandInDvr(StandInDvr.Kind.V1)

    @get:Rule val chain: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            resetSingletons()
            ShadowUvcCamera.reset()
            shadowOf(app()).grantPermissions(*PermissionUtils.requiredRuntimePermissions())
            AppPrefs.get(app()).updateAdas { it.copy(master = true) }
            dvr.plug(app())
            service = Robolectric.buildService(DvrForegroundService::class.java).create()
            shadowOf(app()).setComponentNameAndServiceForBindService(
                ComponentName(app(), DvrForegroundService::class.java), service.get().onBind(null))
        }

        // Runs after the compose rule has finished with the activity, so the service is destroyed
        // last.
        override fun after() {
            service.destroy()
        }
    }).around(compose)

    @Test fun settingsReachTheirEngines() {
        val svc = service.get()
        svc.lorvivan.scan()
        // This waitFor is the shared app-level helper, which takes a label, not ScreenHost's.
        waitFor("connected") { svc.lorvivanState.value.commandsReady }
        compose.onNodeWithContentDescription("Настройки").performClick()
        compose.onNodeWithText("Распознавание объектов").performScrollTo().performClick()
        waitFor("ADAS engine on") { svc.adasState.value.enabled }
        assertTrue(AppPrefs.get(app()).adas.value.objects)
        // Several nodes can read "5 min", so the first one is used. It is scrolled into view
        // because the settings list is longer than the screen.
        compose.onAllNodesWithText("5 мин")[0].performScrollTo().performClick()
        waitFor("camera controller") { svc.cameraController.settings.segmentDurationMin == 5 }
    }

    @Test fun systemBackFromFilesLeavesPlayback() {
        val svc = service.get()
        svc.lorvivan.scan()
        waitFor("connected") { svc.lorvivanState.value.commandsReady }
        // The Files button has to be both present and enabled, so the test polls for up to 8 s
        // before tapping it.
        val files = hasContentDescription("Файлы") and isEnabled()
        compose.waitUntil(8_000) { compose.onAllNodes(files).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(files).performClick()
        compose.waitUntil(8_000) { dvr.playbackMode }
        // Back is sent through the activity's dispatcher on the UI thread, as a system back press
        // would arrive.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.waitUntil(8_000) { !dvr.playbackMode }
    }
}
