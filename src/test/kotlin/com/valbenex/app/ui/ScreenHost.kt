package com.valbenex.app.ui

import android.content.ComponentName
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.valbenex.app.app
import com.valbenex.app.resetSingletons
import com.valbenex.app.service.DvrForegroundService
import com.valbenex.app.util.PermissionUtils
import com.valbenex.app.viewmodel.CameraViewModel
import com.valbenex.stubs.dvr.ShadowUvcCamera
import com.valbenex.stubs.dvr.StandInDvr
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** A screen hosted with the real CameraViewModel, bound to the service as the app binds it, and the stand-in DVR. */
abstract class ScreenHost {
    val compose = createAndroidComposeRule<ComponentActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            resetSingletons()
            ShadowUvcCamera.reset()
            shadowOf(app().packageManager).addActivityIfNotPresent(ComponentName(app(), ComponentActivity::class.java))
        }
    }).around(compose)
    lateinit var controller: ServiceController<DvrForegroundService>
    lateinit var svc: DvrForegroundService
    lateinit var vm: CameraViewModel
    val dvr = StandInDvr(StandInDvr.Kind.V1)

    @Before fun bind() {
        controller = Robolectric.buildService(DvrForegroundService::class.java).create()
        val binder = controller.get().onBind(null)
        // The cast gives the service instance the subclasses read; it is the object behind the
        // same binder handed to bindService.
        svc = (binder as DvrForegroundService.LocalBinder).getService()
        shadowOf(app()).setComponentNameAndServiceForBindService(ComponentName(app(), DvrForegroundService::class.java), binder)
        vm = CameraViewModel(app()).apply { bindService() }
        // Binding is delivered through the main looper, which waitFor idles while polling.
        waitFor { vm.isServiceBound }
    }

    @After fun unbind() {
        vm.unbindService()
        controller.destroy()
    }

    fun grant() = shadowOf(app()).grantPermissions(*PermissionUtils.requiredRuntimePermissions())

    /**
     * Plugs before scanning so the scan finds the DVR, then waits until commands are ready.
     */
    fun connect() {
        dvr.plug(app())
        svc.lorvivan.scan()
        waitFor { svc.lorvivanState.value.commandsReady }
    }

    /**
     * Checks the condition, idles the main looper, and sleeps 20 ms each round until the condition
     * holds. The assertion fails with "timeout" once 8,000 ms have passed. Idling is needed
     * because work posted to the main looper runs only when a test idles it.
     */
    fun waitFor(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 8_000
        while (!cond()) {
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue("timeout", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
        // the screen catches up with the state before the next tap
        shadowOf(Looper.getMainLooper()).idle()
        compose.waitForIdle()
    }
}

/** Waits up to 10 s for a node whose text holds [text]: what a screen shows can follow its state. */
fun ComposeTestRule.waitForText(text: String) = waitUntil(10_000) {
    onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
}
