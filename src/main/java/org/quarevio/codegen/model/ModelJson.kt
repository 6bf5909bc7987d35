package org.quarevio.codegen.model

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.SerializationFeature

/**
 * The model file's JSON: pretty printed with keys in insertion order, null map values left out,
 * and a trailing newline, so the file is stable in source control.
 */
object ModelJson {

    private val mapper = ObjectMapper()
        .enable(SerializationFeature.INDENT_OUTPUT)
        .setDefaultPropertyInclusion(JsonInclude.Value.construct(JsonInclude.Include.NON_NULL, JsonInclude.Include.NON_NULL))

    fun write(model: Map<String, Any?>): String = mapper.writeValueAsString(model) + "\n"

    /** Plain maps, lists, strings, booleans and numbers, whole numbers as integers. */
    fun read(text: String): Any? = mapper.readValue(text, Any::class.java)
}
