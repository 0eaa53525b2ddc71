/*
 * Combines foreground state, device state, ADAS settings and the DVR profile into one MiniWanted
 * snapshot for the mini window.
 */
package com.valbenex.app.service

import com.valbenex.app.data.AdasSettings
import com.valbenex.app.data.DvrProfile
import com.valbenex.app.lorvivan.DvrFamily
import com.valbenex.app.lorvivan.LorvivanState

/**
 * h264 is true only for the FVSM_FILE family, and flip is the profile's display setting for the
 * current preview channel.
 */
internal fun toMiniWanted(
    foreground: Boolean,
    state: LorvivanState,
    adas: AdasSettings,
    profile: DvrProfile,
): MiniWanted = MiniWanted(
    foreground = foreground,
    connected = state.isConnected,
    enabled = adas.miniWindow,
    h264 = state.family == DvrFamily.FVSM_FILE,
    flip = profile.displayFor(state.previewChannel),
)
