/*
 * Checks two pack rules against a temporary game folder. Extraction must refuse an archive entry
 * that climbs out of the staging folder. Recovery must undo an install left half done, and the
 * version check must uninstall packs that do not allow the current base version. Before each test,
 * setUp installs the runtime on the temp folder, so every DLC path resolves under dlc inside it.
 * The install helper runs three steps in order: it extracts the archive to staging, inspects the
 * staging folder, then installs the pack it found with false and the strict options.
 */
package com.selladex.dlc_manager.client.pack

import com.selladex.dlc_manager.client.update.DlcUpdateVersion
import com.selladex.dlc_manager.platform.CrossPlatformRuntime
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class PackRulesTest {
    @TempDir
    lateinit var game: Path
    private lateinit var dlc: Path

    @BeforeEach
    fun setUp() {
        // The language supplier always answers en_us and the second supplier a pair of nulls, so
        // only the game root varies between tests.
        CrossPlatformRuntime.install(game, { "en_us" }, { null to null })
        dlc = game.resolve("dlc")
    }

    private fun zip(name: String, vararg entries: Pair<String, String>): Path {
        val file = game.resolve(name)
        // Each pair is an entry name and its text, written in order; no entry is closed by hand,
        // because the next putNextEntry or the final close ends it.
        ZipOutputStream(Files.newOutputStream(file)).use { z -> entries.forEach { (n, t) -> z.putNextEntry(ZipEntry(n)); z.write(t.toByteArray()) } }
        return file
    }

    private fun install(archive: Path) {
        val staging = DlcPackArchive.extractToStaging(archive, dlc).stagingDir
        // The !! makes the test fail at once if inspection finds no pack in the staging folder.
        DlcPackInstaller(game, dlc).install(DlcPackPackage.inspect(staging).pack!!, false, DlcPackInstaller.InstallOptions.strict())
    }

    @Test
    fun `an archive entry that leaves the staging folder is refused`() {
        // The extraction must throw, and the check below confirms that nothing named escape.txt
        // was left under dlc/tmp/staging.
        assertThrows(IOException::class.java) { DlcPackArchive.extractToStaging(zip("evil.zip", "../escape.txt" to "x"), dlc) }
        assertFalse(Files.exists(dlc.resolve("tmp/staging/escape.txt")))
    }

    @Test
    fun `recovery undoes an interrupted install and the version check uninstalls incompatible packs`() {
        install(zip("old.zip", "pack.dc" to """{"identifier":"old","baseVersions":["1.0.0"]}""", "game/config/old.txt" to "o"))
        // A folder under tmp/pack holding an installing.dc marker, plus a file already written to
        // config, make up an install that stopped half way.
        val interrupted = dlc.resolve("tmp/pack/half")
        Files.createDirectories(interrupted)
        Files.writeString(game.resolve("config/half.txt"), "h")
        // config/half.txt is the only path listed in this meta, so it is the file recovery is
        // expected to delete along with the interrupted folder.
        DlcPackMeta("half", "1.0.0", null, emptyList(), listOf("config/half.txt"), emptyList(), 1).save(interrupted.resolve("installing.dc"))

        DlcPackRecovery.recover(game, dlc)
        assertFalse(Files.exists(game.resolve("config/half.txt")))
        assertFalse(Files.exists(interrupted))

        // Saving base 2.0.0 makes old, whose baseVersions allow only 1.0.0, incompatible, so it is
        // the one pack uninstalled and its config/old.txt removed.
        DlcUpdateVersion("2.0.0", "1.0.0", null).save(dlc)
        assertEquals(listOf("old"), DlcPackUpdateCoordinator(game, dlc).uninstallIncompatibleForCurrentVersion())
        assertFalse(Files.exists(game.resolve("config/old.txt")))
    }
}
