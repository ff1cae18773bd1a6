package com.selladex.dlc_manager.core

import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonParser
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.util.Locale

/**
 * Reads and writes the mod's `.dc` files, which are JSON objects.
 */
object DlcDcConfigIO {
    private val GSON = GsonBuilder().setPrettyPrinting().create()

    /**
     * "en-US" and "EN_us" both become "en_us"; blank gives null.
     */
    @JvmStatic
    fun normalizeLangKey(lang: String?): String? {
        if (lang.isNullOrBlank()) return null
        return lang.trim().replace('-', '_').lowercase(Locale.ROOT)
    }

    /**
     * The file's object, or null when it is missing or not a JSON object.
     */
    @JvmStatic
    fun read(path: Path): JsonObject? {
        return try {
            if (!Files.isRegularFile(path)) return null
            val element = JsonParser.parseString(Files.readString(path))
            if (element.isJsonObject) element.asJsonObject else null
        } catch (_: IOException) {
            null
        } catch (_: JsonParseException) {
            null
        }
    }

    @JvmStatic
    @Throws(IOException::class)
    fun write(path: Path, value: JsonElement) {
        path.parent?.let { Files.createDirectories(it) }
        Files.writeString(path, GSON.toJson(value))
    }

    @JvmStatic
    fun string(obj: JsonObject?, key: String): String? {
        val e = obj?.get(key) ?: return null
        return if (e.isJsonPrimitive) e.asString.trim().ifEmpty { null } else null
    }

    @JvmStatic
    fun bool(obj: JsonObject?, key: String, default: Boolean): Boolean {
        val e = obj?.get(key) ?: return default
        return if (e.isJsonPrimitive && e.asJsonPrimitive.isBoolean) e.asBoolean else default
    }

    @JvmStatic
    fun stringList(obj: JsonObject?, key: String): List<String> {
        val e = obj?.get(key) ?: return emptyList()
        if (e.isJsonPrimitive) return listOf(e.asString).filter { it.isNotBlank() }
        if (!e.isJsonArray) return emptyList()
        return e.asJsonArray.filter { it.isJsonPrimitive }.map { it.asString.trim() }.filter { it.isNotEmpty() }
    }

    /**
     * A text per language: `{"en_us": "..."}` with normalised language keys, or a plain string,
     * which is kept under "default".
     */
    @JvmStatic
    fun langMap(obj: JsonObject?, key: String): Map<String, String> {
        val e = obj?.get(key) ?: return emptyMap()
        if (e.isJsonPrimitive) return mapOf("default" to e.asString)
        if (!e.isJsonObject) return emptyMap()
        val out = LinkedHashMap<String, String>()
        for ((lang, value) in e.asJsonObject.entrySet()) {
            val normalized = normalizeLangKey(lang) ?: continue
            if (value.isJsonPrimitive) out[normalized] = value.asString
        }
        return out
    }

    /**
     * The text for a language: the exact one, then English, then "default", then any.
     */
    @JvmStatic
    fun resolveLang(map: Map<String, String>?, lang: String?): String? {
        if (map.isNullOrEmpty()) return null
        val key = normalizeLangKey(lang)
        return (key?.let { map[it] } ?: map["en_us"] ?: map["default"] ?: map.values.first()).ifBlank { null }
    }
}
