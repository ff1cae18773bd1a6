/*
 * Checks that every key written as a literal in the main Kotlin sources, plus every DlcType
 * display key, has an entry in the English language file. The test fails with the sorted list of
 * missing keys.
 */
package com.selladex.dlc_manager

import com.google.gson.JsonParser
import com.selladex.dlc_manager.core.DlcType
import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class TranslationsTest {
    @Test
    fun `every literal key of the sources has an English text`() {
        val lang = JsonParser.parseString(Files.readString(Path.of("src/main/resources/assets/dlc_manager/lang/en_us.json"))).asJsonObject
        val used = sortedSetOf<String>()
        Files.walk(Path.of("src/main/java")).use { paths ->
            paths.filter { it.toString().endsWith(".kt") }.forEach { file ->
                Regex("\"(dlc_manager\\.[A-Za-z0-9_.]+)\"").findAll(Files.readString(file)).forEach { used.add(it.groupValues[1]) }
            }
        }
        DlcType.entries.mapTo(used) { it.displayKey }
        assertEquals(emptyList<String>(), used.filterNot { lang.has(it) })
    }
}
