package com.valbenex.app.data

/**
 * ADAS configuration. [master] is the single kill-switch that gates every
 * feature; each feature also has its own toggle.
 */
data class AdasSettings(
    // --- global ---
    /** Master kill-switch. When false, no ADAS feature is needed. */
    val master: Boolean = false,

    // --- LDW / lane offset ---
    val enabled: Boolean = false,            // lane departure warning active
    val neuralLanes: Boolean = true,         // neural lane detection vs classic CV
    val showOverlay: Boolean = true,
    val minSpeedKmh: Int = 50,               // lane-warning speed threshold
    val sensitivity: Int = 2,
    val horizonPercent: Int = 50,
    val centerXPercent: Int = 50,
    val hoodPercent: Int = 95,
    val calibrated: Boolean = false,

    // --- Object awareness ---
    /** Object detection. */
    val objects: Boolean = false,
    val showBoxes: Boolean = true,           // draw detections on the overlay
    val fcw: Boolean = false,                // forward collision warning (on objects)
    val fcwSensitivity: Int = 2,
    val goAlert: Boolean = false,            // "go" when lead vehicle moves off
    val trafficLight: Boolean = false,       // red-light alert (on objects)

    // --- Sign & safety ---
    val speedSigns: Boolean = false,         // read posted speed limits
    val overtakeSigns: Boolean = false,      // no-overtaking signs
    val speedCams: Boolean = false,          // fixed speed cameras
    val camTolerance: Int = 10,              // tolerance before a speed-camera warning
    val autoLock: Boolean = false,           // auto-save a clip per event
    val autoLockSensitivity: Int = 2,
    val track: Boolean = false,

    // --- feedback (voice takes precedence over beep) ---
    val voice: Boolean = false,
    val beep: Boolean = false,
    val visual: Boolean = false,             // visual alert on the overlay
    val voiceConfirm: Boolean = false,

    val miniWindow: Boolean = false,

    // --- anonymous usage + crash statistics ---
    val anonStats: Boolean = true,
) {
    // This depends only on the feedback toggles and ignores master, so a mode is reported even
    // while every feature is gated off.
    val soundMode: SoundMode
        get() = when {
            // Voice is checked first, so with both voice and beep on the mode is VOICE and beep is
            // ignored. With neither on, the mode is OFF, whatever visual says.
            voice -> SoundMode.VOICE
            beep -> SoundMode.BEEP
            else -> SoundMode.OFF
        }

    /** Does any feature need object detection? */
    val needsObjects: Boolean get() = master && (objects || fcw || goAlert || trafficLight)
    // Sign reading needs master plus either sign toggle. speedCams is not included, so enabling
    // only speed cameras does not by itself request sign detection.
    val needsSigns: Boolean get() = master && (speedSigns || overtakeSigns)

    // The lane features gate on the LDW toggle `enabled` alone. neuralLanes, showOverlay and
    // calibrated do not affect whether lanes are needed.
    val needsLanes: Boolean get() = master && enabled

    /** Does any feature need camera frames at all? */
    val needsFrames: Boolean get() = needsLanes || needsObjects || needsSigns
}
