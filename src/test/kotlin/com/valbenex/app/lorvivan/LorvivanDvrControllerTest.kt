/*
 * Tests LorvivanDvrController against a StandInDvr plugged into Robolectric. Each test plugs a
 * device holding four files and runs a scan. It then calls controller commands and checks the
 * controller's state flow, its event strings, its voice prompts and the device's own fields. setUp
 * subscribes to the event and voice flows on the controller's scope before any test acts, so
 * messages sent while connecting are caught. tearDown disconnects before stopping the controller.
 * Every wait gives up after 5 seconds.
 */
package com.valbenex.app.lorvivan

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.valbenex.app.voice.VoicePrompt
import com.valbenex.stubs.dvr.ShadowUvcCamera
import com.valbenex.stubs.dvr.StandInDvr
import com.valbenex.stubs.dvr.StandInDvr.FileKind
import java.io.File
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowStatFs

@RunWith(RobolectricTestRunner::class)
class LorvivanDvrControllerTest {
    private val ctx = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var c: LorvivanDvrController
    /**
     * The collector coroutine and the test thread both touch this list, so every access locks on
     * the list itself; the same holds for voice.
     */
    private val events = mutableListOf<String>()
    private val voice = mutableListOf<VoicePrompt>()

    @Before fun setUp() {
        ShadowUvcCamera.reset()
        c = LorvivanDvrController(ctx)
        // UNDISPATCHED runs the collector in this thread up to its first suspension, so it is
        // already subscribed when setUp returns and no early event is lost.
        c.scope.launch(start = CoroutineStart.UNDISPATCHED) { c.events.collect { synchronized(events) { events += it } } }
        c.scope.launch(start = CoroutineStart.UNDISPATCHED) { c.voice.collect { synchronized(voice) { voice += it } } }
    }

    @After fun tearDown() {
        runBlocking { c.disconnectInternal() }
        c.stop()
    }

    /**
     * Runs a suspend block on the test thread and throws a timeout cancellation if it takes longer
     * than 5000 ms.
     */
    private fun <T> go(block: suspend () -> T): T = runBlocking { withTimeout(5_000) { block() } }
    /**
     * first() on a StateFlow checks the current value too, so a condition that already holds
     * returns at once.
     */
    private fun until(p: (LorvivanState) -> Boolean) = go { c.state.first(p) }
    /**
     * Polls every 10 ms and fails with "timeout: <what>" once 5 s have passed.
     */
    private fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        while (!cond()) {
            assertTrue("timeout: $what", System.currentTimeMillis() < end)
            Thread.sleep(10)
        }
    }
    /**
     * Waits for the event text and then, if a prompt is given, for that voice prompt; the two can
     * arrive in either order.
     */
    private fun said(msg: String, prompt: VoicePrompt? = null) {
        waitFor(msg) { synchronized(events) { msg in events } }
        if (prompt != null) waitFor(prompt.name) { synchronized(voice) { prompt in voice } }
    }

    /**
     * The first video has 20 000 bytes in the pattern index % 97, so copies can be checked byte
     * for byte. The device is returned so tests can read its fields directly.
     */
    private fun connect(kind: StandInDvr.Kind): StandInDvr = StandInDvr(kind).apply {
        addFile(FileKind.VIDEO, intArrayOf(2025, 3, 1, 10, 0, 0), ByteArray(20_000) { (it % 97).toByte() })
        addFile(FileKind.VIDEO, intArrayOf(2025, 3, 2, 10, 0, 0), ByteArray(100))
        addFile(FileKind.LOCKED, intArrayOf(2025, 3, 3, 10, 0, 0), ByteArray(100))
        addFile(FileKind.PHOTO, intArrayOf(2025, 3, 4, 10, 0, 0), ByteArray(10))
        plug(ctx)
        go { c.scanInternal() }
    }

    @Test fun v1ConnectsWithItsStatus() {
        connect(StandInDvr.Kind.V1)
        val s = c.state.value
        assertEquals(LorvivanConnection.CONNECTED, s.connection)
        assertTrue(s.isConnected && s.hasState && s.commandsReady && s.sdCard)
        assertEquals(DvrFamily.LORVIVAN_V1, s.family)
        assertEquals("1902:3241", s.deviceKey)
        assertEquals("LV1-2024.05", s.firmware)
        assertEquals(1, s.videoDuration)
        said("Регистратор подключён", VoicePrompt.DVR_CONNECTED)
    }

    @Test fun togglesChangeDvrAndApp() {
        val dvr = connect(StandInDvr.Kind.V1)
        c.toggleRecording(); until { it.recording }; said("Запись включена", VoicePrompt.REC_ON)
        c.toggleLock(); until { it.locked }; said("Ролик защищён", VoicePrompt.LOCKED)
        c.toggleMic(); until { it.micMuted }; said("Микрофон выключен", VoicePrompt.MIC_OFF)
        c.toggleWatermark(); until { it.isWaterMark }; said("Водяной знак включён")
        c.takePhoto(); said("Снимок сделан", VoicePrompt.PHOTO)
        assertTrue(dvr.recording && dvr.locked && dvr.muted && dvr.watermark)
        // Four files were added in connect, and takePhoto adds a fifth.
        assertEquals(5, dvr.files.size)
        c.toggleRecording(); until { !it.recording }; said("Запись остановлена", VoicePrompt.REC_OFF)
        assertTrue(!dvr.recording)
    }

    @Test fun v1FilesCopyAndPlayback() {
        connect(StandInDvr.Kind.V1)
        assertTrue(go { c.enterPlayback() })
        // Listing puts the newer file first, so MOV00002 comes before MOV00001.
        assertEquals(listOf("MOV00002.avi", "MOV00001.avi"), go { c.listFiles(DvrFileType.VIDEO) }.map { it.name })
        assertEquals(listOf("LOK00003.avi"), go { c.listFiles(DvrFileType.LOCKED) }.map { it.name })
        assertEquals(listOf("PHO00004.jpg"), go { c.listFiles(DvrFileType.PHOTO) }.map { it.name })
        // last() is the older video, the 20 000-byte one.
        val video = go { c.listFiles(DvrFileType.VIDEO) }.last()

        val dir = File(ctx.filesDir, "Saved").apply { mkdirs() }
        // ShadowStatFs counts in 4096-byte blocks, so 100 free blocks (409 600 bytes) leave room
        // for 20 000 bytes.
        ShadowStatFs.registerStats(dir, 100, 100, 100)
        val steps = mutableListOf<Long>()
        val ok = go { c.copyFile(video, dir) { done, total -> assertEquals(20_000L, total); steps += done } }
        assertEquals(CopyResult.Ok(File(dir, video.name)), ok)
        // Progress comes in 8192-byte chunks: 8192, then 16384, then the 3616-byte remainder,
        // reported as the total 20 000.
        assertEquals(listOf(8192L, 16384L, 20_000L), steps)
        assertArrayEquals(ByteArray(20_000) { (it % 97).toByte() }, File(dir, video.name).readBytes())
        // A second copy into the same folder does not overwrite the first; it reports Exists.
        assertTrue(go { c.copyFile(video, dir) { _, _ -> } } is CopyResult.Exists)
        val small = File(ctx.filesDir, "Small").apply { mkdirs() }
        ShadowStatFs.registerStats(small, 100, 1, 1)
        // One available block is 4096 bytes, less than 20 000, so the result carries both the
        // needed and the available byte counts.
        assertEquals(CopyResult.NoSpace(20_000, 4096), go { c.copyFile(video, small) { _, _ -> } })

        assertTrue(go { c.play(video) })
        until { it.playState == PlayState.PLAYING && it.playTotalSec == 60 }
        // A step forward moves the position from 0 to 5 s; the later step back returns it to 0.
        c.stepPlay(true); until { it.playPositionSec == 5 }
        c.pausePlay(); until { it.playState == PlayState.PAUSED }
        c.resumePlay(); until { it.playState == PlayState.PLAYING }
        c.stepPlay(false); until { it.playPositionSec == 0 }
        go { c.exitPlayback() }
        assertTrue(!c.state.value.playbackMode)
    }

    @Test fun v1FormatAndClipLength() {
        val dvr = connect(StandInDvr.Kind.V1)
        c.formatCard(); said("Карта отформатирована")
        assertEquals(1, dvr.formats)
        assertTrue(dvr.files.isEmpty())
        c.setVideoDuration(3); until { it.videoDuration == 3 }
        assertEquals(3, dvr.clipMinutes)
        // The device rejects a length of 7, so the controller announces the failure instead of
        // changing the state.
        c.setVideoDuration(7); said("Не удалось изменить длину ролика")
    }

    @Test fun fvsmBinaryCameraMirrorSeek() {
        val dvr = connect(StandInDvr.Kind.FVSM)
        assertEquals(DvrFamily.FVSM, c.state.value.family)
        assertEquals("FVSM2024A01S", c.state.value.firmware)
        c.switchCamera(); until { it.previewChannel == 2 }
        assertEquals(2, dvr.channel)
        c.switchCamera(); until { it.previewChannel == 1 }
        // Orientation 1 with mirror and flip is sent to the device; true means the device accepted
        // it.
        assertEquals(true, go { c.applyHwOrientation(1, mirror = true, flip = true) })
        assertTrue(dvr.mirror && dvr.flip && c.state.value.dvrMirror == true)
        said("Отражено на экране и в записи")
        c.toggleLock(); until { it.locked }
        assertTrue(dvr.locked)

        assertTrue(go { c.enterPlayback() })
        val files = go { c.listFiles(DvrFileType.VIDEO) }
        // FVSM names are built from the file time plus channel 0, newest first.
        assertEquals(listOf("20250302_100000_ch0.mp4", "20250301_100000_ch0.mp4"), files.map { it.name })
        assertTrue(go { c.play(files.last()) })
        until { it.playState == PlayState.PLAYING && it.playTotalSec == 60 }
        c.seekTo(30); until { it.playPositionSec == 30 }
        assertEquals(30, dvr.position)
        c.stopPlay(); until { it.playState == PlayState.STOPPED }
        val dir = File(ctx.filesDir, "F").apply { mkdirs() }
        ShadowStatFs.registerStats(dir, 100, 100, 100)
        assertTrue(go { c.copyFile(files.last(), dir) { _, _ -> } } is CopyResult.Ok)
        assertEquals(20_000L, File(dir, files.last().name).length())
    }

    @Test fun fvsmTextModeListsAndCopies() {
        connect(StandInDvr.Kind.FVSM_TEXT)
        // The FVSM_TEXT device switches FvsmProtocol into text mode; the flag lives on the
        // protocol object itself.
        assertTrue(FvsmProtocol.textMode)
        assertEquals(3, c.resolutions().size)
        assertTrue(go { c.enterPlayback() })
        assertEquals(2, go { c.listFiles(DvrFileType.VIDEO) }.size)
        val photo = go { c.listFiles(DvrFileType.PHOTO) }.single()
        val dir = File(ctx.filesDir, "T").apply { mkdirs() }
        ShadowStatFs.registerStats(dir, 100, 100, 100)
        assertTrue(go { c.copyFile(photo, dir) { _, _ -> } } is CopyResult.Ok)
    }

    @Test fun secondLibraryNeedsRestart() {
        val v1 = connect(StandInDvr.Kind.V1)
        // Disconnect first, then unplug, so the disconnect event is the one checked next.
        go { c.disconnectInternal() }
        v1.unplug(ctx)
        said("Регистратор отключён", VoicePrompt.DVR_DISCONNECTED)
        StandInDvr(StandInDvr.Kind.FVSM).plug(ctx)
        go { c.scanInternal() }
        // Another family's library after the first one has been used leaves the controller in
        // RESTART_REQUIRED instead of connecting.
        assertEquals(LorvivanConnection.RESTART_REQUIRED, c.state.value.connection)
    }

    @Test fun framesGoToListeners() {
        connect(StandInDvr.Kind.V1)
        val yuv = mutableListOf<Int>()
        c.setFrameListener { yuv += it.size }
        // 640×360 frames with 1.5 bytes per pixel are 345 600 bytes. The check follows with no
        // wait, so the test expects frames to arrive before setFrameListener returns.
        assertEquals(listOf(640 * 360 * 3 / 2), yuv.distinct())
        assertEquals(640 * 360 * 3 / 2, c.lastFrameBytes)
        var video = 0; var audio = 0
        c.setStreamListener(object : LorvivanDvrController.StreamListener {
            override fun onVideo(frame: ByteArray) { video++ }
            override fun onAudio(frame: ByteArray) { audio++ }
        })
        assertTrue(video > 0 && audio > 0 && c.h264Frames > 0 && c.audioFrames > 0 && c.framesReceived > 0)
    }
}
