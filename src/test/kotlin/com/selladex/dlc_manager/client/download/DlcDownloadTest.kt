/*
 * Tests DlcDownloadService and DlcDownloadCandidate against a test web server that serves files
 * from the temporary directory's web folder. setUp installs the runtime over a game folder and
 * loads the config. It then places a 3 MiB payload at a plain path and at paths laid out as
 * Modrinth and CurseForge answers, and points both API URLs at the server. The tests cover whole
 * and segmented fetches, cancelling, resolving candidates and failing downloads.
 */
package com.selladex.dlc_manager.client.download

import com.google.gson.JsonParser
import com.selladex.dlc_manager.client.remote.DlcRemoteEntry
import com.selladex.dlc_manager.client.required.DlcRequiredEntry
import com.selladex.dlc_manager.core.DlcConfig
import com.selladex.dlc_manager.platform.CrossPlatformRuntime
import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import standin.web.WebServer

class DlcDownloadTest {
    @TempDir
    lateinit var tmp: Path
    private lateinit var web: WebServer
    /**
     * 3 MiB of bytes cycling from 0 to 250, so a segment written at the wrong offset changes the
     * content.
     */
    private val payload = ByteArray(3 * 1024 * 1024) { (it % 251).toByte() }

    private fun put(relative: String, bytes: ByteArray = payload) {
        val file = tmp.resolve("web").resolve(relative)
        Files.createDirectories(file.parent)
        Files.write(file, bytes)
    }

    @BeforeEach
    fun setUp() {
        CrossPlatformRuntime.install(tmp.resolve("game"), { "en_us" }, { null to null })
        DlcConfig.load()
        put("files/big.bin")
        // The tests expect project "proj" to resolve to mod-1.0.jar, and CurseForge project 42,
        // file 1001, to resolve to cf-mod.jar.
        put("modrinth/proj/v1/mod-1.0.jar")
        put("curseforge/42/1001/cf-mod.jar")
        web = WebServer(tmp.resolve("web"), 0)
        DlcConfig.settings().modrinthApiUrl = web.baseUrl() + "/modrinth"
        DlcConfig.settings().curseforgeApiUrl = web.baseUrl() + "/curseforge"
    }

    @AfterEach
    fun tearDown() = web.close()

    @Test
    fun `a file is fetched whole or in range segments, and a cancel leaves nothing behind`() {
        val url = web.baseUrl() + "/files/big.bin"
        val dir = tmp.resolve("out")
        val whole = DlcDownloadService.download(url, dir, null, null, null)
        assertArrayEquals(payload, Files.readAllBytes(whole))
        // Here the expected size is given to the download, which is the case the test title
        // describes as range segments.
        val segmented = DlcDownloadService.downloadKnown(url, dir, "seg.bin", payload.size.toLong(), null, null)
        assertArrayEquals(payload, Files.readAllBytes(segmented))

        assertThrows(DlcDownloadService.DownloadCanceledException::class.java) {
            // The cancel check answers true at once, and progress must never pass the payload
            // size; afterwards neither the target nor its .part file may remain.
            DlcDownloadService.download(url, dir, "cancel.bin", { done, _ -> assertFalse(done > payload.size) }, { true })
        }
        assertFalse(Files.exists(dir.resolve("cancel.bin")) || Files.exists(dir.resolve("cancel.bin.part")))
    }

    @Test
    fun `modrinth and curseforge sources resolve to candidates`() {
        val remote = DlcRemoteEntry(null, tmp, tmp, JsonParser.parseString("""{"remote":{"modrinthProjectId":"proj"}}""").asJsonObject)
        // Each call to next yields one batch of candidates, and single requires that this batch
        // holds exactly one.
        val modrinth = DlcDownloadCandidate.resolver(remote).next().single()
        assertEquals("mod-1.0.jar", modrinth.fileNameOverride)
        assertEquals(payload.size.toLong(), modrinth.expectedSize)

        val dc = tmp.resolve("required/cf.dc")
        Files.createDirectories(dc.parent)
        // With no direct URLs, the CurseForge ids are the only source, so the second batch at 542
        // comes back empty.
        Files.writeString(dc, """{"sources":{"directUrls":[],"curseforgeProjectId":"42","curseforgeFileId":"1001"}}""")
        val required = DlcRequiredEntry(dc, JsonParser.parseString(Files.readString(dc)).asJsonObject)
        val resolver = DlcDownloadCandidate.resolver(required)
        val curseforge = resolver.next().single()
        assertEquals("cf-mod.jar", curseforge.fileNameOverride)
        assertEquals(emptyList<DlcDownloadCandidate>(), resolver.next())
    }

    @Test
    fun `a missing file or a wrong size fails without leaving a file`() {
        val dir = tmp.resolve("fail")
        assertThrows(java.io.IOException::class.java) { DlcDownloadService.download(web.baseUrl() + "/files/none.bin", dir, "none.bin", null, null) }
        assertThrows(java.io.IOException::class.java) {
            // The body is far longer than the declared 10 bytes, so this download must fail too.
            DlcDownloadService.downloadKnown(web.baseUrl() + "/files/big.bin", dir, "short.bin", 10, null, null)
        }
        // Files.list requires the folder to exist, so the failed downloads must have created it
        // while leaving no file inside.
        assertEquals(emptyList<Path>(), Files.list(dir).use { it.toList() })
    }
}
