/*
 * Plays each voice prompt through the service only while voice confirmation is on in the ADAS
 * preferences.
 */
package com.valbenex.app.service

import com.valbenex.app.data.AppPrefs
import com.valbenex.app.voice.VoicePrompt

import kotlinx.coroutines.flow.FlowCollector

internal class VoicePromptCollector(private val prefs: AppPrefs, private val service: DvrForegroundService) :
    FlowCollector<VoicePrompt> {
    override suspend fun emit(v: VoicePrompt) {
        // The setting is read on each emission, so toggling it affects the next prompt without
        // resubscribing.
        if (prefs.adas.value.voiceConfirm) {
            service.voice.play(v)
        }
    }
}
