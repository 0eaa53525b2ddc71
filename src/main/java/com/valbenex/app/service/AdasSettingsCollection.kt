/*
 * Feeds each ADAS settings emission from the preferences into a collector bound to the service.
 */
package com.valbenex.app.service

import com.valbenex.app.data.AppPrefs

internal suspend fun collectAdasSettings(prefs: AppPrefs, service: DvrForegroundService) {
    prefs.adas.collect(AdasSettingsCollector(service))
}
