/*
 * Checks whether the runtime permissions for camera, audio, location, notifications and legacy
 * storage are granted, and builds the list of permissions to request. Every check goes through
 * has. The SDK cutoffs in the individual checks match those in requiredRuntimePermissions.
 */
package com.valbenex.app.util

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat

object PermissionUtils {

    fun hasCameraPermission(context: Context): Boolean =
        has(context, Manifest.permission.CAMERA)

    fun hasAudioPermission(context: Context): Boolean =
        has(context, Manifest.permission.RECORD_AUDIO)

    /**
     * Either precise or approximate location counts as granted.
     */
    fun hasLocationPermission(context: Context): Boolean =
        has(context, Manifest.permission.ACCESS_FINE_LOCATION) ||
            has(context, Manifest.permission.ACCESS_COARSE_LOCATION)

    fun hasNotificationPermission(context: Context): Boolean {
        // Before Android 13 notifications need no runtime grant, so this returns true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true
        return has(context, Manifest.permission.POST_NOTIFICATIONS)
    }

    fun hasStoragePermission(context: Context): Boolean {
        // Android 10 (Q) itself still needs both read and write granted.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) return true // scoped storage
        return has(context, Manifest.permission.READ_EXTERNAL_STORAGE) &&
            has(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    fun requiredRuntimePermissions(): Array<String> {
        val list = mutableListOf(
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            list += Manifest.permission.POST_NOTIFICATIONS
        }
        // The cutoff includes Q, the same as in hasStoragePermission.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            list += Manifest.permission.READ_EXTERNAL_STORAGE
            list += Manifest.permission.WRITE_EXTERNAL_STORAGE
        }
        return list.toTypedArray()
    }

    /**
     * Needs every listed entry, so both location permissions must be granted, which is stricter
     * than hasLocationPermission.
     */
    fun hasAllRequiredPermissions(context: Context): Boolean =
        requiredRuntimePermissions().all { has(context, it) }

    private fun has(context: Context, permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
}
