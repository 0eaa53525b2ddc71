/*
 * Checks the byte-level rules of the DVR protocols without any USB device. Rec stands in for
 * DvrTransport, recording each request and its payload, and lets a test write a reply into the
 * buffer. The tests cover the little-endian and ASCII helpers, status parsing and time sync in
 * LorvivanV1Protocol, and status, time and file paging in FvsmProtocol in both its binary and text
 * forms.
 */
package com.valbenex.app.lorvivan

import java.util.Calendar
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Byte rules of the protocols on plain arrays, through a recording transport. */
@RunWith(RobolectricTestRunner::class)
class DvrProtocolBytesTest {
    /**
     * The reply lambda may fill the buffer and chooses the return value; by default it echoes the
     * full buffer length.
     */
    private class Rec(val reply: (req: Int, value: Int, index: Int, data: ByteArray) -> Int = { _, _, _, d -> d.size }) : DvrTransport {
        val sent = mutableListOf<Triple<Int, Int, ByteArray>>()
        override fun send(requestType: Int, request: Int, value: Int, index: Int, data: ByteArray, length: Int): Int {
            // Only the first length bytes are kept, copied so later writes to the buffer don't
            // alter the record.
            sent += Triple(request, index, data.copyOf(length))
            return reply(request, value, index, data)
        }
        override fun readFileList(buffer: ByteArray) = -1
    }

    @Test fun byteHelpers() {
        val b = byteArrayOf(0x34, 0x12, 0xFF.toByte(), 0xFF.toByte(), 'A'.code.toByte(), 'b'.code.toByte(), 0, 'x'.code.toByte())
        // The bytes 34 12 read as 0x1234, and the first four bytes as 0xFFFF1234.
        assertEquals(0x1234, b.u16le(0))
        assertEquals(0xFFFF, u16le(b, 2))
        assertEquals(0xFFFF1234.toInt(), u32le(b, 0))
        // Reading stops at the zero byte, so of "Ab", 0, "x" only "Ab" is returned.
        assertEquals("Ab", readAscii(b, 4, 4))
        assertEquals("", readAscii(ByteArray(8), 0, 8))
        assertArrayEquals(byteArrayOf(0x78, 0x56, 0x34, 0x12), intToBytesLE(0x12345678))
    }

    @Test fun v1StatusFrameAndTime() {
        val f = ByteArray(200)
        f[0] = 0x00; f[1] = (0x80 or 0x40 or 0x10 or 0x02).toByte() // MODE, REC, PLAY, SD
        f[2] = 90; f[4] = 12; f[8] = 3
        "FW1".toByteArray().copyInto(f, 28)
        assertTrue(LorvivanV1Protocol.isValidState(f))
        // A zeroed buffer fails isValidState.
        assertTrue(!LorvivanV1Protocol.isValidState(ByteArray(200)))
        val s = LorvivanV1Protocol.applyState(f, LorvivanState())
        assertTrue(s.isRecording && s.cardInstalled && s.playbackMode && !s.isProtect)
        assertEquals(PlayState.PLAYING, s.curStatus)
        // Bytes 2, 4 and 8 hold total seconds, current position and file count.
        assertEquals(listOf(90, 12, 3), listOf(s.totalSeconds, s.current, s.fileCount))
        assertEquals("FW1", s.firmware)

        val t = Rec()
        val c = Calendar.getInstance().apply { set(2025, Calendar.MARCH, 4, 5, 6, 7) }
        LorvivanV1Protocol.syncTime(t, c)
        // The year 2025 is 0x07E9, sent low byte first as E9 07. It is followed by month 3
        // (Calendar.MARCH is 2), day 4 and 5:06:07.
        assertArrayEquals(byteArrayOf(0xE9.toByte(), 0x07, 3, 4, 5, 6, 7), t.sent.single().third)
    }

    @Test fun fvsmStatusPagingAndTime() {
        val f = ByteArray(30)
        f[0] = 1; f[3] = 1; f[7] = 2; f[8] = 2; f[9] = 40; f[16] = 5
        val s = FvsmProtocol.applyState(f, LorvivanState())
        assertTrue(s.recordingOn && s.mirrorActive)
        assertEquals(listOf(2, 40, 5), listOf(s.previewChannel, s.freeSpacePct, s.videoDurationMin))
        // While recording, the play state is STOPPED. Clearing byte 0 turns it to PAUSED.
        assertEquals(PlayState.STOPPED, s.playState) // nothing plays while it records
        f[0] = 0
        assertEquals(PlayState.PAUSED, FvsmProtocol.applyState(f, LorvivanState()).playState)
        f[18] = 77
        // With firmware X_v1.2.5, free space is read from byte 18 instead.
        assertEquals(77, FvsmProtocol.applyState(f, LorvivanState(firmware = "X_v1.2.5")).freeSpacePct)

        // binary: 1300 names fetched as 512 + 512 + 276
        val bin = Rec { req, _, _, d -> if (req == 5) intToBytesLE(1300).copyInto(d); if (req == 163) 0 else d.size }
        FvsmProtocol.afterConnect(bin, LorvivanState())
        FvsmProtocol.listFiles(bin, DvrFileType.VIDEO, LorvivanState())
        // Request 6 asks for names in pages of up to 512 at 64 bytes each, with the index as the
        // first name: 512 + 512 + 276 = 1300.
        assertEquals(listOf(0 to 512, 512 to 512, 1024 to 276), bin.sent.filter { it.first == 6 }.map { it.second to it.third.size / 64 })

        val tm = Rec()
        FvsmProtocol.syncTime(tm, Calendar.getInstance().apply { set(2025, Calendar.MARCH, 4, 5, 6, 7) })
        // Each field takes two little-endian bytes: year E9 07, then 3, 4, 5, 6, 7 each followed
        // by 0.
        assertArrayEquals(byteArrayOf(0xE9.toByte(), 7, 3, 0, 4, 0, 5, 0, 6, 0, 7, 0), tm.sent.single().third)

        // text: 100 names a request, index = (from shl 16) or (to - 1)
        val txt = Rec { req, _, _, d ->
            when (req) {
                163 -> "var softversion=\"ABCDEFGHIJKLD_v1.2.3\";".toByteArray().copyInto(d)
                5 -> "var count=\"150\";".toByteArray().copyInto(d)
            }
            d.size
        }
        // The text reply to request 163 switches textMode on and yields a dual-camera state.
        assertTrue(FvsmProtocol.afterConnect(txt, LorvivanState()).dualCamera && FvsmProtocol.textMode)
        FvsmProtocol.listFiles(txt, DvrFileType.VIDEO, LorvivanState())
        // For 150 names in pages of 100, the first index is (0 shl 16) or 99 = 0x63, and the
        // second is (100 shl 16) or 149 = 0x00640095.
        assertEquals(listOf(0x00000063, 0x00640095), txt.sent.filter { it.first == 6 }.map { it.second })
        // textMode lives on the FvsmProtocol object and outlasts this test, so the test connects
        // once more through the binary transport.
        FvsmProtocol.afterConnect(bin, LorvivanState())
    }
}
