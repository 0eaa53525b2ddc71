// Stand-in for AUSBC's AbstractEffect (AndroidUSBCamera, not served by the registry): an effect names
// its GLSL shaders by raw resource id; the stand-in draws no GL.
package com.jiangdg.ausbc.render.effect

import android.content.Context

abstract class AbstractEffect(protected val ctx: Context) {
    protected abstract fun getVertexSourceId(): Int
    protected abstract fun getFragmentSourceId(): Int
}
