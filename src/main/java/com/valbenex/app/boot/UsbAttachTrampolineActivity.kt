/*
 * Closes itself as soon as it is created, so it shows no screen and leaves nothing running.
 */
package com.valbenex.app.boot

import android.app.Activity
import android.os.Bundle

/**
 * Пустая Activity-перехватчик подключения USB-устройства: сразу закрывается.
 */
class UsbAttachTrampolineActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        finish()
    }
}
