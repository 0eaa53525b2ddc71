/*
 * On click, if the app lacks the draw-over-other-apps permission, it shows a banner asking the
 * user to grant it and press again, and tries to open that permission's settings screen for this
 * package. If the permission is granted, it sends the activity's task to the back.
 */
package com.valbenex.app.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.MutableState

internal class CameraPreviewOverlayClick(
    private val context: Context,
    private val animatedVisibilityScope: AnimatedVisibilityScope,
    private val banner: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // The granted branch acts only when context is an Activity; with any other context the
        // click does nothing.
        if (!Settings.canDrawOverlays(context)) {
            setBanner(banner, "Разрешите «Поверх других окон» и нажмите кнопку еще раз")
            // Opening the settings screen may fail on some devices; the failure is ignored.
            runCatching {
                context.startActivity(
                    Intent(
                        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:${context.packageName}"),
                    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            }
        } else {
            (context as? Activity)?.moveTaskToBack(true)
        }
    }
}
