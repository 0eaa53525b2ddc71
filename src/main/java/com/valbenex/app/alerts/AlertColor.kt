package com.valbenex.app.alerts

/** Цвет предупреждения на экране: опасность, «можно ехать», информация. */
enum class AlertColor { RED, GREEN, BLUE }
