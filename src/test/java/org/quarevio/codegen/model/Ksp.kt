/*
 * Test harness around KSP2. source() writes files into a throwaway module. run() builds a fresh
 * JVM config for one source set and executes the given processors with a logger that fills
 * messages. modelFile, resource() and json() then locate and parse what was written. Each run
 * clears messages first, so assertions see only the latest run.
 */
package org.quarevio.codegen.model

import com.fasterxml.jackson.annotation.JsonSubTypes
import com.google.devtools.ksp.impl.KotlinSymbolProcessing
import com.google.devtools.ksp.processing.KSPJvmConfig
import com.google.devtools.ksp.processing.KSPLogger
import com.google.devtools.ksp.processing.SymbolProcessorProvider
import com.google.devtools.ksp.symbol.KSNode
import java.io.File
import java.util.ServiceLoader

/**
 * A module in [dir], laid out as Gradle lays it, run through KSP2 in-process with `stubs/` on
 * the source roots and the processor found through its service registration.
 */
class Ksp(val dir: File) {
    val messages = mutableListOf<String>()
    val modelFile: File get() = dir.resolve(".quarevio/model.json")

    /**
     * Returns the written file so tests can later edit, rename or delete it. trimIndent drops the
     * shared indentation of the triple-quoted sources.
     */
    fun source(path: String, text: String) = dir.resolve(path).apply {
        parentFile.mkdirs()
        writeText(text.trimIndent())
    }

    fun resource(sourceSet: String = "main", out: File = layout(sourceSet)): File =
        out.resolve("resources/META-INF/quarevio/model.json")

    fun layout(sourceSet: String): File = dir.resolve("build/generated/ksp/$sourceSet")

    fun run(
        options: Map<String, String> = emptyMap(),
        sourceSet: String = "main",
        out: File = layout(sourceSet),
        providers: List<SymbolProcessorProvider> = ServiceLoader.load(SymbolProcessorProvider::class.java).toList(),
    ): KotlinSymbolProcessing.ExitCode {
        messages.clear()
        val config = KSPJvmConfig.Builder().apply {
            moduleName = dir.name
            // stubs/ is resolved against the working directory. The filter drops whichever roots
            // are absent, such as src/main/kotlin in a module that has only Java sources.
            sourceRoots = listOf(dir.resolve("src/$sourceSet/kotlin"), File("stubs").absoluteFile).filter { it.isDirectory }
            javaSourceRoots = listOf(dir.resolve("src/$sourceSet/java")).filter { it.isDirectory }
            // The classpath is the jars of the Kotlin standard library, the Jackson annotations
            // and the JetBrains annotations, each found from one of its classes, so test sources
            // can use JsonSubTypes and @Nullable.
            libraries = listOf(Unit::class.java, JsonSubTypes::class.java, org.jetbrains.annotations.Nullable::class.java)
                .map { File(it.protectionDomain.codeSource.location.toURI()) }
            jdkHome = File(System.getProperty("java.home"))
            processorOptions = options
            projectBaseDir = dir
            outputBaseDir = out
            cachesDir = dir.resolve("build/kspCaches/$sourceSet")
            classOutputDir = out.resolve("classes")
            kotlinOutputDir = out.resolve("kotlin")
            javaOutputDir = out.resolve("java")
            resourceOutputDir = out.resolve("resources")
            jvmTarget = "17"
            languageVersion = "2.3"
            apiVersion = "2.3"
        }.build()
        return KotlinSymbolProcessing(config, providers, logger).execute()
    }

    /** The JSON of [file] as plain maps and lists. */
    fun json(file: File = modelFile): Map<*, *> = ModelJson.read(file.readText()) as Map<*, *>

    private val logger = object : KSPLogger {
        // Logging-level output is dropped; the other levels are recorded with their one-letter
        // prefix.
        override fun logging(message: String, symbol: KSNode?) {}
        override fun info(message: String, symbol: KSNode?) { messages += "i: $message" }
        override fun warn(message: String, symbol: KSNode?) { messages += "w: $message" }
        override fun error(message: String, symbol: KSNode?) { messages += "e: $message" }
        override fun exception(e: Throwable) { messages += "e: $e" }
    }
}
