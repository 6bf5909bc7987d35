/*
 * Sample shop model: Product is a node fragment keyed by sku with a unique name, Review is a
 * relationship fragment holding a Product, and ProductPage is a view rooted at a product with its
 * incoming reviews, one optional similar product and their count.
 */
package shop

import org.quarevio.annotation.Count
import org.quarevio.annotation.Direction
import org.quarevio.annotation.GraphRelationship
import org.quarevio.annotation.GraphView
import org.quarevio.annotation.NodeFragment
import org.quarevio.annotation.NodeId
import org.quarevio.annotation.RelationshipFragment
import org.quarevio.annotation.Unique

@NodeFragment("Product")
data class Product(@NodeId val sku: String, @Unique val name: String, val price: Double, val tags: List<String>)

@RelationshipFragment
data class Review(val product: Product, val stars: Int, val text: String?)

@GraphView
data class ProductPage(
    val product: Product,
    @GraphRelationship("REVIEWED", direction = Direction.INCOMING) val reviews: List<Review>,
    @GraphRelationship("SIMILAR_TO") val similar: Product?,
    @Count("REVIEWED", direction = Direction.INCOMING) val reviewCount: Int,
)
