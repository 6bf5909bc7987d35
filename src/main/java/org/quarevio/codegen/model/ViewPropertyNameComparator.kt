package org.quarevio.codegen.model

import com.google.devtools.ksp.symbol.KSPropertyDeclaration

/**
 * Sorts view properties alphabetically by property name.
 */
class ViewPropertyNameComparator : Comparator<KSPropertyDeclaration> {
    /**
     * Case-sensitive name comparison. Equal names return 0 with no tie-breaker.
     */
    override fun compare(a: KSPropertyDeclaration, b: KSPropertyDeclaration): Int =
        a.simpleName.asString().compareTo(b.simpleName.asString())
}
