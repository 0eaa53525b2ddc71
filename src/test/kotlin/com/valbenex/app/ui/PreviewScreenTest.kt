/*
 * Shows CameraPreviewScreen on the ScreenHost harness, with a calibration callback that counts how
 * often it fires. The tests cover the permission wall giving way to the preview and the record
 * button toggling both the DVR and the on-screen label. They also check that the ADAS buttons
 * write their preferences and show banners, and that lane control opens calibration.
 */
package com.valbenex.app.ui

import android.Manifest
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.valbenex.app.app
import com.valbenex.app.data.AppPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PreviewScreenTest : ScreenHost() {
    private var calibrationOpened = 0

    /**
     * The trailing lambda is the calibration opener; the two empty lambdas are ignored here.
     */
    private fun show() = compose.setContent { CameraPreviewScreen(vm, {}, {}) { calibrationOpened++ } }

    @Test fun thePermissionWallAsksThenGivesWayToThePreview() {
        show()
        // Before permissions are granted, the DVR status text must be absent, since the permission
        // wall covers the preview.
        compose.onNodeWithText("Регистратор не подключен").assertDoesNotExist()
        compose.onNodeWithText("Выдать разрешения").performClick()
        // Robolectric keeps the activity's last permission request, whose code and permissions are
        // echoed back below.
        val req = shadowOf(compose.activity).lastRequestedPermission
        assertTrue(Manifest.permission.CAMERA in req.requestedPermissions)
        grant()
        // A zero-filled IntArray reports each permission as PERMISSION_GRANTED, whose value is 0.
        // grant() runs first so the app-level check agrees with the result.
        compose.activity.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, IntArray(req.requestedPermissions.size))
        compose.onNodeWithText("Регистратор не подключен").assertExists()
    }

    @Test fun theRecordButtonTogglesTheDvrAndTheRecMarkFollows() {
        grant()
        show()
        connect()
        // The "no recording" label is expected once the DVR is connected and before any tap.
        compose.onNodeWithText("Нет записи").assertExists()
        compose.onNodeWithContentDescription("Запись").performClick()
        waitFor { dvr.recording && svc.lorvivanState.value.recording }
        compose.waitForText("ЗАПИСЬ") // the screen reads the view model's copy of the state
        compose.onNodeWithText("ЗАПИСЬ").assertExists()
        compose.onNodeWithContentDescription("Запись").performClick()
        waitFor { !dvr.recording && !svc.lorvivanState.value.recording }
        compose.waitForText("Нет записи")
        compose.onNodeWithText("Нет записи").assertExists()
    }

    @Test fun theAdasButtonsChangeTheSettingsAndShowTheirBanner() {
        grant()
        show()
        connect()
        compose.onNodeWithContentDescription("Распознавание объектов").performClick()
        compose.onNodeWithText("Распознавание объектов включено").assertExists()
        assertTrue(AppPrefs.get(app()).adas.value.objects)
        // lane control switched on before any calibration opens the calibration screen
        compose.onNodeWithContentDescription("Контроль полосы").performClick()
        compose.onNodeWithText("Контроль полосы включен").assertExists()
        assertTrue(AppPrefs.get(app()).adas.value.enabled)
        // Exactly one calibration screen must open, caused by the lane-control tap.
        assertEquals(1, calibrationOpened)
    }
}
