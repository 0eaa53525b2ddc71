// Stand-in for AUSBC's IPreviewDataCallBack (AndroidUSBCamera, not served by the registry).
package com.jiangdg.ausbc.callback

interface IPreviewDataCallBack {
    enum class DataFormat { RGBA }

    fun onPreviewData(data: ByteArray?, width: Int, height: Int, format: DataFormat)
}
