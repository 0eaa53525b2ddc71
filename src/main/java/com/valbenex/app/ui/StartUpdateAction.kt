/*
 * Wraps the view model's update start as a no-argument callback.
 */
package com.valbenex.app.ui

import com.valbenex.app.viewmodel.CameraViewModel

class StartUpdateAction(private val cameraViewModel: CameraViewModel) : () -> Unit { override fun invoke(){cameraViewModel.startUpdate()} }
