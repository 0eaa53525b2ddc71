/*
 * No-argument action that launches the runtime request for the permissions held by the given
 * multiple-permissions state.
 */
package com.valbenex.app.ui

import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.MultiplePermissionsState

@OptIn(ExperimentalPermissionsApi::class)
internal class CameraPreviewPermissionRequest(
    private val permissionsState: MultiplePermissionsState,
) : () -> Unit {
    override fun invoke() {
        permissionsState.launchMultiplePermissionRequest()
    }
}
