package com.valbenex.app.util

object Constants {
    // Notifications
    const val NOTIFICATION_CHANNEL_ID = "dvr_recording_channel"
    /**
     * Fixed ID, so posting again replaces the same recording notification.
     */
    const val NOTIFICATION_ID = 1001

    // Service actions
    const val ACTION_START_SERVICE = "com.valbenex.app.action.START"
    const val ACTION_STOP_SERVICE = "com.valbenex.app.action.STOP"

    // Defaults
    const val DEFAULT_PREVIEW_WIDTH = 1280
    const val DEFAULT_PREVIEW_HEIGHT = 720
    /**
     * In minutes; the free-space floor below is in megabytes, hence the Long.
     */
    const val DEFAULT_SEGMENT_DURATION_MIN = 3
    const val DEFAULT_MIN_FREE_SPACE_MB = 500L

    // Directory name for recordings
    const val RECORDINGS_DIR_NAME = "DVR"

    // Maximum number of simultaneously open camera streams
    const val MAX_SUPPORTED_CAMERA_STREAMS = 2
}
