package com.valbenex.app.ui

import android.content.ComponentName
import android.os.Environment
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.viewModelScope
import com.valbenex.app.app
import com.valbenex.app.resetSingletons
import com.valbenex.app.service.DvrForegroundService
import com.valbenex.app.viewmodel.CameraViewModel
import com.valbenex.stubs.dvr.ShadowUvcCamera
import com.valbenex.stubs.dvr.StandInDvr
import com.valbenex.stubs.dvr.StandInDvr.FileKind
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowStatFs
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp")
class FilesDiagnosticsTest {
    private val compose = createComposeRule()
    /**
     * The outer rule registers ComponentActivity with the package manager before the compose rule
     * launches that activity, so the activity can be resolved under Robolectric.
     */
    @get:Rule val chain: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            shadowOf(app().packageManager).addActivityIfNotPresent(ComponentName(app(), ComponentActivity::class.java))
        }
    }).around(compose)

    private val dvr = StandInDvr(StandInDvr.Kind.V1)
    private lateinit var service: ServiceController<DvrForegroundService>
    private lateinit var vm: CameraViewModel

    @Before fun setUp() {
        resetSingletons()
        ShadowUvcCamera.reset()
        // The binder comes straight from onBind; registering it below makes Robolectric hand this
        // same binder to the view model's bindService.
        service = Robolectric.buildService(DvrForegroundService::class.java).create()
        val binder = service.get().onBind(null)
        shadowOf(app()).setComponentNameAndServiceForBindService(ComponentName(app(), DvrForegroundService::class.java), binder)
        // The screen test expects these three files as MOV00001.avi, MOV00002.avi and
        // PHO00003.jpg, numbered in the order they are added.
        dvr.addFile(FileKind.VIDEO, intArrayOf(2025, 3, 1, 10, 0, 0), ByteArray(100))
        dvr.addFile(FileKind.VIDEO, intArrayOf(2025, 3, 2, 10, 0, 0), ByteArray(2_000_000))
        dvr.addFile(FileKind.PHOTO, intArrayOf(2025, 3, 3, 10, 0, 0), ByteArray(10))
        // Plugged before the scan so the scan finds it; the view model is bound only after both.
        dvr.plug(app())
        service.get().lorvivan.scan()
        vm = CameraViewModel(app())
        vm.bindService()
    }

    /**
     * Unbinds the view model before destroying the service it is bound to.
     */
    @After fun tearDown() {
        vm.unbindService()
        service.destroy()
    }

    @Test fun filesListAndACopyWithProgressEndingDone() {
        val root = Environment.getExternalStorageDirectory()
        // Both the storage root and its Saved folder get 100,000 blocks with 50,000 free and
        // available, so the copy targets report room for the 2 MB file.
        for (dir in listOf(root, File(root, "Saved").apply { mkdirs() })) ShadowStatFs.registerStats(dir, 100_000, 50_000, 50_000)
        compose.setContent { FilesScreen(vm, {}, {}) }
        // The list loads asynchronously, so the test first waits for one name; the other video is
        // then checked on the same loaded list.
        compose.waitForText("MOV00002.avi")
        compose.onNodeWithText("MOV00001.avi", substring = true).assertExists()
        // The photo tab must show the photo; switching back to the video tab must show the videos
        // again before the copy.
        compose.onNodeWithText("Фото").performClick()
        compose.waitForText("PHO00003.jpg")
        compose.onNodeWithText("Видео").performClick()
        compose.waitForText("MOV00002.avi")
        val progress = mutableListOf<Long>()
        // unconfined: every progress value is seen in the copying thread
        vm.viewModelScope.launch(Dispatchers.Unconfined) { vm.copyState.collect { if (it.done in 1 until it.total) synchronized(progress) { progress += it.done } } }
        compose.onAllNodesWithText("Копировать")[0].performClick() // the newest, 2 MB
        // The target list appears only after it has been read, hence the wait before tapping
        // head-unit storage.
        compose.waitForText("Память магнитолы") // the targets are read off the main thread
        compose.onNodeWithText("Память магнитолы", substring = true).performClick()
        compose.waitForText("✓ Скопирован")
        // More than one intermediate value means the 2 MB copy reported progress in steps, not
        // only at its start and end.
        assertTrue(synchronized(progress) { progress.size } > 1)
        // onNodeWithText fails when several nodes match, so this passes only with exactly one copy
        // button left.
        compose.onNodeWithText("Копировать").assertExists() // the other one is still to copy
    }

    @Test fun diagnosticsShowTheDvrsFirmware() {
        compose.setContent { DiagnosticsScreen(vm, {}) }
        compose.waitForText("LV1-2024.05")
        compose.onNodeWithText("подключена").assertExists()
    }
}
