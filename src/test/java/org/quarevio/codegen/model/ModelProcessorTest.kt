/*
 * Checks one full KSP run over a module holding one node fragment, one relationship fragment and
 * one view. Both the resource copy and the .quarevio file must exist and must carry the module
 * name, the generator block and one entry per list. The two files must also match as text.
 */
package org.quarevio.codegen.model

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.util.Properties

class ModelProcessorTest {

    @Test
    fun `a module's fragment, relationship fragment and view give both model files`(@TempDir tmp: File) {
        val ksp = Ksp(tmp.resolve("shop"))
        ksp.source("src/main/kotlin/shop/Model.kt", """
            package shop
            import org.quarevio.annotation.*

            @NodeFragment("Customer")
            data class Customer(@NodeId val id: String, val name: String)

            @RelationshipFragment
            data class Bought(val customer: Customer, val quantity: Int)

            @GraphView
            data class CustomerView(val customer: Customer)
        """)

        assertEquals("OK", ksp.run().name, ksp.messages.toString())

        // The expected version is read from a properties file under target/classes, relative to
        // the working directory, so the build must have produced that file before this test runs.
        val version = Properties().apply { load(File("target/classes/org/quarevio/codegen/model/quarevio4j-codegen-model.properties").reader()) }
        // Only a leading shape of three dot-separated numbers is checked; anything may follow it.
        assertTrue(Regex("""\d+\.\d+\.\d+.*""").matches(version.getProperty("version")), version.toString())
        for (file in listOf(ksp.resource(), ksp.modelFile)) {
            val model = ksp.json(file)
            assertEquals("shop", model["module"])
            assertEquals(mapOf("library" to "quarevio4j", "version" to version["version"], "language" to "kotlin"), model["generator"])
            assertEquals(listOf("shop.Customer"), (model["fragments"] as List<*>).map { (it as Map<*, *>)["id"] })
            assertEquals(listOf("shop.Bought"), (model["relationshipFragments"] as List<*>).map { (it as Map<*, *>)["id"] })
            assertEquals(listOf("shop.CustomerView"), (model["views"] as List<*>).map { (it as Map<*, *>)["id"] })
        }
        assertEquals(ksp.resource().readText(), ksp.modelFile.readText())
    }
}
