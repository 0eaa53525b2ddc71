package com.valbenex.app.ui

/**
 * 复制状态标记
 *
 * - [NONE]：无标记
 * - [CAN_COPY]：可复制
 * - [QUEUED]：已排队
 * - [COPYING]：正在复制
 * - [DONE]：已复制
 */
enum class CopyMark {
    /**
     * Entries are listed in the order of the copy flow.
     */
    NONE,
    CAN_COPY,
    QUEUED,
    COPYING,
    DONE
}
