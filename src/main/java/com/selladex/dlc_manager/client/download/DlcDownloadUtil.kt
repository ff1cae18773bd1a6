package com.selladex.dlc_manager.client.download

import java.io.IOException
import java.net.URI
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Base64
import java.util.Locale

/**
 * File names from URLs, and the hashes that downloads are checked against.
 */
object DlcDownloadUtil {
    private val ILLEGAL = Regex("[\\\\/:*?\"<>|\\p{Cntrl}]")
    private val EXTENSION = Regex(".+\\.[A-Za-z0-9]{1,8}$")

    /**
     * Replaces characters no file system takes with '_' and trims dots and spaces; blank gives null.
     */
    @JvmStatic
    fun sanitizeFileName(name: String?): String? {
        if (name.isNullOrBlank()) return null
        return name.trim().replace(ILLEGAL, "_").trim('.', ' ').ifBlank { null }
    }

    @JvmStatic
    fun stripQuery(value: String?): String? {
        if (value == null) return null
        val end = value.indexOfAny(charArrayOf('?', '#'))
        return if (end >= 0) value.substring(0, end) else value
    }

    /**
     * The decoded last path segment of a URL, e.g. "a%20b.zip" for ".../a%20b.zip?x=1".
     */
    @JvmStatic
    fun extractFileNameFromUrl(url: String?): String? {
        if (url.isNullOrBlank()) return null
        val path = try {
            URI(url.trim()).rawPath
        } catch (_: Exception) {
            stripQuery(url.trim())
        } ?: return null
        val segment = path.trimEnd('/').substringAfterLast('/')
        if (segment.isBlank()) return null
        return try {
            URLDecoder.decode(segment.replace("+", "%2B"), StandardCharsets.UTF_8)
        } catch (_: IllegalArgumentException) {
            segment
        }
    }

    /**
     * A name with an extension of one to eight letters or digits, such as "mod.jar".
     */
    @JvmStatic
    fun isLikelyFileName(name: String?): Boolean = !name.isNullOrBlank() && EXTENSION.matches(name.trim())

    /**
     * The lowercase hex digest of the file for "md5", "sha1", "sha256" or "sha512" (any case,
     * with or without the dash), or null when the file or algorithm can't be read.
     */
    @JvmStatic
    fun computeHashHex(path: Path?, algorithm: String?): String? {
        val bytes = digest(path, algorithm) ?: return null
        return bytes.joinToString("") { "%02x".format(it) }
    }

    @JvmStatic
    fun computeMd5Base64(path: Path?): String? = digest(path, "md5")?.let { Base64.getEncoder().encodeToString(it) }

    @JvmStatic
    fun normalizeHash(value: String?): String = value?.trim()?.lowercase(Locale.ROOT) ?: ""

    private fun digest(path: Path?, algorithm: String?): ByteArray? {
        if (path == null || algorithm.isNullOrBlank()) return null
        val name = when (val a = algorithm.trim().lowercase(Locale.ROOT).replace("-", "")) {
            "md5" -> "MD5"
            "sha1", "sha256", "sha512" -> "SHA-" + a.removePrefix("sha")
            else -> return null
        }
        return try {
            val md = MessageDigest.getInstance(name)
            Files.newInputStream(path).use { input ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    val n = input.read(buffer)
                    if (n < 0) break
                    md.update(buffer, 0, n)
                }
            }
            md.digest()
        } catch (_: IOException) {
            null
        } catch (_: NoSuchAlgorithmException) {
            null
        }
    }
}
