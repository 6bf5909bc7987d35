package org.quarevio.codegen.model

import java.io.File
import java.util.Properties
import java.util.function.Consumer
import kotlin.jvm.JvmField

/**
 * Reads and writes a module's Quarevio model file.
 *
 * A file covers one module. Entries that are no longer extracted are kept, marked `removed`,
 * unless they are deferred, in which case they are kept as they were.
 *
 * The shape is [quarevio-model/1](https://spec.example/model).
 */
object ModelFiles {

    /** The property that switches model file writing on. */
    const val ENABLED: String = "quarevio.model"

    /** The property that names the module the file describes. */
    const val MODULE: String = "quarevio.model.module"

    /** The property that names the output file. */
    const val FILE: String = "quarevio.model.file"

    /**
     * `previous` keeps an existing file only if its `format` equals this.
     */
    const val FORMAT: String = "quarevio-model/1"

    /** The resource path of the model file. */
    const val RESOURCE_PATH: String = "META-INF/quarevio/model"

    /** The build files that mark a build's directory. */
    @JvmField
    val BUILD_FILES: List<String> = listOf("build.gradle", "build.gradle.kts", "pom.xml")

    /** The `$comment` written at the top of the file. */
    const val COMMENT: String =
        "Quarevio model file: this module's fragments, relationship fragments and views, written by the build. " +
            "Quarevio Studio reads it to browse the model and query the data. " +
            "Keep it in source control: the build rewrites it when the model changes, and CI checks that it is current. " +
            "Format: https://spec.example/model"

    /**
     * The codegen version, read from the properties bundled with it; `unknown` where that cannot be found.
     */
    @JvmStatic
    fun version(): String {
        val stream = javaClass.getResourceAsStream("/org/quarevio/codegen/model/quarevio4j-codegen-model.properties")
            ?: return "unknown"
        // A missing `version` key also yields `unknown`; `use` closes the stream.
        return stream.use { Properties().apply { load(it) }.getProperty("version") } ?: "unknown"
    }

    /** The existing file, to carry deleted entities and this module's language forward. */
    @JvmStatic
    fun previous(file: File?, warn: Consumer<String>): Map<*, *>? {
        if (file == null || !file.isFile) return null
        // A file that cannot be read or parsed is treated like one of the wrong format: warned
        // about and ignored. A missing file is not warned about.
        val model = runCatching { ModelJson.read(file.readText()) }.getOrNull() as? Map<*, *>
        if (model?.get("format") != FORMAT) {
            warn.accept("Quarevio model file: $file is not a $FORMAT file, so nothing in it is kept.")
            return null
        }
        return model
    }

    /**
     * Builds the file's content. Entries in `fragments`, `relationshipFragments` and `views` keep
     * the order of keys shown here.
     */
    @JvmStatic
    fun model(
        module: String,
        language: String?,
        fragments: List<Map<String, Any?>>,
        relationshipFragments: List<Map<String, Any?>>,
        views: List<Map<String, Any?>>,
        previous: Map<*, *>?,
        deferred: Set<String>,
    ): Map<String, Any?> {
        // Language precedence: the argument, then the previous file's `generator.language`, then
        // `kotlin`.
        val lang = language ?: (previous?.get("generator") as? Map<*, *>)?.get("language") ?: "kotlin"
        return linkedMapOf(
            "\$comment" to COMMENT,
            "format" to FORMAT,
            "generator" to linkedMapOf<String, Any?>(
                "library" to "quarevio4j",
                "version" to version(),
                "language" to lang,
            ),
            "module" to module,
            "fragments" to withRemoved(fragments, previous?.get("fragments"), deferred),
            "relationshipFragments" to withRemoved(relationshipFragments, previous?.get("relationshipFragments"), deferred),
            "views" to withRemoved(views, previous?.get("views"), deferred),
        )
    }

    /** Writes only when the content changed, so an unchanged build touches nothing. */
    @JvmStatic
    fun write(target: File, json: String): Boolean {
        if (target.isFile && target.readText() == json) return false
        // `absoluteFile` gives a bare relative name a parent directory to create.
        target.absoluteFile.parentFile.mkdirs()
        target.writeText(json)
        return true
    }

    /**
     * Adds the previous entries this extraction did not reach: deferred ones as they were, the rest
     * marked `removed`. The result is sorted by id.
     */
    @JvmStatic
    fun withRemoved(
        current: List<Map<String, Any?>>,
        previous: Any?,
        deferred: Set<String>,
    ): List<Map<String, Any?>> {
        val ids = current.map { it["id"] }.toSet()
        // Previous entries that are not maps or lack a String id are dropped. Deferred ones are
        // kept unchanged, even if they were already marked removed.
        val kept = ((previous as? List<*>) ?: emptyList<Any>())
            .filterIsInstance<Map<String, Any?>>()
            .filter { it["id"] is String && it["id"] !in ids }
            .map { if (it["id"] as? String in deferred) it else removed(it) }
        // Every current entry must carry a String id, or this cast fails.
        return (current + kept).sortedBy { it["id"] as String }
    }

    /**
     * Copies the entry with `removed` set to true just after `name`, so the flag sits next to the
     * name it marks; any earlier `removed` value is dropped first. With no `name` key, the flag
     * goes at the end.
     */
    private fun removed(entry: Map<*, *>): Map<String, Any?> {
        val out = LinkedHashMap<String, Any?>()
        for ((key, value) in entry) {
            if (key == "removed") continue
            out[key as String] = value
            if (key == "name") out["removed"] = true
        }
        out.putIfAbsent("removed", true)
        return out
    }

    /** The nearest enclosing directory that holds a build file, or null if there is none. */
    @JvmStatic
    fun buildFileDir(file: File): File? =
        generateSequence(file.parentFile) { it.parentFile }
            .firstOrNull { dir -> BUILD_FILES.any { File(dir, it).isFile } }
}
