/*
 * Wraps the view model's update check as a no-argument callback.
 */
package com.valbenex.app.ui

import com.valbenex.app.viewmodel.CameraViewModel

class CheckUpdateAction(private val cameraViewModel: CameraViewModel) : () -> Unit { override fun invoke(){cameraViewModel.checkUpdateNow()} }
