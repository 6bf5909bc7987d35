package org.quarevio.codegen.model

import com.google.devtools.ksp.symbol.KSClassDeclaration

/**
 * Type-discriminator predicate identifying a KSP `KSClassDeclaration`.
 */
object IsClassDeclaration : (Any?) -> Boolean {
    /**
     * Returns false for null, because `is` never matches null.
     */
    override fun invoke(value: Any?): Boolean = value is KSClassDeclaration
}
