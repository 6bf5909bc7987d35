package org.quarevio.codegen.model

import com.google.devtools.ksp.symbol.ClassKind
import com.google.devtools.ksp.symbol.KSClassDeclaration

/**
 * Performs a breadth-first traversal of the supertype graph of the given
 * [KSClassDeclaration], following superclasses first and then interfaces,
 * resolving type aliases at each level.
 */
class SupertypeSequence(private val decl: KSClassDeclaration) {

    fun build(): Sequence<KSClassDeclaration> = sequence {
        // Returns the direct supertypes of a class (superclasses before interfaces), without kotlin.Any
        fun directSupertypes(d: KSClassDeclaration): Sequence<KSClassDeclaration> {
            return d.superTypes
                .mapNotNull { ref ->
                    ModelReader.resolveAlias(ref.resolve().declaration) as? KSClassDeclaration
                }
                .sortedBy { it.classKind == ClassKind.INTERFACE }
                .filter { it.qualifiedName?.asString() != "kotlin.Any" }
        }

        // Seeding with the start's id stops a cycle from yielding it back. It also yields an
        // interface reached by several paths only once.
        val seen = mutableSetOf(ModelReader.id(decl))
        val queue = ArrayDeque<KSClassDeclaration>()
        queue.add(decl)

        while (queue.isNotEmpty()) {
            // Taking from the front makes this breadth-first: direct supertypes come before their
            // own supertypes.
            val current = queue.removeFirst()
            for (s in directSupertypes(current)) {
                if (seen.add(ModelReader.id(s))) {
                    yield(s)
                    queue.add(s)
                }
            }
        }
    }

}
