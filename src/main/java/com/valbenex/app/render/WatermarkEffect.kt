package com.valbenex.app.render

import android.content.Context
import com.jiangdg.ausbc.render.effect.AbstractEffect
import com.valbenex.app.R

/**
 * Водяной знак на потоке UVC-камеры: эффект AUSBC с шейдерами
 * из res/raw (watermark_vertex, watermark_fragment).
 */
class WatermarkEffect(context: Context) : AbstractEffect(context) {
    /**
     * Both return raw resource ids. Renaming either shader file means changing these ids.
     */
    override fun getVertexSourceId(): Int = R.raw.watermark_vertex
    override fun getFragmentSourceId(): Int = R.raw.watermark_fragment
}
