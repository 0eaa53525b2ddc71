// Stand-in for AUSBC's RotateType (AndroidUSBCamera, not served by the registry): the values the app uses.
package com.jiangdg.ausbc.render.env

enum class RotateType { ANGLE_0, ANGLE_180, FLIP_LEFT_RIGHT, FLIP_UP_DOWN }
