package com.valbenex.app.lorvivan

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import java.io.File
import kotlinx.coroutines.launch

/**
 * Реакция на событие накопителя, где лежит проигрываемое видео: если путь видео
 * ([LorvivanDvrController.fileVideoPath]) начинается с пути накопителя, сессия отключается.
 */
internal class MediaReceiver(private val controller: LorvivanDvrController) : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        // Broadcasts without a data URI carry no mount path, so they are ignored.
        val path = intent.data?.path ?: return
        val videoFile = controller.fileVideoPath ?: return
        Log.i("ValbeNex-Dvr", "Накопитель ${intent.action}: $path")
        // Whole path segments match: any video under the affected mount path counts, including
        // nested folders, but not one on a sibling mount whose name only starts the same.
        if (controller.fileMode && File(videoFile).startsWith(path)) {
            // Launched on the controller scope because onReceive must return quickly.
            controller.scope.launch { controller.disconnectInternal() }
        }
    }
}
