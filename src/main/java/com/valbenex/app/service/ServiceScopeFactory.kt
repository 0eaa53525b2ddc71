package com.valbenex.app.service

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob

/**
 * Creates the service-lifetime scope. A [SupervisorJob] keeps one failing child from
 * cancelling the others.
 */
internal object ServiceScopeFactory : () -> CoroutineScope {
    /**
     * No dispatcher is given, so launches without one run on Dispatchers.Default.
     */
    override fun invoke(): CoroutineScope = CoroutineScope(SupervisorJob())
}
