/*
 * Reads a download's file name from the Content-Disposition header of an HTTP connection.
 */
package com.selladex.dlc_manager.client.download

import java.net.HttpURLConnection
import java.net.URLDecoder
import java.nio.charset.StandardCharsets

object DlcDownloadHeaderUtil {
    /**
     * Group 1 is the charset before the first quote and group 2 the percent-encoded name after the
     * language tag. For example, UTF-8''a%20b.zip gives "a b.zip".
     */
    private val EXTENDED = Regex("filename\\*\\s*=\\s*([^']*)'[^']*'([^;]+)", RegexOption.IGNORE_CASE)
    private val PLAIN = Regex("filename\\s*=\\s*(\"([^\"]*)\"|[^;]+)", RegexOption.IGNORE_CASE)

    /**
     * The file name of a Content-Disposition header, preferring the encoded `filename*` form.
     */
    @JvmStatic
    fun extractFileNameFromHeaders(connection: HttpURLConnection): String? {
        val header = connection.getHeaderField("Content-Disposition") ?: return null
        EXTENDED.find(header)?.let { m ->
            val charset = m.groupValues[1].ifBlank { "UTF-8" }
            return try {
                URLDecoder.decode(m.groupValues[2].trim(), charset)
            } catch (_: Exception) {
                // An unknown charset name makes decode throw, so decoding falls back to UTF-8.
                URLDecoder.decode(m.groupValues[2].trim(), StandardCharsets.UTF_8)
            }
        }
        val m = PLAIN.find(header) ?: return null
        val value = m.groupValues[2].ifEmpty { m.groupValues[1] }.trim()
        return value.ifBlank { null }
    }
}
