/*
 * Watches device state and acts only when the device key changes. On a change it selects that
 * device's stored profile. For a non-empty key in the FVSM family, it then pushes the profile's
 * front mirror and flip to the hardware on channel 1 and records success in the database. The last
 * seen key sits in a shared Ref, so repeated emissions for the same device do nothing.
 */
package com.valbenex.app.service

import com.valbenex.app.data.AppDatabase
import com.valbenex.app.lorvivan.LorvivanState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

import kotlin.jvm.internal.Ref

internal class HwOrientationCollector(
    private val lastKey: Ref.ObjectRef<String?>,
    private val service: DvrForegroundService,
    private val scope: CoroutineScope,
) : FlowCollector<LorvivanState> {
    override suspend fun emit(value: LorvivanState) {
        // The key is stored before any work below, so a failed select or apply is not retried
        // until the key changes.
        if (value.deviceKey == lastKey.element) return
        lastKey.element = value.deviceKey
        val db = AppDatabase.get(service.applicationContext)
        // Failures selecting the device profile are ignored.
        runCatching { db.select(value.deviceKey) }
        // If the select failed, this is whatever profile was current before.
        val p = db.current.value
        if (value.deviceKey.isNotEmpty() && value.family?.isFvsm == true) {
            delay(1500)
            val ch = 1
            val applied = runCatching { service.lorvivan.applyHwOrientation(ch, p.front.mirror, p.front.flip, false) }.getOrNull()
            // getOrNull turns a thrown exception into null, so only a true result marks channel 1
            // as set in hardware.
            if (applied == true) db.setHw(ch, true)
        }
    }
}
