package com.valbenex.app.lorvivan

import android.content.Context
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.util.Log
import com.valbenex.app.data.AppPrefs
import com.lorvivan.cameramjpeg.UvcCamera

/**
 * Учёт единственной загруженной на процесс нативной библиотеки камеры и детектор устройства.
 *
 * Для семейства fvsm вариант библиотеки берётся из настроек; Lorvivan-V1 — всегда
 * uvccamera-lib. Уже загруженную библиотеку сменить нельзя, поэтому при несовпадении
 * требуется перезапуск.
 *
 * - [findDevice] — ищем в системе USB-девайс, относящийся хоть к одному из поддерживаемых
 *   семейств. Возвращаем первый подходящий.
 * - [ensureLoaded] — гарантируем, что для этого семейства загружена нужная библиотека.
 *   Если уже загружена подходящая — ок. Если загружена другая — не перезагружаем,
 *   а возвращаем false.
 */
object DvrLibrary {

    private const val TAG = "ValbeNex-Lib"
    private const val LIB_LORVIVAN_V1 = "uvccamera-lib"

    /** Семейство, под которое реально загружена библиотека. null пока ничего не загружали. */
    @Volatile var loadedFamily: DvrFamily? = null
        private set

    /** SO-имя варианта сборки, который для семейства возьмётся при загрузке. */
    fun libNameFor(context: Context, family: DvrFamily): String = when (family) {
        DvrFamily.LORVIVAN_V1 -> LIB_LORVIVAN_V1
        DvrFamily.FVSM -> AppPrefs.get(context).fvsmVariant.libName
        // всегда вариант B
        DvrFamily.FVSM_FILE -> FvsmLibVariant.B.libName
    }

    /** Находит первый подключённый подходящий в данный момент видеорегистратор. Null — нет. */
    fun findDevice(context: Context): Pair<UsbDevice, DvrFamily>? {
        val um = context.getSystemService(Context.USB_SERVICE) as UsbManager
        // Returns the first match in deviceList order; further supported devices are ignored.
        for (d in um.deviceList.values) {
            val f = DvrFamily.of(d) ?: continue
            return d to f
        }
        return null
    }

    /**
     * Загружает `.so`-вариант для [family], если ещё ничего не загружено. Если библиотека уже
     * загружена — возвращает true, если она совпадает с требуемой (для FVSM_FILE подходит
     * любой вариант fvsm); иначе — возвращает false (требуется перезапуск).
     */
    @Synchronized
    fun ensureLoaded(context: Context, family: DvrFamily): Boolean {
        val need = libNameFor(context, family)
        val loaded = UvcCamera.getLoadedLibrary()
        // A file-based session can reuse whichever fvsm variant is already loaded, because it
        // needs no USB-specific build.
        val matches = loaded == need ||
            // для FVSM_FILE подходит любой вариант fvsm
            (family == DvrFamily.FVSM_FILE && loaded in FvsmLibVariant.values().map { it.libName })
        // Only one native library can exist per process, so once one is loaded the answer comes
        // from the match check and nothing is reloaded.
        if (loaded != null) {
            if (!matches) {
                Log.w(
                    TAG,
                    "Загружена $loaded, а для ${family.name} нужна $need — требуется перезапуск",
                )
                // Callers must treat false as "restart required", because loading a second variant
                // in this process is not possible.
                return false
            }
            return true
        }
        Log.i(TAG, "Загружаем библиотеку lib$need.so для ${family.name}")
        // The library must load before loadedFamily is recorded, so a failed load leaves
        // loadedFamily unchanged.
        UvcCamera.load(need)
        loadedFamily = family
        // Saving the loaded name lets the next start see which variant this process used.
        AppPrefs.get(context).lastLoadedLibrary = need
        return true
    }
}
