/*
 * Orders class declarations by one key, whether each is an interface, and ignores names and every
 * other property.
 */
package org.quarevio.codegen.model

import com.google.devtools.ksp.symbol.ClassKind
import com.google.devtools.ksp.symbol.KSClassDeclaration

/**
 * Sorts supertypes interfaces-last (false < true), by
 * `it.classKind == INTERFACE`.
 */
class SupertypeInterfaceLastComparator : Comparator<KSClassDeclaration> {
    /**
     * A class against an interface gives a negative result, and two of the same kind give 0, so
     * only a stable sort keeps their order.
     */
    override fun compare(a: KSClassDeclaration, b: KSClassDeclaration): Int =
        (a.classKind == ClassKind.INTERFACE).compareTo(b.classKind == ClassKind.INTERFACE)
}
