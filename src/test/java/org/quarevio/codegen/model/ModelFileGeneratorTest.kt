/*
 * Runs the real processor through Ksp to check where the model is written, what an earlier model
 * file passes on and when nothing is written at all. Each test reuses one module across several
 * runs. Between runs it changes the options, the output folder, the sources or the existing file,
 * and it reads each result back as JSON.
 */
package org.quarevio.codegen.model

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

class ModelFileGeneratorTest {

    private val fragment = """
        package shop
        import org.quarevio.annotation.*
        @NodeFragment("Product") data class Product(@NodeId val sku: String)
    """

    /**
     * ids gives each entry's id in file order. entry picks the single entry with a given id and
     * fails the test if that id is missing or repeated.
     */
    private fun ids(model: Map<*, *>, list: String) = (model[list] as List<*>).map { (it as Map<*, *>)["id"] }

    private fun entry(model: Map<*, *>, list: String, id: String) =
        (model[list] as List<*>).single { (it as Map<*, *>)["id"] == id } as Map<*, *>

    @Test
    fun `the KSP options and the layout decide what is written where`(@TempDir tmp: File) {
        val ksp = Ksp(tmp.resolve("shop"))
        ksp.source("src/main/kotlin/shop/Product.kt", fragment)

        // The value False, capitalised, still turns the model off: neither the resource nor the
        // .quarevio file appears.
        ksp.run(mapOf("quarevio.model" to "False"))
        assertFalse(ksp.resource().exists() || ksp.modelFile.exists())

        // A relative quarevio.model.file is refused with an error, and again nothing is written.
        ksp.run(mapOf("quarevio.model.file" to "model.json"))
        assertTrue(ksp.messages.any { it.startsWith("e: ") && "must be an absolute path" in it }, ksp.messages.toString())
        assertFalse(ksp.resource().exists() || ksp.modelFile.exists())

        val declared = tmp.resolve("elsewhere/model.json")
        val noLayout = ksp.dir.resolve("out")
        // An absolute declared file is honoured even with the output outside the Gradle layout.
        // The module option names the module, and the resource copy matches the declared file
        // exactly. No .quarevio file is made and no warning is logged.
        ksp.run(mapOf("quarevio.model.file" to declared.path, "quarevio.model.module" to "catalog"), out = noLayout)
        assertEquals("catalog", ksp.json(declared)["module"])
        assertEquals(declared.readText(), ksp.resource(out = noLayout).readText())
        assertFalse(ksp.modelFile.exists())
        assertFalse(ksp.messages.any { it.startsWith("w: ") }, ksp.messages.toString())

        // No layout and no declared file: the resource alone, with a warning, named after the build file's folder.
        ksp.source("build.gradle.kts", "")
        ksp.run(out = noLayout)
        assertEquals("shop", ksp.json(ksp.resource(out = noLayout))["module"])
        assertTrue(ksp.messages.any { it.startsWith("w: ") && "resources only" in it }, ksp.messages.toString())
        assertFalse(ksp.modelFile.exists())
        // Once the build file is gone, the run outside the layout names the module plainly
        // "module".
        ksp.dir.resolve("build.gradle.kts").delete()
        ksp.run(out = noLayout)
        assertEquals("module", ksp.json(ksp.resource(out = noLayout))["module"])

        // Another source set: the resource alone, without a warning.
        ksp.dir.resolve("src/main").renameTo(ksp.dir.resolve("src/test"))
        ksp.run(sourceSet = "test")
        assertEquals("shop", ksp.json(ksp.resource("test"))["module"])
        assertFalse(ksp.modelFile.exists())
        assertFalse(ksp.messages.any { it.startsWith("w: ") }, ksp.messages.toString())

        // Back in main under the layout, the .quarevio file is written again and named "shop",
        // although no build file exists any more.
        ksp.dir.resolve("src/test").renameTo(ksp.dir.resolve("src/main"))
        ksp.run()
        assertEquals("shop", ksp.json()["module"])
    }

    @Test
    fun `an existing model file carries removed and deferred entries forward`(@TempDir tmp: File) {
        val ksp = Ksp(tmp.resolve("shop"))
        ksp.source("src/main/kotlin/shop/Product.kt", fragment)
        val customer = ksp.source("src/main/kotlin/shop/Customer.kt", """
            package shop
            import org.quarevio.annotation.*
            @NodeFragment("Customer") data class Customer(@NodeId val id: String, val name: String)
        """)
        val view = ksp.source("src/main/kotlin/shop/ProductView.kt", """
            package shop
            import org.quarevio.annotation.*
            @GraphView data class ProductView(val product: Product, @Count("BOUGHT") val sales: Int)
        """)
        ksp.run()
        val first = ksp.json()

        val customerText = customer.readText()
        customer.delete()
        // Customer's source goes away and the view gains a property of the unresolvable type
        // Missing, so ProductView fails validation and is deferred.
        view.writeText(view.readText().replace("val sales: Int", "val sales: Int, @Count(\"RETURNED\") val returns: Missing"))
        ksp.run()
        val second = ksp.json()
        // Customer outlives its deleted source. It keeps its place in id order, and removed sits
        // right after name.
        assertEquals(listOf("shop.Customer", "shop.Product"), ids(second, "fragments"))
        assertEquals(listOf("id", "name", "removed", "labels", "nodeId", "properties"),
            entry(second, "fragments", "shop.Customer").keys.toList())
        assertEquals(true, entry(second, "fragments", "shop.Customer")["removed"])
        // The deferred view keeps its first-run entry unchanged, without the new returns count.
        assertEquals(first["views"], second["views"])

        customer.writeText(customerText)
        ksp.run()
        // Restoring the source brings back the first-run entry exactly, without the removed flag.
        assertEquals(entry(first, "fragments", "shop.Customer"), entry(ksp.json(), "fragments", "shop.Customer"))

        // A file of another format and a file that is not JSON both draw a warning and pass
        // nothing on: x.Gone never appears, only the two current fragments.
        for (foreign in listOf("""{"format": "other/1", "fragments": [{"id": "x.Gone", "name": "Gone"}]}""", "not json")) {
            ksp.modelFile.writeText(foreign)
            ksp.run()
            assertTrue(ksp.messages.any { it.startsWith("w: ") && "is not a quarevio-model/1 file" in it }, ksp.messages.toString())
            assertEquals(listOf("shop.Customer", "shop.Product"), ids(ksp.json(), "fragments"))
        }
    }

    @Test
    fun `language, an unchanged model and a module with no annotated class left`(@TempDir tmp: File) {
        val ksp = Ksp(tmp.resolve("shop"))
        // A module with no annotated class and no earlier file writes nothing.
        ksp.run()
        assertFalse(ksp.resource().exists() || ksp.modelFile.exists())

        val java = ksp.source("src/main/java/shop/Customer.java", """
            package shop;
            import org.quarevio.annotation.*;
            @NodeFragment("Customer") public final class Customer { @NodeId private String id; }
        """)
        val kotlin = ksp.source("src/main/kotlin/shop/Product.kt", fragment)
        // With Kotlin and Java sources both present the language is kotlin. After the Kotlin file
        // is deleted it becomes java.
        ksp.run()
        assertEquals("kotlin", (ksp.json()["generator"] as Map<*, *>)["language"])

        kotlin.delete()
        ksp.run()
        assertEquals("java", (ksp.json()["generator"] as Map<*, *>)["language"])
        assertTrue(ksp.messages.any { it.startsWith("i: Quarevio model file written") }, ksp.messages.toString())

        val text = ksp.modelFile.readText()
        // A run with unchanged content leaves the file untouched: the text is the same, the
        // modification time set just before is kept, and no "written" message is logged.
        ksp.modelFile.setLastModified(1_000_000_000_000)
        ksp.run()
        assertEquals(text, ksp.modelFile.readText())
        assertEquals(1_000_000_000_000, ksp.modelFile.lastModified())
        assertFalse(ksp.messages.any { it.startsWith("i: Quarevio model file written") }, ksp.messages.toString())

        // With its annotation gone, the module has no annotated class left, yet the earlier file
        // still passes on both fragments, each marked removed, and the language stays java.
        java.writeText("package shop; public class Customer { private String id; }")
        ksp.run()
        val emptied = ksp.json()
        assertEquals("java", (emptied["generator"] as Map<*, *>)["language"])
        assertEquals(listOf("shop.Customer", "shop.Product"), ids(emptied, "fragments"))
        assertEquals(listOf(true, true), (emptied["fragments"] as List<*>).map { (it as Map<*, *>)["removed"] })
    }
}
