package org.quarevio.codegen.model

/**
 * Sorts field maps alphabetically by their `field` key. Map values are
 * `kotlin.Any`, so the String cast is needed to order them.
 */
class ViewFieldComparator : Comparator<Map<String, Any?>> {
    /**
     * A missing, null or non-String `field` value makes the cast throw.
     */
    override fun compare(a: Map<String, Any?>, b: Map<String, Any?>): Int =
        (a["field"] as String).compareTo(b["field"] as String)
}
