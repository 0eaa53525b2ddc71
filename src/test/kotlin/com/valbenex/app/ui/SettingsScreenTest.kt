/*
 * Shows SettingsScreen with its own SettingsViewModel and CameraViewModel, both built lazily after
 * the rule has reset singletons. The tests check that a stored switch survives a singleton reset
 * and that the segment length reaches SettingsRepository. They also check that formatting storage
 * asks for confirmation before any recording is deleted. Only the format test creates and binds
 * the service.
 */
package com.valbenex.app.ui

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.valbenex.app.app
import com.valbenex.app.data.AppPrefs
import com.valbenex.app.data.SettingsRepository
import com.valbenex.app.resetSingletons
import com.valbenex.app.service.DvrForegroundService
import com.valbenex.app.storage.StorageManager
import com.valbenex.app.viewmodel.CameraViewModel
import com.valbenex.app.viewmodel.SettingsViewModel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsScreenTest {
    private val compose = createComposeRule()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            resetSingletons()
            shadowOf(app().packageManager).addActivityIfNotPresent(ComponentName(app(), ComponentActivity::class.java))
        }
    }).around(compose)

    /**
     * Lazy, so each view model is built on first use inside a test, after the rule's before() has
     * reset singletons. Plain initializers would run when the test object is constructed, before
     * that reset.
     */
    private val camera by lazy { CameraViewModel(app()) }

    private val settings by lazy { SettingsViewModel(app()) }

    private fun show() = compose.setContent { SettingsScreen(settings, camera, {}, {}, {}, {}) }

    /**
     * Scrolls to the node first because the settings list runs past the screen.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    @Test fun adasSwitchIsStored() {
        show()
        click("Записывать трек поездки")
        // The read comes after resetSingletons, so the check passes only if the switch is still
        // there past that reset.
        resetSingletons()
        assertTrue(AppPrefs.get(app()).adas.value.track)
    }

    @Test fun segmentLengthReachesRepository() {
        show()
        click("5 мин")
        // DataStore runs the edit on the caller's (main) dispatcher: let the main looper run.
        compose.waitUntil(5_000) {
            shadowOf(Looper.getMainLooper()).idle()
            // A new SettingsRepository is built on each poll, and first() reads the currently
            // stored value; the poll ends when it reads 5.
            runBlocking { SettingsRepository(app()).settingsFlow.first().segmentDurationMin == 5 }
        }
    }

    @Test fun storageFormatAsksFirst() {
        val svc = Robolectric.buildService(DvrForegroundService::class.java).create()
        shadowOf(app()).setComponentNameAndServiceForBindService(
            ComponentName(app(), DvrForegroundService::class.java), svc.get().onBind(Intent()),
        )
        camera.bindService()
        // A one-byte clip in the recording directory shows whether the format actually ran.
        val clip = File(StorageManager(app()).getRecordingDir(), "clip.mp4").apply { writeText("x") }
        show()
        click("Форматировать накопитель")
        compose.onNodeWithText("Форматировать накопитель?").assertExists()
        // The dialog alone must delete nothing: the clip is still there until the user confirms.
        assertTrue(clip.exists())
        compose.onNodeWithText("Подтвердить").performClick()
        compose.waitUntil(5_000) { !clip.exists() }
        camera.unbindService()
        svc.destroy()
    }
}
