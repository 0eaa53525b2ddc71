/*
 * Plays a recorder stream by taking H.264 and AAC frames from the controller's listener callbacks,
 * buffering them in two bounded queues, and draining each queue on its own worker thread into a
 * MediaCodec decoder. Video is rendered straight to the given Surface, and decoded audio PCM is
 * written to an AudioTrack. Frames are accepted only after start() has set the running flag.
 * stop() clears the flag, interrupts and joins both threads, and each thread releases its own
 * codec in its finally block. The video thread rebuilds its decoder in a loop, waiting for a key
 * frame each time.
 */
package com.valbenex.app.lorvivan

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.media.MediaCodec
import android.media.MediaFormat
import android.util.Log
import android.view.Surface
import java.nio.ByteBuffer
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Воспроизведение потока регистратора:
 *  — видео H.264 (фреймы Annex-B) → MediaCodec → Surface (с ожиданием ключевого кадра);
 *  — аудио AAC → MediaCodec → AudioTrack.
 *
 * При каждом (пере)запуске декодера ждём ключевой кадр и пересоздаём декодер.
 */
class DvrStreamDecoder(
    private val width: Int = 1920,
    private val height: Int = 1080,
    private val onFirstFrame: () -> Unit = {},
    /** Воспроизводить аудио-поток регистратора. */
    private val playAudio: Boolean = true
) : LorvivanDvrController.StreamListener {

    // Each queue holds at most MAX_QUEUE frames. The callback thread fills it and one worker
    // thread empties it.
    private val videoQueue = ArrayBlockingQueue<ByteArray>(MAX_QUEUE)
    private val audioQueue = ArrayBlockingQueue<ByteArray>(MAX_QUEUE)

    // This flag is read by callback threads and worker threads alike. Clearing it ends every wait
    // loop within one poll timeout.
    @Volatile private var running = false
    @Volatile private var surface: Surface? = null
    private var videoThread: Thread? = null
    private var audioThread: Thread? = null

    /** Сколько кадров реально ушло на экран. */
    @Volatile var renderedFrames: Long = 0
        private set
    /** Время последнего отрисованного кадра. */
    @Volatile var lastFrameMs: Long = 0
        // A value of zero means nothing has been rendered yet. The stall check in runVideo fires
        // only once this is nonzero, so it is reset to 0 before a restart.
        private set

    override fun onVideo(frame: ByteArray) {
        if (!running) return
        // When the queue is full, all 60 buffered frames are dropped and only the incoming one is
        // kept, so latency cannot build up.
        if (!videoQueue.offer(frame)) { videoQueue.clear(); videoQueue.offer(frame) }
    }

    override fun onAudio(frame: ByteArray) {
        if (!running || !playAudio) return
        // Audio drops only the oldest frame. If the worker emptied the queue between offer and
        // poll, poll returns null and the new frame is not re-offered.
        if (!audioQueue.offer(frame) && audioQueue.poll() != null) audioQueue.offer(frame)
    }

    fun start(target: Surface) {
        // Stopping first keeps a second start() from leaving the old threads draining the same
        // queues.
        stop()
        surface = target
        running = true
        videoQueue.clear(); audioQueue.clear()
        // Видеодекодер перезапускается, пока декодирование не остановлено.
        videoThread = Thread({
            while (running) {
                runVideo(target)
                // runVideo returns on a stall, an error or stop. The 500 ms pause keeps a failing
                // codec from being recreated in a tight loop.
                if (running) runCatching { Thread.sleep(500) }
            }
        }, "dvr-h264").also { it.start() }
        audioThread = Thread({ runAudio() }, "dvr-aac").also { it.start() }
    }

    fun stop() {
        running = false
        videoThread?.interrupt(); audioThread?.interrupt()
        // Each join waits at most 500 ms, so a thread blocked inside a codec call can outlive
        // stop().
        runCatching { videoThread?.join(500) }; runCatching { audioThread?.join(500) }
        videoThread = null; audioThread = null
        surface = null
    }

    // ---- Видео: H.264 → Surface ----
    private fun runVideo(target: Surface) {
        // This flag is local to one decoder run, so onFirstFrame fires again after every restart.
        var sentFirst = false
        var codec: MediaCodec? = null
        try {
            // Ждём ключевой кадр в очереди.
            var keyframe: ByteArray? = null
            // Frames before the first IDR or SPS are discarded. The 200 ms poll timeout lets the
            // loop recheck running.
            while (running && keyframe == null) {
                val f = videoQueue.poll(200, TimeUnit.MILLISECONDS) ?: continue
                if (isKeyFrame(f)) keyframe = f
            }
            if (!running || keyframe == null) return

            codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
            val fmt = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height)
            // No codec-specific data is set, so the decoder relies on SPS/PPS arriving in-band
            // with the key frame.
            codec.configure(fmt, target, null, 0)
            codec.start()
            Log.i(TAG, "Декодер H.264 запущен (${codec.name})")
            val info = MediaCodec.BufferInfo()
            var pts = 0L

            while (running) {
                // Сначала подаём найденный ключевой кадр, затем кадры из очереди.
                val au = keyframe ?: videoQueue.poll(100, TimeUnit.MILLISECONDS)
                keyframe = null
                if (au != null) {
                    // The call waits up to 50 ms for a free input buffer. If none comes, this
                    // frame is skipped because au is not kept.
                    val inIdx = codec.dequeueInputBuffer(50_000)
                    if (inIdx >= 0) {
                        val buf = codec.getInputBuffer(inIdx) ?: continue
                        // Frames larger than the input buffer are truncated to its capacity.
                        val len = au.size.coerceAtMost(buf.capacity())
                        buf.clear(); buf.put(au, 0, len)
                        codec.queueInputBuffer(inIdx, 0, len, pts, 0)
                        // The timestamp advances a fixed 33,333 µs per frame, a nominal 30 fps,
                        // whatever the real arrival times are.
                        pts += 33_333L
                    }
                }
                // Декодер давно не выдаёт кадров — перезапуск, но только на ключевом кадре.
                if (au != null && lastFrameMs > 0 &&
                    System.currentTimeMillis() - lastFrameMs > 3000 && isKeyFrame(au)) {
                    // For example, if the last render was at 10,000 ms and a key frame arrives at
                    // 13,500 ms, then 3,500 > 3000 and the decoder is torn down. That key frame
                    // was already queued to the old codec, so the next run waits for a fresh one.
                    Log.w(TAG, "Декодер H.264 не выдает кадры — перезапуск")
                    lastFrameMs = 0
                    break
                }
                // Отдаём готовые кадры на экран.
                while (true) {
                    // A timeout of 0 makes this non-blocking. Every negative code, including
                    // format changes, ends draining for this pass.
                    val outIdx = codec.dequeueOutputBuffer(info, 0)
                    if (outIdx < 0) break
                    codec.releaseOutputBuffer(outIdx, true) // рендер в Surface
                    renderedFrames++
                    lastFrameMs = System.currentTimeMillis()
                    if (!sentFirst) { onFirstFrame(); sentFirst = true }
                }
            }
        } catch (ie: InterruptedException) {
            // Нормальное завершение при stop().
        } catch (e: Throwable) {
            Log.e(TAG, "Декодер H.264", e)
        }
        finally {
            // stop and release are wrapped separately so a failing stop still lets release run.
            runCatching { codec?.stop() }
            runCatching { codec?.release() }
        }
    }

    // ---- Аудио: AAC → AudioTrack ----
    private fun runAudio() {
        var codec: MediaCodec? = null
        var track: AudioTrack? = null
        try {
            // Ждём первый аудио-кадр.
            var first: ByteArray? = null
            // With playAudio false the queue stays empty, so this loop just polls until stop().
            while (running && first == null) first = audioQueue.poll(200, TimeUnit.MILLISECONDS)
            if (first == null) return

            codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
            // The sample rate and channel count are fixed here rather than read from the ADTS
            // header. KEY_IS_ADTS tells the decoder that each input keeps its ADTS header.
            val fmt = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 8000, 1).apply {
                setInteger(MediaFormat.KEY_IS_ADTS, 1)                   // сырые AAC-фреймы регистратора (ADTS)
                setInteger(MediaFormat.KEY_AAC_PROFILE, 2)               // AAC-LC
                val asc = byteArrayOf(0x15.toByte(), 0x88.toByte())     // LC, 8000 Гц, 1 канал
                setByteBuffer("csd-0", ByteBuffer.wrap(asc))
            }
            codec.configure(fmt, null, null, 0)
            codec.start()

            val info = MediaCodec.BufferInfo()
            var pts = 0L
            while (running) {
                val au = first ?: audioQueue.poll(100, TimeUnit.MILLISECONDS)
                first = null
                if (au != null) {
                    val inIdx = codec.dequeueInputBuffer(50_000)
                    if (inIdx >= 0) {
                        val ib = codec.getInputBuffer(inIdx) ?: continue
                        val len = au.size.coerceAtMost(ib.capacity())
                        ib.clear(); ib.put(au, 0, len)
                        codec.queueInputBuffer(inIdx, 0, len, pts, 0)
                        // 1024 сэмпла при 8000 Гц = 128 мс на кадр.
                        pts += 128_000L
                    }
                }
                while (true) {
                    val outIdx = codec.dequeueOutputBuffer(info, 0)
                    // Формат вывода сменился — пересоздаём AudioTrack.
                    if (outIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        track?.release()
                        track = createTrack(codec.outputFormat)
                        continue
                    }
                    if (outIdx < 0) break
                    // This is a fallback for when output arrives before any format-change event.
                    if (track == null) track = createTrack(codec.outputFormat)
                    val out = codec.getOutputBuffer(outIdx)
                    if (out != null && info.size > 0) {
                        val pcm = ByteArray(info.size)
                        out.position(info.offset); out.get(pcm, 0, info.size)
                        // AudioTrack.write on a byte array blocks in stream mode, so playback
                        // paces this loop.
                        track?.write(pcm, 0, pcm.size)
                    }
                    codec.releaseOutputBuffer(outIdx, false)
                }
            }
        } catch (ie: InterruptedException) {
        } catch (e: Throwable) {
            Log.e(TAG, "Декодер звука", e)
        } finally {
            runCatching { track?.stop() }; runCatching { track?.release() }
            runCatching { codec?.stop() }; runCatching { codec?.release() }
        }
    }

    private fun createTrack(f: MediaFormat): AudioTrack {
        // getInteger throws when a key is missing, so 8000 Hz and mono are used as defaults.
        val sr = runCatching { f.getInteger(MediaFormat.KEY_SAMPLE_RATE) }.getOrDefault(8000)
        val ch = runCatching { f.getInteger(MediaFormat.KEY_CHANNEL_COUNT) }.getOrDefault(1)
        val mask = if (ch >= 2) AudioFormat.CHANNEL_OUT_STEREO else AudioFormat.CHANNEL_OUT_MONO
        // getMinBufferSize can return a negative error code, and the floor of 2048 also covers
        // that case. For example, a result of 640 becomes 2048 and the buffer becomes 8192 bytes.
        val min = AudioTrack.getMinBufferSize(sr, mask, AudioFormat.ENCODING_PCM_16BIT)
            .coerceAtLeast(2048)
        return AudioTrack.Builder()
            .setAudioAttributes(AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE).build())
            .setAudioFormat(AudioFormat.Builder()
                .setSampleRate(sr).setChannelMask(mask)
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
            .setBufferSizeInBytes(min * 4)
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build().also { it.play() }
    }

    companion object {
        private const val TAG = "ValbeNex-H264"
        /**
         * At the nominal 30 fps, 60 video frames are about two seconds.
         */
        private const val MAX_QUEUE = 60

        /** Annex-B NAL-фрейм (с 3-/4-байтным старт-кодом). */
        fun isH264(f: ByteArray): Boolean =
            f.size > 4 && f[0] == 0.toByte() && f[1] == 0.toByte() &&
                (f[2] == 1.toByte() || (f[2] == 0.toByte() && f[3] == 1.toByte()))

        /** Сырой ADTS AAC-фрейм: 12-битный syncword 0xFFF, заявленный размер помещается в фрейм. */
        fun isAdts(f: ByteArray): Boolean {
            if (f.size < 8 || f.size > 8192) return false
            if (f[0] != 0xFF.toByte() || (f[1].toInt() and 0xF0) != 0xF0) return false
            // frame_length is 13 bits: the low 2 bits of byte 3, all of byte 4, and the top 3 bits
            // of byte 5. For example, bytes 01 40 20 give 2048 + 512 + 1 = 2561, which is accepted
            // only if the array holds at least 2561 bytes.
            val len = ((f[3].toInt() and 0x03) shl 11) or
                ((f[4].toInt() and 0xFF) shl 3) or ((f[5].toInt() and 0xE0) ushr 5)
            return len in 7..f.size
        }

        /** Кадр содержит ключевой кадр (IDR, NAL = 5) или SPS (7). */
        fun isKeyFrame(f: ByteArray): Boolean {
            var i = 0
            // The limit keeps f[i + 3] in bounds and caps the scan at 4096 positions. A 4-byte
            // start code is still found one byte in as 00 00 01. For example, 00 00 00 01 65
            // matches at i = 1, and 0x65 and 0x1F give 5.
            val limit = (f.size - 4).coerceAtMost(4096)
            while (i < limit) {
                if (f[i] == 0.toByte() && f[i + 1] == 0.toByte() && f[i + 2] == 1.toByte()) {
                    val nal = f[i + 3].toInt() and 0x1F
                    if (nal == 5 || nal == 7) return true
                    // The scan skips past the start code, since its bytes cannot begin another
                    // one.
                    i += 3
                } else i++
            }
            return false
        }
    }
}
