/*
 * Unpacks a pack zip into its own new folder and then records the absolute path of the zip in the
 * `.source` file. Every entry is checked against the folder before it is written. If any
 * IOException occurs, the partly filled folder is deleted and the error is rethrown, so callers
 * get either a complete staging folder or none. `deleteRecursive` does that cleanup here and also
 * removes pack and staging folders elsewhere.
 */
package com.selladex.dlc_manager.client.pack

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.UUID
import java.util.zip.ZipFile

/**
 * Unpacks a pack zip into a fresh folder under `<dlcRoot>/tmp/staging`; the folder also records
 * which archive it came from.
 */
object DlcPackArchive {
    const val SOURCE_FILE = ".source"

    class Staging(val stagingDir: Path)

    @JvmStatic
    @Throws(IOException::class)
    fun extractToStaging(archive: Path, dlcRoot: Path): Staging {
        /**
         * A random UUID gives each extraction its own folder under `tmp/staging`.
         */
        val dir = dlcRoot.resolve("tmp").resolve("staging").resolve(UUID.randomUUID().toString())
        Files.createDirectories(dir)
        try {
            ZipFile(archive.toFile()).use { zip ->
                for (entry in zip.entries().toList()) {
                    val target = dir.resolve(entry.name).normalize()
                    // For example, an entry named `../x` normalizes to a path beside the staging
                    // folder, so it fails this test and the whole extraction is undone.
                    if (!target.startsWith(dir)) throw IOException("entry outside the archive: ${entry.name}")
                    if (entry.isDirectory) {
                        Files.createDirectories(target)
                    } else {
                        // A file entry can come before any entry for its folder, or without one,
                        // so its parent is created here.
                        Files.createDirectories(target.parent)
                        zip.getInputStream(entry).use { Files.copy(it, target, StandardCopyOption.REPLACE_EXISTING) }
                    }
                }
            }
            // This is written after all entries, so it overwrites an entry of the same name.
            // `DlcPackPackage.inspect` reads this file back as the pack's archive path.
            Files.writeString(dir.resolve(SOURCE_FILE), archive.toAbsolutePath().normalize().toString())
        } catch (e: IOException) {
            deleteRecursive(dir)
            throw e
        }
        return Staging(dir)
    }

    /**
     * Deletes a file or folder tree; a null or missing path and any failure are ignored.
     */
    @JvmStatic
    fun deleteRecursive(path: Path?) {
        if (path == null || !Files.exists(path)) return
        try {
            // In reverse order a child path sorts before its parent, so the contents of each
            // folder are deleted before the folder itself.
            Files.walk(path).use { s -> s.sorted(Comparator.reverseOrder()).forEach { Files.deleteIfExists(it) } }
        } catch (_: IOException) {
        }
    }
}
