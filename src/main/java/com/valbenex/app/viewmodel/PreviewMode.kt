package com.valbenex.app.viewmodel

/** Which camera previews are shown. */
enum class PreviewMode {
    /** First camera only. */
    CAM1,
    /** Second camera only. */
    CAM2,
    /** One camera with the other as a picture-in-picture insert. */
    PICTURE_IN_PICTURE,
    /** Both cameras at once. */
    BOTH
}
