/*
 * Connects the model file generator to KSP. The provider builds one ModelProcessor around a
 * ModelFileGenerator made from the environment's code generator, logger and options. In its first
 * round the processor gathers the classes under each of the three quarevio annotations. It hands
 * the generator the valid ones, the ids of the invalid ones and every source file, and it ignores
 * every later round.
 */
package org.quarevio.codegen.model

import com.google.devtools.ksp.processing.Resolver
import com.google.devtools.ksp.processing.SymbolProcessor
import com.google.devtools.ksp.processing.SymbolProcessorEnvironment
import com.google.devtools.ksp.processing.SymbolProcessorProvider
import com.google.devtools.ksp.symbol.KSAnnotated
import com.google.devtools.ksp.symbol.KSClassDeclaration
import com.google.devtools.ksp.validate
import java.io.File

/** Starts [ModelFileGenerator] in KSP; registered in META-INF/services. */
class ModelProcessorProvider : SymbolProcessorProvider {
    override fun create(environment: SymbolProcessorEnvironment): SymbolProcessor =
        ModelProcessor(ModelFileGenerator(environment.codeGenerator, environment.logger, environment.options))
}

/** Writes the model file once, in the first round. */
class ModelProcessor(private val generator: ModelFileGenerator) : SymbolProcessor {
    private var done = false

    override fun process(resolver: Resolver): List<KSAnnotated> {
        // Later rounds stop here. No round returns any symbols, so KSP has nothing to retry, and
        // invalid classes reach the generator only as deferred ids.
        if (done) return emptyList()
        done = true
        // Declarations that fail validation are deferred: left out, their previous entries kept.
        val deferred = mutableSetOf<String>()
        fun annotated(name: String): List<KSClassDeclaration> {
            val (valid, invalid) = resolver.getSymbolsWithAnnotation("${ModelReader.QUAREVIO_ANNOTATIONS}.$name")
                .filterIsInstance<KSClassDeclaration>()
                .partition { it.validate() }
            // One set collects the invalid ids across all three lookups, so a class is deferred
            // whichever annotation it carries.
            invalid.mapTo(deferred) { ModelReader.id(it) }
            return valid
        }
        generator.generate(
            fragments = annotated("NodeFragment"),
            relationshipFragments = annotated("RelationshipFragment"),
            views = annotated("GraphView"),
            deferred = deferred,
            sources = resolver.getAllFiles().map { File(it.filePath) }.toList(),
        )
        return emptyList()
    }
}
