package org.quarevio.codegen.model

import com.google.devtools.ksp.symbol.KSPropertyDeclaration

/** Alphabetical ordering of relationship fragment properties by name. */
class RelationshipFragmentPropertyNameComparator : Comparator<KSPropertyDeclaration> {
    /**
     * Compares simple names only, so same-named properties from different declarations tie.
     */
    override fun compare(a: KSPropertyDeclaration, b: KSPropertyDeclaration): Int =
        a.simpleName.asString().compareTo(b.simpleName.asString())
}
