package com.valbenex.app.service

import com.valbenex.app.update.StatsReporter

import kotlinx.coroutines.flow.FlowCollector

/**
 * On every true emission (app in the foreground) checks for an app update and reports
 * [StatsReporter.onForeground]; false emissions are ignored.
 */
class ForegroundUpdateCollector(
    private val service: DvrForegroundService,
    private val stats: StatsReporter,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) {
            // The update check runs before onForeground, so onForeground waits until check returns
            // and is skipped if it throws.
            service.updater.check()
            stats.onForeground()
        }
    }
}
