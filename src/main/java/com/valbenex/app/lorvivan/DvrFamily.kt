package com.valbenex.app.lorvivan

import android.hardware.usb.UsbDevice

/**
 * Поддерживаемые семейства видеорегистраторов. Семейство определяется по USB vendorId/productId.
 *
 * - FVSM_FILE — тот же протокол fvsm, но без USB-устройства (список productIds пуст,
 *               поэтому по USB это семейство не находится).
 */
enum class DvrFamily(
    val title: String,
    val vendorId: Int,
    val productIds: Set<Int>,
) {
    LORVIVAN_V1("Lorvivan (Traffic safety guard)", 0x1902, setOf(0x3241, 0x3333)),
    FVSM("fvsm (1 или 2 камеры)", 0x0951, setOf(0x1666)),
    /**
     * The empty productIds set makes matches() always false, so of() never returns this entry for
     * a USB device.
     */
    FVSM_FILE("fvsm через накопитель", 0x0000, emptySet()); // USB не нужен

    /**
     * FVSM_FILE uses the same protocol as FVSM, and forFamily maps both to FvsmProtocol.
     */
    val isFvsm: Boolean get() = this == FVSM || this == FVSM_FILE

    fun matches(d: UsbDevice): Boolean =
        productIds.isNotEmpty() && d.vendorId == vendorId && d.productId in productIds

    companion object {
        /**
         * Declaration order decides which family wins if two entries ever match the same device.
         */
        fun of(d: UsbDevice): DvrFamily? = values().firstOrNull { it.matches(d) }
    }
}
