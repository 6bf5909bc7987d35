package org.quarevio.codegen.model

import com.google.devtools.ksp.symbol.KSPropertyDeclaration

/** Alphabetical ordering of fragment properties by name. */
class FragmentPropertyNameComparator : Comparator<KSPropertyDeclaration> {
    /**
     * Case-sensitive comparison, so an uppercase initial sorts before any lowercase initial.
     * Equal names return 0, so only a stable sort keeps their input order.
     */
    override fun compare(a: KSPropertyDeclaration, b: KSPropertyDeclaration): Int =
        a.simpleName.asString().compareTo(b.simpleName.asString())
}
