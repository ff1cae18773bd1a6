package com.selladex.dlc_manager.client.pack

import com.selladex.dlc_manager.core.DlcDcConfigIO
import java.nio.file.Files
import java.nio.file.Path

/**
 * An unpacked DLC pack: `pack.dc` (its metadata), an optional `icon.png`, the files for the game
 * directory under `game/` and for the DLC root under `dlc/`, and an optional CurseForge-style
 * `manifest.json`.
 */
object DlcPackPackage {
    class Pack(val root: Path, val metadata: DlcPackMetadata, val iconFile: Path?, val archivePath: Path?)

    class InspectResult(val valid: Boolean, val pack: Pack?, val error: String?)

    @JvmStatic
    fun inspect(dir: Path): InspectResult {
        val json = DlcDcConfigIO.read(dir.resolve("pack.dc")) ?: return InspectResult(false, null, "pack.dc is missing or unreadable")
        val metadata = DlcPackMetadata(json)
        if (metadata.identifier.isBlank()) return InspectResult(false, null, "pack.dc has no identifier")
        val icon = dir.resolve("icon.png").takeIf { Files.isRegularFile(it) }
        val source = dir.resolve(DlcPackArchive.SOURCE_FILE).takeIf { Files.isRegularFile(it) }?.let { Path.of(Files.readString(it).trim()) }
        return InspectResult(true, Pack(dir, metadata, icon, source), null)
    }
}
