/*
 * Copies a CameraFlip, replacing only flip with the captured flag.
 */
package com.valbenex.app.ui

import com.valbenex.app.data.CameraFlip

internal class SettingsCameraFlipUpdate(private val enabled: Boolean) : (CameraFlip) -> CameraFlip {
    override fun invoke(it: CameraFlip): CameraFlip = it.copy(flip = enabled)
}
