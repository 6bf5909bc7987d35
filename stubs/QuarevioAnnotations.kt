// Stand-in for the quarevio annotations of the wider library, which no registry serves: only the
// annotations and arguments that ModelReader reads, with the defaults of its fallbacks. Put this
// folder on KSP's source roots beside a module's sources.
package org.quarevio.annotation

enum class Direction { OUTGOING, INCOMING, BOTH }

enum class Similarity { COSINE, EUCLIDEAN }

enum class AggregateFunction { SUM, AVG, MIN, MAX }

annotation class NodeFragment(vararg val labels: String)

annotation class RelationshipFragment

annotation class GraphView

annotation class NodeId

annotation class NodeStamp

annotation class NodeLabels

annotation class GraphTransient

annotation class GraphProperty(val value: String)

annotation class JsonPacked

annotation class Default

annotation class EmptyWhenAbsent

annotation class PropertyBag(val prefix: String = "", val delimiter: String = ".", val flat: Boolean = false)

annotation class CompositeProperty(val prefix: String = "", val delimiter: String = ".", val flat: Boolean = false)

@Repeatable
annotation class Unique(vararg val properties: String)

@Repeatable
annotation class RangeIndex(vararg val properties: String)

@Repeatable
annotation class TextIndex(vararg val properties: String)

@Repeatable
annotation class FullTextIndex(vararg val properties: String)

annotation class VectorIndex(val similarity: Similarity = Similarity.COSINE)

annotation class Root

annotation class ReadOnly

annotation class GraphRelationship(
    val type: String,
    val direction: Direction = Direction.OUTGOING,
    val maxDepth: Int = 1,
)

annotation class SortedBy(val property: String, val ascending: Boolean = true)

annotation class Hop(
    val type: String,
    val direction: Direction = Direction.OUTGOING,
    val label: String = "",
    val orderBy: String = "",
    val ascending: Boolean = true,
)

annotation class GraphPath(vararg val hops: Hop)

annotation class Count(val type: String, val direction: Direction = Direction.OUTGOING)

annotation class Aggregate(
    val function: AggregateFunction,
    val type: String,
    val direction: Direction = Direction.OUTGOING,
    val property: String = "",
)
