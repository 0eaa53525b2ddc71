/*
 * Describes a root a recording can be written to; both sizes are read again from StatFs on every
 * access and are 0 when the path cannot be queried.
 */
package com.valbenex.app.storage

import android.os.StatFs
import java.io.File

/** Куда писать запись: внутренняя память или карта. */
data class StorageTarget(
    val id: String,
    val title: String,
    val root: File,
    val removable: Boolean
) {
    val freeBytes: Long
        get() = try {
            StatFs(root.path).availableBytes
        } catch (_: Throwable) {
            0L
        }

    val totalBytes: Long
        get() = try {
            StatFs(root.path).totalBytes
        } catch (_: Throwable) {
            0L
        }
}
