/*
 * Converts a DynamicSetting.Item to and from a JSON object with the keys SettingName, Command,
 * SubSettings and Device. The value of each key is delegated to an adapter taken from the Moshi
 * instance at construction. fromJson gathers the fields in any order and builds the Item only
 * after the object ends. toJson writes all four keys in a fixed order. The transient properties
 * are neither read nor written, so they come back as null.
 */
package com.solvilio.cmbsdktoolkit.symbologies.model

import com.solvilio.cmbsdktoolkit.deviceproperties.DeviceType
import com.solvilio.cmbsdktoolkit.dmcc.model.DmCommand
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

@Suppress("DEPRECATION", "NULLABILITY_MISMATCH_BASED_ON_JAVA_ANNOTATIONS", "RedundantVisibilityModifier",
    "LocalVariableName", "RedundantModalityModifier", "RedundantSetter")
internal class DynamicSetting_ItemJsonAdapter(moshi: Moshi) : JsonAdapter<DynamicSetting.Item>() {
  /**
   * selectName returns an index in this key order, and that index matches when branches 0 to 3. It
   * returns -1 for any other key.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("SettingName", "Command",
      "SubSettings", "Device")

  private val nameAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java, emptySet(),
      "name")

  private val commandAdapter: JsonAdapter<DmCommand> = moshi.adapter<DmCommand>(DmCommand::class.java,
      emptySet(), "command")

  private val subSettingsAdapter: JsonAdapter<DynamicSubsettings?> =
      moshi.adapter<DynamicSubsettings?>(DynamicSubsettings::class.java, emptySet(), "subSettings")

  private val deviceAdapter: JsonAdapter<DeviceType> = moshi.adapter(DeviceType::class.java,
      emptySet(), "device")

  public override fun fromJson(reader: JsonReader): DynamicSetting.Item {
    // The locals start as null so that two failures stay distinct. An explicit JSON null for a
    // required key throws unexpectedNull at once, while an absent key throws missingProperty after
    // the object is read.
    var name: String? = null
    var command: DmCommand? = null
    var subSettings: DynamicSubsettings? = null
    var device: DeviceType? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> name = nameAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name", "SettingName",
            reader)
        1 -> command = commandAdapter.fromJson(reader) ?: throw Util.unexpectedNull("command",
            "Command", reader)
        // SubSettings is optional, so null or absence leaves it null. If a key repeats, the last
        // value wins.
        2 -> subSettings = subSettingsAdapter.fromJson(reader)
        3 -> device = deviceAdapter.fromJson(reader) ?: throw Util.unexpectedNull("device", "Device",
            reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Unknown keys and their values are consumed, so extra fields in the JSON do not fail
          // parsing.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // This checks the required fields after the whole object has been read. For example, an object
    // with only SettingName and Device fails here with missingProperty for command.
    return DynamicSetting.Item(
        name = name ?: throw Util.missingProperty("name", "SettingName", reader),
        command = command ?: throw Util.missingProperty("command", "Command", reader),
        subSettings = subSettings,
        device = device ?: throw Util.missingProperty("device", "Device", reader)
    )
  }

  public override fun toJson(writer: JsonWriter, value: DynamicSetting.Item?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("SettingName")
    nameAdapter.toJson(writer, value.name)
    writer.name("Command")
    commandAdapter.toJson(writer, value.command)
    // The key is written even when subSettings is null, and the writer's null handling decides
    // what appears in the output.
    writer.name("SubSettings")
    subSettingsAdapter.toJson(writer, value.subSettings)
    writer.name("Device")
    deviceAdapter.toJson(writer, value.device)
    writer.endObject()
  }

  /**
   * The capacity of 41 equals the lengths of the three appended pieces (21 + 19 + 1), so the
   * builder never grows.
   */
  public override fun toString(): String = buildString(41) {
      append("GeneratedJsonAdapter(").append("DynamicSetting.Item").append(')')
   }
}
