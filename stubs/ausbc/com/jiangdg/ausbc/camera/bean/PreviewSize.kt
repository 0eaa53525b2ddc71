// Stand-in for AUSBC's PreviewSize (AndroidUSBCamera, not served by the registry).
package com.jiangdg.ausbc.camera.bean

data class PreviewSize(val width: Int, val height: Int)
