/*
 * Answers HTTP requests on the loopback address, choosing in handle by path, method and query
 * between a 500 for paths in failing, the stats POST (its body kept in lastStats), the APK and
 * Overpass JSON. Paths can be added to failing while the server runs. Construction runs aapt, so
 * it fails where aapt or the framework APK is absent.
 */
package com.valbenex.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap

/**
 * Stands in for the app's servers, on the loopback address and an ephemeral port:
 * the update host (`/index.php?id=301`: the APK with Range support; POST `stat=1` -> `{"ok":true}`)
 * and two Overpass servers (`/overpass1|2/api/interpreter?data=<query>`: the cameras of
 * stubs/server/speedcams.txt inside the query's bbox). The APK is made by aapt from
 * stubs/server/AndroidManifest.xml with [apkVersionCode]. Paths in [failing] answer 500.
 */
class LocalServer(apkVersionCode: Long = 15, private val dir: File = File("stubs/server")) : AutoCloseable {
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val apk: ByteArray = buildApk(apkVersionCode)
    val failing: MutableSet<String> = ConcurrentHashMap.newKeySet()
    @Volatile var lastStats: String? = null

    val base = "http://${InetAddress.getLoopbackAddress().hostAddress}:${http.address.port}"
    val updateUrl = "$base/index.php?id=301"
    val overpassServers = listOf("$base/overpass1/api/interpreter", "$base/overpass2/api/interpreter")

    init {
        http.createContext("/") { ex -> ex.use { handle(it) } }
        http.start()
    }

    override fun close() = http.stop(0)

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val query = ex.requestURI.rawQuery.orEmpty()
        when {
            path in failing -> send(ex, 500, "stand-in failure".toByteArray())
            path == "/index.php" && ex.requestMethod == "POST" && "stat=1" in query -> {
                lastStats = ex.requestBody.readBytes().toString(Charsets.UTF_8)
                send(ex, 200, """{"ok":true}""".toByteArray())
            }
            path == "/index.php" -> serveApk(ex)
            path.endsWith("/interpreter") -> send(ex, 200, overpass(URLDecoder.decode(query.substringAfter("data="), "UTF-8")))
            else -> send(ex, 404, ByteArray(0))
        }
    }

    private fun serveApk(ex: HttpExchange) {
        ex.responseHeaders.set("Accept-Ranges", "bytes")
        val m = Regex("bytes=(\\d+)-(\\d*)").find(ex.requestHeaders.getFirst("Range").orEmpty())
        var body = apk
        var code = 200
        if (m != null) {
            val from = m.groupValues[1].toInt()
            val to = minOf(m.groupValues[2].toIntOrNull() ?: apk.size, apk.size - 1)
            body = apk.copyOfRange(from, to + 1)
            code = 206
            ex.responseHeaders.set("Content-Range", "bytes $from-$to/${apk.size}")
        }
        if (ex.requestMethod == "HEAD") {
            ex.responseHeaders.set("Content-Length", body.size.toString())
            ex.sendResponseHeaders(code, -1)
        } else send(ex, code, body)
    }

    /** Overpass JSON with the cameras inside the query's first `(s,w,n,e)` bbox. */
    private fun overpass(query: String): ByteArray {
        // Unlike the Overpass API, which runs the whole query, this reads only the query's first
        // bbox and ignores every other filter, and a query with no bbox throws here.
        val (s, w, n, e) = Regex("\\(([-\\d.]+),([-\\d.]+),([-\\d.]+),([-\\d.]+)\\)").find(query)!!
            .groupValues.drop(1).map { it.toDouble() }
        val nodes = File(dir, "speedcams.txt").readLines().filter { it.isNotBlank() && !it.startsWith("#") }
            .map { it.trim().split(Regex("\\s+")) }
            .filter { (_, lat, lon) -> lat.toDouble() in s..n && lon.toDouble() in w..e }
            .joinToString(",") { (id, lat, lon, max) ->
                """{"type":"node","id":$id,"lat":$lat,"lon":$lon,"tags":{"highway":"speed_camera","maxspeed":"$max"}}"""
            }
        return """{"version":0.6,"elements":[$nodes]}""".toByteArray()
    }

    private fun send(ex: HttpExchange, code: Int, body: ByteArray) {
        ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) ex.responseBody.write(body)
    }

    private fun buildApk(versionCode: Long): ByteArray {
        val out = File.createTempFile("update", ".apk").apply { delete() }
        val p = ProcessBuilder(
            "aapt", "package", "-f", "-M", File(dir, "AndroidManifest.xml").path,
            "-I", "/usr/share/android-framework-res/framework-res.apk",
            "--version-code", "$versionCode", "--version-name", "$versionCode", "-F", out.path,
        ).redirectErrorStream(true).start()
        val log = p.inputStream.readBytes().toString(Charsets.UTF_8)
        check(p.waitFor() == 0) { "aapt: $log" }
        return out.readBytes().also { out.delete() }
    }
}
