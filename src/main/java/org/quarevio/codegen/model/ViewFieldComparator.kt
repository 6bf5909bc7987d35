package org.quarevio.codegen.model

/**
 * Sorts field maps alphabetically by their `field` key. Map values are
 * `kotlin.Any`, so the String cast is needed to order them.
 */
class ViewFieldComparator : Comparator<Map<kotlin.String, kotlin.Any?>> {
    /**
     * A missing, null or non-String `field` value makes the cast throw.
     */
    override fun compare(a: Map<kotlin.String, kotlin.Any?>, b: Map<kotlin.String, kotlin.Any?>): Int =
        (a["field"] as kotlin.String).compareTo(b["field"] as kotlin.String)
}
