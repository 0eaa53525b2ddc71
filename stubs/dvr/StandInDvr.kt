// Stand-in for a USB dashcam (Lorvivan V1 or FVSM, binary or text firmware) together with the
// vendor's native DVR libraries (uvccamera-lib, fvsm_a, fvsm_b), which can't be had. It keeps the
// DVR's state, answers each protocol's commands from it, and sends status and picture frames
// through the callbacks the app registers. ShadowUvcCamera routes UvcCamera's natives here. It is
// plugged as a UsbDevice or, for the FVSM_FILE family, mounted as a USB drive under /storage.
package com.valbenex.stubs.dvr

import android.content.Context
import android.hardware.usb.IUsbSerialReader
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.net.Uri
import com.serenegiant.usb.IFrameCallback
import com.valbenex.app.shadows.plugUsb
import com.valbenex.app.shadows.unplugUsb
import java.io.File
import java.nio.file.Files
import java.nio.file.Paths

class StandInDvr(val kind: Kind, val firmware: String = kind.firmware) {
    enum class Kind(val vendorId: Int, val productId: Int, val firmware: String) {
        V1(0x1902, 0x3241, "LV1-2024.05"),
        FVSM(0x0951, 0x1666, "FVSM2024A01S"),
        FVSM_TEXT(0x0951, 0x1666, "FVSM2024A01S_v2.3.1"),
    }

    enum class FileKind(val v1Flag: Int, val v1Prefix: String, val fvsmCode: Int) {
        VIDEO(0x8000, "MOV", 0), LOCKED(0x1000, "LOK", 1), PHOTO(0x4000, "PHO", 3)
    }

    companion object {
        const val DRIVE_CMD = "Android/data/com.fvsm.camera/fvlog"
    }

    /** time: year, month (1-12), day, hour, minute, second. */
    class Clip(val name: String, val kind: FileKind, val number: Int, val time: IntArray, val bytes: ByteArray, val durationSec: Int)

    private val fvsm get() = kind != Kind.V1
    private val text get() = kind == Kind.FVSM_TEXT

    var recording = false
    var locked = false
    var muted = false
    var watermark = false
    var card = true
    var clipMinutes = if (fvsm) 3 else 1
    var channel = 1
    var mirror = false
    var flip = false
    var resolution = 6
    var playbackMode = false
    var playState = 0                 // 0 stop, 1 play, 2 pause
    var position = 0
    var playFile: Clip? = null
    var clock: IntArray? = null       // last time the app set
    var formats = 0
    val files = mutableListOf<Clip>()
    private var reading: Clip? = null
    private var readPos = 0

    @Volatile var stateCallback: IFrameCallback? = null
    @Volatile var frameCallback: IFrameCallback? = null
    @Volatile var adasCallback: IFrameCallback? = null
    @Volatile var uploadAdas = false

    /** Adds a file the way this DVR names it. */
    fun addFile(k: FileKind, time: IntArray, bytes: ByteArray, durationSec: Int = 60): Clip = synchronized(this) {
        val n = files.size + 1
        val name = if (fvsm) {
            "%04d%02d%02d_%02d%02d%02d_ch0.%s".format(time[0], time[1], time[2], time[3], time[4], time[5], if (k == FileKind.PHOTO) "jpg" else "mp4")
        } else "${k.v1Prefix}%05d.${if (k == FileKind.PHOTO) "jpg" else "avi"}".format(n)
        Clip(name, k, n, time, bytes, durationSec).also { files += it }
    }

    fun usbDevice(): UsbDevice = UsbDevice.Builder(
        "/dev/bus/usb/001/00${kind.ordinal + 2}", kind.vendorId, kind.productId, 0xEF, 2, 1,
        "stand-in", "DVR ${kind.name}", "1.0", arrayOf(), "SN${kind.ordinal}", false, false, false, false, false,
    ).build(object : IUsbSerialReader.Stub() {
        // The serial is returned for any package, whereas Android's reader refuses the serial to
        // an app that has no permission for the device.
        override fun getSerial(packageName: String?): String = "SN${kind.ordinal}"
    })

    /** Plugs the DVR into Robolectric's UsbManager, as Android does, and routes the native calls to it. */
    fun plug(context: Context, permission: Boolean = true) {
        ShadowUvcCamera.dvr = this
        plugUsb(context, usbDevice(), permission)
    }

    fun unplug(context: Context) {
        unplugUsb(context, usbDevice())
        if (ShadowUvcCamera.dvr === this) ShadowUvcCamera.dvr = null
    }

    /** The folder Android mounted this DVR at when it shows up as a USB drive (FVSM_FILE); null when it doesn't. */
    var drive: File? = null
        private set

    /**
     * Mounts the DVR as Android mounts a USB drive, under /storage: its marker file "fv" and its
     * command file Android/data/com.fvsm.camera/fvlog; then routes the native calls to it.
     */
    fun insertDrive(context: Context, name: String = "dvr-usb") {
        val d = File("/storage/$name")
        File(d, "Android/data/com.fvsm.camera").mkdirs()
        File(d, "fv").writeBytes(ByteArray(0))
        File(d, DRIVE_CMD).writeBytes(ByteArray(0))
        drive = d
        ShadowUvcCamera.dvr = this
        // The mount here is only a folder and this broadcast; no storage volume is registered with
        // StorageManager, as Android does for a real USB drive.
        context.sendBroadcast(Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(d)))
    }

    /** Ejects the drive as Android does: ACTION_MEDIA_EJECT, the folder goes, ACTION_MEDIA_UNMOUNTED. */
    fun ejectDrive(context: Context) {
        val d = drive ?: return
        context.sendBroadcast(Intent(Intent.ACTION_MEDIA_EJECT, Uri.fromFile(d)))
        d.deleteRecursively()
        d.parentFile?.delete() // /storage, when nothing else is mounted there
        drive = null
        if (ShadowUvcCamera.dvr === this) ShadowUvcCamera.dvr = null
        context.sendBroadcast(Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.fromFile(d)))
    }

    /** A DVR on a drive hears only what is written through the descriptor of its command file. */
    fun hears(fd: Int): Boolean {
        val d = drive ?: return true
        return runCatching { Files.readSymbolicLink(Paths.get("/proc/self/fd/$fd")) == File(d, DRIVE_CMD).toPath() }.getOrDefault(false)
    }

    /** UvcCamera.nativeSendCmd: answers the command, then sends a status frame. */
    fun sendCmd(type: Int, req: Int, value: Int, index: Int, len: Int, data: ByteArray): Int {
        val r = synchronized(this) {
            when {
                type == -1 && !fvsm -> v1(req, len, data)
                type == 0xC2 && fvsm -> fvsmIn(req, value, index, len, data)
                type == 0x42 && fvsm -> fvsmOut(req, value, len, data)
                else -> -1
            }
        }
        sendState()
        return r
    }

    private fun find(name: String) = files.firstOrNull { it.name == name }
    private fun ascii(b: ByteArray, len: Int = b.size) = String(b, 0, minOf(len, b.size), Charsets.US_ASCII).substringBefore('\u0000').trim()
    private fun putLE(b: ByteArray, off: Int, v: Int, n: Int = 4) { for (i in 0 until n) b[off + i] = (v shr (8 * i)).toByte() }
    private fun u32(b: ByteArray, off: Int = 0) = (0..3).sumOf { (b[off + it].toInt() and 0xFF) shl (8 * it) }
    private fun put(b: ByteArray, s: String) { s.toByteArray().copyInto(b, 0, 0, minOf(s.length, b.size)) }
    private fun seek(to: Int) { position = to.coerceIn(0, playFile?.durationSec ?: 0) }

    private fun read(len: Int, data: ByteArray, from: Int = readPos): Int {
        val f = reading ?: return -1
        val n = minOf(len, f.bytes.size - from)
        if (n <= 0) return -1
        f.bytes.copyInto(data, 0, from, from + n)
        readPos = from + n
        return n
    }

    private fun v1(req: Int, len: Int, d: ByteArray): Int {
        val on = len > 0 && d[0].toInt() == 1
        when (req) {
            0x00 -> { playbackMode = on; if (!on) { playState = 0; position = 0 } }
            // Recording only sets the flag: no clip files appear while it is on, as they would on
            // a recording dashcam, and files come only from addFile.
            0x01 -> if (card) recording = on else return -1
            0x02 -> locked = on
            0x03 -> playState = if (on && playFile != null) 1 else if (on) return -1 else 2
            0x05 -> watermark = on
            0x06 -> muted = on
            // A photo here is 64 bytes of 7, not an image, stamped with the last time the app set
            // or else a fixed default, because this DVR's clock never runs on its own.
            0x07 -> if (card) addFile(FileKind.PHOTO, clock ?: intArrayOf(2025, 1, 1, 12, 0, 0), ByteArray(64) { 7 }) else return -1
            0x0B -> clock = intArrayOf((d[0].toInt() and 0xFF) or ((d[1].toInt() and 0xFF) shl 8), d[2].toInt(), d[3].toInt(), d[4].toInt(), d[5].toInt(), d[6].toInt())
            0x0C -> { playFile = find(ascii(d, len)) ?: return -1; position = 0; playState = 0 }
            0x0F -> { files.clear(); formats++ }
            0x14 -> seek(position + 5)
            0x15 -> seek(position - 5)
            0x1D -> u32(d).let { if (it in 1..3) clipMinutes = it else return -1 }
            0x1E -> putLE(d, 0, clipMinutes)
            0x24 -> reading = null
            0x27 -> { reading = find(ascii(d, len)) ?: return -1; readPos = 0; putLE(d, 0, reading!!.bytes.size) }
            0x28 -> return read(len, d)
            else -> return -1
        }
        return len
    }

    /** UvcCamera.nativeGetFile: 6-byte records (type|number, DOS date, DOS time). */
    fun fileList(buf: ByteArray, len: Int): Int = synchronized(this) {
        val n = minOf(files.size, len / 6)
        for (i in 0 until n) {
            val f = files[i]
            val t = f.time
            putLE(buf, i * 6, f.kind.v1Flag or f.number, 2)
            putLE(buf, i * 6 + 2, ((t[0] - 1980) shl 9) or (t[1] shl 5) or t[2], 2)
            putLE(buf, i * 6 + 4, (t[3] shl 11) or (t[4] shl 5) or (t[5] / 2), 2)
        }
        n * 6
    }

    private fun ofCode(code: Int) = files.filter { it.kind.fvsmCode == code }

    private fun fvsmIn(req: Int, value: Int, index: Int, len: Int, d: ByteArray): Int {
        when (req) {
            163 -> if (text) put(d, "var softversion=\"$firmware\";") else return -1
            73 -> put(d, firmware)
            5 -> if (text) put(d, "var count=\"${ofCode(value).size}\";") else putLE(d, 0, ofCode(value).size)
            6 -> {
                val list = ofCode(value)
                if (text) {
                    val to = minOf(list.size, (index and 0xFFFF) + 1)
                    put(d, list.subList(minOf(index ushr 16, to), to).joinToString(";") { it.name })
                } else {
                    list.drop(index).take(len / 64).forEachIndexed { i, f -> f.name.toByteArray().copyInto(d, i * 64) }
                }
            }
            7 -> if (text) {
                val f = find(ascii(d)) ?: return -1
                d.fill(0); put(d, "size=\"${f.bytes.size}\"")
            } else {
                putLE(d, 8, ofCode(value).getOrNull(index)?.durationSec ?: return -1)
            }
            0x51 -> putLE(d, 0, reading?.bytes?.size ?: return -1)
            0x52 -> return if (text) read(len, d) else read(len, d, value * 32 * 1024)
            else -> return -1
        }
        return len
    }

    private fun fvsmOut(req: Int, value: Int, len: Int, d: ByteArray): Int {
        when (req) {
            0x01 -> { playbackMode = value == 1; if (!playbackMode) { playState = 0; position = 0 } }
            0x08 -> { playFile = find(ascii(d)) ?: return -1; playState = 1; position = 0 }
            0x09 -> playState = 2
            0x0A -> { playState = 0; position = 0 }
            0x0C -> playState = 1
            0x10 -> clipMinutes = value
            15 -> resolution = value
            // As with V1, the photo is placeholder bytes stamped with the set time or the fixed
            // default.
            0x14 -> addFile(FileKind.PHOTO, clock ?: intArrayOf(2025, 1, 1, 12, 0, 0), ByteArray(64) { 7 })
            // Only the flag changes here too; recording writes no clips.
            0x15 -> recording = true
            0x16 -> recording = false
            0x17 -> muted = value == 1
            0x18 -> { files.clear(); formats++ }
            0x1C -> clock = IntArray(6) { (d[it * 2].toInt() and 0xFF) or ((d[it * 2 + 1].toInt() and 0xFF) shl 8) }
            0x32 -> seek(if (text) value else u32(d))
            0x48 -> locked = value == 1
            69 -> flip = value == 1
            70 -> mirror = value == 1
            0xA1 -> channel = value
            0x50 -> {
                reading = find(ascii(d)) ?: if (text) { put(d, "Fail"); return len } else return -1
                readPos = 0
            }
            0x53 -> reading = null
            else -> return -1
        }
        // A control transfer with no data stage still counts as done.
        return maxOf(len, 1)
    }

    fun statusFrame(): ByteArray = synchronized(this) {
        if (fvsm) {
            ByteArray(32).also {
                it[0] = if (recording) 1 else 0
                it[1] = 1
                it[3] = if (mirror) 1 else 0
                it[7] = channel.toByte()
                it[8] = playState.toByte()
                it[9] = 80
                it[10] = resolution.toByte()
                it[16] = clipMinutes.toByte()
                putLE(it, 18, 80, 2)
            }
        } else {
            ByteArray(200).also {
                var bits = 0
                if (recording) bits = bits or 0x4000
                if (locked) bits = bits or 0x2000
                if (muted) bits = bits or 0x0400
                if (watermark) bits = bits or 0x0800
                if (card) bits = bits or 0x0200
                if (playbackMode) bits = bits or 0x8000
                if (playState == 1) bits = bits or 0x1000
                putLE(it, 0, bits, 2)
                putLE(it, 2, playFile?.durationSec ?: 0, 2)
                putLE(it, 4, position, 2)
                putLE(it, 8, files.size, 2)
                firmware.toByteArray().copyInto(it, 28)
            }
        }
    }

    fun sendState() {
        stateCallback?.onFrame(statusFrame())
    }

    /** One picture: H.264 keyframe and an ADTS frame on the stream callback, YUV on the ADAS one. */
    fun sendPicture() {
        // Sends one picture per call, on callback registration or an ADAS toggle, rather than a
        // running stream as a camera gives, and the bytes are the same every time.
        frameCallback?.let { cb ->
            cb.onFrame(byteArrayOf(0, 0, 0, 1, 0x67, 0x42, 0, 0x1F) + ByteArray(24))
            cb.onFrame(byteArrayOf(0xFF.toByte(), 0xF1.toByte(), 0x6C, 0x40, 0x02, 0x1F, 0xFC.toByte()) + ByteArray(9))
        }
        // The ADAS picture is a fixed repeating pattern sized as YUV 4:2:0 at 640x360, and it goes
        // to the stream callback when no ADAS callback is set.
        if (uploadAdas) (adasCallback ?: frameCallback)?.onFrame(ByteArray(640 * 360 * 3 / 2) { (it % 251).toByte() })
    }
}
