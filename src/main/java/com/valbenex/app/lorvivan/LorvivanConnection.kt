package com.valbenex.app.lorvivan

/**
 * Состояние подключения к регистратору Lorvivan.
 */
enum class LorvivanConnection { NOT_FOUND, NO_PERMISSION, CONNECTING, CONNECTED, RESTART_REQUIRED, ERROR }
