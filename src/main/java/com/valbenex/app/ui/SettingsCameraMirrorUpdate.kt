package com.valbenex.app.ui

import com.valbenex.app.data.CameraFlip

/**
 * Returns a copy with only mirror replaced; other flip fields keep their values.
 */
class SettingsCameraMirrorUpdate(private val v:Boolean):(CameraFlip)->CameraFlip{ override fun invoke(it:CameraFlip):CameraFlip=it.copy(mirror=v) }
