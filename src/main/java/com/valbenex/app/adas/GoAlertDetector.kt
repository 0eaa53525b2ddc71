package com.valbenex.app.adas

/**
 * Decides when "Car in front has started moving" fires. Two independent cues, either of which
 * arms the alert; it fires once the armed state has held for [GO_DELAY_MS]:
 *  • light-LESS: the lead car's box shrinks noticeably from its stopped-baseline width, or the
 *    lead disappears for over a second — smaller box = further away = gap opening;
 *  • traffic light: at least two red/yellow frames followed by at least two green frames.
 * After firing it re-arms only once the car is moving again.
 */
class GoAlertDetector {

    private var stillMs = 0L            // continuous stationary time; 0 = moving now
    private var lastLightMs = 0L        // when we last had any light detection (cycle timeout)
    private var refWidth = 0f           // stopped-baseline width of the lead box (light-less cue)
    private var refSamples = 0
    private var leadLostSinceMs = 0L    // when the lead box vanished after the baseline was set
    private var redSeen = 0             // frames seeing RED/YELLOW
    private var greenFrames = 0         // GREEN frames since the last RED/YELLOW
    private var pendingSinceMs = 0L     // when a cue condition first held (settle timer)
    private var fired = false

    /**
     * Each cue has its own switch: [useLead] enables the lead-box cue, [useLight] the
     * traffic-light cue. Both off: this never fires.
     */
    fun update(
        lead: Detection?,
        light: LightColor,
        stationaryMs: Long,
        nowMs: Long,
        useLead: Boolean,
        useLight: Boolean,
    ): Boolean {
        // stationaryMs of 0 means the car is moving, and any nonzero value is the ongoing stop
        // duration.
        if (stationaryMs == 0L) {           // MOVING: re-arm, forget all cues
            reset(); return false
        }
        stillMs = stationaryMs
        // Once fired, no further alert is possible until the car moves and reset clears this flag.
        if (fired) return false

        // ── light-less cue: the remembered lead box has shrunk or vanished ──
        var gapOpening = false
        // Waiting 2.5 s lets the car settle so the baseline is taken from a stopped lead.
        if (useLead && stationaryMs > 2_500L) {
            // Boxes narrower than 10% of the frame are too distant to measure shrinkage reliably
            // and count as no lead.
            if (lead != null && (lead.x2 - lead.x1) > 0.10f) {
                val w = lead.x2 - lead.x1
                leadLostSinceMs = 0L
                if (refSamples < 6) {
                    // The baseline is an EMA over the first six wide sightings; the first sample
                    // seeds it directly.
                    refWidth = if (refSamples == 0) w else 0.7f * refWidth + 0.3f * w
                    refSamples++
                } else if (w < refWidth * 0.80f) {
                    gapOpening = true          // box 20%+ smaller than when it stopped = gap opening
                }
            } else if (refSamples >= 6) {
                // Vanished for more than a second after the baseline was set.
                if (leadLostSinceMs == 0L) leadLostSinceMs = nowMs
                // leadLostSinceMs resets to 0 whenever the lead reappears, so only one unbroken
                // absence counts.
                if (nowMs - leadLostSinceMs > 1_000L) gapOpening = true
            }
        }

        // ── light cue: red/yellow then green (needs traffic-light detection) ──
        var greenReady = false
        if (useLight && stationaryMs > 1_500L) {
            when (light) {
                // Any red or yellow frame clears the green count, so the greens must come after
                // the last red.
                LightColor.RED, LightColor.YELLOW -> { redSeen++; greenFrames = 0; lastLightMs = nowMs }
                LightColor.GREEN -> { greenFrames++; lastLightMs = nowMs }
                LightColor.NONE ->
                    if (nowMs - lastLightMs > 4_000L) { redSeen = 0; greenFrames = 0 }
            }
            greenReady = redSeen >= 2 && greenFrames >= 2
        }

        val armed = gapOpening || greenReady
        if (armed) {
            // The delay timer restarts whenever neither cue holds on a frame, so the armed state
            // must hold continuously.
            if (pendingSinceMs == 0L) pendingSinceMs = nowMs
            if (nowMs - pendingSinceMs >= GO_DELAY_MS) { fired = true; return true }
        } else {
            pendingSinceMs = 0L
        }
        return false
    }

    fun reset() {
        stillMs = 0L; refWidth = 0f; refSamples = 0; leadLostSinceMs = 0L
        pendingSinceMs = 0L; fired = false; redSeen = 0; greenFrames = 0
    }

    companion object { const val GO_DELAY_MS = 1_500L }
}
