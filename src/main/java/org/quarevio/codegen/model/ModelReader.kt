/*
 * Builds plain, ordered maps from KSP class declarations that carry quarevio annotations, covering
 * node fragments, relationship fragments and views. Each public entry point gathers the class's
 * properties, sorts them by name and hands each one to a helper (property, bag, relationship,
 * aggregate, labelSet) that turns its annotations and resolved type into a nested map. The
 * companion object holds the type lookup tables and the annotation helpers. On properties, those
 * helpers also check the getter, the setter and the primary-constructor parameter. Keys are
 * inserted in a fixed order and most optional entries are written as null rather than false or
 * empty, so the output is stable. The class keeps no state between calls.
 */
package org.quarevio.codegen.model

import com.google.devtools.ksp.getDeclaredProperties
import com.google.devtools.ksp.symbol.ClassKind
import com.google.devtools.ksp.symbol.KSAnnotated
import com.google.devtools.ksp.symbol.KSAnnotation
import com.google.devtools.ksp.symbol.KSClassDeclaration
import com.google.devtools.ksp.symbol.KSDeclaration
import com.google.devtools.ksp.symbol.KSPropertyDeclaration
import com.google.devtools.ksp.symbol.KSType
import com.google.devtools.ksp.symbol.KSTypeAlias
import com.google.devtools.ksp.symbol.Modifier
import com.google.devtools.ksp.symbol.Origin

/**
 * Reads the quarevio annotations off KSP symbols into plain maps. Annotations
 * are matched by short name plus the quarevio annotation package.
 */
internal class ModelReader {

    fun fragment(decl: KSClassDeclaration): Map<String, Any?> {
        val props = storedProperties(decl)
        val bags = props.filter {
            // A property carrying both bag annotations is still a single bag.
            it.quarevio("PropertyBag") != null || it.quarevio("CompositeProperty") != null
        }
        val labels = props.firstOrNull { it.quarevio("NodeLabels") != null }
        val stamps = props.filter { it.quarevio("NodeStamp") != null }
        // The set subtraction also removes a property that is both a bag and a stamp;
        // listOfNotNull covers a class with no labels property.
        val scalarProps = props - bags.toSet() - stamps.toSet() - listOfNotNull(labels).toSet()
        // Pairs come out in INDEXES order, and annotations with an empty properties list are
        // dropped here.
        val allClassIndexes = INDEXES.flatMap { (annotationName, kind) ->
            decl.quarevioAll(annotationName)
                .map { kind to it.stringList("properties") }
                .filter { it.second.isNotEmpty() }
        }
        val singleIndexedBy = allClassIndexes.filter { it.second.size == 1 }
            .associate { it.second.single() to it.first }
        val multiIndexes = allClassIndexes.filter { it.second.size > 1 }
        val (subtypes, complete) = subtypes(decl)

        // "subtypesComplete" is written only as false, and "stamp" only as true; the opposite
        // cases become null.
        return linkedMapOf(
            "id" to id(decl),
            "name" to decl.simpleName.asString(),
            "labels" to labels(decl),
            "nodeId" to props.firstOrNull { isNodeId(it) }?.simpleName?.asString(),
            "stamp" to if (stamps.isNotEmpty()) true else null,
            "subtypes" to subtypes.ifEmpty { null },
            "subtypesComplete" to if (complete) null else false,
            "labelSet" to labels?.let { labelSet(it) },
            "bags" to bags.sortedBy { it.simpleName.asString() }
                .map { bag(it) }
                .ifEmpty { null },
            "properties" to scalarProps.sortedBy { it.simpleName.asString() }
                .map { property(it, singleIndexedBy[it.simpleName.asString()]) },
            "indexes" to multiIndexes
                .map { linkedMapOf<String, Any?>("kind" to it.first, "properties" to it.second) }
                .ifEmpty { null },
        )
    }

    /**
     * The first stored property typed as a NodeFragment or GraphView becomes the target. Every
     * other property is a plain property with no class-level index. If no property matches, target
     * is null and all properties are listed.
     */
    fun relationshipFragment(decl: KSClassDeclaration): Map<String, Any?> {
        val props = storedProperties(decl)
        // run makes the KSType overloads of isFragment and isView apply to the resolved type.
        val target = props.firstOrNull { it.type.resolve().run { isFragment(this) || isView(this) } }
        return linkedMapOf(
            "id" to id(decl),
            "name" to decl.simpleName.asString(),
            "target" to target?.let {
                // "fragment" is the target type's id, with type aliases resolved.
                linkedMapOf<String, Any?>(
                    "field" to it.simpleName.asString(),
                    "fragment" to id(it.type.resolve().declaration),
                )
            },
            "properties" to props.filter { it != target }.sortedBy { it.simpleName.asString() }
                .map { property(it, classIndex = null) },
        )
    }

    fun view(decl: KSClassDeclaration): Map<String, Any?> {
        val props = decl.getAllProperties().toList()
        // An explicit @Root wins; otherwise the root is the first fragment-typed property that has
        // none of the VIEW_MAPPINGS annotations.
        val root = props.firstOrNull { it.quarevio("Root") != null }
            ?: props.firstOrNull { prop ->
                VIEW_MAPPINGS.none { prop.quarevio(it) != null } && isFragment(prop.type.resolve())
            }

        return linkedMapOf(
            "id" to id(decl),
            "name" to decl.simpleName.asString(),
            "root" to root?.let {
                linkedMapOf<String, Any?>(
                    "field" to it.simpleName.asString(),
                    "fragment" to id(it.type.resolve().declaration),
                )
            },
            "relationships" to props
                .filter {
                    // @GraphPath properties go through relationship() too, which gives them a path
                    // and marks them read-only.
                    it.quarevio("GraphRelationship") != null || it.quarevio("GraphPath") != null
                }
                .sortedBy { it.simpleName.asString() }
                .map { relationship(it) },
            "aggregates" to props
                .mapNotNull { aggregate(it) }
                .sortedBy { it["field"] as String }
                .ifEmpty { null },
        )
    }

    // ---- node property ---------------------------------------------------

    private fun property(prop: KSPropertyDeclaration, classIndex: String?): Map<String, Any?> {
        // Resolved once and used for the kind, the nullability and the source text.
        val type = prop.type.resolve()
        val kind = typed(type)
        // Packing only turns an "any" type into "json"; a packed property of a known type keeps
        // that type and still reports packed "json".
        val packed = prop.quarevio("JsonPacked") != null

        return linkedMapOf(
            "name" to prop.simpleName.asString(),
            "stored" to (prop.quarevio("GraphProperty")?.arg("value") as? String ?: prop.simpleName.asString()),
            "type" to if (packed && kind.type == "any") "json" else kind.type,
            "of" to kind.of,
            "values" to kind.values,
            "nullable" to nullable(prop, type),
            "whenAbsent" to when {
                // @Default is checked first, so a property with both annotations reports
                // "default".
                prop.quarevio("Default") != null -> "default"
                prop.quarevio("EmptyWhenAbsent") != null -> "empty"
                else -> null
            },
            "packed" to if (packed) "json" else null,
            "index" to (INDEXES
                .firstOrNull { (name, _) -> prop.quarevio(name) != null }
                ?.second
                ?: classIndex),
            "vector" to prop.quarevio("VectorIndex")?.let {
                // With no similarity argument the metric is "COSINE".
                linkedMapOf<String, Any?>(
                    "similarity" to (enumName(it.arg("similarity")) ?: "COSINE"),
                )
            },
            "source" to source(type),
        )
    }

    // ---- bags ------------------------------------------------------------

    private fun bag(prop: KSPropertyDeclaration): Map<String, Any?> {
        // bag() is only reached for properties that fragment() picked for one of these two
        // annotations, which the non-null assertion relies on.
        val annotation = prop.quarevio("PropertyBag")
            ?: prop.quarevio("CompositeProperty")!!
        // flat forces an empty prefix. Otherwise the prefix is the given prefix or the property
        // name, plus the delimiter. For example, "address" with defaults gives "address.", and
        // prefix "addr" with delimiter "_" gives "addr_".
        val flat = annotation.arg("flat") as? Boolean ?: false
        val prefix = (annotation.arg("prefix") as? String ?: "").ifEmpty { prop.simpleName.asString() }
        val delimiter = annotation.arg("delimiter") as? String ?: "."

        return linkedMapOf(
            "field" to prop.simpleName.asString(),
            "prefix" to if (flat) "" else prefix + delimiter,
            "flat" to if (flat) true else null,
            "type" to elementType(prop.type.resolve(), index = 1),
        )
    }

    // ---- relationships ---------------------------------------------------

    private fun relationship(prop: KSPropertyDeclaration): Map<String, Any?> {
        // Builds one relationship entry; "many" is decided by whether the declared type is one of
        // COLLECTIONS.
        val outer = prop.type.resolve()
        val many = typeName(outer) in COLLECTIONS
        // For a collection the target is its first type argument; a star projection has no type,
        // so the collection type itself is used.
        val target = if (many) {
            outer.arguments.firstOrNull()?.type?.resolve() ?: outer
        } else {
            outer
        }
        // A Java property is always treated as nullable, so it is never required.
        val nullable = prop.isJava() || outer.isMarkedNullable
        val path = prop.quarevio("GraphPath")
        // When @GraphPath is present, @GraphRelationship is ignored, which leaves "type" and
        // "direction" null for paths.
        val relationship = if (path == null) prop.quarevio("GraphRelationship") else null
        // maxDepth comes only from @GraphRelationship, is reset to 1 when the target is a
        // relationship fragment, and is 1 if absent or not an Int. For example, maxDepth 3 toward
        // a node fragment gives maxDepth 3 and readOnly true, unless the target is a view.
        val maxDepth = (relationship?.arg("maxDepth") as? Int)
            ?.takeIf { !isRelationshipFragment(target) }
            ?: 1
        val readOnly = prop.quarevio("ReadOnly") != null
            || path != null
            || (maxDepth > 1 && !isView(target))

        return linkedMapOf(
            "field" to prop.simpleName.asString(),
            "type" to relationship?.arg("type") as? String,
            "direction" to relationship?.let { enumName(it.arg("direction")) ?: "OUTGOING" },
            "target" to id(target.declaration),
            "many" to many,
            "required" to (!many && !nullable),
            "maxDepth" to if (maxDepth > 1) maxDepth else null,
            "sortedBy" to (if (path == null) prop.quarevio("SortedBy") else null)?.let {
                linkedMapOf<String, Any?>(
                    "property" to it.arg("property") as? String,
                    "ascending" to ((it.arg("ascending") as? Boolean) ?: true),
                )
            },
            "readOnly" to if (readOnly) true else null,
            "path" to path?.let { hops(it) },
        )
    }

    /**
     * list() accepts a single hop as well as an array; entries that are not annotations are
     * dropped.
     */
    private fun hops(path: KSAnnotation): List<Map<String, Any?>> {
        val values = path.list("hops").filterIsInstance<KSAnnotation>()
        return values.map { hop ->
            val orderBy = (hop.arg("orderBy") as? String).takeIf { !it.isNullOrEmpty() }
            linkedMapOf<String, Any?>(
                "type" to hop.arg("type") as? String,
                "direction" to (enumName(hop.arg("direction")) ?: "OUTGOING"),
                "label" to (hop.arg("label") as? String).takeIf { !it.isNullOrEmpty() },
                "orderBy" to orderBy,
                "ascending" to if (orderBy == null) null else (hop.arg("ascending") as? Boolean) ?: true,
            )
        }
    }

    private fun aggregate(prop: KSPropertyDeclaration): Map<String, Any?>? {
        val count = prop.quarevio("Count")
        val aggregate = prop.quarevio("Aggregate")
        val annotation = count ?: aggregate ?: return null

        return linkedMapOf(
            "field" to prop.simpleName.asString(),
            "function" to if (count != null) "COUNT" else enumName(aggregate!!.arg("function")),
            "type" to annotation.arg("type") as? String,
            "direction" to (enumName(annotation.arg("direction")) ?: "OUTGOING"),
            "property" to (aggregate?.arg("property") as? String).takeIf { !it.isNullOrEmpty() },
        )
    }

    // ---- labelSet --------------------------------------------------------

    private fun labelSet(prop: KSPropertyDeclaration): Map<String, Any?> {
        // Reads the first type argument, such as Label in Set<Label>, with aliases resolved.
        // Values are listed only when that argument is an enum class, otherwise "values" is null.
        val value = prop.type.resolve().arguments.firstOrNull()
            ?.type?.resolve()?.let { resolveAlias(it.declaration) }
        return linkedMapOf(
            "field" to prop.simpleName.asString(),
            "values" to (value as? KSClassDeclaration)
                ?.takeIf { it.classKind == ClassKind.ENUM_CLASS }
                ?.let { enumEntries(it) },
        )
    }

    // ---- subtypes --------------------------------------------------------

    private fun subtypes(decl: KSClassDeclaration): Pair<List<String>, Boolean> {
        // An explicit @JsonSubTypes is taken as the complete list, even if the
        // hierarchy is also sealed. A sealed hierarchy lists its fragment
        // subclasses. Otherwise the list is empty, and complete only when the
        // class cannot be extended.
        val jsonSubTypes = decl.annotations.firstOrNull { it.shortName.asString() == "JsonSubTypes" }
        // JsonSubTypes is matched by short name alone, whatever its package.
        if (jsonSubTypes != null) {
            val entries = jsonSubTypes.list("value").filterIsInstance<KSAnnotation>()
            // Entries whose value is not a resolved type are skipped.
            val values = entries.mapNotNull { entry ->
                (entry.arg("value") as? KSType)?.declaration?.let { id(it) }
            }
            return values.sorted() to true
        }
        // Only sealed subclasses that are themselves node fragments are listed.
        if (Modifier.SEALED in decl.modifiers) {
            return decl.getSealedSubclasses()
                .filter { isFragment(it) }
                .map { id(it) }
                .toList()
                .sorted() to true
        }
        // Kotlin classes are final unless open or abstract, while Java classes are open unless
        // final. So a final Kotlin data class gives ([], true), and an interface gives ([],
        // false).
        val extensible = decl.classKind == ClassKind.INTERFACE ||
            Modifier.ABSTRACT in decl.modifiers ||
            Modifier.OPEN in decl.modifiers ||
            (decl.isJava() && Modifier.FINAL !in decl.modifiers)
        return emptyList<String>() to !extensible
    }

    // ---- labels ----------------------------------------------------------

    private fun labels(decl: KSClassDeclaration): List<String> =
        (sequenceOf(decl) + supertypes(decl))
            .flatMap { declaration ->
                declaration.quarevio("NodeFragment")?.stringList("labels") ?: emptyList()
            }
            .distinct()
            .toList()

    private fun isNodeId(prop: KSPropertyDeclaration): Boolean {
        if (prop.quarevio("NodeId") != null) return true
        // A property not declared inside a class cannot inherit the marker.
        val owner = prop.parentDeclaration as? KSClassDeclaration ?: return false
        val name = prop.simpleName.asString()
        return supertypes(owner).any { supertype ->
            supertype.getDeclaredProperties().any {
                it.simpleName.asString() == name &&
                    Modifier.PRIVATE !in it.modifiers &&
                    it.quarevio("NodeId") != null
            }
        }
    }

    // Every class and interface above [decl], each once.
    private fun supertypes(decl: KSClassDeclaration): Sequence<KSClassDeclaration> = sequence {
        // Breadth-first, so nearer supertypes are yielded first. Ids are recorded in seen, so a
        // type reached by two paths is yielded once.
        val seen = mutableSetOf<String>()
        val pending = ArrayDeque<KSClassDeclaration>().apply { add(decl) }
        while (pending.isNotEmpty()) {
            val current = pending.removeFirst()
            for (reference in current.superTypes) {
                // Supertypes that do not resolve to a class declaration are skipped.
                val parent = resolveAlias(reference.resolve().declaration) as? KSClassDeclaration ?: continue
                if (seen.add(id(parent))) {
                    yield(parent)
                    pending.addLast(parent)
                }
            }
        }
    }

    // ---- nullability -----------------------------------------------------

    private fun nullable(prop: KSPropertyDeclaration, type: KSType): Any {
        // Kotlin properties give a Boolean; Java ones give true, false or the string "unknown",
        // which is why the return type is Any.
        if (!prop.isJava()) return type.isMarkedNullable
        // For a Java member only an explicit nullability annotation decides.
        val names = prop.mappings().map { it.shortName.asString() }.toSet()
        return when {
            // A nullable annotation beats a non-null one when both are present.
            names.any { it in JAVA_NULLABLE } -> true
            names.any { it in JAVA_NON_NULL } -> false
            else -> "unknown"
        }
    }

    // ---- types -----------------------------------------------------------

    private data class Typed(
        val type: String,
        val of: String? = null,
        val values: List<String>? = null,
    )

    /**
     * Checks enum first, then scalars, primitive arrays, collections and arrays, maps, and falls
     * back to "any". For example, List<Int> gives ("list", of "int"), and Map<String, UUID> gives
     * ("map", of "uuid").
     */
    private fun typed(type: KSType): Typed {
        val decl = resolveAlias(type.declaration)
        if (decl is KSClassDeclaration && decl.classKind == ClassKind.ENUM_CLASS) {
            return Typed("enum", values = enumEntries(decl))
        }
        /**
         * A declaration without a qualified name looks up null and ends at "any".
         */
        val name = decl.qualifiedName?.asString()
        SCALARS[name]?.let { return Typed(it) }
        PRIMITIVE_ARRAYS[name]?.let { return Typed("list", of = it) }
        return when (name) {
            in COLLECTIONS -> Typed("list", of = elementType(type, index = 0))
            "kotlin.Array" -> Typed("list", of = elementType(type, index = 0))
            in MAPS -> Typed("map", of = elementType(type, index = 1))
            else -> Typed("any")
        }
    }

    /**
     * Keeps only the element's kind, so List<List<Int>> reports of "list", and a star projection
     * or missing argument gives "any".
     */
    private fun elementType(type: KSType, index: Int): String =
        type.arguments.getOrNull(index)?.type?.resolve()?.let { typed(it).type } ?: "any"

    /**
     * Renders the type with qualified names after alias resolution, recursing into arguments and
     * writing "*" for star projections. For example, Map<String, List<Int>> becomes
     * kotlin.collections.Map<kotlin.String, kotlin.collections.List<kotlin.Int>>. Nullability
     * markers are not rendered.
     */
    private fun source(type: KSType): String {
        val head = typeName(type) ?: type.declaration.simpleName.asString()
        return if (type.arguments.isEmpty()) {
            head
        } else {
            head + type.arguments.joinToString(", ", prefix = "<", postfix = ">") { arg ->
                arg.type?.resolve()?.let { source(it) } ?: "*"
            }
        }
    }

    /**
     * Entry names in declaration order.
     */
    private fun enumEntries(decl: KSClassDeclaration): List<String> =
        decl.declarations
            .filterIsInstance<KSClassDeclaration>()
            .filter { it.classKind == ClassKind.ENUM_ENTRY }
            .map { it.simpleName.asString() }
            .toList()

    /**
     * Resolves type aliases, unlike the declaration overload below, which checks the declaration
     * as given.
     */
    private fun isFragment(type: KSType): Boolean =
        resolveAlias(type.declaration).quarevio("NodeFragment") != null

    private fun isFragment(decl: KSClassDeclaration): Boolean =
        decl.quarevio("NodeFragment") != null

    private fun isView(type: KSType): Boolean =
        resolveAlias(type.declaration).quarevio("GraphView") != null

    private fun isRelationshipFragment(type: KSType): Boolean =
        resolveAlias(type.declaration).quarevio("RelationshipFragment") != null

    /**
     * Lookup tables and annotation helpers, kept in the companion so they can be used without an
     * instance.
     */
    companion object {
        const val QUAREVIO_ANNOTATIONS = "org.quarevio.annotation"

        /**
         * Properties with any of these are mapped by the view and so cannot be the fallback root.
         */
        val VIEW_MAPPINGS = listOf("GraphRelationship", "GraphPath", "Count", "Aggregate")

        /**
         * Order matters: property-level lookup takes the first match and the class-level map keeps
         * the last.
         */
        val INDEXES = listOf(
            "Unique" to "unique",
            "RangeIndex" to "range",
            "TextIndex" to "text",
            "FullTextIndex" to "fullText",
        )

        /**
         * Matched by short name in any package.
         */
        val JAVA_NULLABLE = setOf("Nullable", "CheckForNull")
        val JAVA_NON_NULL = setOf("NonNull", "Nonnull", "NotNull")

        /**
         * Several types share one kind, for example Long and BigInteger both become "int".
         */
        val SCALARS = mapOf(
            "kotlin.String" to "string",
            "kotlin.Char" to "string",
            "kotlin.Int" to "int",
            "kotlin.Long" to "int",
            "kotlin.Short" to "int",
            "kotlin.Byte" to "int",
            "java.math.BigInteger" to "int",
            "kotlin.Float" to "float",
            "kotlin.Double" to "float",
            "java.math.BigDecimal" to "float",
            "kotlin.Boolean" to "boolean",
            "java.util.UUID" to "uuid",
            "java.time.LocalDate" to "date",
            "java.time.OffsetTime" to "time",
            "java.time.LocalTime" to "localTime",
            "java.time.Instant" to "datetime",
            "java.time.ZonedDateTime" to "datetime",
            "java.time.OffsetDateTime" to "datetime",
            "java.util.Date" to "datetime",
            "java.time.LocalDateTime" to "localDatetime",
            "java.time.Duration" to "duration",
        )

        /**
         * Array types missing here, such as kotlin.ByteArray, fall through to "any".
         */
        val PRIMITIVE_ARRAYS = mapOf(
            "kotlin.FloatArray" to "float",
            "kotlin.DoubleArray" to "float",
            "kotlin.IntArray" to "int",
            "kotlin.LongArray" to "int",
            "kotlin.ShortArray" to "int",
            "kotlin.BooleanArray" to "boolean",
        )

        /**
         * Used both for list-typed properties and for deciding whether a relationship is "many".
         */
        val COLLECTIONS = setOf(
            "kotlin.collections.List",
            "kotlin.collections.MutableList",
            "kotlin.collections.Set",
            "kotlin.collections.MutableSet",
            "kotlin.collections.Collection",
            "kotlin.collections.MutableCollection",
            "kotlin.collections.Iterable",
            "kotlin.collections.MutableIterable",
            "java.util.List",
            "java.util.ArrayList",
            "java.util.Set",
            "java.util.HashSet",
            "java.util.LinkedHashSet",
            "java.util.Collection",
        )

        /**
         * The value type of these maps is found at type argument index 1.
         */
        val MAPS = setOf(
            "kotlin.collections.Map",
            "kotlin.collections.MutableMap",
            "java.util.Map",
            "java.util.HashMap",
            "java.util.LinkedHashMap",
        )

        /**
         * Falls back to the simple name when the resolved declaration has no qualified name.
         */
        fun id(decl: KSDeclaration): String =
            resolveAlias(decl).qualifiedName?.asString() ?: decl.simpleName.asString()

        fun typeName(type: KSType): String? = resolveAlias(type.declaration).qualifiedName?.asString()

        /**
         * Follows chains of aliases until a non-alias declaration is reached.
         */
        fun resolveAlias(decl: KSDeclaration): KSDeclaration =
            if (decl is KSTypeAlias) resolveAlias(decl.type.resolve().declaration) else decl

        /**
         * Any other value is reduced to its last dotted segment, so "Direction.INCOMING" gives
         * "INCOMING", and a value without dots is returned whole.
         */
        fun enumName(value: Any?): String? = when (value) {
            null -> null
            is KSType -> value.declaration.simpleName.asString()
            is KSDeclaration -> value.simpleName.asString()
            else -> value.toString().substringAfterLast('.')
        }

        fun KSDeclaration.isJava(): Boolean =
            origin == Origin.JAVA || origin == Origin.JAVA_LIB

        /**
         * All properties of [decl] plus the private instance fields of its Java
         * superclasses, without those marked `@GraphTransient`.
         */
        fun storedProperties(decl: KSClassDeclaration): List<KSPropertyDeclaration> =
            (decl.getAllProperties().toList() + javaPrivateProperties(decl))
                .filter { it.quarevio("GraphTransient") == null }

        /**
         * Private, non-static fields declared on the Java superclasses of [decl],
         * up to `kotlin.Any`. A name already known is not added again.
         */
        fun javaPrivateProperties(decl: KSClassDeclaration): List<KSPropertyDeclaration> {
            // Names already resolved through getAllProperties() are skipped.
            val seen = decl.getAllProperties().map { it.simpleName.asString() }.toMutableSet()
            // Filled from the nearest superclass outward.
            val found = mutableListOf<KSPropertyDeclaration>()
            var current = superclassOf(decl)
            // Stops at kotlin.Any or when a class has no class supertype.
            while (current != null && current.qualifiedName?.asString() != "kotlin.Any") {
                // Kotlin superclasses add nothing but the walk continues past them to Java classes
                // above.
                if (current.isJava()) {
                    current.getDeclaredProperties()
                        .filter { Modifier.PRIVATE in it.modifiers && Modifier.JAVA_STATIC !in it.modifiers }
                        .filter { seen.add(it.simpleName.asString()) }
                        .forEach { found.add(it) }
                }
                current = superclassOf(current)
            }
            return found
        }

        /**
         * Nearest superclass (not interface) of [decl], looking through type aliases.
         */
        fun superclassOf(decl: KSClassDeclaration): KSClassDeclaration? =
            decl.superTypes
                .mapNotNull { resolveAlias(it.resolve().declaration) as? KSClassDeclaration }
                .firstOrNull { it.classKind == ClassKind.CLASS }

        /**
         * Only named arguments match; an absent argument gives null.
         */
        fun KSAnnotation.arg(name: String): Any? =
            arguments.firstOrNull { it.name?.asString() == name }?.value

        // Java's one-element shorthand for an array argument arrives as the element itself.
        fun KSAnnotation.list(name: String): List<*> = when (val value = arg(name)) {
            // A missing argument becomes an empty list rather than null.
            null -> emptyList<Any>()
            is List<*> -> value
            else -> listOf(value)
        }

        /**
         * Non-string elements are dropped.
         */
        fun KSAnnotation.stringList(name: String): List<String> =
            list(name).filterIsInstance<String>()

        /**
         * The cheap short-name check comes first so the annotation type is resolved only for
         * candidates.
         */
        fun KSAnnotation.isQuarevio(name: String): Boolean {
            if (shortName.asString() != name) return false
            val qualified = annotationType.resolve().declaration.qualifiedName?.asString()
            return qualified == "$QUAREVIO_ANNOTATIONS.$name"
        }

        /**
         * First match only; quarevioAll below collects every repeated annotation.
         */
        fun KSAnnotated.quarevio(name: String): KSAnnotation? =
            annotations.firstOrNull { it.isQuarevio(name) }

        fun KSAnnotated.quarevioAll(name: String): List<KSAnnotation> =
            annotations.filter { it.isQuarevio(name) }.toList()

        // Annotations on the property, its accessors and its primary-constructor parameter.
        fun KSPropertyDeclaration.mappings(): Sequence<KSAnnotation> {
            // Only val or var parameters back a property; a plain constructor parameter with the
            // same name is not used.
            val parameter = (parentDeclaration as? KSClassDeclaration)
                ?.primaryConstructor
                ?.parameters
                ?.firstOrNull { it.name?.asString() == simpleName.asString() && (it.isVal || it.isVar) }
            // Searched in this order, so an annotation on the property itself beats one on an
            // accessor or the parameter.
            return annotations +
                (getter?.annotations ?: emptySequence()) +
                (setter?.annotations ?: emptySequence()) +
                (parameter?.annotations ?: emptySequence())
        }

        /**
         * A more specific receiver than KSAnnotated.quarevio, so calls on a property statically
         * pick this one and see accessor and parameter annotations.
         */
        fun KSPropertyDeclaration.quarevio(name: String): KSAnnotation? =
            mappings().firstOrNull { it.isQuarevio(name) }
    }
}
