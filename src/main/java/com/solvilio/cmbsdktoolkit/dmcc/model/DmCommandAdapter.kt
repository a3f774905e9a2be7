/*
 * Moshi adapter that turns a JSON object into the matching DmCommand subclass. Each object is
 * first read as a generic string-keyed map, then its Type text selects the subclass and the other
 * keys supply that subclass's fields. Numbers arrive from the generic map as Double and are
 * converted to Int before construction. The ReadOnly flag is applied last, after the subclass is
 * built.
 */
package com.solvilio.cmbsdktoolkit.dmcc.model

import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.ToJson
import com.squareup.moshi.Types

class DmCommandAdapter {

    companion object {
        const val DMCC_TYPE_KEY = "Type"
        const val DMCC_KEY = "Dmcc"
        const val DMCC_READ_ONLY = "ReadOnly"
        const val DMCC_PARAMETER_RANGE_KEY = "ParameterRange"
        const val PARAMETER_RANGE_LABEL_KEY = "ParamLabel"
        const val PARAMETER_RANGE_VALUE_KEY = "ParamDmccValue"
        const val DMCC_MINIMUM_KEY = "Minimum"
        const val DMCC_MAXIMUM_KEY = "Maximum"
    }

    val moshi: Moshi

    private val mapAdapter: JsonAdapter<Map<String, Any?>>

    init {
        moshi = Moshi.Builder().build()
        // A map adapter over Any returns JSON numbers as Double, arrays as lists and objects as
        // maps, which is why the casts below use those types.
        mapAdapter = moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java))
    }

    @FromJson
    fun fromJson (jsonReader: JsonReader) : DmCommand? {
        // The forced non-null result throws if the JSON value is null; a missing or non-string
        // Type entry then fails the cast on the next line.
        val deserializedMap = mapAdapter.fromJson(jsonReader)!!

        val type = deserializedMap[DMCC_TYPE_KEY] as String
        val command: DmCommand? = when (type) {
            DmccType.Toggle.description -> {
                ToggleDmcc(deserializedMap[DMCC_KEY] as String)
            }
            DmccType.Enumeration.description -> {
                val params = deserializedMap[DMCC_PARAMETER_RANGE_KEY] as ArrayList<Map<String, Any>>
                val enumParamList = ArrayList<EnumerationParam>()
                for (map in params) {
                    val paramLabel = map[PARAMETER_RANGE_LABEL_KEY] as String
                    // For example a ParamDmccValue of 2 is read as 2.0 and stored as 2; a
                    // fractional value such as 2.7 is truncated to 2.
                    val paramValue = map[PARAMETER_RANGE_VALUE_KEY] as Double
                    enumParamList.add(EnumerationParam(paramLabel, paramValue.toInt()))
                }
                EnumerationDmcc(deserializedMap[DMCC_KEY] as String,enumParamList)
            }
            DmccType.Numeric.description -> {
                NumericDmcc(deserializedMap[DMCC_KEY] as String,
                    (deserializedMap[DMCC_MINIMUM_KEY] as Double).toInt(),
                    (deserializedMap[DMCC_MAXIMUM_KEY] as Double).toInt())
            }
            DmccType.Text.description -> {
                TextDmcc(deserializedMap[DMCC_KEY] as String)
            }
            DmccType.Range.description -> {
                RangeDmcc(deserializedMap[DMCC_KEY] as String,
                    (deserializedMap[DMCC_MINIMUM_KEY] as Double).toInt(),
                    (deserializedMap[DMCC_MAXIMUM_KEY] as Double).toInt())
            }
            else -> {
                // A Type text matching none of the known descriptions yields null instead of
                // throwing.
                null
            }
        }

        // ReadOnly falls back to false when it is absent or not a boolean.
        command?.readOnly = (deserializedMap[DMCC_READ_ONLY] as? Boolean) ?: false
        return command
    }

    @ToJson
    fun toJson(writer: JsonWriter, value: DmCommand?) {

    }
}
