/*
 * Holds an APK's package name with its numeric and display versions.
 */
package com.valbenex.app.update

data class ApkVersion(
    val packageName: String,
    val versionCode: Long,
    val versionName: String
)
