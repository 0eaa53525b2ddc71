/*
 * Exposes the stored recording settings as a StateFlow for the settings screen. Each setter
 * launches a write in viewModelScope and does not update settings itself, so the screen sees a new
 * value only when the repository's flow emits it.
 */
package com.valbenex.app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.valbenex.app.data.DvrSettings
import com.valbenex.app.data.SettingsRepository
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/** Настройки записи (DataStore) для экрана настроек; служба получает их через тот же поток. */
class SettingsViewModel(application: Application) : AndroidViewModel(application) {
    private val repo = SettingsRepository(application)

    /**
     * Eagerly starts collecting when the view model is created. The screen sees DvrSettings()
     * until the first stored value arrives.
     */
    val settings: StateFlow<DvrSettings> =
        repo.settingsFlow.stateIn(viewModelScope, SharingStarted.Eagerly, DvrSettings())

    /**
     * Writes are fire-and-forget, and one still running is cancelled when the view model is
     * cleared.
     */
    fun setPreviewSize(width: Int, height: Int) { viewModelScope.launch { repo.setPreviewSize(width, height) } }
    fun setMirror(horizontal: Boolean, vertical: Boolean) { viewModelScope.launch { repo.setMirror(horizontal, vertical) } }
    fun setSegmentDurationMin(minutes: Int) { viewModelScope.launch { repo.setSegmentDurationMin(minutes) } }
    fun setMinFreeSpaceMb(mb: Long) { viewModelScope.launch { repo.setMinFreeSpaceMb(mb) } }
    fun setRecordAudio(enabled: Boolean) { viewModelScope.launch { repo.setRecordAudio(enabled) } }
}
