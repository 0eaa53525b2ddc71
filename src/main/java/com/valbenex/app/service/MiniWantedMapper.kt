package com.valbenex.app.service

import com.valbenex.app.data.AdasSettings
import com.valbenex.app.data.DvrProfile
import com.valbenex.app.lorvivan.DvrFamily
import com.valbenex.app.lorvivan.LorvivanState

internal fun toMiniWanted(
    foreground: Boolean,
    hy: LorvivanState,
    adas: AdasSettings,
    profile: DvrProfile,
): MiniWanted = MiniWanted(
    foreground = foreground,
    connected = hy.isConnected,
    enabled = adas.miniWindow,
    h264 = hy.family == DvrFamily.FVSM_FILE,
    flip = profile.displayFor(hy.previewChannel),
)
