package com.valbenex.app.alerts

/** Предупреждение на экране: [value] — число (скорость), [untilMs] — до какого elapsedRealtime, [seq] — номер показа. */
data class VisualAlert(val kind: AlertKind, val value: Int?, val untilMs: Long, val seq: Long)
