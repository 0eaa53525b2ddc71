/*
 * Bundles camera slot states, storage state and GPS info into one immutable value.
 */
package com.valbenex.app.service

import com.valbenex.app.location.GpsInfo
import com.valbenex.app.storage.StorageState

/**
 * Defaults are no cameras, MISSING storage and a default GpsInfo.
 */
data class DvrUiState(
    val cameras: List<CameraSlotUiState> = emptyList(),
    val storageState: StorageState = StorageState.MISSING,
    val gps: GpsInfo = GpsInfo()
)
