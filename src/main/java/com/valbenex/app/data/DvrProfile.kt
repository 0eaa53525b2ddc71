package com.valbenex.app.data

/**
 * A named camera configuration: the orientation fix for each lens and whether that lens
 * is corrected in hardware instead of by a software flip.
 */
data class DvrProfile(
    val key: String = "",
    val front: CameraFlip = CameraFlip(),
    val rear: CameraFlip = CameraFlip(),
    val frontHw: Boolean = false,      // front lens orientation is corrected in hardware
    val rearHw: Boolean = false,       // rear lens orientation is corrected in hardware
) {
    /**
     * Channel 2 selects the rear lens; every other value, including 0 and unknown channels, falls
     * back to the front lens. Note hwFor ignores rearHw, so a rear lens always displays its
     * software flip.
     */
    fun forChannel(channel: Int): CameraFlip = if (channel == 2) rear else front

    /** Per-lens hardware mode; the rear (channel 2) is never treated as hardware. */
    fun hwFor(channel: Int): Boolean = if (channel == 2) false else frontHw

    /** The orientation as DISPLAYED: identity for a hardware lens, the flip otherwise. */
    fun displayFor(channel: Int): CameraFlip =
        if (hwFor(channel)) CameraFlip() else forChannel(channel)
}
