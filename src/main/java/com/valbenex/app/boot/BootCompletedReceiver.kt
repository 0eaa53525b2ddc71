package com.valbenex.app.boot

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Приёмник события загрузки системы.
 */
class BootCompletedReceiver : BroadcastReceiver() {

    /**
     * Receiving this broadcast does nothing; no service or activity is started here.
     */
    override fun onReceive(context: Context, intent: Intent) {
        // При загрузке никаких действий не выполняется.
    }
}
