/*
 * Link to the recorder that every DvrProtocol method receives, for sending control requests and
 * reading the file list.
 */
package com.valbenex.app.lorvivan

interface DvrTransport {
    fun send(
        requestType: Int,
        request: Int,
        value: Int,
        index: Int,
        data: ByteArray,
        length: Int = data.size,
    ): Int

    fun readFileList(buffer: ByteArray): Int
}
