package com.valbenex.app.lorvivan

/** Тип файла на карте/записи. */
enum class DvrFileType { VIDEO, VIDEO_REAR, LOCKED, PHOTO }
