// Stand-in for AUSBC's ICameraStateCallBack (AndroidUSBCamera, not served by the registry).
package com.jiangdg.ausbc.callback

import com.jiangdg.ausbc.MultiCameraClient

interface ICameraStateCallBack {
    enum class State { OPENED, CLOSED, ERROR }

    fun onCameraState(self: MultiCameraClient.ICamera, code: State, msg: String?)
}
