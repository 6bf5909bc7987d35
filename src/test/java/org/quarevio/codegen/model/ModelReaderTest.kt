/*
 * Checks the entries ModelReader gives for node fragments, relationship fragments and views. It
 * runs the real processor over small Kotlin and Java modules and compares each list, one line per
 * entry and per property, with expected compact JSON. The last test swaps in its own processor to
 * call the public helpers on declarations that KSP resolved.
 */
package org.quarevio.codegen.model

import com.fasterxml.jackson.databind.ObjectMapper
import com.google.devtools.ksp.getClassDeclarationByName
import com.google.devtools.ksp.getDeclaredProperties
import com.google.devtools.ksp.processing.Resolver
import com.google.devtools.ksp.processing.SymbolProcessor
import com.google.devtools.ksp.processing.SymbolProcessorProvider
import com.google.devtools.ksp.symbol.KSAnnotated
import com.google.devtools.ksp.symbol.KSClassDeclaration
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

class ModelReaderTest {

    /** Each entry of [list] as compact JSON, its properties on lines of their own. */
    private fun Ksp.entries(list: String): List<String> {
        // Fails at once on any exit code other than OK, showing the logged messages.
        assertEquals("OK", run().name, messages.toString())
        // Each entry loses its properties key and becomes one line, followed by its properties
        // indented two spaces, or by none when the key is absent. The parsed maps keep the file's
        // key order, so the expected strings also pin that order.
        return (json()[list] as List<*>).flatMap { entry ->
            val properties = (entry as Map<*, *>)["properties"] as List<*>?
            listOf(compact(entry - "properties")) + properties.orEmpty().map { "  " + compact(it) }
        }
    }

    /**
     * A default ObjectMapper writes everything on one line, unlike ModelJson's indented output.
     */
    private fun compact(value: Any?) = ObjectMapper().writeValueAsString(value)

    /**
     * The module covers labels and inheritance, a nodeId taken from an interface, stamp, label
     * set, bags, indexes, each kind of property type and four subtype cases. Plain and Shape carry
     * no annotation and get no entry.
     */
    @Test
    fun `fragments and their properties`(@TempDir tmp: File) {
        // Bag prefixes: meta, a bag with no prefix, takes its field name plus the default
        // delimiter, giving "meta.". m2 joins prefix m and delimiter _ into "m_". The flat bag
        // keeps "" and adds flat true. A bag's type follows the map's value type: Int gives int,
        // String gives string, Any gives any. Of the class-level indexes only @RangeIndex stays in
        // indexes. @Unique and @TextIndex land on the named property as "unique" and "text",
        // matched by the field name bio although that field is stored as biography.
        val ksp = Ksp(tmp.resolve("m"))
        // Expected type mapping: Double gives float, and IntArray and FloatArray give lists of int
        // and float. Array<Name> gives a list of string, with the alias expanded in source, and
        // List<*> gives a list of any. An enum gives its value names, UInt gives any, and a
        // @JsonPacked Any gives json. When @Default and @EmptyWhenAbsent meet, whenAbsent is
        // default. A bare @VectorIndex gives COSINE.
        ksp.source("src/main/kotlin/m/M.kt", """
            package m
            import org.quarevio.annotation.*
            import com.fasterxml.jackson.annotation.JsonSubTypes

            enum class Tag { A, B }
            typealias Name = String

            @NodeFragment("Entity") interface Entity { @NodeId val id: String }

            @NodeFragment("Person", "Entity")
            @Unique("email") @RangeIndex("first", "last") @TextIndex("bio")
            class Person(
                override val id: String, val email: String, val first: String, val last: String,
                @GraphProperty("biography") val bio: String?,
                @NodeStamp val stamp: Long,
                @NodeLabels val tags: Set<Tag>,
                @PropertyBag val meta: Map<String, Int>,
                @CompositeProperty(prefix = "m", delimiter = "_") val m2: Map<String, String>,
                @PropertyBag(flat = true) val flat: Map<String, Any>,
                @GraphTransient val ignored: String,
                val tag: Tag, val scores: IntArray, val names: Array<Name>, val map: Map<String, Double>, val star: List<*>,
                @JsonPacked val payload: Any, @JsonPacked val packed: List<String>,
                @Default @EmptyWhenAbsent val d: List<String>, @EmptyWhenAbsent val e: List<String>,
                @VectorIndex(Similarity.EUCLIDEAN) val emb: FloatArray, @VectorIndex @FullTextIndex val text: String,
                val u: UInt,
            ) : Entity

            sealed class Shape
            @NodeFragment("Shape") sealed class Figure : Shape()
            @NodeFragment("Circle") class Circle : Figure()
            class Plain : Figure()

            @NodeFragment @JsonSubTypes(JsonSubTypes.Type(Dog::class)) abstract class Animal
            @NodeFragment open class Dog : Animal()
        """)

        // Entries are sorted by id and properties by name. Circle gets its own label, then
        // Figure's. Sealed Figure lists only the fragment Circle as a subtype, and abstract Animal
        // takes Dog from @JsonSubTypes. Open Dog and the interface Entity get subtypesComplete
        // false, while final Circle and Person get neither key. Person's stamp, tags, bag maps and
        // @GraphTransient field get no property line.
        assertEquals(listOf(
            """{"id":"m.Animal","name":"Animal","labels":[],"subtypes":["m.Dog"]}""",
            """{"id":"m.Circle","name":"Circle","labels":["Circle","Shape"]}""",
            """{"id":"m.Dog","name":"Dog","labels":[],"subtypesComplete":false}""",
            """{"id":"m.Entity","name":"Entity","labels":["Entity"],"nodeId":"id","subtypesComplete":false}""",
            """  {"name":"id","stored":"id","type":"string","nullable":false,"source":"kotlin.String"}""",
            """{"id":"m.Figure","name":"Figure","labels":["Shape"],"subtypes":["m.Circle"]}""",
            """{"id":"m.Person","name":"Person","labels":["Person","Entity"],"nodeId":"id","stamp":true,""" +
                """"labelSet":{"field":"tags","values":["A","B"]},"bags":[{"field":"flat","prefix":"","flat":true,"type":"any"},""" +
                """{"field":"m2","prefix":"m_","type":"string"},{"field":"meta","prefix":"meta.","type":"int"}],""" +
                """"indexes":[{"kind":"range","properties":["first","last"]}]}""",
            """  {"name":"bio","stored":"biography","type":"string","nullable":true,"index":"text","source":"kotlin.String"}""",
            """  {"name":"d","stored":"d","type":"list","of":"string","nullable":false,"whenAbsent":"default","source":"kotlin.collections.List<kotlin.String>"}""",
            """  {"name":"e","stored":"e","type":"list","of":"string","nullable":false,"whenAbsent":"empty","source":"kotlin.collections.List<kotlin.String>"}""",
            """  {"name":"email","stored":"email","type":"string","nullable":false,"index":"unique","source":"kotlin.String"}""",
            """  {"name":"emb","stored":"emb","type":"list","of":"float","nullable":false,"vector":{"similarity":"EUCLIDEAN"},"source":"kotlin.FloatArray"}""",
            """  {"name":"first","stored":"first","type":"string","nullable":false,"source":"kotlin.String"}""",
            """  {"name":"id","stored":"id","type":"string","nullable":false,"source":"kotlin.String"}""",
            """  {"name":"last","stored":"last","type":"string","nullable":false,"source":"kotlin.String"}""",
            """  {"name":"map","stored":"map","type":"map","of":"float","nullable":false,"source":"kotlin.collections.Map<kotlin.String, kotlin.Double>"}""",
            """  {"name":"names","stored":"names","type":"list","of":"string","nullable":false,"source":"kotlin.Array<kotlin.String>"}""",
            """  {"name":"packed","stored":"packed","type":"list","of":"string","nullable":false,"packed":"json","source":"kotlin.collections.List<kotlin.String>"}""",
            """  {"name":"payload","stored":"payload","type":"json","nullable":false,"packed":"json","source":"kotlin.Any"}""",
            """  {"name":"scores","stored":"scores","type":"list","of":"int","nullable":false,"source":"kotlin.IntArray"}""",
            """  {"name":"star","stored":"star","type":"list","of":"any","nullable":false,"source":"kotlin.collections.List<*>"}""",
            """  {"name":"tag","stored":"tag","type":"enum","values":["A","B"],"nullable":false,"source":"m.Tag"}""",
            """  {"name":"text","stored":"text","type":"string","nullable":false,"index":"fullText","vector":{"similarity":"COSINE"},"source":"kotlin.String"}""",
            """  {"name":"u","stored":"u","type":"any","nullable":false,"source":"kotlin.UInt"}""",
        ).joinToString("\n"), ksp.entries("fragments").joinToString("\n"))
    }

    @Test
    fun `a Java fragment`(@TempDir tmp: File) {
        val ksp = Ksp(tmp.resolve("j"))
        ksp.source("src/main/java/j/Base.java", """
            package j;
            import org.quarevio.annotation.*;
            public class Base { @NodeId private String id; private static int count; @GraphTransient private String secret; }
        """)
        // Person inherits its fields from the unannotated Base, including the @NodeId id, which
        // supplies nodeId. The static count and the @GraphTransient secret get no line.
        ksp.source("src/main/java/j/Person.java", """
            package j;
            import org.quarevio.annotation.*;
            import org.jetbrains.annotations.*;
            @NodeFragment(labels = "Person") @Unique(properties = "name")
            public class Person extends Base { @Nullable private String nick; @NotNull private String name; private int age; }
        """)

        // Java nullability comes only from annotations: @Nullable gives true and @NotNull gives
        // false. The plain String id and the primitive int age both get "unknown". Java types are
        // reported by their Kotlin names.
        assertEquals(listOf(
            """{"id":"j.Person","name":"Person","labels":["Person"],"nodeId":"id","subtypesComplete":false}""",
            """  {"name":"age","stored":"age","type":"int","nullable":"unknown","source":"kotlin.Int"}""",
            """  {"name":"id","stored":"id","type":"string","nullable":"unknown","source":"kotlin.String"}""",
            """  {"name":"name","stored":"name","type":"string","nullable":false,"index":"unique","source":"kotlin.String"}""",
            """  {"name":"nick","stored":"nick","type":"string","nullable":true,"source":"kotlin.String"}""",
        ), ksp.entries("fragments"))
    }

    @Test
    fun `relationship fragments and views`(@TempDir tmp: File) {
        val ksp = Ksp(tmp.resolve("m"))
        // Other's root is its @Root field although person comes first. Page's root is person,
        // which, unlike best, carries no relationship annotation.
        ksp.source("src/main/kotlin/m/M.kt", """
            package m
            import org.quarevio.annotation.*

            @NodeFragment("Person") class Person(@NodeId val id: String, val name: String)

            @RelationshipFragment class Knows(val since: Int, val person: Person, val other: Person)
            @RelationshipFragment class Likes(val view: Other, val weight: Double)

            @GraphView
            class Page(
                val label: String,
                @GraphRelationship("KNOWS") val best: Person,
                val person: Person,
                @GraphRelationship("KNOWS", direction = Direction.INCOMING, maxDepth = 3) val friends: List<Person>,
                @GraphRelationship("KNOWS", maxDepth = 3) @SortedBy("since", ascending = false) val knows: List<Knows>,
                @GraphRelationship("HAS", maxDepth = 2) @ReadOnly val other: Other?,
                @GraphPath(Hop("KNOWS"), Hop("OWNS", direction = Direction.BOTH, label = "Dog", orderBy = "name", ascending = false))
                @GraphRelationship("IGNORED") val dogs: List<Person>,
                @Count("KNOWS") val friendCount: Int,
                @Aggregate(AggregateFunction.AVG, "RATED", direction = Direction.INCOMING, property = "stars") val avg: Double,
            )

            @GraphView class Other(val person: Person, @Root val root: Person)
        """)

        // Knows has two Person fields. person, declared first, becomes the target, and other stays
        // a plain property of type any. Likes targets the view Other, still under the fragment
        // key.
        assertEquals(listOf(
            """{"id":"m.Knows","name":"Knows","target":{"field":"person","fragment":"m.Person"}}""",
            """  {"name":"other","stored":"other","type":"any","nullable":false,"source":"m.Person"}""",
            """  {"name":"since","stored":"since","type":"int","nullable":false,"source":"kotlin.Int"}""",
            """{"id":"m.Likes","name":"Likes","target":{"field":"view","fragment":"m.Other"}}""",
            """  {"name":"weight","stored":"weight","type":"float","nullable":false,"source":"kotlin.Double"}""",
        ), ksp.entries("relationshipFragments"))
        // Relationships and aggregates are sorted by field, and required is true only for best,
        // the non-null single relationship. @GraphPath on dogs replaces the IGNORED relationship
        // with a path, leaves out hop defaults and makes it readOnly. friends, with maxDepth 3, is
        // readOnly without @ReadOnly. knows, which targets a relationship fragment, shows neither
        // maxDepth nor readOnly. @Count becomes COUNT with no property key. Other's empty
        // relationships list is still written.
        assertEquals(listOf(
            """{"id":"m.Other","name":"Other","root":{"field":"root","fragment":"m.Person"},"relationships":[]}""",
            """{"id":"m.Page","name":"Page","root":{"field":"person","fragment":"m.Person"},"relationships":[""" +
                """{"field":"best","type":"KNOWS","direction":"OUTGOING","target":"m.Person","many":false,"required":true},""" +
                """{"field":"dogs","target":"m.Person","many":true,"required":false,"readOnly":true,"path":[""" +
                """{"type":"KNOWS","direction":"OUTGOING"},{"type":"OWNS","direction":"BOTH","label":"Dog","orderBy":"name","ascending":false}]},""" +
                """{"field":"friends","type":"KNOWS","direction":"INCOMING","target":"m.Person","many":true,"required":false,"maxDepth":3,"readOnly":true},""" +
                """{"field":"knows","type":"KNOWS","direction":"OUTGOING","target":"m.Knows","many":true,"required":false,"sortedBy":{"property":"since","ascending":false}},""" +
                """{"field":"other","type":"HAS","direction":"OUTGOING","target":"m.Other","many":false,"required":false,"maxDepth":2,"readOnly":true}],""" +
                """"aggregates":[{"field":"avg","function":"AVG","type":"RATED","direction":"INCOMING","property":"stars"},""" +
                """{"field":"friendCount","function":"COUNT","type":"KNOWS","direction":"OUTGOING"}]}""",
        ), ksp.entries("views"))
    }

    @Test
    fun `the public helpers on declarations that KSP resolved`(@TempDir tmp: File) {
        val ksp = Ksp(tmp.resolve("h"))
        // B names I1, an alias of A and I2 as supertypes, and X and Y extend each other, so the
        // walk meets an alias, a repeat and a cycle.
        ksp.source("src/main/kotlin/h/H.kt", """
            package h
            interface I1
            interface I2 : I1
            open class A : I2
            typealias AliasOfA = A
            class B(val b: Int, val B: Int, val a: Int) : I1, AliasOfA(), I2
        """)
        ksp.source("src/main/java/h/X.java", "package h; interface X extends Y {}")
        ksp.source("src/main/java/h/Y.java", "package h; interface Y extends X {}")
        val seen = mutableListOf<Any?>()
        // Replaces the service-loaded processor, so this run writes no model file and only
        // collects helper results into seen.
        val helpers = SymbolProcessorProvider { _ ->
            object : SymbolProcessor {
                override fun process(resolver: Resolver): List<KSAnnotated> {
                    fun decl(name: String) = resolver.getClassDeclarationByName("h.$name")!!
                    val b = decl("B")
                    // Expected A, I1, I2: the alias resolves to A, and I1, reached directly and
                    // through A and I2, appears once.
                    seen.add(SupertypeSequence(b).build().map { ModelReader.id(it) }.toList())
                    // In the cycle from X to Y and back, the walk from X yields only Y and stops
                    // instead of looping.
                    seen.add(SupertypeSequence(decl("X")).build().map { ModelReader.id(it) }.toList())
                    val props = b.getDeclaredProperties().toList()
                    // All three comparators put B before a and b, since an uppercase initial sorts
                    // first.
                    seen.addAll(listOf(
                        FragmentPropertyNameComparator(),
                        RelationshipFragmentPropertyNameComparator(), ViewPropertyNameComparator(),
                    ).map { c -> props.sortedWith(c).map { it.simpleName.asString() } })
                    // Expected A before I1: the class comes before the interface.
                    seen.add(listOf(decl("I1"), decl("A")).sortedWith(SupertypeInterfaceLastComparator()).map { ModelReader.id(it) })
                    // Expected Z before z, comparing the field values case-sensitively.
                    seen.add(listOf(mapOf("field" to "z"), mapOf("field" to "Z")).sortedWith(ViewFieldComparator()))
                    // Expected true only for the class B, and false for a property and for null.
                    seen.add(listOf(b, props.first(), null).map(IsClassDeclaration))
                    return emptyList()
                }
            }
        }
        ksp.run(providers = listOf(helpers))

        assertEquals(listOf(
            listOf("h.A", "h.I1", "h.I2"),
            listOf("h.Y"),
            listOf("B", "a", "b"), listOf("B", "a", "b"), listOf("B", "a", "b"),
            listOf("h.A", "h.I1"),
            listOf(mapOf("field" to "Z"), mapOf("field" to "z")),
            listOf(true, false, false),
        ), seen)
    }
}
