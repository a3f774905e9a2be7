/*
 * Reads and writes DynamicSubsettings as a JSON object keyed by the companion constants. One Moshi
 * list adapter handles all three fields. Reading fills whichever keys appear and leaves the others
 * null, while writing emits all three keys in a fixed order.
 */
package com.solvilio.cmbsdktoolkit.symbologies.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

class DynamicSubsettingsJsonAdapter (moshi: Moshi) : JsonAdapter<DynamicSubsettings>() {
    /**
     * Index order here drives the when branches in fromJson: 0 is options, 1 is code size and 2 is
     * subtypes.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        DynamicSubsettings.OPTIONS_KEY, DynamicSubsettings.CODE_SIZE_KEY, DynamicSubsettings.SUBTYPES_KEY)
    /**
     * One adapter serves all three fields because they share the element type.
     */
    private val listAdapter = moshi.adapter<List<DynamicSetting.Item>>(
        Types.newParameterizedType(List::class.java, DynamicSetting.Item::class.java), emptySet(),
        "options")

    override fun toString(): String = buildString(40) {
        append("GeneratedJsonAdapter(").append("DynamicSubsettings").append(')')
    }

    override fun fromJson(reader: JsonReader): DynamicSubsettings {
        var options: List<DynamicSetting.Item>? = null
        var codeSize: List<DynamicSetting.Item>? = null
        var subtypes: List<DynamicSetting.Item>? = null

        reader.beginObject()
        while (reader.hasNext()) {
            // If a key repeats, the later value overwrites the earlier one.
            when (reader.selectName(this.options)) {
                0 -> options = listAdapter.fromJson(reader)
                1 -> codeSize = listAdapter.fromJson(reader)
                2 -> subtypes = listAdapter.fromJson(reader)
                -1 -> {
                    // Unknown keys are skipped with their values, so extra JSON fields do not
                    // break parsing.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return DynamicSubsettings(
            options = options,
            codeSize = codeSize,
            subtypes = subtypes
        )
    }

    override fun toJson(writer: JsonWriter, value: DynamicSubsettings?) {
        // A null value is rejected with an exception rather than written as JSON null.
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable " +
                    "values.")
        }
        writer.beginObject()
        writer.name(DynamicSubsettings.OPTIONS_KEY)
        listAdapter.toJson(writer, value.options)
        writer.name(DynamicSubsettings.CODE_SIZE_KEY)
        listAdapter.toJson(writer, value.codeSize)
        writer.name(DynamicSubsettings.SUBTYPES_KEY)
        listAdapter.toJson(writer, value.subtypes)
        writer.endObject()
    }
}
