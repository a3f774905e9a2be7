/*
 * Reads and writes SymbologyCategory as a JSON object whose Category and Symbologies keys are both
 * required. Reading accepts the keys in any order and skips unknown ones. A key that is present
 * but null fails at once, and a missing key fails after the object ends. Writing emits both keys
 * and rejects a null value.
 */
package com.solvilio.cmbsdktoolkit.symbologies.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class SymbologyCategoryJsonAdapter (moshi: Moshi) : JsonAdapter<SymbologyCategory>() {
    /**
     * Index 0 maps to Category and 1 to Symbologies in the when below.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("Category",
        "Symbologies")
    private val nameAdapter = moshi.adapter<String>(String::class.java, emptySet(), "name")
    /**
     * Lookup is by the List<DynamicSetting.Item> type, so whichever adapter Moshi holds for that
     * type does the reading.
     */
    private val symbologiesAdapter = moshi.adapter<List<DynamicSetting.Item>>(
        Types.newParameterizedType(List::class.java, DynamicSetting.Item::class.java), emptySet(),
        "symbologies")

    override fun toString(): String = buildString(39) {
        append("GeneratedJsonAdapter(").append("SymbologyCategory").append(')')
    }

    override fun fromJson(reader: JsonReader): SymbologyCategory {
        var name: String? = null
        var symbologies: List<DynamicSetting.Item>? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    name = nameAdapter.fromJson(reader)
                    // An explicit null for a required key is rejected here, before the rest of the
                    // object is read.
                    if (name == null) {
                        throw Util.unexpectedNull("name", "Category", reader)
                    }
                }
                1 -> {
                    symbologies = symbologiesAdapter.fromJson(reader)
                    if (symbologies == null) {
                        throw Util.unexpectedNull("symbologies", "Symbologies",
                            reader)
                    }
                }
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // This check runs after endObject because the keys may arrive in any order.
        if (name == null) {
            throw Util.missingProperty("name", "Category", reader)
        }
        if (symbologies == null) {
            throw Util.missingProperty("symbologies", "Symbologies", reader)
        }
        return SymbologyCategory(
            name = name,
            symbologies = symbologies
        )
    }

    override fun toJson(writer: JsonWriter, value: SymbologyCategory?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("Category")
        nameAdapter.toJson(writer, value.name)
        writer.name("Symbologies")
        symbologiesAdapter.toJson(writer, value.symbologies)
        writer.endObject()
    }
}
