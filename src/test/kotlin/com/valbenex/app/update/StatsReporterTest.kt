/*
 * Tests StatsReporter posting JSON to LocalServer. setUp points prefs at the server and stores
 * ADAS settings with master, fcw and speedCams on. launch() calls onLaunch, waits for the
 * reporter's own coroutines through its private scope, and returns the payload the server
 * received, or null. The tests cover the payload fields and today's counter being cleared after a
 * successful send. They also check that the counter is kept after a failed send and that nothing
 * is sent with anonymous stats off.
 */
package com.valbenex.app.update

import com.valbenex.app.app
import com.valbenex.app.data.AdasSettings
import com.valbenex.app.data.AppPrefs
import com.valbenex.app.resetSingletons
import com.valbenex.stubs.LocalServer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StatsReporterTest {
    private lateinit var server: LocalServer
    private lateinit var stats: StatsReporter
    /**
     * Formatted in the default time zone as yyyy-MM-dd; the "days" object is keyed by this string.
     */
    private val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

    @Before fun setUp() {
        resetSingletons()
        server = LocalServer()
        AppPrefs.get(app()).apply {
            updateUrl = server.updateUrl
            updateAdas { AdasSettings(master = true, fcw = true, speedCams = true) }
        }
        stats = StatsReporter(app())
    }

    @After fun stop() = server.close()

    /** Launch day + forced send; waits for the reporter's send to finish and returns what the server got. */
    private fun launch(): JSONObject? {
        // Cleared first, so a null result means nothing arrived during this launch.
        server.lastStats = null
        stats.onLaunch()
        // Reads the private field named "scope" by reflection, so renaming that field breaks this
        // helper.
        val scope = StatsReporter::class.java.getDeclaredField("scope").apply { isAccessible = true }.get(stats) as CoroutineScope
        // Joins the children of the scope's Job that exist at this moment; the scope must carry a
        // Job or the !! throws.
        runBlocking { withTimeout(10_000) { scope.coroutineContext[Job]!!.children.toList().joinAll() } }
        return server.lastStats?.let { JSONObject(it) }
    }

    @Test fun launchPostsThePayloadAndClearsTheSentDays() {
        val p = launch()!!
        // The id must be 32 lowercase hex characters.
        assertTrue(p.getString("id").matches(Regex("[0-9a-f]{32}")))
        assertEquals("1.4", p.getJSONObject("app").getString("name"))
        assertEquals(14L, p.getJSONObject("app").getLong("code"))
        // The three features stored in setUp appear in this order as adas, fcw and speedcams.
        assertEquals("""["adas","fcw","speedcams"]""", p.getJSONArray("features").toString())
        assertEquals(1, p.getJSONObject("days").getInt(today))
        // {"ok":true} cleared the day: the next launch reports only itself, under the same id
        val p2 = launch()!!
        assertEquals(1, p2.getJSONObject("days").getInt(today))
        assertEquals(p.getString("id"), p2.getString("id"))
    }

    @Test fun failedSendKeepsTheCounters() {
        server.failing += "/index.php"
        assertEquals(null, launch())
        server.failing.clear()
        // The failed launch kept today's count of 1, and the second launch adds 1, giving 2.
        assertEquals(2, launch()!!.getJSONObject("days").getInt(today))
    }

    @Test fun statsOffSendsNothing() {
        AppPrefs.get(app()).updateAdas { it.copy(anonStats = false) }
        assertEquals(null, launch())
    }
}
