// Stand-in for AUSBC's CameraRequest (AndroidUSBCamera, not served by the registry).
package com.jiangdg.ausbc.camera.bean

import com.jiangdg.ausbc.render.effect.AbstractEffect
import com.jiangdg.ausbc.render.env.RotateType

class CameraRequest private constructor() {
    var previewWidth = 640
    var previewHeight = 480
    var renderMode = RenderMode.OPENGL
    var audioSource = AudioSource.NONE
    var defaultEffect: AbstractEffect? = null
    var defaultRotateType = RotateType.ANGLE_0

    enum class RenderMode { OPENGL }
    enum class AudioSource { NONE, SOURCE_AUTO }

    class Builder {
        private val request = CameraRequest()
        fun setPreviewWidth(width: Int) = apply { request.previewWidth = width }
        fun setPreviewHeight(height: Int) = apply { request.previewHeight = height }
        fun setRenderMode(mode: RenderMode) = apply { request.renderMode = mode }
        fun setAudioSource(source: AudioSource) = apply { request.audioSource = source }
        fun setDefaultEffect(effect: AbstractEffect) = apply { request.defaultEffect = effect }
        fun setDefaultRotateType(type: RotateType) = apply { request.defaultRotateType = type }
        fun create() = request
    }
}
