// Stand-in for AUSBC's ICaptureCallBack (AndroidUSBCamera, not served by the registry).
package com.jiangdg.ausbc.callback

interface ICaptureCallBack {
    fun onBegin()
    fun onError(error: String?)
    fun onComplete(path: String?)
}
