package org.quarevio.codegen.model

import com.google.devtools.ksp.processing.CodeGenerator
import com.google.devtools.ksp.processing.Dependencies
import com.google.devtools.ksp.processing.KSPLogger
import com.google.devtools.ksp.symbol.KSClassDeclaration
import com.google.devtools.ksp.symbol.Origin
import java.io.File

/**
 * Emits the Quarevio model file as part of the same KSP round that generates the
 * query code.
 *
 * Two outputs: a resource (META-INF/quarevio/model.json), and — when a location
 * can be found — a copy at .quarevio/model.json. Disable with the KSP option
 * `quarevio.model=false`.
 */
class ModelFileGenerator(
    private val codeGenerator: CodeGenerator,
    private val logger: KSPLogger,
    private val options: Map<String, String>,
) {

    fun generate(
        fragments: List<KSClassDeclaration>,
        relationshipFragments: List<KSClassDeclaration>,
        views: List<KSClassDeclaration>,
        deferred: Set<String> = emptySet(),
        sources: List<File> = emptyList(),
    ) {
        // Any casing of "false" disables generation.
        if (options[ModelFiles.ENABLED]?.lowercase() == "false") return
        // A relative output path is rejected loudly rather than silently ignored.
        val declaredFile = options[ModelFiles.FILE]
        if (declaredFile != null && !File(declaredFile).isAbsolute) {
            logger.error(
                "Quarevio model file: the KSP option quarevio.model.file must be an " +
                    "absolute path, not $declaredFile."
            )
            return
        }
        val modelFile = declaredFile?.let(::File)
        val graph = fragments + relationshipFragments + views
        // The first source lying under src/main decides the module.
        val commitTarget = sources.firstNotNullOfOrNull { mainModuleFile(it) }
        // An empty graph is only written when there is an existing model file to
        // carry forward.
        if (graph.isEmpty()) {
            if (modelFile == null && commitTarget == null) return
            // The carried-forward model is looked up in the declared file when one is set,
            // otherwise in the main module's file.
            if (previous(modelFile ?: commitTarget) == null) return
        }

        // Aggregating on every distinct containing file, so a change to any entity source reruns
        // the whole model.
        val files = graph.mapNotNull { it.containingFile }.distinct().toTypedArray()
        val stream = codeGenerator.createNewFileByPath(
            Dependencies(aggregating = true, *files), ModelFiles.RESOURCE_PATH, "json"
        )
        // The resource just created, found among the generated files.
        val resource = codeGenerator.generatedFile.firstOrNull {
            // Separator-invariant, so the match also holds for Windows paths.
            it.invariantSeparatorsPath.endsWith("META-INF/quarevio/model.json")
        }
        // KSP hands this processor no build model, so the module is found by reading
        // the generated resource's path: a source set's generated resources sit at
        // <build>/generated/ksp/<sourceSet>/resources, and the directory above the
        // build directory is the module root.
        val layout = resource?.let { gradleLayout(it) }
        // An explicit option wins, then the layout's module directory, then the build file's
        // directory.
        val module = options[ModelFiles.MODULE]
            ?: layout?.moduleDir?.name
            ?: resource?.let(ModelFiles::buildFileDir)?.name
            ?: "module"
        val target = modelFile ?: layout
            ?.takeIf { it.sourceSet == "main" }
            // Other source sets do not get a model file of their own.
            ?.moduleDir?.resolve(".quarevio/model.json")
        val previous = previous(target)

        val reader = ModelReader()
        // Null for an empty graph. The language is "java" only when every declaration came from
        // Java source. One Kotlin declaration makes it "kotlin".
        val language = graph.takeIf { it.isNotEmpty() }?.run {
            if (all { it.origin == Origin.JAVA }) "java" else "kotlin"
        }
        val model = ModelFiles.model(
            module = module,
            language = language,
            fragments = fragments.map(reader::fragment),
            relationshipFragments = relationshipFragments.map(reader::relationshipFragment),
            views = views.map(reader::view),
            previous = previous,
            deferred = deferred,
        )
        val content = ModelJson.write(model)
        // The resource is always written, whether or not a model file target was found.
        stream.use { it.write(content.toByteArray(Charsets.UTF_8)) }

        if (target == null) {
            // Warn only when no build layout could be found at all.
            if (layout == null) {
                logger.warn(
                    "Quarevio model file: written to the resources only. Set the KSP " +
                        "option quarevio.model.file to write .quarevio/model.json too."
                )
            }
            return
        }
        if (ModelFiles.write(target, content)) logger.info("Quarevio model file written to ${target.path}")
    }

    private fun previous(file: File?): Map<*, *>? = ModelFiles.previous(file) { logger.warn(it) }

    companion object {

        /**
         * Where this source set's build output sits, structurally:
         * `<moduleDir>/build/generated/ksp/<sourceSet>/resources`. Compared as a
         * sequence of path segments rather than a joined string.
         */
        fun gradleLayout(resource: File): GradleLayout? {
            val resources = generateSequence(resource.parentFile) { it.parentFile }
                .firstOrNull { it.name == "resources" && it.parentFile?.parentFile?.let { b ->
                    b.name == "ksp" && b.parentFile?.name == "generated"
                } == true } ?: return null
            val sourceSet = resources.parentFile
            // Four levels up from the source-set directory: ksp, generated, build, then the
            // module. For /app/build/generated/ksp/main/resources this gives sourceSet "main" and
            // moduleDir /app.
            val moduleDir = sourceSet.parentFile.parentFile.parentFile.parentFile ?: return null
            return GradleLayout(moduleDir, sourceSet.name)
        }

        data class GradleLayout(val moduleDir: File, val sourceSet: String)

        /**
         * The model file for an entity source file, when that source is in the main
         * source set. Derived from the source path: `src/main/<language>/…` names
         * `src/main`, whose parent is the module.
         */
        fun mainModuleFile(source: File): File? {
            val main = generateSequence(source.parentFile) { it.parentFile }
                .firstOrNull { it.name == "main" && it.parentFile?.name == "src" } ?: return null
            /**
             * main's parent is src, and src's parent is the module, so src/main/kotlin/a/B.kt
             * under /app gives /app/.quarevio/model.json.
             */
            return main.parentFile.parentFile?.resolve(".quarevio/model.json")
        }
    }

}
