/*
 * Downloads HTTP(S) resources and fetches API text or JSON. download and downloadKnown both go
 * through intoPart, which picks the target name, lets a filler write the .part file, then moves it
 * into place; downloadKnown chooses between one stream and parallel ranged segments, then checks
 * the final size. Every request is built by open, which applies redirects, the configured timeout
 * and the User-Agent, and check rejects any non-2xx code. A cancel is polled by copy between reads
 * and surfaces as DownloadCanceledException.
 */
package com.selladex.dlc_manager.client.download

import com.selladex.dlc_manager.core.DlcConfig
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import com.google.gson.JsonParser
import java.io.IOException
import java.io.InputStream
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URI
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicLong
import java.util.function.BooleanSupplier

/**
 * HTTP(S) downloads into a folder. The body goes to `<name>.part` and is moved onto `<name>` once
 * complete; a cancel removes the partial file. When the size is known in advance and the server
 * takes byte ranges, the file is fetched in segments on [DlcConfig.getMaxConcurrentDownloads]
 * connections.
 */
object DlcDownloadService {
    private const val USER_AGENT = "DLC-Manager"
    /**
     * 1 MiB. Known sizes below this always take the single-stream path.
     */
    private const val MIN_SEGMENT_BYTES = 1L shl 20

    /**
     * Extends IOException so cancels pass through the same catch blocks, while callers can still
     * tell them apart from network errors.
     */
    class DownloadCanceledException(message: String) : IOException(message)

    class SegmentDownloadException(message: String, cause: Throwable? = null) : IOException(message, cause)

    /**
     * Bytes done and the total (0 or less when unknown).
     */
    fun interface ProgressListener {
        fun onProgress(downloadedBytes: Long, totalBytes: Long)
    }

    abstract class StatusProgressListener : ProgressListener {
        /**
         * A step of the download, such as "downloading".
         */
        open fun onStatusKey(statusKey: String) {}
    }

    /**
     * The name the server gives the file (Content-Disposition, else the last URL after
     * redirects), or null.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun suggestFileName(url: String): String? {
        // HEAD keeps the server from sending the body. connection.url, read after the request, is
        // the final URL once redirects were followed.
        val connection = open(url, "HEAD", null)
        try {
            check(connection)
            return DlcDownloadHeaderUtil.extractFileNameFromHeaders(connection)
                ?: DlcDownloadUtil.extractFileNameFromUrl(connection.url.toString())
        } finally {
            connection.disconnect()
        }
    }

    @JvmStatic
    @JvmOverloads
    @Throws(IOException::class)
    fun download(url: String, dir: Path, fileName: String?, listener: ProgressListener? = null, cancel: BooleanSupplier? = null): Path =
        intoPart(url, dir, fileName, listener) { part ->
            val connection = open(url, "GET", null)
            try {
                check(connection)
                // -1 when the server sends no Content-Length, so the listener is then given an
                // unknown total.
                val total = connection.contentLengthLong
                connection.inputStream.use { input ->
                    Files.newOutputStream(part).use { out ->
                        copy(input, total, listener, cancel) { buffer, n -> out.write(buffer, 0, n) }
                    }
                }
            } finally {
                connection.disconnect()
            }
        }

    /**
     * Fills `<name>.part` through [fill] and moves it onto the file; a failure removes it.
     */
    private inline fun intoPart(url: String, dir: Path, fileName: String?, listener: ProgressListener?, fill: (Path) -> Unit): Path {
        val target = target(url, dir, fileName)
        // The .part file sits beside the target, so the final move stays within one directory.
        val part = target.resolveSibling(target.fileName.toString() + ".part")
        Files.createDirectories(dir)
        (listener as? StatusProgressListener)?.onStatusKey("downloading")
        try {
            fill(part)
        } catch (e: IOException) {
            Files.deleteIfExists(part)
            throw e
        }
        return Files.move(part, target, StandardCopyOption.REPLACE_EXISTING)
    }

    /**
     * Like [download], for a file whose size is known: large files are fetched in byte-range
     * segments when the server accepts ranges. A failed segment throws
     * [SegmentDownloadException]; a size other than the expected one is an error.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun downloadKnown(url: String, dir: Path, fileName: String?, expectedSize: Long, listener: ProgressListener?, cancel: BooleanSupplier?): Path {
        // A configured value of 0 or less counts as one connection, which turns segmenting off.
        val segments = DlcConfig.getMaxConcurrentDownloads().coerceAtLeast(1)
        // acceptsRanges costs an extra probe request, so it is checked last, only once the other
        // two conditions allow segmenting. For example, 10 MiB with 4 connections and a 206 reply
        // to the probe takes the segmented path.
        val result = if (expectedSize >= MIN_SEGMENT_BYTES && segments > 1 && acceptsRanges(url)) {
            downloadSegments(url, dir, fileName, expectedSize, segments, listener, cancel)
        } else {
            download(url, dir, fileName, listener, cancel)
        }
        // Runs after either path. An expected size of 0 or less skips the check.
        if (expectedSize > 0 && Files.size(result) != expectedSize) {
            Files.deleteIfExists(result)
            throw IOException("size mismatch: expected $expectedSize bytes")
        }
        return result
    }

    private fun downloadSegments(url: String, dir: Path, fileName: String?, size: Long, count: Int, listener: ProgressListener?, cancel: BooleanSupplier?): Path =
        intoPart(url, dir, fileName, listener) { part ->
            RandomAccessFile(part.toFile(), "rw").use { it.setLength(size) }
            val done = AtomicLong()
            // Ceiling division, so that count segments cover the whole file. For example, size 10
            // with count 4 gives step 3 and the inclusive ranges 0-2, 3-5, 6-8 and 9-9.
            val step = (size + count - 1) / count
            val pool = Executors.newFixedThreadPool(count)
            try {
                val futures = ArrayList<Future<*>>()
                var start = 0L
                while (start < size) {
                    val from = start
                    val to = minOf(size, start + step) - 1
                    futures.add(pool.submit<Unit> { fetchSegment(url, part, from, to, size, done, listener, cancel) })
                    start += step
                }
                // Futures are awaited in submission order. The first failure seen cancels the
                // rest, which interrupts their threads.
                for (f in futures) {
                    try {
                        f.get()
                    } catch (e: ExecutionException) {
                        futures.forEach { it.cancel(true) }
                        val cause = e.cause
                        // A cancel inside a segment is rethrown unchanged, so callers see a cancel
                        // rather than a segment failure.
                        if (cause is DownloadCanceledException) throw cause
                        throw SegmentDownloadException("segment failed: ${cause?.message}", cause)
                    }
                }
            } finally {
                // shutdownNow also interrupts any segment still running when an exception leaves
                // the loop.
                pool.shutdownNow()
            }
        }

    private fun fetchSegment(url: String, part: Path, from: Long, to: Long, total: Long, done: AtomicLong, listener: ProgressListener?, cancel: BooleanSupplier?) {
        val connection = open(url, "GET", "bytes=$from-$to")
        try {
            // A server that answers a range with 200 would send the whole body, so any reply but
            // 206 fails the segment.
            if (connection.responseCode != HttpURLConnection.HTTP_PARTIAL) throw IOException("range not served: HTTP ${connection.responseCode}")
            RandomAccessFile(part.toFile(), "rw").use { file ->
                file.seek(from)
                connection.inputStream.use { input ->
                    copy(input, -1, null, cancel) { buffer, n ->
                        file.write(buffer, 0, n)
                        listener?.onProgress(done.addAndGet(n.toLong()), total)
                    }
                }
                // After the last write, the file pointer must sit exactly one past the inclusive
                // range end; fewer bytes means the stream ended early.
                if (file.filePointer != to + 1) throw IOException("segment $from-$to ended early")
            }
        } finally {
            connection.disconnect()
        }
    }

    private fun acceptsRanges(url: String): Boolean {
        return try {
            // A one-byte range request: a 206 reply shows that ranges are honoured. Any
            // IOException, including a bad URL, simply counts as no.
            val connection = open(url, "GET", "bytes=0-0")
            try {
                connection.responseCode == HttpURLConnection.HTTP_PARTIAL
            } finally {
                connection.disconnect()
            }
        } catch (_: IOException) {
            false
        }
    }

    private inline fun copy(input: InputStream, total: Long, listener: ProgressListener?, cancel: BooleanSupplier?, write: (ByteArray, Int) -> Unit) {
        val buffer = ByteArray(64 * 1024)
        var done = 0L
        while (true) {
            // The flag is checked before each read, so a cancel takes effect once the current read
            // returns, at most one 64 KiB buffer later.
            if (cancel?.asBoolean == true) throw DownloadCanceledException("canceled")
            val n = input.read(buffer)
            if (n < 0) break
            write(buffer, n)
            done += n
            listener?.onProgress(done, total)
        }
    }

    private fun target(url: String, dir: Path, fileName: String?): Path {
        // The given name is tried first, then the last URL segment, then "download". Each is
        // sanitized, so a name made only of dots or blanks falls through to the next.
        val name = DlcDownloadUtil.sanitizeFileName(fileName)
            ?: DlcDownloadUtil.sanitizeFileName(DlcDownloadUtil.extractFileNameFromUrl(url))
            ?: "download"
        return dir.resolve(name)
    }

    /**
     * The body of a GET as text, or null on 404 (a web API's answer, a notice's contents).
     */
    @JvmStatic
    @JvmOverloads
    @Throws(IOException::class)
    fun fetchText(url: String, headers: Map<String, String> = emptyMap()): String? {
        val connection = open(url, "GET", null)
        try {
            // Headers must be set before responseCode is read, because reading the code sends the
            // request.
            headers.forEach { (k, v) -> connection.setRequestProperty(k, v) }
            if (connection.responseCode == HttpURLConnection.HTTP_NOT_FOUND) return null
            check(connection)
            return connection.inputStream.use { String(it.readAllBytes(), StandardCharsets.UTF_8) }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * The parsed JSON of a GET, or null on 404.
     */
    @JvmStatic
    @JvmOverloads
    @Throws(IOException::class)
    fun fetchJson(url: String, headers: Map<String, String> = emptyMap()): JsonElement? {
        val text = fetchText(url, headers) ?: return null
        return try {
            JsonParser.parseString(text)
        } catch (e: JsonParseException) {
            throw IOException("bad response from $url", e)
        }
    }

    private fun open(url: String, method: String, range: String?): HttpURLConnection {
        val connection = try {
            // Parsing the URI rejects malformed URLs up front. A scheme such as file: opens a
            // connection that is not an HttpURLConnection, and that fails below.
            URI(url.trim()).toURL().openConnection() as? HttpURLConnection
        } catch (e: Exception) {
            throw IOException("invalid url: $url", e)
        } ?: throw IOException("not an http url: $url")
        connection.requestMethod = method
        connection.instanceFollowRedirects = true
        connection.connectTimeout = DlcConfig.getConnectTimeoutMs()
        connection.readTimeout = DlcConfig.getConnectTimeoutMs()
        connection.setRequestProperty("User-Agent", USER_AGENT)
        range?.let { connection.setRequestProperty("Range", it) }
        return connection
    }

    private fun check(connection: HttpURLConnection) {
        val code = connection.responseCode
        // Redirects are already followed, so a 3xx code only reaches here when one could not be
        // followed, such as an http-to-https hop.
        if (code !in 200..299) throw IOException("HTTP $code: ${connection.url}")
    }
}
