/*
 * Runs AppUpdater against a LocalServer whose APK version code is chosen per test, compared with
 * the app's own code. The tests cover a newer APK prompting, downloading and starting the
 * installer, and an equal version giving no prompt. They also check the error texts for a failing
 * download and an unreachable server, and that later() hides the automatic prompt but not a manual
 * check.
 */
package com.valbenex.app.update

import android.content.Intent
import com.valbenex.app.app
import com.valbenex.app.data.AppPrefs
import com.valbenex.app.resetSingletons
import com.valbenex.stubs.LocalServer
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppUpdaterTest {
    private var server: LocalServer? = null

    @After fun stop() { server?.close() }

    /** A server with an APK of [code] (default: newer than the app's 14) and an updater pointed at it. */
    private fun updater(code: Long = 15): AppUpdater {
        // Singletons are reset before the update URL is written, so AppUpdater reads this test's
        // server address from fresh prefs.
        resetSingletons()
        server = LocalServer(code).also { AppPrefs.get(app()).updateUrl = it.updateUrl }
        return AppUpdater(app())
    }

    /**
     * Suspends until a state matches the predicate and returns that state; after 10 s withTimeout
     * throws.
     */
    private fun AppUpdater.await(done: (UpdateState) -> Boolean) = runBlocking { withTimeout(10_000) { state.first(done) } }

    @Test fun newerApkPromptsDownloadsAndStartsTheInstaller() {
        val u = updater()
        // check is suspending and finishes before the asserts. downloadAndInstall and checkNow
        // return at once, so their results are awaited through state.
        runBlocking { u.check() }
        assertTrue(u.state.value.prompt)
        assertEquals(15L, u.state.value.versionCode)
        u.downloadAndInstall()
        val s = u.await { !it.downloading && it.progress == 100 }
        assertEquals("", s.error)
        val intent = shadowOf(app()).nextStartedActivity
        // The installer is started with ACTION_VIEW, the APK MIME type and a content: URI rather
        // than a file path.
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertEquals("content", intent.data!!.scheme)
    }

    @Test fun equalVersionGivesNoPromptAndCheckNowSaysSo() {
        val u = updater(14)
        runBlocking { u.check() }
        assertFalse(u.state.value.prompt)
        u.checkNow()
        // With codes 14 and 14, the manual check reports that the latest version is installed.
        assertEquals("Установлена последняя версия", u.await { !it.checking && it.checkResult.isNotEmpty() }.checkResult)
        assertFalse(u.state.value.prompt)
    }

    @Test fun serverDownGivesTheErrorText() {
        val u = updater()
        runBlocking { u.check() }
        // The check already ran against a working server; only the download path is made to fail
        // afterwards.
        server!!.failing += "/index.php"
        u.downloadAndInstall()
        assertEquals("Не удалось скачать обновление", u.await { !it.downloading && it.error.isNotEmpty() }.error)
        server!!.close()
        // With the server closed, the manual check reports that the update server is unreachable.
        u.checkNow()
        assertEquals("Сервер обновлений недоступен", u.await { !it.checking && it.checkResult.isNotEmpty() }.checkResult)
    }

    @Test fun laterKeepsThePromptAwayForThatVersion() {
        val u = updater()
        runBlocking { u.check() }
        u.later()
        // After later(), a new automatic check for the same version code 15 must not prompt.
        runBlocking { u.check() }
        assertFalse(u.state.value.prompt)
        // a manual check still offers it
        u.checkNow()
        assertTrue(u.await { !it.checking && it.checkResult.isNotEmpty() }.prompt)
    }
}
